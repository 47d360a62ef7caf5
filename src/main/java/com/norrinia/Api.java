/*
 * Wraps every HTTP exchange with an Audiobookshelf server. open builds each connection, call sends
 * authenticated JSON requests and routes PATCH through rawPatch, and readBody and errorText turn
 * responses into parsed JSON, capped text or short error strings. Bearer tokens are read from
 * Prefs, and ensureFresh may renew them before a request. On a 401 the request is retried once
 * after refreshIf, which serialises renewals on REFRESH_LOCK and skips a renewal when the token
 * has already been replaced. status, login and loginWithKey set up a session, while the later
 * helpers build URLs that carry the token and wrap specific endpoints with their own string caps
 * and dropped keys.
 */
package com.norrinia;

import android.content.Context;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Cliente HTTP contra a API de Audiobookshelf. */
final class Api {

    /**
     * Sent in the User-Agent header and as clientVersion in deviceInfo.
     */
    static final String VERSION = "1.10";

    /**
     * Carries the HTTP status; the message is empty for PATCH failures, or holds the server's
     * short error text or a fixed Galician message.
     */
    static class ApiException extends IOException {
        final int code;
        ApiException(int code, String msg) { super(msg); this.code = code; }
    }

    /**
     * Raised when the session cannot be used: not logged in, no way to refresh, or the refresh was
     * rejected. loginWithKey turns it into an ApiException with code 401.
     */
    static class AuthException extends IOException {
        AuthException(String msg) { super(msg); }
    }

    /**
     * Shared by every refreshIf call, so only one token renewal runs at a time; a thread that
     * waited here re-checks the token and usually returns without a request.
     */
    private static final Object REFRESH_LOCK = new Object();

    static {
        // sen reutilización de conexións
        System.setProperty("http.keepAlive", "false");
    }

    private Api() {}

    /**
     * Trust.install runs before every connection is created. Callers must add headers and any body
     * before asking for the response code.
     */
    static HttpURLConnection open(Context ctx, String url, String method)
            throws IOException {
        Trust.install(ctx);
        HttpURLConnection c = new NetConnection(new URL(url));
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        c.setInstanceFollowRedirects(true);
        setMethod(c, method);
        c.setRequestProperty("User-Agent",
                "Podlite/" + VERSION + " (Android " + Build.VERSION.RELEASE + ")");
        return c;
    }

    private static void setMethod(HttpURLConnection c, String method)
            throws ProtocolException {
        c.setRequestMethod(method);
    }

    /**
     * The response body is read and thrown away, and a 2xx answer returns the string "OK". On a
     * 401 with retry set, it refreshes the exact token that was sent and calls itself with retry
     * false, so there is at most one second attempt.
     */
    private static Object rawPatch(Context ctx, String path, JSONObject body, boolean retry)
            throws IOException {
        Prefs prefs = Prefs.get(ctx);
        // Only the first attempt checks the expiry; on the retry the token has just been renewed.
        if (retry) ensureFresh(ctx, 120);
        String token = prefs.token();
        HttpURLConnection c = open(ctx, prefs.server() + path, "PATCH");
        // Redirects are turned off so that a 3xx reaches the check below instead of being
        // followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Authorization", "Bearer " + token);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setDoOutput(true);
        int code;
        try {
            c.getOutputStream().write((body == null ? "{}" : body.toString()).getBytes("UTF-8"));
            code = c.getResponseCode();
            InputStream s = code >= 400 ? c.getErrorStream() : c.getInputStream();
            // Drains the stream before the finally block disconnects.
            if (s != null) { byte[] buf = new byte[1024]; while (s.read(buf) > 0) { } }
        } finally { c.disconnect(); }
        // 401 is tested before the general 400 check so it can lead to a refresh instead of an
        // ApiException.
        if (code == 401) {
            if (retry && prefs.canRefresh()) { refreshIf(ctx, token, 0); return rawPatch(ctx, path, body, false); }
            throw new AuthException("A túa sesión caducou. Inicia sesión de novo.");
        }
        if (code >= 400) throw new ApiException(code, "");
        if (code >= 300) throw new ApiException(code, "O servidor redirixiu a petición; comproba o enderezo do servidor.");
        return "OK";
    }

    // Algunhas versions do Android non devolven o 401 de forma legible.
    static int responseCode(HttpURLConnection c) throws IOException {
        try {
            return c.getResponseCode();
        } catch (IOException e) {
            String m = e.getMessage();
            // The message is compared case-insensitively; any other IOException is rethrown
            // unchanged.
            if (m != null && m.toLowerCase().contains("authentication challenge"))
                return 401;
            throw e;
        }
    }

