/*
 * Presents one request through the HttpURLConnection interface while sending it through Http.
 * Headers and any body written to getOutputStream are kept in memory until connect, which runs
 * once and stores the Http.Response. Each response getter calls connect first, so the request goes
 * out on whichever is called first. Certificate and TLS failures are turned into exceptions that
 * standard HttpURLConnection callers already handle.
 */
package com.norrinia;

import org.bouncycastle.tls.TlsException;
import com.norrinia.net.CertVerifier;
import com.norrinia.net.Http;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * An HttpURLConnection facade over a single Http request.
 */
final class NetConnection extends HttpURLConnection {

    /**
     * Keeps headers in insertion order, one value per name; setRequestProperty replaces and
     * addRequestProperty appends.
     */
    private final Map<String, String> req = new LinkedHashMap<String, String>();
    /**
     * Stays null until a request succeeds, so it also acts as the connected flag; a failed connect
     * leaves it null and the next getter sends the request again.
     */
    private Http.Response resp;
    private ByteArrayOutputStream body;
    private String verb = "GET";

    NetConnection(URL url) { super(url); }

    /**
     * Sets the superclass field directly, so the method name is not checked by HttpURLConnection.
     */
    @Override public void setRequestMethod(String m) { verb = m; method = m; }
    @Override public String getRequestMethod() { return verb; }

    @Override
    public void setRequestProperty(String name, String value) { req.put(name, value); }

    @Override
    public void addRequestProperty(String name, String value) {
        String old = req.get(name);
        req.put(name, old == null ? value : old + ", " + value);
    }

    @Override
    public String getRequestProperty(String name) { return req.get(name); }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // The body can only be written before the request is sent, since connect sends it just
        // once.
        if (resp != null) throw new IOException("already connected");
        if (body == null) body = new ByteArrayOutputStream();
        return body;
    }

    @Override
    public void connect() throws IOException {
        if (resp != null) return;
        byte[] out = body == null ? null : body.toByteArray();
        // A buffered body on a GET is sent as a POST instead.
        if (out != null && "GET".equals(verb)) verb = "POST";
        // The larger of the two timeouts is used for the whole request; when both are 0 it waits
        // 30000 ms.
        int timeout = Math.max(getConnectTimeout(), getReadTimeout());
        if (timeout <= 0) timeout = 30000;
        try {
            resp = getInstanceFollowRedirects()
                    ? Http.request(verb, url.toString(), req, out, timeout)
                    : Http.requestNoRedirect(verb, url.toString(), req, out, timeout);
        } catch (CertVerifier.Untrusted u) {
            throw Trust.rejected(u);
        } catch (TlsException e) {
            // Lets callers that catch the standard SSLException handle TLS failures too.
            throw new SSLException(e.getMessage());
        }
        connected = true;
        responseCode = resp.code;
    }

    @Override
    public int getResponseCode() throws IOException {
        connect();
        return resp.code;
    }

    @Override
    public String getResponseMessage() throws IOException {
        connect();
        String s = resp.status;
        // The reason phrase is whatever follows the second space: "HTTP/1.1 404 Not Found" gives
        // "Not Found", and "HTTP/1.1 200" gives "".
        int sp = s.indexOf(' ');
        int sp2 = sp < 0 ? -1 : s.indexOf(' ', sp + 1);
        return sp2 < 0 ? "" : s.substring(sp2 + 1);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        connect();
        // Codes of 400 or more throw here, and callers read that body from getErrorStream instead.
        if (resp.code >= 400) throw new FileNotFoundException(url.toString());
        return resp.body;
    }

    @Override
    public InputStream getErrorStream() {
        // Does not connect; it returns null before a response exists.
        return resp != null && resp.code >= 400 ? resp.body : null;
    }

    @Override
    public String getHeaderField(String name) {
        // A null name returns the status line without connecting, which is null before the request
        // has run.
        if (name == null) return resp == null ? null : resp.status;
        try { connect(); } catch (IOException e) { return null; }
        return resp.header(name);
    }

    private List<Map.Entry<String, String>> entries() {
        try { connect(); } catch (IOException e) { return Collections.emptyList(); }
        // Positions follow the iteration order of resp.headers, so getHeaderFieldKey(n) and
        // getHeaderField(n) refer to the same header.
        return new ArrayList<Map.Entry<String, String>>(resp.headers.entrySet());
    }

    @Override
    public String getHeaderFieldKey(int n) {
        List<Map.Entry<String, String>> e = entries();
        return n >= 0 && n < e.size() ? e.get(n).getKey() : null;
    }

    @Override
    public String getHeaderField(int n) {
        List<Map.Entry<String, String>> e = entries();
        return n >= 0 && n < e.size() ? e.get(n).getValue() : null;
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, String> e : entries()) {
            map.put(e.getKey(), Collections.singletonList(e.getValue()));
        }
        return map;
    }

    @Override
    public int getContentLength() {
        try { connect(); } catch (IOException e) { return -1; }
        // The length is a long, and values that do not fit in an int are reported as -1, the same
        // as for a failed connect.
        return resp.contentLength > Integer.MAX_VALUE ? -1 : (int) resp.contentLength;
    }

    @Override public void disconnect() { if (resp != null) resp.close(); }
    @Override public boolean usingProxy() { return false; }

    /** Aborts the current response. */
    void abort() { Http.abort(resp); }
}
