/*
 * Serves local HTTP requests from a media player by relaying them to the remote server through the
 * app's Api connection. register() stores a remote path under a random key and returns a loopback
 * URL. The accept loop in run() starts one daemon thread per connection. Each serve() call parses
 * the request line and Range header, looks the key up, fetches upstream with a token, and streams
 * the status, selected headers and body back. The routes map and the running flag are shared
 * between the caller's thread and those worker threads.
 */
package com.norrinia;

import android.content.Context;

import com.norrinia.net.Threads;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Local loopback HTTP proxy for MediaPlayer.
 *
 * The player talks plain HTTP to 127.0.0.1, and this proxy fetches the real
 * stream through the app's own connection (Api.open), so the app's certificate
 * handling and tokens apply to playback as well.
 */
final class StreamProxy implements Runnable {

    /**
     * The single live proxy; get() and shutdown() replace or clear it under the class lock.
     */
    private static StreamProxy instance;

    /* Only needed when the server is on https. */
    static boolean needed(Context context) {
        return Prefs.get(context).server().toLowerCase(Locale.US).startsWith("https://");
    }

    private final Context appContext;
    private final ServerSocket server;
    /**
     * Volatile because shutdown() clears it from another thread while run() and each serve() copy
     * loop read it; once false, this instance is never restarted.
     */
    private volatile boolean running = true;