    /**
     * A null body is sent as "{}". The fixed length must be set before getOutputStream, and it
     * counts UTF-8 bytes, not characters: {"a":"ñ"} is 9 characters but 10 bytes.
     */
    private static void writeBody(HttpURLConnection c, JSONObject body) throws IOException {
        byte[] data = (body == null ? "{}" : body.toString()).getBytes("UTF-8");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        // streaming de lonxitude fixa: o corpo non se garda en memoria
        c.setFixedLengthStreamingMode(data.length);
        OutputStream os = c.getOutputStream();
        try { os.write(data); } finally { os.close(); }
    }

    // Le o corpo como JSON en streaming.
    private static Object readBody(HttpURLConnection c, int maxString, String[] drop)
            throws IOException {
        // A content type that contains "json" goes to Json.parse with the caller's maxString and
        // drop. Anything else is read as text. The length is checked before each append, so up to
        // 3999 plus one 512-char chunk can be kept, a maximum of 4511 characters.
        InputStream is = new BufferedInputStream(c.getInputStream(), 8192);
        try {
            String ctype = c.getContentType();
            Reader r = new InputStreamReader(is, "UTF-8");
            if (ctype != null && ctype.contains("json"))
                return Json.parse(r, maxString, drop);
            // doutro xeito (HTML de proxy, etc.): limitase a uns 4000 caracteres
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[512];
            int n;
            while ((n = r.read(buf)) > 0 && sb.length() < 4000)
                sb.append(buf, 0, n);
            return sb.toString();
        } finally {
            is.close();
        }
    }

