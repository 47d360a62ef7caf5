/*
 * Sends one HTTP/1.1 request per socket, layering Bouncy Castle's TLS client over it for https,
 * and returns a Response whose body reads straight from that socket. request loops over
 * requestNoRedirect to follow redirects. requestNoRedirect writes the head with Connection: close,
 * parses the status line and headers, then picks the body stream: Bounded for empty or
 * Content-Length bodies, Chunked for chunked ones. The Response owns the socket, so the caller
 * must end it through close, abort or closing the body.
 */
package com.norrinia.net;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.tls.CertificateRequest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.NameType;
import org.bouncycastle.tls.ServerName;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsCredentials;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * One HTTP/1.1 request a connection, over a plain socket or Bouncy Castle's TLS, whose server
 * certificates CertVerifier judges.
 */
public final class Http {
    private Http() { }

    /**
     * At most five redirects are followed, so the sixth response is returned as it is, even when
     * it is another redirect.
     */
    private static final int MAX_REDIRECTS = 5;

    /** A response whose body streams from the open connection until close(). */
    public static final class Response {
        public final int code;
        public final String status;
        public final Map<String, String> headers;
        public final InputStream body;
        public final long contentLength;
        /**
         * Closed by close, and by closing body, since both streams close this same socket.
         */
        private final Socket socket;

        Response(int code, String status, Map<String, String> headers, InputStream body, long contentLength, Socket socket) {
            this.code = code;
            this.status = status;
            this.headers = headers;
            this.body = body;
            this.contentLength = contentLength;
            this.socket = socket;
        }

        /** A header's value, its name matched without regard to case; null when absent. */
        public String header(String name) {
            return find(headers, name);
        }

        public void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    public static void abort(Response response) {
        if (response != null) response.close();
    }

    /** Follows up to MAX_REDIRECTS redirects, a relative Location resolved against the URL. */
    public static Response request(String method, String url, Map<String, String> headers, byte[] body,
            int timeoutMs) throws IOException {
        for (int hop = 0; ; hop++) {
            Response r = requestNoRedirect(method, url, headers, body, timeoutMs);
            String location = r.header("Location");
            // Anything other than a followed redirect goes back to the caller still open,
            // including a 304, a 3xx without Location and a 302 reached at hop 5.
            if (r.code < 300 || r.code > 399 || r.code == 304 || location == null || hop >= MAX_REDIRECTS) return r;
            r.close();
            // An absolute Location is kept as is and a relative one is resolved against the
            // current URL; codes other than those below resend the same method, headers and body.
            url = new URL(new URL(url), location).toString();
            // 303, and 301/302 after a POST, turn into a GET without a body, as browsers do.
            if (r.code == 303 || ((r.code == 301 || r.code == 302) && "POST".equals(method))) {
                method = "GET";
                body = null;
            }
        }
    }

    public static Response requestNoRedirect(String method, String url, Map<String, String> headers, byte[] body,
            int timeoutMs) throws IOException {
        URL u = new URL(url);
        boolean tls = "https".equalsIgnoreCase(u.getProtocol());
        final String host = u.getHost();
        // An explicit port is kept; otherwise https gets 443 and any other scheme 80.
        int port = u.getPort() > 0 ? u.getPort() : (tls ? 443 : 80);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), timeoutMs);
            // The same timeout bounds the connect and then every blocking read, including the
            // handshake and the body.
            socket.setSoTimeout(timeoutMs);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            if (tls) {
                TlsClientProtocol protocol = new TlsClientProtocol(in, out);
                // The whole handshake runs here, with Client calling CertVerifier.verify on the
                // served chain; a rejection makes connect throw, and the catch below closes the
                // socket.
                protocol.connect(new Client(host));
                in = protocol.getInputStream();
                out = protocol.getOutputStream();
            }
            // getFile keeps the query string; an empty path becomes /.
            String path = u.getFile().length() == 0 ? "/" : u.getFile();
            StringBuilder head = new StringBuilder(method).append(' ').append(path).append(" HTTP/1.1\r\n");
            // The port goes into Host only when the URL names one, even when it equals the
            // default.
            head.append("Host: ").append(host).append(u.getPort() > 0 ? ":" + port : "").append("\r\n");
            for (Map.Entry<String, String> h : headers.entrySet())
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            // Added only when there is a body, a zero-length array included.
            if (body != null) head.append("Content-Length: ").append(body.length).append("\r\n");
            // With the connection closed after the response, a body with neither length nor
            // chunking ends where the stream ends, which Bounded relies on.
            head.append("Connection: close\r\n\r\n");
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(head.toString().getBytes("UTF-8"));
            if (body != null) packet.write(body);
            out.write(packet.toByteArray());
            out.flush();

