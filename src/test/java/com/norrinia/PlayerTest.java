/*
 * Drives PlayerService and PlayerActivity under Robolectric's paused main looper. run moves the
 * clock forward, and service delivers a start intent to the live PlayerService, then waits until
 * it leaves LOADING. The tests cover start-position rules, periodic and final progress sync to the
 * server, and reconnection after stream errors. They also cover the player screen's controls and
 * routing media buttons to the service.
 */
package com.norrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PlayerTest extends AppTest {
    static void run(Duration d) {
        // Advances the main looper clock by d, firing any timers posted in that span, such as
        // periodic sync or reconnect backoff.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }

    /** Starts the service that the intent asked for, as Android would. */
    static PlayerService service(Intent intent) throws Exception {
        assertEquals(PlayerService.class.getName(), intent.getComponent().getClassName());
        final PlayerService svc = PlayerService.get() != null ? PlayerService.get()
                : Robolectric.buildService(PlayerService.class, intent).create().get();
        svc.onStartCommand(intent, 0, 1);
        waitFor(() -> svc.state() != PlayerService.LOADING);
        return svc;
    }

    static Episode episode(String itemId, String id) throws Exception {
        // Fetches the show from the server and builds the Episode with the given id; an unknown id
        // raises an AssertionError naming it.
        JSONArray all = Api.item(RuntimeEnvironment.getApplication(), itemId).getJSONObject("media").getJSONArray("episodes");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("id").equals(id)) return Episode.fromApi(all.getJSONObject(i), itemId, "", "");
        throw new AssertionError(id);
    }

    static MediaPlayer player(PlayerService svc) throws Exception {
        // Reads the private mp field so the test can fire MediaPlayer error callbacks through its
        // shadow.
        java.lang.reflect.Field f = PlayerService.class.getDeclaredField("mp");
        f.setAccessible(true);
        return (MediaPlayer) f.get(svc);
    }

    @Test
    public void playsAnEpisodeSyncsEvery15SecondsAndClosesTheSession() throws Exception {
        sourcesPlay(97000);
        HomeActivity home = signedIn();
        // Row 1 is the first latest episode, mar-01; the click starts both PlayerActivity and the
        // service.
        HomeTest.click(home, 1);
        assertEquals(PlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        PlayerService svc = service(shadowOf(home).getNextStartedService());
        assertEquals(PlayerService.PLAYING, svc.state());
        assertEquals("mar-01", svc.episode().id);
        assertTrue(lastSource, lastSource.contains("/api/session/") && lastSource.contains("token="));

        // Sixteen seconds pass the 15 s sync point once, so the server position reaches at least
        // 15.
        run(Duration.ofSeconds(16));
        waitFor(() -> HomeTest.serverPosition("mar-01") >= 15);
        // About 81 of 97 seconds remain; the 1:2x pattern leaves room for timing drift.
        assertTrue(shown(home, R.id.mini_sub), shown(home, R.id.mini_sub).matches("O Mar de Fóra · quedan 1:2\\d"));
        android.app.Notification shown = shadowOf((android.app.NotificationManager)
                home.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(PlayerActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        svc.toggle();
        assertEquals(PlayerService.PAUSED, svc.state());
        run(Duration.ofSeconds(5));
        final int at = svc.positionMs();
        svc.stop();
        // Stopping pushes the paused position exactly, within 10 ms, and clears the current
        // episode.
        waitFor(() -> Math.abs(HomeTest.serverPosition("mar-01") - at / 1000.0) < 0.01);
        assertNull(svc.episode());
    }

    @Test
    public void startPositionFollowsServerPendingFinishedAndEndRules() throws Exception {
        sourcesPlay(1800000);
        HomeActivity home = signedIn();
        String[][] cases = {   // episode, server position, finished on server, pending local position, start
                {"his-03", "600", "false", "-1", "600"},
                {"his-01", "20", "false", "50", "50"},       // kept offline, not yet synced: wins
                {"his-02", "152", "false", "-1", "0"},       // in the last 5 s of 154 s
                {"his-04", "100", "true", "-1", "0"}};       // finished: from the top
        // Seeds server progress for every case and a pending local position only where one is
        // given, before loadProgress reads them all once.
        for (String[] c : cases) {
            Episode ep = episode("li-historia", c[0]);
            Api.setProgress(home, ep.itemId, ep.id, Double.parseDouble(c[1]), ep.duration, Boolean.valueOf(c[2]));
            if (!c[3].equals("-1")) App.saveLocal(home, ep, Double.parseDouble(c[3]), ep.duration, true);
        }
        App.loadProgress(home);
        for (String[] c : cases) {
            PlayerService.play(home, episode("li-historia", c[0]));
            PlayerService svc = service(shadowOf(home).getNextStartedService());
            // Each expected start in seconds is compared in milliseconds, with 200 ms of
            // tolerance.
            assertEquals(c[0], Integer.parseInt(c[4]) * 1000, svc.positionMs(), 200);
        }
    }

    @Test
    public void aDroppedStreamReconnectsAtTheSamePosition() throws Exception {
        sourcesPlay(1800000);
        HomeActivity home = signedIn();
        PlayerService.play(home, episode("li-historia", "his-03"));
        final PlayerService svc = service(shadowOf(home).getNextStartedService());
        run(Duration.ofSeconds(10));
        int before = svc.positionMs();
        // Fires the error listener as a dropped stream would, which puts the service back into
        // LOADING with a reconnect status.
        shadowOf(player(svc)).invokeErrorListener(1, -1004);
        assertEquals(PlayerService.LOADING, svc.state());
        assertEquals("Perdeuse a conexión, reconectando…", svc.status());
        // The first reconnect finishes within 1.6 s; after the second error the test waits 3.1 s,
        // so it allows a longer delay.
        run(Duration.ofMillis(1600));
        waitFor(() -> svc.state() == PlayerService.PLAYING);
        assertEquals(before, svc.positionMs(), 300);

        shadowOf(player(svc)).invokeErrorListener(1, -1004);
        svc.toggle();   // paused during the backoff: it reconnects paused
        run(Duration.ofMillis(3100));
        waitFor(() -> svc.state() != PlayerService.LOADING);
        assertEquals(PlayerService.PAUSED, svc.state());
    }

    @Test
    public void playerScreenShowsTheEpisodeAndDrivesTheService() throws Exception {
        sourcesPlay(1800000);
        HomeActivity home = signedIn();
        Episode ep = episode("li-historia", "his-03");
        ep.show = "Historias do Concello";
        PlayerService.play(home, ep);
        PlayerService svc = service(shadowOf(home).getNextStartedService());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(home, PlayerActivity.class).putExtra("ep", ep.toJson().toString())).setup().get();
        run(Duration.ofSeconds(1));
        assertEquals("Historias do Concello", shown(player, R.id.show));
        assertEquals("Historia, episodio 3", shown(player, R.id.title));
        // Date and length come from the episode data, the length being 30 min.
        assertEquals("17 nov · 30 min", shown(player, R.id.date));
        assertEquals("Historia: capítulo 3 & máis.", shown(player, R.id.desc));
        assertEquals("-15", shown(player, R.id.back));
        assertEquals("+30", shown(player, R.id.fwd));
        assertEquals("Reproducindo en liña", shown(player, R.id.status));

        // The forward button adds 30 s, so the position reads 0:32 after the run, and the
        // remaining time counts down from the 30 min length.
        player.findViewById(R.id.fwd).performClick();
        run(Duration.ofSeconds(1));
        assertEquals("0:32", shown(player, R.id.pos));
        assertEquals("-29:27", shown(player, R.id.left));
        assertEquals(17, ((SeekBar) player.findViewById(R.id.seek)).getProgress());
        player.findViewById(R.id.play).performClick();
        assertEquals(PlayerService.PAUSED, svc.state());
        // While paused, the play button shows the play icon.
        assertEquals(R.drawable.ic_play, shadowOf(((android.widget.ImageButton) player.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());

        shadowOf(player).clickMenuItem(1);   // sleep timer
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // 5 minutes
        // Playback resumes so that the timer has something to pause.
        player.findViewById(R.id.play).performClick();
        // Just past the 5-minute timer.
        run(Duration.ofSeconds(301));
        assertEquals(PlayerService.PAUSED, svc.state());
        assertEquals("Temporizador: en pausa", svc.status());

        player.findViewById(R.id.show).performClick();
        assertEquals("li-historia", shadowOf(player).getNextStartedActivity().getStringExtra("itemId"));
        shadowOf(player).clickMenuItem(2);   // mark as listened
        // Marking as listened sets isFinished for his-03 on the server and moves the service to
        // ENDED.
        waitFor(() -> Api.me(home).getJSONArray("mediaProgress").toString().matches(".*his-03[^}]*\"isFinished\":true.*"));
        assertEquals(PlayerService.ENDED, svc.state());
        shadowOf(player).clickMenuItem(5);   // stop
        assertNull(svc.episode());
    }

    @Test
    public void mediaKeysReachTheService() throws Exception {
        sourcesPlay(1800000);
        HomeActivity home = signedIn();
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON);
        home.sendBroadcast(key.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home.getApplication()).getNextStartedService());   // nothing to resume yet

        Episode ep = episode("li-historia", "his-03");
        // Once a last episode is saved, the same play/pause key starts the service with that
        // episode.
        prefs().setLastEpisode(ep);
        home.sendBroadcast(key);
        shadowOf(Looper.getMainLooper()).idle();
        PlayerService svc = service(shadowOf(home.getApplication()).getNextStartedService());
        assertEquals(PlayerService.PLAYING, svc.state());
        assertEquals("his-03", svc.episode().id);

        // Starting near 0, the keys move the position by +30, +30, -15 and -15 seconds, giving 30,
        // 60, 45 and 30 s.
        int[][] keys = {{KeyEvent.KEYCODE_MEDIA_NEXT, 30000}, {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 60000},
                {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 45000}, {KeyEvent.KEYCODE_MEDIA_REWIND, 30000}};
        for (int[] k : keys) {
            home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, k[0])));
            shadowOf(Looper.getMainLooper()).idle();
            // Each key arrives as another start intent to the same service.
            service(shadowOf(home.getApplication()).getNextStartedService());
            assertEquals(k[1], svc.positionMs(), 300);
        }
        home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP)));
        shadowOf(Looper.getMainLooper()).idle();
        service(shadowOf(home.getApplication()).getNextStartedService());
        // The stop key pauses playback; the episode stays loaded.
        assertEquals(PlayerService.PAUSED, svc.state());
    }
}
