/*
 * Plays one episode at a time in a started Android service that is driven by intents (play,
 * toggle, pause, back, forward, stop) and read by the UI through a static instance. Opening an
 * episode runs on a single-thread worker, which asks the server for a playback session and picks
 * either a saved file or a stream URL. The result is posted back to the main handler, where a
 * generation counter drops results the user has already moved past. MediaPlayer callbacks drive a
 * small state machine and retry dropped streams with growing delays. A once-a-second ticker saves
 * the position locally, syncs it to the server every 15 seconds, warns about stalls, runs the
 * sleep timer and stops the service after 30 idle minutes. Sync jobs share the worker, so server
 * calls keep their order, and they fall back to a locally saved position when they fail.
 */
package com.norrinia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.norrinia.net.Threads;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The playback service: one MediaPlayer, a background thread that syncs progress to the
 * server, and a foreground notification so playback survives the screen turning off.
 */
public class PlayerService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {

    /**
     * Values for the state field; tick() and showNotification() branch on them, and LOADING covers
     * both the source lookup on the worker and MediaPlayer preparation.
     */
    static final int IDLE = 0, LOADING = 1, PLAYING = 2, PAUSED = 3, ENDED = 4, ERROR = 5;

    /**
     * Intent actions that onStartCommand dispatches; send() and the static play() build the
     * intents.
     */
    static final String A_PLAY = "com.norrinia.PLAY";
    static final String A_TOGGLE = "com.norrinia.TOGGLE";
    static final String A_PAUSE = "com.norrinia.PAUSE";
    static final String A_BACK = "com.norrinia.BACK";
    static final String A_FWD = "com.norrinia.FWD";
    static final String A_STOP = "com.norrinia.STOP";

    /**
     * One id shared by startForeground, notify and cancel, so each update replaces the same
     * notification.
     */
    private static final int NOTIF_ID = 1;
    private static final long IDLE_STOP = 30L * 60 * 1000;   // stop the service after 30 idle minutes
    /**
     * Milliseconds between periodic syncs while playing, compared against lastSync in tick().
     */
    private static final long SYNC_EVERY = 15000;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points here, so get() returns null
     * while the service is not running.
     */
    private static PlayerService instance;

    private MediaPlayer mp;
    /**
     * True only after onPrepared for the current mp, and reset by releasePlayer(); it guards every
     * position and duration read from the player.
     */
    private boolean prepared;

    private Episode ep;
    /** Server session. Written on the main thread, copied by background jobs. */
    private volatile String sessionId;
    /** Streamable URL, kept so a dropped connection can be rebuilt. */
    private String contentUrl;
    /**
     * Whether the current source is a saved file, which decides file-descriptor versus URL setup,
     * the Wi-Fi lock, and whether a failure may be retried as a stream.
     */
    private boolean local;
    /**
     * Read by onPrepared to choose between starting and staying paused; toggle() flips it while
     * loading.
     */
    private boolean playOnPrepared;
    /**
     * Zero means nothing is pending; positionMs() reports it in preference to lastPosMs when
     * positive.
     */
    private int resumeMs;            // position to restore once prepared
    /**
     * Consecutive reconnect attempts; reset by play(), after the third failure, and by tick()
     * after 60 s of steady playback.
     */
    private int retries;

    private int state = IDLE;
    private String status = "";
    private int buffered;            // 0-100, of the network stream
    /**
     * Each async step captures the value and compares it on the main thread before acting.
     */
    private int generation;          // bumped by every open() and retry; stale setups are discarded

    private long lastTick;           // last time the ticker saw playback running
    private long lastSync;
    private long playingSince;       // when playback last started
    /**
     * Added up by tick() and handed over and zeroed by syncNow().
     */
    private float listened;          // seconds listened since the last sync

    /**
     * Starts at -1 so the first tick always records a fresh position and restarts the stall timer.
     */
    private int stallPos = -1;       // position last seen by the stall detector
    private long stallSince;
    private boolean stallWarned;

    /**
     * Measured on the elapsedRealtime clock, so changing the wall clock does not move the timer.
     */
    private long sleepAt;            // elapsedRealtime of the sleep timer, or 0
    private boolean sleepAtEnd;      // stop at the end of the episode instead
    /**
     * Set on a transient focus loss, so a later focus gain resumes only playback that the loss
     * paused.
     */
    private boolean pausedByFocus;