    /**
     * Maps each key to its remote path in insertion order. removeEldestEntry drops the oldest
     * entry when a 21st is added, so at most 20 routes live and an evicted loopback URL then
     * answers 404.
     */
    private final LinkedHashMap<String, String> routes = new LinkedHashMap<String, String>() {
        @Override protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 20;
        }
    };
    private final SecureRandom random = new SecureRandom();

    private StreamProxy(Context context) throws IOException {
        appContext = context.getApplicationContext();
        server = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        // The loop starts inside the constructor, so a proxy returned by get() is already
        // listening; as a daemon thread it does not keep the process alive.
        Thread thread = Threads.create(this, "Podlite proxy");
        thread.setDaemon(true);
        thread.start();
    }

    static synchronized StreamProxy get(Context context) throws IOException {
        // A proxy whose loop has stopped is replaced rather than reused, so callers get one that
        // still accepts connections.
        if (instance == null || !instance.running) instance = new StreamProxy(context);
        return instance;
    }

    /** Stops the accept loop and closes the server socket; the next get() builds a new proxy. */
    static synchronized void shutdown() {
        if (instance != null) {
            instance.running = false;
            // Closing the socket makes the blocked accept() in run() throw; the loop then sees
            // running false and exits.
            try { instance.server.close(); } catch (IOException ignored) { }
            instance = null;
        }
    }

    /**
     * Register a remote stream URL and return the local MediaPlayer URL that
     * routes to it. Keys are random so the remote URL never sits in the loopback URL.
     */
    synchronized String register(String remotePath) {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder suffix = new StringBuilder();
        // Each byte becomes exactly two hex digits: & binds tighter than |, so 0x0a gives 0x10a,
        // then "10a", then "0a". Twelve bytes give a 24-character key.
        for (byte b : bytes) suffix.append(Integer.toHexString(b & 0xff | 0x100).substring(1));
        routes.put(suffix.toString(), remotePath);
        // The extension comes from the path before any query, so "/media/ep.mp3?x=1" gives ".mp3".
        // A dot that sits only in a directory name, as in "/v1.2/file", is ignored because it
        // comes before the last slash.
        String pathPart = remotePath.split("\\?")[0];
        int lastDot = pathPart.lastIndexOf('.');
        String extension = lastDot > pathPart.lastIndexOf('/') ? pathPart.substring(lastDot) : "";
        return "http://127.0.0.1:" + server.getLocalPort() + "/" + suffix + extension;
    }

    private synchronized String route(String key) {
        // Synchronized with register() because worker threads read the map while the caller may be
        // adding or evicting routes.
        return routes.get(key);
    }

    public void run() {
        while (running) {
            try {
                final Socket client = server.accept();
                Thread thread = Threads.create(new Runnable() {
                    public void run() { serve(client); }
                }, "Podlite proxy conn");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // A failed accept while running is ignored and the loop tries again; after
                // shutdown the closed socket ends the loop.
                if (!running) break;
            }
        }
    }

    private void serve(Socket client) {
        HttpURLConnection upstream = null;
        try {
            // Socket reads block indefinitely by default, so a player that connects but never
            // sends anything would hold this thread. After 30 s of silence the read throws and the
            // socket is closed.
            client.setSoTimeout(30000);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();

            String requestLine = readLine(in);
            String range = null;
            // Headers are read up to the blank line that ends them. Only Range is kept, matched
            // case-insensitively, and a later Range line overrides an earlier one.
            for (String line; (line = readLine(in)) != null && line.length() > 0; ) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
                    range = line.substring(colon + 1).trim();
                }
            }
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            boolean head = parts.length > 0 && parts[0].equals("HEAD");
            // From "GET /<key>.mp3 HTTP/1.1" the leading slash and everything from the first dot
            // are stripped, leaving the hex key. A missing or malformed request line yields an
            // empty key, which no route matches.
            String key = parts.length > 1 ? parts[1].replaceFirst("^/", "").replaceFirst("\\..*$", "") : "";
            String path = route(key);
            if (path == null) {
                respond(out, "404 Not Found");
                return;
            }

            int code = 0;
            // At most two attempts. A second one happens only when the first gets 401 and the
            // stored login can be refreshed; the first connection is then dropped and Api.refresh
            // runs before the request is reopened.
            for (int attempt = 0; ; attempt++) {
                Api.ensureFresh(appContext, 120L);
                upstream = Api.open(appContext, Api.withToken(appContext, Api.absolute(appContext, path)), head ? "HEAD" : "GET");
                // Ask for the raw bytes so lengths and ranges match what the player requested.
                upstream.setRequestProperty("Accept-Encoding", "identity");
                if (range != null) upstream.setRequestProperty("Range", range);
                code = Api.responseCode(upstream);
                if (code != 401 || attempt != 0 || !Prefs.get(appContext).canRefresh()) break;
                upstream.disconnect();
                Api.refresh(appContext, true);
            }

            // The player gets the upstream status unchanged, including 206 for ranges and error
            // codes. Only the five headers below are passed on, and Connection: close marks this
            // socket as serving one request.
            StringBuilder header = new StringBuilder("HTTP/1.1 ").append(code).append(' ').append(reason(code)).append("\r\n");
            copyHeader(upstream, header, "Content-Type");
            copyHeader(upstream, header, "Content-Length");
            copyHeader(upstream, header, "Content-Range");
            copyHeader(upstream, header, "Accept-Ranges");
            copyHeader(upstream, header, "Last-Modified");
            // Header bytes are encoded as ISO-8859-1, the one-byte-per-character charset used for
            // HTTP headers.
            out.write(header.append("Connection: close\r\n\r\n").toString().getBytes("ISO-8859-1"));

            // HEAD responses and error statuses send headers only; for a status of 400 or above,
            // HttpURLConnection.getInputStream would throw instead of returning a body.
            if (!head && code < 400) {
                InputStream body = upstream.getInputStream();
                try {
                    byte[] chunk = new byte[16 * 1024];
                    // Copying also stops when the proxy is shut down, so a long stream does not
                    // run on after shutdown().
                    for (int n; running && (n = body.read(chunk)) > 0; ) out.write(chunk, 0, n);
                } finally {
                    body.close();
                }
            }
            out.flush();
        } catch (Exception ignored) {
            // Player closed the socket or the upstream request failed.
        } finally {
            // Runs on every path, including the 404 return, so each connection releases both the
            // upstream connection and the client socket.
            if (upstream != null) upstream.disconnect();
            try { client.close(); } catch (IOException ignored) { }
        }
    }

    private static void copyHeader(HttpURLConnection c, StringBuilder out, String name) {
        String v = c.getHeaderField(name);
        if (v != null) out.append(name).append(": ").append(v).append("\r\n");
    }

    private static void respond(OutputStream out, String status) throws IOException {
        // Content-Length: 0 with Connection: close lets the player finish reading the reply
        // without waiting for a body.
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 206: return "Partial Content";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 416: return "Range Not Satisfiable";
            // Codes without a listed phrase get a generic word, which keeps the status line well
            // formed.
            default: return "Status";
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Reads one byte at a time, so nothing after the headers is consumed. Carriage returns are
        // dropped, and characters beyond 8192 are read but discarded, which bounds memory for an
        // oversized line.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r' && line.length() < 8192) line.append((char) c);
        }
        // Returns null only at end of stream with nothing read, which tells a closed connection
        // apart from the empty line that ends the headers.
        return line.length() == 0 && c == -1 ? null : line.toString();
    }
}
