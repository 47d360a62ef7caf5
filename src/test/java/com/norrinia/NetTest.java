package com.norrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Requests through Api and NetConnection against servers started here on 127.0.0.1. */
public class NetTest extends AppTest {
    /**
     * The request argument is the raw head: request line and headers up to the blank line. The
     * returned string must be a complete HTTP response.
     */
    interface Reply { String answer(String request, String body); }

    /** Answers every connection with reply(request head, body), over TLS when context is given. */
    static String serve(SSLContext tls, final Reply reply) throws Exception {
        // Port 0 lets the system choose a free port; the returned URL reads it back with
        // getLocalPort.
        final ServerSocket server = tls == null ? new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"))
                : tls.getServerSocketFactory().createServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    StringBuilder head = new StringBuilder();
                    // Reads single bytes so nothing after the blank line is taken before the body
                    // read; it stops early if the client closes.
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        int c = in.read();
                        if (c < 0) break;
                        head.append((char) c);
                    }
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("Content-Length: (\\d+)").matcher(head);
                    // Without a Content-Length header the body is empty; the header name is
                    // matched case-sensitively.
                    byte[] body = new byte[m.find() ? Integer.parseInt(m.group(1)) : 0];
                    for (int n = 0; n < body.length; ) n += in.read(body, n, body.length - n);
                    OutputStream out = s.getOutputStream();
                    out.write(reply.answer(head.toString(), new String(body, "UTF-8")).getBytes("UTF-8"));
                    out.flush();
                } catch (Exception e) {
                    // A failed connection is ignored and the loop keeps accepting; the thread
                    // returns only once the server socket is closed.
                    if (server.isClosed()) return;
                }
            }
        });
        // Daemon, so the never-ending accept loop does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        return (tls == null ? "http" : "https") + "://127.0.0.1:" + server.getLocalPort();
    }

    /**
     * Builds a full HTTP/1.1 response with a status such as "200 OK". Content-Length is the body's
     * byte count, not its character count.
     */
    static String json(String status, String json) {
        return "HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: "
                + json.getBytes().length + "\r\n\r\n" + json;
    }

    /**
     * Stores key-mode auth with token k, which the echo server checks for as the header
     * Authorization: Bearer k.
     */
    Context signedInTo(String server) {
        Context ctx = RuntimeEnvironment.getApplication();
        prefs().setServer(server);
        prefs().setAuth("demo", "key", "k", "");
        return ctx;
    }

    @Test
    public void getPostChunkedAndRedirects() throws Exception {
        Context ctx = signedInTo(serve(null, (head, body) -> {
            // The second space-separated token of the request line is the path.
            String path = head.split(" ")[1];
            if (path.equals("/old")) return "HTTP/1.1 302 Found\r\nLocation: /chunked\r\nContent-Length: 0\r\n\r\n";
            if (path.equals("/chunked"))
                return "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nTransfer-Encoding: chunked\r\n\r\n"
                        + "6\r\n{\"a\":[\r\n9\r\n1,2,\"x\"]}\r\n0\r\n\r\n";
            if (path.startsWith("/api/me/progress")) return "HTTP/1.1 301 Moved\r\nLocation: /old\r\nContent-Length: 0\r\n\r\n";
            // Echoes the method, whether the bearer token arrived, and the body (or null), so the
            // test can inspect what the client sent.
            return json("200 OK", "{\"method\":\"" + head.split(" ")[0] + "\",\"auth\":\"" + head.contains("Authorization: Bearer k")
                    + "\",\"body\":" + (body.isEmpty() ? "null" : body) + "}");
        }));
        JSONObject get = (JSONObject) Api.call(ctx, "GET", "/x", null);
        assertEquals("GET", get.getString("method"));
        assertEquals("true", get.getString("auth"));
        JSONObject post = (JSONObject) Api.call(ctx, "POST", "/x", new JSONObject().put("n", 5));
        assertEquals("POST", post.getString("method"));
        assertEquals(5, post.getJSONObject("body").getInt("n"));

        // GET /old gets a 302 to /chunked, so this checks both that GET follows redirects and that
        // the chunked body is reassembled.
        JSONObject chunked = (JSONObject) Api.call(ctx, "GET", "/old", null);
        assertEquals("[1,2,\"x\"]", chunked.getJSONArray("a").toString());
        try {
            // Progress updates get a 301 to /old. The call must raise ApiException with code 301
            // instead of following it.
            Api.setProgress(ctx, "i", "e", 1, 2, null);
            fail("PATCH followed a redirect");
        } catch (Api.ApiException e) {
            assertEquals(301, e.code);
            assertEquals("Erro do servidor 301: O servidor redirixiu a petición; comproba o enderezo do servidor.", Util.describe(e));
        }
    }

    // ---- certificates made here with Bouncy Castle

    static KeyPair keys() throws Exception {
        // Each call makes a new 2048-bit RSA pair.
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        return g.generateKeyPair();
    }

    /**
     * fromDays and toDays are offsets from now. For example, -30 and -1 give a certificate that
     * expired a day ago. The current time serves as the serial, dns adds a subject alternative
     * name, and ca sets the critical basic-constraints flag.
     */
    static X509Certificate cert(String subject, KeyPair subjectKeys, String issuer, PrivateKey signer, String dns,
            long fromDays, long toDays, boolean ca) throws Exception {
        long day = 86400000L, now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                BigInteger.valueOf(now), new Date(now + fromDays * day), new Date(now + toDays * day),
                new X500Name("CN=" + subject), subjectKeys.getPublic());
        if (dns != null) b.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.dNSName, dns)));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
    }

    /**
     * Puts the key and chain, leaf first, into an in-memory PKCS12 store; the same password p
     * stores the key and unlocks it for the key manager.
     */
    static SSLContext tls(PrivateKey key, X509Certificate... chain) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("server", key, "p".toCharArray(), chain);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "p".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    static String tlsServer(PrivateKey key, X509Certificate... chain) throws Exception {
        // Every request gets the same status JSON, which is enough for Api.status to succeed once
        // the handshake is accepted.
        return serve(tls(key, chain), (head, body) -> json("200 OK", "{\"isInit\":true,\"serverVersion\":\"t\"}"));
    }

    /**
     * Returns null if Api.status succeeds. Otherwise it asserts that the failure is an
     * SSLException and returns its user-facing message.
     */
    static String refusal(Context ctx, String server) {
        try {
            Api.status(ctx, server);
            return null;
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof SSLException);
            return Util.describe(e);
        }
    }

    @Test
    public void certificatesAreCheckedForTrustHostAndDates() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        KeyPair k = keys();
        X509Certificate self = cert("127.0.0.1", k, "127.0.0.1", k.getPrivate(), null, -1, 30, false);
        String server = tlsServer(k.getPrivate(), self);
        assertEquals("Este teléfono non recoñece o certificado do servidor.", refusal(ctx, server));
        // Trust.lastRejected keeps the chain of the last refused handshake; pinning that chain
        // makes the same server accepted.
        assertEquals(1, Trust.lastRejected.chain.length);
        Trust.pin(ctx, Trust.lastRejected.chain);
        assertEquals(null, refusal(ctx, server));

        Trust.lastRejected = null;
        // Same key, but the certificate names other.example; the message reports the host that was
        // actually dialed.
        String other = tlsServer(k.getPrivate(), cert("x", k, "x", k.getPrivate(), "other.example", -1, 30, false));
        assertEquals("Non se puido establecer unha conexión segura (O certificado do servidor é doutro enderezo (127.0.0.1).).",
                refusal(ctx, other));
        String expired = tlsServer(k.getPrivate(), cert("127.0.0.1", k, "127.0.0.1", k.getPrivate(), null, -30, -1, false));
        assertEquals("Non se puido establecer unha conexión segura (O certificado do servidor caducou ou a data do teléfono é incorrecta.).",
                refusal(ctx, expired));

        KeyPair rootKeys = keys(), midKeys = keys();
        X509Certificate root = cert("Test Root", rootKeys, "Test Root", rootKeys.getPrivate(), null, -1, 300, true);
        X509Certificate mid = cert("Test Mid", midKeys, "Test Root", rootKeys.getPrivate(), null, -1, 300, true);
        X509Certificate leaf = cert("leaf", k, "Test Mid", midKeys.getPrivate(), "localhost", -1, 30, false);
        // The server sends the leaf and the intermediate but not the root. The URL is rewritten to
        // localhost to match the leaf's subject alternative name.
        String chained = tlsServer(k.getPrivate(), leaf, mid).replace("127.0.0.1", "localhost");
        assertEquals("Este teléfono non recoñece o certificado do servidor.", refusal(ctx, chained));
        // Pinning only the root is enough for the chain to validate through the intermediate.
        Trust.pin(ctx, new X509Certificate[] {root});
        assertEquals(null, refusal(ctx, chained));
        // The pinned set now holds two certificates: the earlier self-signed one and the root.
        assertEquals(2, Trust.pinned(ctx).size());
    }
}