    private AudioManager am;
    private WifiManager.WifiLock wifi;
    private ComponentName buttons;
    /**
     * Prevents requesting audio focus again on every start() while it is already held.
     */
    private boolean focusHeld;

    /** One worker: keeps the server calls off the UI thread and in order. */
    private final ExecutorService net = Threads.pool("player-net", 1);
    /**
     * The no-argument Handler binds to the thread that creates the service, the main thread, and
     * all state changes from the worker are posted through it.
     */
    private final Handler h = new Handler();

    /**
     * Returns null when the service has not been created or has been destroyed.
     */
    static PlayerService get() {
        return instance;
    }

    /**
     * Intents carry the episode as a JSON string extra, which onStartCommand parses back with
     * Episode.fromStored.
     */
    static void play(Context ctx, Episode e) {
        ctx.startService(new Intent(ctx, PlayerService.class).setAction(A_PLAY)
                .putExtra("ep", e.toJson().toString()));
    }

    static void send(Context ctx, String action) {
        ctx.startService(new Intent(ctx, PlayerService.class).setAction(action));
    }

    // -------- lifecycle --------

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        wifi = ((WifiManager) getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Podlite");
        // Without reference counting, one release() drops the lock however many times prepare()
        // and start() acquired it.
        wifi.setReferenceCounted(false);
        buttons = new ComponentName(this, MediaButtonReceiver.class);
        registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // The ticker reposts itself every second until onDestroy removes it.
        h.post(ticker);
    }

    @Override
    public void onDestroy() {
        // The ticker is removed first so no tick runs against the player that is released below.
        h.removeCallbacks(ticker);
        // The closing sync reads the live position, so it must come before releasePlayer(); it is
        // queued before net.shutdown(), which still runs tasks that are already submitted.
        if (ep != null && prepared && state != ENDED) syncNow(true);
        releasePlayer();
        net.shutdown();
        StreamProxy.shutdown();
        try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        am.unregisterMediaButtonEventReceiver(buttons);
        dropFocus();
        wifi.release();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action is ignored; START_NOT_STICKY keeps the system from
        // recreating the service with a null intent after it is killed.
        if (intent == null || intent.getAction() == null) return START_NOT_STICKY;
        String a = intent.getAction();
        if (A_PLAY.equals(a)) {
            try {
                // A malformed extra is swallowed; ep then stays null and the service stops itself
                // below if nothing was loaded before.
                play(Episode.fromStored(new JSONObject(intent.getStringExtra("ep"))));
            } catch (Exception ignored) {}
        } else if (A_TOGGLE.equals(a)) {
            toggle();
        } else if (A_PAUSE.equals(a)) {
            if (state == PLAYING) pause();
        } else if (A_BACK.equals(a)) {
            // The skip-back preference is a positive number of seconds, so it is negated here.
            skip(-Prefs.get(this).skipBack());
        } else if (A_FWD.equals(a)) {
            skip(Prefs.get(this).skipFwd());
        } else if (A_STOP.equals(a)) {
            stop();
        }
        // A command that leaves nothing loaded, such as TOGGLE with no last episode, ends the
        // service.
        if (ep == null) stopSelf();
        return START_NOT_STICKY;
    }

