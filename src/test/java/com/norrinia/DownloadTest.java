/*
 * Robolectric tests of saving episodes to the external podcasts folder, run against the server
 * that AppTest starts. longPress and titles build a row's context menu the way the framework
 * would, and runDownload runs the DownloadService request a screen queued synchronously, so each
 * download has finished or failed when it returns. serverAudio fetches an episode's bytes straight
 * from the server so saved files can be compared with them.
 */
package com.norrinia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTest {

    @Before
    public void mountSdCard() {
        // Runs after AppTest's reset, so every test starts with external storage reported as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Long-presses a row of the screen's list and picks the menu entry with this title. */
    static MenuItem longPress(BaseActivity screen, int row, String choice) {
        ListView list = screen.findViewById(R.id.list);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The menu info carries row as both position and id, with no target view.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(choice)) {
                // The screen's handler is called directly and the chosen item is returned; a
                // missing title fails with that title in the message.
                screen.onContextItemSelected(menu.getItem(i));
                return menu.getItem(i);
            }
        }
        throw new AssertionError(choice + " not in the menu");
    }

    static String titles(BaseActivity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.findViewById(R.id.list), new AdapterView.AdapterContextMenuInfo(null, row, row));
        StringBuilder sb = new StringBuilder();
        // Titles in menu order, each followed by a slash.
        for (int i = 0; i < menu.size(); i++) sb.append(menu.getItem(i).getTitle()).append('/');
        return sb.toString();
    }

    /** Runs the download that the screen asked DownloadService for. */
    static void runDownload(Context from) {
        Intent intent = shadowOf((android.app.Application) from.getApplicationContext()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        // onHandleIntent runs on the test thread, so the files can be checked as soon as this
        // returns.
        Robolectric.buildService(DownloadService.class, intent).create().get().onHandleIntent(intent);
    }

    static byte[] serverAudio(Context ctx, String item, String episode) throws Exception {
        // Goes through the app's own Api with the signed-in token, so the bytes are exactly what a
        // download receives.
        HttpURLConnection c = Api.open(ctx, Api.withToken(ctx, prefs().server() + "/api/items/" + item + "/file/ino-" + episode), "GET");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = c.getInputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        c.disconnect();
        return out.toByteArray();
    }

    static File folder(Context ctx) {
        return ctx.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
    }

    @Test
    public void downloadsFromTheEpisodeMenuAndResumesAPartialFile() throws Exception {
        HomeActivity home = signedIn();
        longPress(home, 1, "Descargar");   // on mobile data with "only on wifi": asks first
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Non estás nunha wifi. Descargar con datos móbiles esta vez?", shadowOf(ask).getMessage().toString());
        // Accepting turns the wifi-only setting off and queues the download, as the next two
        // assertions check.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(prefs().wifiOnly());
        assertTrue(DownloadService.busyWith("mar-01"));
        runDownload(home);
        byte[] audio = serverAudio(home, "li-mar", "mar-01");
        // The stub serves 194044 bytes for this episode, the same length the cut server below
        // declares.
        assertEquals(194044, audio.length);
        assertArrayEquals(audio, Files.readAllBytes(new File(folder(home), "mar-01.wav").toPath()));
        assertTrue(new File(folder(home), "mar-01.json").exists());
        // No .part is left after a finished download, and the .json sits beside the audio.
        assertFalse(new File(folder(home), "mar-01.part").exists());
        assertTrue(titles(home, 1), titles(home, 1).contains("Eliminar descarga"));

        byte[] kept = new byte[50000];
        Arrays.fill(kept, (byte) 0x11);     // not the server's bytes: only a resume keeps them
        String server = prefs().server();
        try (ServerSocket cut = new ServerSocket(0)) {   // declares the whole length, ends early
            // Reads the request head up to the blank line, then sends the header and only the
            // 50000 kept bytes before the socket closes, so Http's Bounded stream throws.
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    while (request.readLine().length() > 0) { }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 194044\r\n\r\n".getBytes());
                    s.getOutputStream().write(kept);
                } catch (Exception ignored) {
                }
            }).start();
            // The server setting points at the cut server for this one download and is restored
            // further down.
            prefs().sp.edit().putString("server", "http://localhost:" + cut.getLocalPort()).commit();
            longPress(home, 2, "Descargar");
            runDownload(home);
        }
        // The bytes that arrived stay in mar-02.part, and no .wav is made from an incomplete body.
        assertEquals(50000, new File(folder(home), "mar-02.part").length());
        assertFalse(new File(folder(home), "mar-02.wav").exists());
        home.findViewById(R.id.tab_saved).performClick();
        // The failure is the first row on the saved tab and carries Bounded's message.
        assertEquals("Fallou a descarga: A resposta chegou incompleta", rows(home).get(0));
        home.findViewById(R.id.tab_latest).performClick();
        // Back on the latest tab, the rows must load again before row 2 can be pressed.
        waitForRows(home);
        prefs().sp.edit().putString("server", server).commit();
        longPress(home, 2, "Descargar");
        runDownload(home);
        byte[] full = serverAudio(home, "li-mar", "mar-02");
        byte[] got = Files.readAllBytes(new File(folder(home), "mar-02.wav").toPath());
        assertEquals(full.length, got.length);
        // The first 50000 bytes are still the cut server's 0x11 filler, so the partial file was
        // kept and only the rest was fetched, which equals the server's bytes from offset 50000
        // on.
        assertArrayEquals(kept, Arrays.copyOf(got, 50000));
        assertArrayEquals(Arrays.copyOfRange(full, 50000, full.length), Arrays.copyOfRange(got, 50000, got.length));

        // 400000 zero bytes, more than the episode holds.
        try (FileOutputStream part = new FileOutputStream(new File(folder(home), "mar-03.part"))) { part.write(new byte[400000]); }
        longPress(home, 3, "Descargar");   // a partial file longer than the episode: 416, then from the start
        runDownload(home);
        assertArrayEquals(serverAudio(home, "li-mar", "mar-03"), Files.readAllBytes(new File(folder(home), "mar-03.wav").toPath()));

        home.findViewById(R.id.tab_saved).performClick();
        // The saved tab's header counts three saved episodes and drops to two after one is
        // removed.
        assertEquals("GARDADOS NA TARXETA SD (3)", rows(home).get(0));
        longPress(home, 1, "Eliminar descarga");
        assertFalse(new File(folder(home), "mar-01.wav").exists());
        assertEquals("GARDADOS NA TARXETA SD (2)", rows(home).get(0));
    }

    @Test
    public void aQueuedDownloadCanBeCancelledAndAFailureIsShown() throws Exception {
        HomeActivity home = signedIn();
        // With wifi-only off, no prompt comes between the press and the queued download.
        prefs().sp.edit().putBoolean("wifi_only", false).commit();
        longPress(home, 4, "Descargar");
        assertTrue(titles(home, 4).contains("Cancelar descarga"));
        longPress(home, 4, "Cancelar descarga");
        runDownload(home);   // cancelled before it started: nothing is written
        assertFalse(new File(folder(home), "mar-04.wav").exists());

        // A copy of a stored episode with its id changed to step out of the folder, queued
        // directly rather than through a menu.
        Episode outside = Episode.fromStored(PlayerTest.episode("li-mar", "mar-06").toJson().put("id", "../fora"));
        DownloadService.enqueue(home, outside);   // an id that leaves the folder is refused
        runDownload(home);
        assertEquals("Fallou a descarga: Nome de ficheiro non válido: ../fora.part", DownloadService.lastError);
        // Neither the partial nor the final name may appear in the folder's parent.
        assertFalse(new File(folder(home).getParentFile(), "fora.part").exists());
        assertFalse(new File(folder(home).getParentFile(), "fora.wav").exists());

        longPress(home, 5, "Descargar");
        stubs.get(0).destroy();
        // Waiting for the process to exit means the connection is refused when the download
        // starts.
        stubs.get(0).waitFor();
        runDownload(home);
        home.findViewById(R.id.tab_saved).performClick();
        assertTrue(rows(home).get(0), rows(home).get(0).startsWith("Fallou a descarga: Non se pode conectar co servidor."));
    }

    @Test
    public void aSavedEpisodePlaysOfflineAndItsPositionReachesTheServerLater() throws Exception {
        // Every media source reports 97 seconds, more than the 20 seconds played below.
        sourcesPlay(97000);
        HomeActivity home = signedIn();
        prefs().sp.edit().putBoolean("wifi_only", false).commit();
        longPress(home, 1, "Descargar");
        runDownload(home);

        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo mobile = cm.getActiveNetworkInfo();
        // With no active network, the saved file plays and progress is kept locally.
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeTest.click(home, 1);
        PlayerService svc = PlayerTest.service(shadowOf(home).getNextStartedService());
        assertTrue(svc.isLocal());
        assertEquals("Ficheiro gardado · sen conexión", svc.status());
        PlayerTest.run(java.time.Duration.ofSeconds(20));
        java.lang.reflect.Field syncing = PlayerService.class.getDeclaredField("syncing");
        syncing.setAccessible(true);
        // the sync at 15 s, kept on the phone; a pause while it still runs would not sync again
        waitFor(() -> App.localPending(home, "mar-01") && !syncing.getBoolean(svc));
        svc.toggle();
        // After the pause the stored position passes 19 s and must lie within one second of 20.
        waitFor(() -> App.localPosition(home, "mar-01") > 19);
        double kept = App.localPosition(home, "mar-01");
        assertEquals(20, kept, 1);

        // The saved network comes back, and a refresh on the saved tab sends the kept position,
        // which the server must hold to within 0.01 s.
        shadowOf(cm).setActiveNetworkInfo(mobile);
        home.findViewById(R.id.tab_saved).performClick();
        home.findViewById(R.id.refresh).performClick();
        waitFor(() -> "Sincronizouse o progreso gardado sen conexión".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(kept, HomeTest.serverPosition("mar-01"), 0.01);

        // The server now points at an address the app cannot reach, and with the cache cleared,
        // nothing from earlier screens can be shown.
        prefs().sp.edit().putString("server", "http://127.0.0.1:1").putInt("tab", 0).commit();
        HomeActivity.clearCache();
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Two rows: the saved tab's header and the one saved episode, shown after the server
        // failed.
        waitFor(() -> rows(again).size() == 2);
        assertEquals("Non se pode acceder ao servidor. Amósanse os episodios gardados.", ShadowToast.getTextOfLatestToast());
        assertEquals("GARDADOS NA TARXETA SD (1)", rows(again).get(0));
    }

    @Test
    public void markingAsListenedGoesToTheServerAndIsUndoneWhenRefused() throws Exception {
        HomeActivity home = signedIn();
        longPress(home, 1, "Marcar como escoitado");
        waitFor(() -> "Marcado como escoitado".equals(ShadowToast.getTextOfLatestToast()));
        // The server's mediaProgress must now hold a finished entry.
        assertTrue(Api.me(home).getJSONArray("mediaProgress").toString().contains("\"isFinished\":true"));
        assertTrue(rows(home).get(1), rows(home).get(1).endsWith("Escoitado"));
        longPress(home, 1, "Marcar como non escoitado");
        waitFor(() -> "Marcado como non escoitado".equals(ShadowToast.getTextOfLatestToast()));

        stubs.get(0).destroy();
        stubs.get(0).waitFor();
        longPress(home, 2, "Marcar como escoitado");
        assertTrue(rows(home).get(2).endsWith("Escoitado"));     // at once, before the server answers
        // The mark is undone once the request fails, and the toast names the connection error.
        waitFor(() -> !rows(home).get(2).endsWith("Escoitado"));
        assertEquals("Non se pode conectar co servidor. Está en marcha e accesible?", ShadowToast.getTextOfLatestToast());

        longPress(home, 2, "Ir ao programa");
        // The program screen is opened with the episode's item id in the itemId extra.
        assertEquals("li-mar", shadowOf(home).getNextStartedActivity().getStringExtra("itemId"));
        longPress(home, 2, "Reproducir");
        // Playing both starts PlayerService with A_PLAY and opens PlayerActivity.
        assertEquals(PlayerService.A_PLAY, shadowOf(home).getNextStartedService().getAction());
        assertEquals(PlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