    /**
     * Returns "" when there is no error stream, when the body looks like HTML (it starts with
     * "<"), or on any exception. Otherwise it returns the trimmed text cut to 120 characters.
     */
    private static String errorText(HttpURLConnection c) {
        try {
            InputStream es = c.getErrorStream();
            if (es == null) return "";
            Reader r = new InputStreamReader(es, "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[256];
            int n;
            while ((n = r.read(buf)) > 0 && sb.length() < 200) sb.append(buf, 0, n);
            es.close();
            String t = sb.toString().trim();
            if (t.startsWith("<")) return "";
            return t.length() > 120 ? t.substring(0, 120) : t;
        } catch (Exception e) { return ""; }
    }

    /** Chamada xenerica; retorna JSONObject, JSONArray ou texto segun a resposta. */
    static Object call(Context ctx, String method, String path, JSONObject body)
            throws IOException {
        // Defaults: string cap 2000, nothing dropped, one refresh-and-retry on 401.
        return call(ctx, method, path, body, 2000, null, true);
    }

    /** Chamada xenerica con topes de lectura. retry: reintenta unha vez
     *  tras renovar o token por 401. */
    static Object call(Context ctx, String method, String path, JSONObject body,
                       int maxString, String[] drop, boolean retry) throws IOException {
        // Every request through call needs a stored login; status and login use open directly and
        // skip this check.
        Prefs prefs = Prefs.get(ctx);
        if (!prefs.loggedIn()) throw new AuthException("Inicia sesión.");

        // PATCH is handled before any connection is opened, so maxString and drop are ignored and
        // the result is always "OK".
        if ("PATCH".equals(method))
            return rawPatch(ctx, path, body, retry);

        // Renews ahead of time when less than 120 seconds remain; the second attempt skips this.
        if (retry) ensureFresh(ctx, 120);
        // The token is captured here so that refreshIf can tell whether another thread has already
        // replaced it.
        String token = prefs.token();
        HttpURLConnection c = open(ctx, prefs.server() + path, method);
        try {
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("Authorization", "Bearer " + token);
            // POST always gets a body, "{}" when none is given; a GET with a null body sends
            // nothing.
            if (body != null || "POST".equals(method)) writeBody(c, body);

            int code = responseCode(c);
            if (code == 401) {
                // Closed before the refresh; the finally block calls disconnect again.
                c.disconnect();
                if (retry && prefs.canRefresh()) {
                    refreshIf(ctx, token, 0);
                    // retry false means a second 401 throws AuthException instead of looping.
                    return call(ctx, method, path, body, maxString, drop, false);
                }
                throw new AuthException("A túa sesión caducou. Inicia sesión de novo.");
            }
            // errorText reads the error stream before finally disconnects.
            if (code >= 400) throw new ApiException(code, errorText(c));
            return readBody(c, maxString, drop);
        } finally {
            c.disconnect();
        }
    }

    /** Esixe que a resposta sexa un obxecto JSON. */
    static JSONObject obj(Object o) throws IOException {
        if (!(o instanceof JSONObject)) throw new IOException("Resposta inesperada do servidor");
        return (JSONObject) o;
    }

    /** Status do servidor (sen autenticacion). Lanza IOException se non e ABS. */
    static String status(Context ctx, String server) throws IOException {
        // No Authorization header is sent. A 404, or a body that is not a JSON object (a proxy
        // page, for example), gets the same "not an Audiobookshelf server" message. isInit is
        // rejected only when it is present and false. The result is serverVersion.
        HttpURLConnection c = open(ctx, server + "/status", "GET");
        try {
            int code = responseCode(c);
            if (code == 404) throw new IOException("Non hai ningún servidor de Audiobookshelf neste enderezo.");
            if (code >= 400) throw new ApiException(code, errorText(c));
            Object o = readBody(c, 200, null);
            if (!(o instanceof JSONObject))
                throw new IOException("Non hai ningún servidor de Audiobookshelf neste enderezo.");
            JSONObject j = (JSONObject) o;
            if (j.has("isInit") && !j.optBoolean("isInit", true))
                throw new IOException("Este servidor aínda non está configurado. Remata a configuración nun navegador.");
            return Util.str(j, "serverVersion");
        } finally { c.disconnect(); }
    }

    /** Login contra o servidor. Retorna a biblioteca por defecto se a houbera. */
    static String login(Context ctx, String server, String user, String pass) throws IOException {
        // x-return-tokens asks for both tokens. An accessToken stores JWT mode together with its
        // refreshToken; failing that, a legacy token is stored with an empty refresh token; with
        // neither, it throws. Returns userDefaultLibraryId.
        HttpURLConnection c = open(ctx, server + "/login", "POST");
        try {
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("x-return-tokens", "true");   // pide accessToken/refreshToken na resposta
            JSONObject b = new JSONObject();
            // put with String values is not expected to throw here, so the exception is ignored.
            try { b.put("username", user).put("password", pass); } catch (JSONException ignored) { }
            writeBody(c, b);
            int code = responseCode(c);
            if (code == 401) throw new ApiException(401, "Usuario ou contrasinal incorrectos.");
            if (code == 429) throw new ApiException(429, "Demasiados intentos. Agarda un minuto e téntao de novo.");
            if (code >= 400) throw new ApiException(code, errorText(c));
            JSONObject j = obj(readBody(c, 500, null));
            JSONObject u = j.optJSONObject("user");
            if (u == null) throw new IOException("Resposta inesperada do servidor");
            String access = Util.str(u, "accessToken");
            String refresh = Util.str(u, "refreshToken");
            String legacy = Util.str(u, "token");

            Prefs prefs = Prefs.get(ctx);
            if (access.length() > 0) prefs.setAuth(user, Prefs.MODE_JWT, access, refresh);
            else if (legacy.length() > 0) prefs.setAuth(user, Prefs.MODE_LEGACY, legacy, "");
            else throw new IOException("O servidor non devolveu ningún token de sesión.");
            return Util.str(j, "userDefaultLibraryId");
        } finally { c.disconnect(); }
    }

    /** Valida unha chave da API de ABS con GET /api/me. */
    static String loginWithKey(Context ctx, String key) throws IOException {
        // The key is stored first because call reads the token from Prefs; the username stays
        // empty until /api/me answers. retry is false, so no refresh is tried. Any failure logs
        // out and clears the key, and an AuthException becomes an ApiException with code 401.
        Prefs prefs = Prefs.get(ctx);
        prefs.setAuth("", Prefs.MODE_KEY, key, "");
        try {
            JSONObject me = obj(call(ctx, "GET", "/api/me", null, 100, null, false));
            String user = Util.str(me, "username");
            prefs.setAuth(user, Prefs.MODE_KEY, key, "");
            return user;
        } catch (IOException e) {
            prefs.logout();
            if (e instanceof AuthException) throw new ApiException(401, "Non se aceptou esa chave da API.");
            throw e;
        }
    }

    /** Renova o accessToken se caduca en menos de `minLeft` segundos. Lanza AuthException se a sesion morre. */
    static void ensureFresh(Context ctx, long minLeft) throws IOException {
        // Returns early when refreshing is impossible or enough time is left. Passing null to
        // refreshIf repeats the time check under the lock, so callers racing here cause a single
        // renewal.
        Prefs prefs = Prefs.get(ctx);
        if (!prefs.canRefresh()) return;
        if (prefs.tokenSecondsLeft() >= minLeft) return;
        refreshIf(ctx, null, minLeft);
    }

    static void refresh(Context ctx, boolean onlyIfSameToken) throws IOException {
        // With onlyIfSameToken the renewal is skipped if the token changes before the lock is
        // taken. Without it, the renewal happens only when less than 120 seconds remain.
        refreshIf(ctx, onlyIfSameToken ? Prefs.get(ctx).token() : null, 120);
    }

    /** Renova so se o token actual segue sendo `expected` (se se indica). */
    private static void refreshIf(Context ctx, String expected, long minLeft) throws IOException {
        synchronized (REFRESH_LOCK) {
            Prefs prefs = Prefs.get(ctx);
            if (!prefs.canRefresh()) throw new AuthException("A túa sesión caducou. Inicia sesión de novo.");
            // With expected set, the renewal goes ahead whatever the time left, unless the token
            // has changed; the 401 paths pass 0 for minLeft, and that value is unused on this
            // branch.
            if (expected != null) {
                if (!expected.equals(prefs.token())) return;   // outro fixose cargo
            } else if (prefs.tokenSecondsLeft() >= minLeft) {
                return;
            }

            HttpURLConnection c = open(ctx, prefs.server() + "/auth/refresh", "POST");
            try {
                c.setRequestProperty("Accept", "application/json");
                // The refresh token travels in a header; writeBody sends "{}" as the POST body.
                c.setRequestProperty("x-refresh-token", prefs.refreshToken());
                writeBody(c, null);
                int code = responseCode(c);
                // A rejected refresh token means the session is over; other errors keep their
                // status.
                if (code == 401 || code == 403) throw new AuthException("A túa sesión caducou. Inicia sesión de novo.");
                if (code >= 400) throw new ApiException(code, errorText(c));
                JSONObject j = obj(readBody(c, 500, null));
                JSONObject u = j.optJSONObject("user");
                String access = u == null ? "" : Util.str(u, "accessToken");
                // An answer without an accessToken is treated as a dead session; otherwise both
                // tokens are saved together.
                if (access.length() == 0) throw new AuthException("A túa sesión caducou. Inicia sesión de novo.");
                prefs.setTokens(access, Util.str(u, "refreshToken"));
            } finally { c.disconnect(); }
        }
    }

    // ---- URLs administradas por Android (descarga, medios) ----

    /** Engade o token como parametro ?token= a URL. */
    static String withToken(Context ctx, String url) {
        // Joins with "&" when the URL already has a query: ".../cover?format=jpeg&width=200"
        // becomes "...&width=200&token=<encoded>".
        return url + (url.indexOf('?') >= 0 ? "&" : "?") + "token=" + enc(Prefs.get(ctx).token());
    }

    static String enc(String s) {
        // If encoding fails, the raw string is returned.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    static String absolute(Context ctx, String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        String base = Prefs.get(ctx).server();
        try {
            URL u = new URL(base);
            String bp = u.getPath();
            // se o path absoluto comeza coa base path do servidor, xa o inclue
            if (bp.length() > 1 && path.startsWith(bp + "/"))
                return u.getProtocol() + "://" + u.getHost()
                        + (u.getPort() > 0 ? ":" + u.getPort() : "") + path;
        } catch (Exception e) { /* se non, concatenacion elemental */ }
        return base + (path.startsWith("/") ? "" : "/") + path;
    }

    static String coverUrl(Context ctx, String itemId, int width) {
        return withToken(ctx, Prefs.get(ctx).server() + "/api/items/" + itemId
                + "/cover?format=jpeg&width=" + width);
    }

    /** URLs de descarga dun episodio: a oficial (/download) e, de respaldo, a crúa (/file). */
    static String[] downloadUrls(Context ctx, Episode ep) {
        // Index 0 is the /download URL and index 1 the raw file URL; both carry the token.
        String base = Prefs.get(ctx).server() + "/api/items/" + ep.itemId + "/file/" + ep.ino;
        return new String[] { withToken(ctx, base + "/download"), withToken(ctx, base) };
    }

    // ---- Chamadas de datos concretas ----

    static JSONArray libraries(Context ctx) throws IOException {
        // Accepts either a bare array or an object with a "libraries" array; if that key is
        // missing, the result is an empty array.
        Object o = call(ctx, "GET", "/api/libraries", null);
        if (o instanceof JSONArray) return (JSONArray) o;
        JSONArray a = obj(o).optJSONArray("libraries");
        return a == null ? new JSONArray() : a;
    }

    static JSONObject libraryItems(Context ctx, String libId, int page, int limit) throws IOException {
        // minified=1: resposta reducida
        String path = "/api/libraries/" + libId + "/items?minified=1&sort=media.metadata.title"
                + "&limit=" + limit + "&page=" + page;
        // Uses a string cap of 300; the caller chooses page and limit.
        return obj(call(ctx, "GET", path, null, 300, null, true));
    }

    static JSONObject recentEpisodes(Context ctx, String libId, int page, int limit) throws IOException {
        String path = "/api/libraries/" + libId + "/recent-episodes?limit=" + limit + "&page=" + page;
        // Passes a 1200-character cap and these key names as the drop list to Json.parse.
        return obj(call(ctx, "GET", path, null, 1200, new String[] { "episodes", "audioFiles", "tracks" }, true));
    }

    static JSONObject itemsInProgress(Context ctx) throws IOException {
        return obj(call(ctx, "GET", "/api/me/items-in-progress?limit=15", null,
                1200, new String[] { "episodes" }, true));
    }

    static JSONObject item(Context ctx, String itemId) throws IOException {
        return obj(call(ctx, "GET", "/api/items/" + itemId, null, 800, null, true));
    }

    static JSONObject me(Context ctx) throws IOException {
        return obj(call(ctx, "GET", "/api/me", null, 200, null, true));
    }

    /**
     * deviceId comes from Prefs; the other fields describe the client and the device build.
     */
    private static JSONObject deviceInfo(Context ctx) throws JSONException {
        return new JSONObject()
                .put("deviceId", Prefs.get(ctx).deviceId())
                .put("clientName", "Podlite")
                .put("clientVersion", VERSION)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("sdkVersion", Build.VERSION.SDK_INT);
    }

    /** Abre unha sesion de reproducion no servidor. */
    static JSONObject startPlayback(Context ctx, Episode ep) throws IOException {
        // If a put fails, the JSONException is ignored and the body that was built so far is still
        // sent; the session object comes back with "episodes" passed as a dropped key.
        JSONObject body = new JSONObject();
        try {
            // formatos que o reprodutor de Android descodifica
            JSONArray mimes = new JSONArray()
                    .put("audio/mpeg").put("audio/mp3")
                    .put("audio/mp4").put("audio/x-m4a").put("audio/aac").put("audio/x-aac")
                    .put("audio/ogg").put("audio/wav").put("audio/x-wav")
                    .put("audio/3gpp").put("audio/amr");
            body.put("deviceInfo", deviceInfo(ctx))
                .put("forceDirectPlay", true)     // sen transcodificacion
                .put("forceTranscode", false)
                .put("supportedMimeTypes", mimes)
                .put("mediaPlayer", "Podlite");
        } catch (JSONException ignored) { }
        return obj(call(ctx, "POST", "/api/items/" + ep.itemId + "/play/" + ep.id, body,
                200, new String[] { "episodes" }, true));
    }

    /**
     * duration is left out when it is zero or negative.
     */
    private static JSONObject syncBody(double ct, double listened, double duration) {
        JSONObject b = new JSONObject();
        try {
            b.put("currentTime", ct).put("timeListened", listened);
            if (duration > 0) b.put("duration", duration);
        } catch (JSONException ignored) { }
        return b;
    }

    /** Sincroniza a sesion de reproducion. */
    static void syncSession(Context ctx, String sessionId, double ct, double listened, double duration)
            throws IOException {
        // Posted with the default caps; the response is discarded.
        call(ctx, "POST", "/api/session/" + sessionId + "/sync", syncBody(ct, listened, duration));
    }

    /** Pecha a sesion de reproducion. */
    static void closeSession(Context ctx, String sessionId, double ct, double listened, double duration)
            throws IOException {
        call(ctx, "POST", "/api/session/" + sessionId + "/close", syncBody(ct, listened, duration));
    }

    /** PATCH do progreso dun episodio. */
    static void setProgress(Context ctx, String itemId, String episodeId,
                            double ct, double duration, Boolean finished) throws IOException {
        // A negative ct leaves out every position field. progress is capped at 1: ct 900 with
        // duration 3600 gives 0.25, ct 3700 gives 1.0. A null finished leaves isFinished out. The
        // PATCH goes through rawPatch.
        JSONObject b = new JSONObject();
        try {
            if (ct >= 0) {
                b.put("currentTime", ct);
                if (duration > 0) {
                    b.put("duration", duration)
                     .put("progress", Math.min(1.0, ct / duration));
                }
            }
            if (finished != null) b.put("isFinished", finished.booleanValue());
        } catch (JSONException ignored) { }
        call(ctx, "PATCH", "/api/me/progress/" + itemId + "/" + episodeId, b);
    }
}