            String status = readLine(in);
            if (status == null || !status.startsWith("HTTP/")) throw new IOException("Resposta HTTP non válida");
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (String line; (line = readLine(in)) != null && line.length() > 0; ) {
                int colon = line.indexOf(':');
                // Lines with no colon, or starting with one, are dropped; a repeated header keeps
                // only its last value.
                if (colon > 0) fields.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            String[] parts = status.split(" ");
            // The code is the second space-separated field, so HTTP/1.1 404 Not Found gives 404; a
            // status line with no space gives 0, and a non-numeric field throws, which the catch
            // below turns into IOException.
            int code = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            String declared = find(fields, "Content-Length");
            long length = declared == null ? -1 : Long.parseLong(declared.trim());
            InputStream stream;
            // These responses carry no body whatever their headers say, so the stream ends at
            // once, while contentLength still reports any declared value.
            if ("HEAD".equals(method) || code == 204 || code == 304 || code / 100 == 1) {
                stream = new Bounded(in, 0, socket);
            } else if ("chunked".equalsIgnoreCase(find(fields, "Transfer-Encoding"))) {
                stream = new Chunked(in, socket);
                // A chunked body reports -1 even when Content-Length was also sent.
                length = -1;
            } else {
                stream = new Bounded(in, length < 0 ? Long.MAX_VALUE : length, socket);
            }
            return new Response(code, status, fields, stream, length, socket);
        } catch (IOException e) {
            socket.close();
            throw e;
        } catch (RuntimeException e) {
            socket.close();
            throw new IOException(e.toString(), e);
        }
    }

    /**
     * Case-insensitive linear scan; if two keys differ only in case, the first in insertion order
     * wins.
     */
    private static String find(Map<String, String> headers, String name) {
        for (Map.Entry<String, String> e : headers.entrySet())
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return null;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.append((char) c);
        // Null only at end of stream with nothing read; a last line without LF is still returned.
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /**
     * Ends after `left` bytes; a connection that ends before them throws. Without a declared length
     * (Long.MAX_VALUE) it ends where the connection ends. Closing it closes the socket.
     */
    private static class Bounded extends FilterInputStream {
        long left;
        final boolean sized;
        final Socket socket;

        Bounded(InputStream in, long left, Socket socket) {
            super(in);
            this.left = left;
            // Any start value but Long.MAX_VALUE counts as sized, zero included, so Chunked, which
            // starts at zero, throws when a chunk is cut short.
            this.sized = left != Long.MAX_VALUE;
            this.socket = socket;
        }

        @Override public int read() throws IOException {
            byte[] one = new byte[1];
            // Goes through the three-argument read, so Chunked's override also decodes single-byte
            // reads.
            return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            if (len == 0) return 0;
            // Never asks for more than left, so bytes after the body stay unread; the cast is safe
            // because the minimum is at most len.
            int n = in.read(b, off, (int) Math.min(len, left));
            // This is the message DownloadTest expects on the saved tab after a server cuts a body
            // short.
            if (n < 0 && sized) throw new IOException("A resposta chegou incompleta");
            if (n > 0) left -= n;
            else left = 0;
            return n <= 0 ? -1 : n;
        }

        @Override public int available() throws IOException {
            return (int) Math.min(in.available(), left);
        }

        @Override public void close() throws IOException {
            // Closes the socket itself, so closing the body alone releases the connection.
            socket.close();
        }
    }

    /** A chunked body, decoded. */
    private static final class Chunked extends Bounded {
        private boolean done;

        Chunked(InputStream in, Socket socket) { super(in, 0, socket); }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            if (done) return -1;
            // left reaches zero at the end of each chunk, which triggers reading the next size
            // line.
            if (left == 0) {
                String size = readLine(in);
                if (size == null) throw new IOException("A resposta chegou incompleta");
                if (size.length() == 0) size = readLine(in);   // the CRLF after the previous chunk
                int semi = size.indexOf(';');
                // The size is hexadecimal with any ;extension dropped, so 1a;name=x announces 26
                // bytes.
                left = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                // A zero size marks the last chunk; trailer lines are read and dropped up to the
                // blank line, and every later read returns -1.
                if (left == 0) {
                    done = true;
                    while ((size = readLine(in)) != null && size.length() > 0) { }   // trailers
                    return -1;
                }
            }
            return super.read(b, off, len);   // a chunk cut short throws there
        }
    }

    /** TLS 1.2/1.3 client that sends the host name and hands the server's chain to CertVerifier. */
    private static final class Client extends DefaultTlsClient {
        private final String host;

        Client(String host) {
            super(new BcTlsCrypto(new SecureRandom()));
            this.host = host;
        }

        @Override
        @SuppressWarnings({"rawtypes", "unchecked"})
        protected Vector getSNIServerNames() {
            // Names only: an IP literal is not sent as a server name.
            if (host.matches("[0-9.]+") || host.indexOf(':') >= 0) return null;
            Vector names = new Vector();
            names.add(new ServerName(NameType.host_name, host.toLowerCase(Locale.US).getBytes()));
            return names;
        }

        public TlsAuthentication getAuthentication() {
            return new TlsAuthentication() {
                // Called during the handshake; the DER is copied leaf first, in the order the
                // server sent it, which is the list verify checks and Untrusted carries.
                public void notifyServerCertificate(TlsServerCertificate served) throws IOException {
                    List<byte[]> chain = new ArrayList<byte[]>();
                    for (int i = 0; i < served.getCertificate().getLength(); i++)
                        chain.add(served.getCertificate().getCertificateAt(i).getEncoded());
                    CertVerifier.verify(host, chain);
                }

                // No client certificate is offered when the server asks for one.
                public TlsCredentials getClientCredentials(CertificateRequest request) {
                    return null;
                }
            };
        }
    }
}
