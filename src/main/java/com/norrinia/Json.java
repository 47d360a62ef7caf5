/*
 * Parses one JSON value from a character stream into org.json objects, strings, Booleans,
 * Integers, Longs or Doubles, reading through an 8192-char buffer with a one-character pushback.
 * parse makes the first non-blank character choose a value; value then dispatches to object,
 * array, string, number or a literal, recursing for nested containers. object tracks how deeply
 * objects are nested so that skipKey can decide which keys to skip, and skipValue then consumes
 * those values by counting brackets without building them. Only the first value is read, and empty
 * input gives null.
 */
package com.norrinia;

import java.io.IOException;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Streaming JSON reader that builds org.json objects. Numbers stay ints and
 * longs where they fit, long strings are capped, and selected keys are
 * skipped without building their values.
 */
final class Json {

    /** Object keys whose values are skipped at any depth. */
    private static final String[] ALWAYS_SKIP =
            {"chapters", "libraryFiles", "metaTags", "rssFeed"};

    /** Keys whose values are skipped only at nesting DEEP_SKIP_MIN or deeper. */
    private final String[] deepSkip;
    /** Nesting from which [deepSkip] applies. */
    private static final int DEEP_SKIP_MIN = 3;
    /** Objects currently descended into. */
    private int depth;

    /**
     * The source is read only through read(), so characters pulled into buf are never lost between
     * calls.
     */
    private final Reader in;
    /**
     * Strings longer than this are cut down to this many characters while they
     * stream past, with a trailing ellipsis.
     */
    private final int maxString;
    /**
     * pos is the next unread index in buf and len is how many chars it holds; pos >= len means the
     * buffer must be refilled.
     */
    private final char[] buf = new char[8192];
    private int pos;
    private int len;

    private Json(Reader in, int maxString, String[] deepSkip) {
        this.in = in;
        this.maxString = maxString;
        this.deepSkip = deepSkip;
    }

    /**
     * Caps strings at 2000 characters and skips only the ALWAYS_SKIP keys.
     */
    static Object parse(Reader in) throws IOException {
        return parse(in, 2000, null);
    }

    static Object parse(Reader in, int maxString, String[] deepSkip)
            throws IOException {
        Json j = new Json(in, maxString, deepSkip);
        int c = j.skipWs();
        return c == -1 ? null : j.value(c);
    }

    /**
     * Returns -1 at end of input and keeps len at 0, so later calls try the reader again instead
     * of reusing stale buffer contents.
     */
    private int read() throws IOException {
        if (pos >= len) {
            len = in.read(buf, 0, buf.length);
            pos = 0;
            if (len <= 0) { len = 0; return -1; }
        }
        return buf[pos++];
    }

    /**
     * Valid only straight after a read() that returned a character, because that char is still in
     * buf at pos - 1.
     */
    private void unread() { pos--; }

    private int skipWs() throws IOException {
        for (;;) {
            int c = read();
            if (c != ' ' && c != '\n' && c != '\r' && c != '\t') return c;
        }
    }

    private Object value(int c) throws IOException {
        switch (c) {
            case '{': return object();
            case '[': return array();
            case '"': return string(maxString);
            case 't': expect("rue"); return Boolean.TRUE;
            case 'f': expect("alse"); return Boolean.FALSE;
            case 'n': expect("ull"); return JSONObject.NULL;
            default:
                if (c == '-' || (c >= '0' && c <= '9')) return number(c);
                throw new IOException("Resposta inesperada do servidor");
        }
    }

    private void expect(String rest) throws IOException {
        for (int i = 0; i < rest.length(); i++) {
            if (read() != rest.charAt(i))
                throw new IOException("Resposta inesperada do servidor");
        }
    }

    /**
     * Takes digits, signs, '.', 'e' and 'E' greedily, then pushes back the first other char for
     * the caller. For example, "12" gives Integer 12, "3000000000" gives a Long, and "1.5" gives a
     * Double. A 20-digit integer overflows Long and falls back to Double, and an unparsable run
     * such as "-" gives 0.
     */
    private Object number(int first) throws IOException {
        StringBuilder sb = new StringBuilder(16).append((char) first);
        boolean floating = false;
        for (;;) {
            int c = read();
            if ((c >= '0' && c <= '9') || c == '-' || c == '+') sb.append((char) c);
            else if (c == '.' || c == 'e' || c == 'E') { floating = true; sb.append((char) c); }
            else { if (c != -1) unread(); break; }
        }
        String s = sb.toString();
        try {
            if (!floating) {
                long l = Long.parseLong(s);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return (int) l;
                return l;
            }
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            try { return Double.valueOf(s); } catch (NumberFormatException e2) { return 0; }
        }
    }