    /** Headphones were unplugged: pause, exactly like every other player does. */
    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Only active playback is paused, so an unplug during loading or pause changes
            // nothing.
            if (state == PLAYING) pause();
        }
    };

    // -------- read-only state for the UI --------

    Episode episode() { return ep; }
    int state() { return state; }
    String status() { return status; }
    boolean isLocal() { return local; }
    /**
     * Saved files report as fully buffered.
     */
    int bufferedPercent() { return local ? 100 : buffered; }
    boolean isPlaying() { return state == PLAYING; }

    /**
     * Order of preference: the live player, the full duration once ended, a pending resume
     * position, then the last remembered position. For example, after seekTo(90000) during
     * loading, the UI shows 1:30 before preparation finishes.
     */
    int positionMs() {
        if (mp != null && prepared) {
            try { return mp.getCurrentPosition(); } catch (Exception ignored) {}
        }
        if (state == ENDED) return durationMs();
        return resumeMs > 0 ? resumeMs : lastPosMs;
    }

    int durationMs() {
        // Episode metadata in seconds wins over the player; 3600.5 s becomes 3600500 ms. Zero
        // means the duration is unknown, and seekTo() and onCompletion() skip their checks on
        // zero.
        if (ep != null && ep.duration > 0) return (int) (ep.duration * 1000);
        if (mp != null && prepared) {
            try { return mp.getDuration(); } catch (Exception ignored) {}
        }
        return 0;
    }

    /** Kept in a field so the UI can read it while the player is being rebuilt. */
    private int lastPosMs;

    /** Remaining sleep-timer time in milliseconds, or -1 if it stops at the episode end. */
    long sleepLeftMs() {
        // End-of-episode mode takes priority and reports -1; 0 means no timer is set.
        if (sleepAtEnd) return -1;
        if (sleepAt == 0) return 0;
        return Math.max(0, sleepAt - SystemClock.elapsedRealtime());
    }

    /** Minutes until the sleep timer pauses; negative means at the episode end, 0 turns it off. */
    void setSleep(int minutes) {
        // For example, 20 minutes sets sleepAt to now + 1,200,000 ms; a negative value clears
        // sleepAt and sets end mode, and 0 clears both.
        sleepAtEnd = minutes < 0;
        sleepAt = minutes > 0 ? SystemClock.elapsedRealtime() + minutes * 60000L : 0;
    }

    // -------- commands --------

    void play(Episode e) {
        // The same episode with a live player that has not failed or ended is not reopened: a
        // paused one resumes, while a playing or loading one is left alone.
        if (ep != null && ep.id.equals(e.id) && mp != null && state != ERROR && state != ENDED) {
            if (state == PAUSED) resume();
            return;
        }
        // The previous episode's session is closed with its final position before its player goes
        // away.
        if (ep != null && prepared && state != ENDED) syncNow(true);
        releasePlayer();
        ep = e;
        // Per-episode fields are reset so nothing from the previous episode reaches open() or
        // positionMs().
        sessionId = null;
        contentUrl = null;
        retries = 0;
        resumeMs = 0;
        lastPosMs = 0;
        Prefs.get(this).setLastEpisode(e);
        // -1 means no explicit start, so findSource() picks the server or local position.
        open(e, -1, true);
    }

    /** Headphone / media button: play the last episode if nothing is loaded. */
    void toggle() {
        if (ep == null) {
            Episode last = Prefs.get(this).lastEpisode();
            if (last != null) play(last);
            return;
        }
        // During loading, a press flips autoplay, so a second press cancels the first.
        if (state == PLAYING) pause();
        else if (state == LOADING) playOnPrepared = !playOnPrepared;
        else resume();
    }

    void pause() {
        // Without a prepared player there is nothing to pause, so clearing playOnPrepared makes
        // the load finish paused instead.
        if (mp != null && prepared) {
            try { mp.pause(); } catch (Exception ignored) {}
            lastPosMs = positionMs();
            state = PAUSED;
            status = "En pausa";
            // Starts the IDLE_STOP countdown that tick() checks.
            pausedAt = SystemClock.elapsedRealtime();
            // A non-closing sync keeps the server session open for a later resume.
            syncNow(false);
            wifi.release();
            // Passing false drops foreground status, so the paused notification can be dismissed.
            showNotification(false);
        } else {
            playOnPrepared = false;
        }
    }

    void resume() {
        if (ep == null) return;
        // Replaying a finished episode first stores its local progress as 0 and unfinished, then
        // reopens from the start.
        if (state == ENDED) {
            App.setProgress(ep.id, 0, ep.duration, false);
            open(ep, 0, true);
            return;
        }
        // A player that exists and has not failed just starts, or waits for onPrepared; otherwise
        // the episode is reopened at lastPosMs in seconds, for example 754000 ms becomes 754.0.
        if (mp != null && state != ERROR) {
            if (prepared) start();
            else playOnPrepared = true;
        } else {
            open(ep, lastPosMs / 1000.0, true);
        }
    }

    void seekTo(int ms) {
        int dur = durationMs();
        // Keeps one second before the end: with a 600000 ms duration, 650000 becomes 599000, and
        // negative targets become 0.
        if (dur > 0 && ms > dur - 1000) ms = dur - 1000;
        if (ms < 0) ms = 0;
        if (mp != null && prepared) {
            try { mp.seekTo(ms); } catch (Exception ignored) {}
            lastPosMs = ms;
            // onCompletion keeps the player, so seeking back from ENDED leaves a prepared player
            // that can be resumed as PAUSED.
            if (state == ENDED) state = PAUSED;
        } else {
            // not prepared yet: keep the position and it will be asked for once it is
            resumeMs = ms;
            // Also updated so positionMs() and the UI show the target at once.
            lastPosMs = ms;
        }
    }

    void skip(int seconds) {
        if (ep == null) return;
        // For example, at 125000 ms skip(-15) seeks to 110000, and seekTo() then clamps the
        // result.
        seekTo(positionMs() + seconds * 1000);
    }

    /** Stop and tear the notification down, loaded episode included. */
    void stop() {
        // The closing sync runs before the release for the same reason as in onDestroy.
        if (ep != null && prepared && state != ENDED) syncNow(true);
        releasePlayer();
        state = IDLE;
        status = "";
        am.unregisterMediaButtonEventReceiver(buttons);
        dropFocus();
        wifi.release();
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIF_ID);
        // ep is cleared last because the sync and showNotification() above depend on it.
        ep = null;
        stopSelf();
    }

    /** Mark the loaded episode as listened and, when there is a connection, on the server too. */
    void markFinished() {
        // Finished progress is stored locally first, with position equal to duration (1800000 ms
        // gives 1800.0 s).
        if (ep == null) return;
        final Episode e = ep;
        final double dur = durationMs() / 1000.0;
        App.setProgress(e.id, dur, dur, true);
        final String sid = sessionId;
        // The session id is taken and cleared on the main thread, so later syncs cannot reuse the
        // closed session.
        sessionId = null;
        net.execute(new Runnable() {
            public void run() {
                // A session-close failure is ignored; the progress call below decides what is kept
                // locally.
                try { if (sid != null) Api.closeSession(PlayerService.this, sid, dur, 0, dur); } catch (Exception ignored) {}
                try {
                    Api.setProgress(PlayerService.this, e.itemId, e.id, dur, dur, true);
                    App.forgetLocal(PlayerService.this, e.id);
                } catch (Exception ex) {
                    // If the server call fails, the finished state is kept locally as pending so
                    // it can be sent later.
                    App.saveLocal(PlayerService.this, e, dur, dur, true);
                }
            }
        });
    }

    /** Mark it listened and release the player, leaving the episode loaded as ended. */
    void finishAndStop() {
        if (ep == null) return;
        // Read before releasePlayer(), so the player's duration can still be used when the
        // metadata has none.
        final int endMs = durationMs();
        markFinished();
        releasePlayer();
        state = ENDED;
        status = "Marcado como escoitado";
        lastPosMs = endMs;
        pausedAt = SystemClock.elapsedRealtime();
        wifi.release();
        showNotification(false);
    }

    // -------- opening --------

    private void open(final Episode e, final double startSec, final boolean playOnPrepared) {
        // Any previous player is released, and a foreground notification keeps the service alive
        // while the worker looks up the source.
        releasePlayer();
        state = LOADING;
        status = "Conectando…";
        this.playOnPrepared = playOnPrepared;
        showNotification(true);

        // Incremented before the worker runs, so an open(), retry or new episode started meanwhile
        // makes this result stale.
        final int gen = ++generation;
        // The worker gets the application context, not the service.
        final Context ctx = getApplicationContext();
        // Finding the source talks to the server, so it runs on the worker.
        net.execute(new Runnable() {
            public void run() {
                final Source src = findSource(ctx, e, startSec);
                h.post(new Runnable() {
                    public void run() {
                        if (gen != generation) return;   // the user moved on
                        startSource(src);
                    }
                });
            }
        });
    }

    /**
     * Where to play from and at which position. Worker thread only.
     * <p>
     * A saved file is used when there is one; without a connection it is played with the
     * locally stored position.
     */
    private Source findSource(final Context ctx, Episode e, double startSec) {
        // Runs without touching service fields; everything it decides goes into the returned
        // Source.
        final Source s = new Source();
        final File file = Downloads.audio(ctx, e);
        final double savedPos = App.localPosition(ctx, e.id);
        final boolean unsynced = App.localPending(ctx, e.id);
        try {
            // With a saved file and no connection, this jumps straight to the offline branch in
            // the catch.
            if (file != null && !Util.online(ctx)) throw new IOException("offline");
            Api.ensureFresh(ctx, 1800);
            final JSONObject session = Api.startPlayback(ctx, e);
            s.sessionId = Util.str(session, "id");
            // The server's position, or 0 when the session has none.
            s.start = session.optDouble("currentTime", 0);
            // A position not yet synced from this device wins over the server's.
            if (unsynced && savedPos >= 0) s.start = savedPos;
            if (file != null) {
                s.url = file.getAbsolutePath();
                s.local = true;
            } else {
                JSONArray tracks = session.optJSONArray("audioTracks");
                // Only the first audio track is used.
                JSONObject track = tracks == null ? null : tracks.optJSONObject(0);
                String contentUrl = track == null ? "" : Util.str(track, "contentUrl");
                // An empty URL or an HLS playlist becomes an error message instead of a playable
                // URL.
                if (contentUrl.length() == 0) {
                    s.error = "O servidor non enviou audio para este episodio.";
                } else if (contentUrl.contains(".m3u8")) {
                    // HLS streams cannot be played here.
                    s.error = "Este episodio precisa transcodificación, que Android 2.x non pode reproducir. "
                            + "Proba a descargalo.";
                } else {
                    s.contentUrl = contentUrl;
                    s.url = streamUrl(ctx, contentUrl);
                }
            }
        } catch (Exception ex) {
            // Any failure with a saved file plays it offline from the stored position, and a
            // negative stored position becomes 0; without a file, the exception text is shown.
            if (file != null) {
                s.url = file.getAbsolutePath();
                s.local = true;
                s.offline = true;
                s.start = Math.max(0, savedPos);
            } else {
                s.error = Util.describe(ex);
            }
        }
        // An explicit start, such as resume() passing lastPosMs in seconds, overrides every
        // position chosen above.
        if (startSec >= 0) s.start = startSec;     // explicit start

        // A finished episode always starts from the top.
        double[] p = App.progress(e.id);
        // This applies only without an explicit start and reads the third value of the stored
        // progress.
        if (startSec < 0 && p != null && p[2] > 0) s.start = 0;
        // Starts within 5 s of the end restart instead: with a 1800 s duration, 1797 becomes 0.
        if (e.duration > 0 && s.start > e.duration - 5) s.start = 0;
        return s;
    }

    /**
     * Runs on the main thread after the generation check and copies the Source into fields; a
     * start of 754.3 s becomes 754300 ms.
     */
    private void startSource(Source s) {
        if (s.error != null) {
            fail(s.error);
            return;
        }
        sessionId = s.sessionId;
        contentUrl = s.contentUrl;
        local = s.local;
        resumeMs = (int) (s.start * 1000);
        lastPosMs = resumeMs;
        String msg = null;
        if (s.offline) msg = "Sen conexión · o progreso sincronizarase despois";
        prepare(s.url, msg);
    }
    /**
     * A fresh MediaPlayer is built for every attempt with this service as each listener, and the
     * partial wake lock keeps the CPU awake during playback.
     */
    private void prepare(String url, String msg) {
        releasePlayer();
        mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        mp.setOnBufferingUpdateListener(this);
        try {
            if (local) {
                // Saved files are handed over as a file descriptor.
                FileInputStream in = new FileInputStream(url);
                // The caller may close the descriptor once setDataSource(FileDescriptor) returns,
                // so the stream is closed in finally.
                try { mp.setDataSource(in.getFD()); } finally { in.close(); }
            } else {
                mp.setDataSource(url);
                // Streams hold the Wi-Fi lock from the start of preparation.
                wifi.acquire();
            }
            state = LOADING;
            status = msg != null ? msg : (local ? "Abrindo o ficheiro gardado…" : "Cargando…");
            // The result arrives later through onPrepared or onError.
            mp.prepareAsync();
        } catch (Exception e) {
            // Setup exceptions go straight to ERROR without a retry.
            fail("Non se pode abrir o audio: " + Util.describe(e));
        }
    }

    // -------- MediaPlayer callbacks --------

    @Override
    public void onPrepared(MediaPlayer player) {
        // Callbacks from a player that has already been replaced are ignored.
        if (player != mp) return;
        prepared = true;
        int dur = durationMs();
        // Seeks only past the first second and not within 2 s of the end; with duration 1800000, a
        // resumeMs of 1799000 causes no seek.
        if (resumeMs > 1000 && !(dur > 0 && resumeMs >= dur - 2000)) {
            try { mp.seekTo(resumeMs); } catch (Exception ignored) {}
        }
        // Cleared so positionMs() reads the live player from now on.
        resumeMs = 0;
        if (playOnPrepared) start();
        else {
            state = PAUSED;
            status = "En pausa";
            // Prepared paused: the IDLE_STOP countdown starts as after pause().
            pausedAt = SystemClock.elapsedRealtime();
            showNotification(false);
        }
    }

    private void start() {
        if (mp == null) return;
        // Focus is requested only when it is not held, and playback starts below even when the
        // request is refused.
        if (!focusHeld) focusHeld = am.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        am.registerMediaButtonEventReceiver(buttons);
        try {
            // Restores full volume after any ducking.
            mp.setVolume(1, 1);
            mp.start();
        } catch (Exception e) {
            fail("Fallou a reprodución: " + Util.describe(e));
            return;
        }
        if (!local) wifi.acquire();
        state = PLAYING;
        status = local ? (sessionId == null ? "Ficheiro gardado · sen conexión" : "Ficheiro gardado")
                : "Reproducindo en liña";
        // playingSince feeds the retry reset in tick(), and lastTick is reset so paused time is
        // not counted as listened.
        playingSince = SystemClock.elapsedRealtime();
        lastTick = playingSince;
        // Set only the first time, so periodic syncs begin 15 s after the first start.
        if (lastSync == 0) lastSync = playingSince;
        showNotification(true);
    }

    /**
     * Releases the player, starts the idle-stop countdown and leaves a dismissible notification
     * showing the message.
     */
    private void fail(String msg) {
        releasePlayer();
        state = ERROR;
        status = msg;
        pausedAt = SystemClock.elapsedRealtime();
        wifi.release();
        showNotification(false);
    }

    private void releasePlayer() {
        if (mp != null) {
            // Saves the position before the player is destroyed, so a reopen or retry can continue
            // from it.
            if (prepared) lastPosMs = positionMs();
            try { mp.reset(); mp.release(); } catch (Exception ignored) {}
        }
        mp = null;
        prepared = false;
        buffered = 0;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer player, int percent) {
        // Updates from a replaced player are ignored.
        if (player == mp) buffered = percent;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        if (player != mp) return;
        int pos = positionMs();
        int dur = durationMs();
        // A premature end of stream (dropped connection) looks like EOF; the position says otherwise.
        if (dur > 0 && pos < dur - 60000) {
            lastPosMs = pos;
            // Streams with a known URL reconnect; saved files cannot, so they fail.
            if (!local && contentUrl != null) {
                retryStream("Perdeuse a conexión, reconectando…");
            } else {
                fail("O ficheiro rematou antes de tempo (" + Util.clock(pos) + "). "
                        + "Proba a descargalo de novo.");
            }
            return;
        }
        // A real end marks the episode finished.
        state = ENDED;
        status = "Rematado";
        lastPosMs = dur;
        pausedAt = SystemClock.elapsedRealtime();
        wifi.release();
        // The episode has ended, so end-of-episode sleep mode is cleared.
        sleepAtEnd = false;
        markFinished();
        showNotification(false);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        if (player != mp) return true;
        if (prepared) lastPosMs = positionMs();
        if (!local && contentUrl != null) retryStream("Perdeuse a conexión, reconectando…");
        else fail("Erro de reprodución (" + what + "/" + extra + ").");
        return true;
    }

    private void retryStream(final String msg) {
        // After three attempts, it fails and resets the count so the next manual play gets three
        // more.
        if (retries >= 3 || contentUrl == null) {
            fail("Perdeuse a conexión co servidor. Preme reproducir para tentalo de novo.");
            retries = 0;
            return;
        }
        retries++;
        // Captured before releasePlayer() and the state change erase it.
        final boolean wasPlaying = state == PLAYING || playOnPrepared;
        final int pos = lastPosMs;
        final String cu = contentUrl;
        releasePlayer();
        state = LOADING;
        status = msg;
        // Set now, so a pause, toggle or seek during the backoff changes what the retry does.
        resumeMs = pos;
        playOnPrepared = wasPlaying;
        // A newer open, retry or play during the delay makes both checks below discard this
        // attempt.
        final int gen = ++generation;
        final Context ctx = getApplicationContext();
        // The delay grows linearly: 1.5 s, then 3 s, then 4.5 s.
        h.postDelayed(new Runnable() {
            public void run() {
                if (gen != generation) return;
                net.execute(new Runnable() {
                    public void run() {
                        try {
                            // The worker may refresh first; refresh failures are ignored and the
                            // prepare below is attempted anyway.
                            if (Prefs.get(ctx).canRefresh()) Api.refresh(ctx, true);
                        } catch (Exception ignored) {}
                        h.post(new Runnable() {
                            public void run() {
                                if (gen != generation) return;
                                try {
                                    // The URL is rebuilt on each attempt, after any refresh.
                                    prepare(streamUrl(ctx, cu), msg);
                                } catch (Exception e) {
                                    fail(Util.describe(e));
                                }
                            }
                        });
                    }
                });
            }
        }, 1500 * retries);
    }

    /** Where to send MediaPlayer: the phone's own server when one is needed, the host otherwise. */
    private static String streamUrl(Context ctx, String contentUrl) throws IOException {
        // When the proxy is needed, the URL is registered with it and its returned address is
        // used; otherwise an absolute URL with the token is built.
        if (StreamProxy.needed(ctx)) return StreamProxy.get(ctx).register(contentUrl);
        return Api.withToken(ctx, Api.absolute(ctx, contentUrl));
    }

    // -------- audio focus (calls, other players, notifications) --------

    @Override
    public void onAudioFocusChange(int focus) {
        // Transient loss pauses and records why; ducking lowers the volume to 20%; permanent loss
        // clears both flags so a later gain does not restart playback; gain restores the volume
        // and resumes only playback that focus loss paused and that is still PAUSED.
        switch (focus) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (state == PLAYING) { pause(); pausedByFocus = true; }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mp != null && state == PLAYING) mp.setVolume(0.2f, 0.2f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                focusHeld = false;
                pausedByFocus = false;
                if (state == PLAYING) pause();
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                focusHeld = true;
                if (mp != null) mp.setVolume(1, 1);
                if (pausedByFocus) {
                    pausedByFocus = false;
                    if (state == PAUSED) start();
                }
                break;
        }
    }

    private void dropFocus() {
        am.abandonAudioFocus(this);
        // Cleared so the next start() requests focus again.
        focusHeld = false;
    }

    // -------- ticker: progress, sync, stall detection, sleep timer, idle stop --------

    private final Runnable ticker = new Runnable() {
        // Runs every second for the life of the service, even with nothing loaded, when tick()
        // returns at once.
        public void run() {
            tick();
            h.postDelayed(this, 1000);
        }
    };

    private void tick() {
        if (ep == null) return;
        long now = SystemClock.elapsedRealtime();
        if (state == PLAYING) {
            float ran = (now - lastTick) / 1000f;
            // A normal tick adds about 1.0 s; gaps of 5 s or more are dropped rather than counted.
            if (ran > 0 && ran < 5) listened += ran;   // ignore clock resets
            lastTick = now;
            lastPosMs = positionMs();
            double dur = durationMs() / 1000.0;
            // The local position is updated on every tick.
            App.setProgress(ep.id, lastPosMs / 1000.0, dur, false);
            // Skipped inside syncNow() while an earlier periodic sync is still pending.
            if (now - lastSync > SYNC_EVERY) syncNow(false);

            // After a minute of playback since the last start, the reconnect budget is restored.
            if (now - playingSince > 60000) retries = 0;

            // Stall: position frozen for 12 s. Only warn, once.
            if (lastPosMs != stallPos) {
                stallPos = lastPosMs;
                stallSince = now;
                stallWarned = false;
            } else if (!stallWarned && now - stallSince > 12000) {
                stallWarned = true;
                status = "A reprodución quedou parada. Proba a pausar e reproducir de novo.";
                Toast.makeText(this, status, Toast.LENGTH_LONG).show();
            }

            // The status set by pause() is overwritten so the UI shows that the timer caused the
            // pause.
            if (sleepAt > 0 && now >= sleepAt) {
                sleepAt = 0;
                pause();
                status = "Temporizador: en pausa";
            }
        } else if (state == PAUSED || state == ENDED || state == ERROR) {
            // After 30 minutes paused, ended or failed, the service stops; pausedAt is zeroed so
            // this runs only once.
            if (pausedAt > 0 && now - pausedAt > IDLE_STOP) { pausedAt = 0; stop(); }
        }
    }

    /**
     * Zero means there is no idle countdown.
     */
    private long pausedAt;

    /** Push the listened seconds and position to the server. Never blocks playback. */
    private void syncNow(final boolean close) {
        if (ep == null) return;
        // Periodic syncs are skipped while one is pending; closing syncs are always queued.
        if (syncing && !close) return;
        final Episode e = ep;
        // Uses the live position when prepared, otherwise the last remembered one.
        final double cur = (prepared ? positionMs() : lastPosMs) / 1000.0;
        final double dur = durationMs() / 1000.0;
        final float tl = listened;
        final String sid = sessionId;
        final Context ctx = getApplicationContext();
        // The counters are reset before the job is queued, so a failed job does not count the same
        // seconds twice.
        listened = 0;
        lastSync = SystemClock.elapsedRealtime();
        // After a close, later syncs have no session and fall back to setProgress.
        if (close) sessionId = null;
        // Nothing to report for an episode at position 0 with no listening time, and syncing stays
        // false.
        if (cur <= 0 && tl <= 0) return;

        syncing = true;
        // A saved file keeps the device's last position locally, synced or not.
        final boolean downloaded = Downloads.has(ctx, e.id);
        final Runnable work = new Runnable() {
            public void run() {
                boolean synced = false;
                try {
                    // A 404 clears the session only if it is still the current one; other API
                    // errors fall to the outer catch.
                    if (sid != null) {
                        try {
                            if (close) Api.closeSession(ctx, sid, cur, tl, dur);
                            else Api.syncSession(ctx, sid, cur, tl, dur);
                            synced = true;
                        } catch (Api.ApiException ex) {
                            if (ex.code != 404) throw ex;
                            // The server no longer knows this session: forget it.
                            h.post(new Runnable() { public void run() {
                                if (sid.equals(sessionId)) sessionId = null;
                            }});
                        }
                    }
                    // Without a usable session, plain progress is sent when online.
                    if (!synced && Util.online(ctx)) {
                        Api.setProgress(ctx, e.itemId, e.id, cur, dur, null);
                        synced = true;
                    }
                } catch (Exception ex) {
                    // stays unsynced
                }
                // Unsynced data is stored locally as pending; synced progress of a downloaded
                // episode is kept locally but not pending; otherwise the local record is removed.
                if (!synced) App.saveLocal(ctx, e, cur, dur, true);
                else if (downloaded) App.saveLocal(ctx, e, cur, dur, false);
                else App.forgetLocal(ctx, e.id);
                // Cleared at the end of the job whatever the outcome, which lets the next periodic
                // sync run.
                syncing = false;
            }
        };
        try {
            net.execute(work);
        } catch (Exception ex) {
            // A closed worker must not turn into a crash on the UI thread; keep the position locally.
            App.saveLocal(ctx, e, cur, dur, true);
            syncing = false;
        }
    }

    /** Set while a periodic sync job is pending, so they do not pile up. */
    private volatile boolean syncing;

    // -------- notification --------

    private void showNotification(boolean startForeground) {
        // true makes the notification ongoing and the service foreground; false calls
        // stopForeground(false), which keeps the notification but lets it be dismissed.
        if (ep == null) return;
        Notification n = new Notification(R.drawable.ic_stat, null, 0);
        if (startForeground) n.flags |= Notification.FLAG_ONGOING_EVENT;
        Intent open = new Intent(this, PlayerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping it opens the player screen.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        String s;
        // IDLE and PAUSED fall to the default label.
        switch (state) {
            case LOADING: s = "Cargando…"; break;
            case PLAYING: s = "Reproducindo"; break;
            case ENDED: s = "Rematado"; break;
            case ERROR: s = "Detido: toca para tentalo de novo"; break;
            default: s = "En pausa";
        }
        // The title is the episode; the text joins the state label and the show.
        n.setLatestEventInfo(this, ep.title, Util.join(s, ep.show), pi);
        if (startForeground) startForeground(NOTIF_ID, n);
        else {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIF_ID, n);
        }
    }

    /**
     * Carries the worker's decision to the main thread; when error is set, startSource() uses
     * nothing else.
     */
    private static final class Source {
        String sessionId, contentUrl, url, error;
        boolean local, offline;
        double start;
    }
}
