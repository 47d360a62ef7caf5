package com.norrinia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class TrustTest extends AppTest {

    /** A plain HTTP/1.0 GET as a media player makes it; returns the whole reply. */
    static String get(String url, String range) throws Exception {
        URL u = new URL(url);
        try (Socket s = new Socket(u.getHost(), u.getPort())) {
            s.getOutputStream().write(("GET " + u.getFile() + " HTTP/1.0\r\nRange: " + range + "\r\n\r\n").getBytes("ISO-8859-1"));
            InputStream in = s.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("ISO-8859-1");
        }
    }

    @Test
    public void anUnknownCertificateIsCheckedTrustedAndThenStreamsThroughTheProxy() throws Exception {
        String server = startStub("--https");
        HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup();
        ((EditText) screen.get().findViewById(R.id.server)).setText(server);
        ((EditText) screen.get().findViewById(R.id.user)).setText("demo");
        ((EditText) screen.get().findViewById(R.id.pass)).setText("demo123");
        screen.get().findViewById(R.id.connect).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        final AlertDialog turned = ShadowAlertDialog.getLatestAlertDialog();
        screen.recreate();   // rotated with the prompt open: the new screen asks again
        final LoginActivity login = screen.get();
        login.findViewById(R.id.connect).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != turned);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Comproba este certificado", shadowOf(prompt).getTitle().toString());
        String about = shadowOf(prompt).getMessage().toString();
        assertTrue(about, about.startsWith("Este teléfono non recoñece o certificado de 127.0.0.1.\n\nEmitido para: localhost\nEmitido por: localhost\nVálido ata: "));
        assertTrue(about, about.matches("(?s).*SHA-256:\n([0-9A-F]{2}:){15}[0-9A-F]{2}\n([0-9A-F]{2}:){15}[0-9A-F]{2}\n.*"));
        assertEquals("Este teléfono non recoñece o certificado do servidor.", shown(login, R.id.status));

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> login.isFinishing());
        HomeActivity home = next(login, HomeActivity.class);
        waitForRows(home);
        assertEquals(1, Trust.pinned(home).size());

        sourcesPlay(97000);
        HomeTest.click(home, 1);
        PlayerTest.service(shadowOf(home).getNextStartedService());
        String local = lastSource;
        assertTrue(local, local.matches("http://127\\.0\\.0\\.1:\\d+/[0-9a-f]{24}\\.wav"));
        String reply = get(local, "bytes=100-199");
        assertTrue(reply, reply.startsWith("HTTP/1.1 206 Partial Content\r\n"));
        assertTrue(reply, reply.contains("Content-Range: bytes 100-199/194044\r\n"));
        byte[] body = reply.substring(reply.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
        assertArrayEquals(Arrays.copyOfRange(DownloadTest.serverAudio(home, "li-mar", "mar-01"), 100, 200), body);
        assertTrue(get(local.replaceAll("/[0-9a-f]{24}", "/000000000000000000000000"), "bytes=0-").startsWith("HTTP/1.1 404"));
    }
}