    /** True for an object key whose value is skipped rather than stored. */
    private boolean skipKey(String key) {
        for (String k : ALWAYS_SKIP) if (k.equals(key)) return true;
        // The depth is the count of open objects, so the outermost object is 1. In
        // {"a":{"b":{"x":…}}}, the key x is at depth 3 and is skipped when listed in deepSkip.
        if (deepSkip != null && depth >= DEEP_SKIP_MIN)
            for (String k : deepSkip) if (k.equals(key)) return true;
        return false;
    }

    private JSONObject object() throws IOException {
        // Arrays do not change depth; only enclosing objects count toward DEEP_SKIP_MIN.
        depth++;
        JSONObject o = new JSONObject();
        int c = skipWs();
        if (c == '}') { depth--; return o; }
        for (;;) {
            if (c != '"') throw new IOException("Resposta inesperada do servidor");
            // The key is read before depth changes, so skipKey sees the depth of the object that
            // owns the key.
            String key = string(512);  // keys are capped too
            if (skipWs() != ':') throw new IOException("Resposta inesperada do servidor");
            c = skipWs();
            if (skipKey(key)) skipValue(c);
            else try { o.put(key, value(c)); }
                 catch (JSONException ignore) { /* non-finite numbers are dropped */ }
            c = skipWs();
            if (c == ',') c = skipWs();
            else if (c == '}') { depth--; return o; }
            else throw new IOException("Resposta inesperada do servidor");
        }
    }

    private JSONArray array() throws IOException {
        JSONArray a = new JSONArray();
        int c = skipWs();
        if (c == ']') return a;
        for (;;) {
            a.put(value(c));
            c = skipWs();
            if (c == ',') c = skipWs();
            else if (c == ']') return a;
            else throw new IOException("Resposta inesperada do servidor");
        }
    }

    /** Consume a value without building anything: depth counting for containers. */
    private void skipValue(int c) throws IOException {
        // A primitive is parsed by value and then discarded, which still checks its syntax.
        if (c == '"') { string(0); return; }
        if (c != '{' && c != '[') { value(c); return; }
        // A local counter for open brackets, separate from the depth field used by skipKey.
        int depth = 1;
        while (depth > 0) {
            int t = read();
            if (t == -1) throw new IOException("A resposta chegou incompleta");
            if (t == '"') string(0);  // braces inside strings must not count
            else if (t == '{' || t == '[') depth++;
            else if (t == '}' || t == ']') depth--;
        }
    }

    private String string(int maxLen) throws IOException {
        // A cap of 0 reads and discards the whole string, which is how skipValue passes over
        // strings.
        StringBuilder sb = new StringBuilder(maxLen > 0 ? Math.min(maxLen, 32) : 0);
        boolean cut = false;
        for (;;) {
            int c = read();
            if (c == -1) throw new IOException("A resposta chegou incompleta");
            if (c == '"') break;
            if (c == '\\') {
                c = read();
                switch (c) {
                    case -1: throw new IOException("A resposta chegou incompleta");
                    case 'n': c = '\n'; break;
                    case 't': c = '\t'; break;
                    case 'r': c = '\r'; break;
                    case 'b': c = '\b'; break;
                    case 'f': c = '\f'; break;
                    case 'u':
                        int u = 0;
                        for (int i = 0; i < 4; i++) {
                            int h = Character.digit(read(), 16);
                            if (h < 0) throw new IOException("Resposta inesperada do servidor");
                            u = u * 16 + h;
                        }
                        c = u;
                        break;
                    // Covers \" \\ \/ and any other escaped character, which is kept as written.
                    default: /* keep escaped char */ break;
                }
            }
            if (sb.length() < maxLen) sb.append((char) c);
            else cut = true;
        }
        // With maxString 2000, a 2500-char string becomes its first 2000 chars followed by the
        // ellipsis, 2001 in total.
        if (cut && maxLen > 0) sb.append('…');
        return sb.toString();
    }
}
