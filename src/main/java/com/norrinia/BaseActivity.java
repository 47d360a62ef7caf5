/*
 * Provides the shared base for the app's screens. While a screen is resumed, a one-second ticker
 * on the screen's handler calls onTick, which by default redraws the bottom mini player. The mini
 * player reads from the running PlayerService, or from the last saved episode when the service has
 * none. Errors go through showError: an expired session logs out, clears cached data and returns
 * to login, and other errors may lead to a certificate trust prompt or a toast. Episode context
 * menus are built by episodeMenu and dispatched through onEpisodeContextItem to episodeAction.
 * setupMiniBar must run after the layout is set, or every later updateMiniBar returns at once.
 */
package com.norrinia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Base de todas as telas: toasts, miniplayer da parte baixa, reloxo para os
 * progresos, e os menús contextuais dos episodios.
 */
abstract class BaseActivity extends Activity {

    /**
     * Bound to the thread that builds the activity, so the ticker and the delayed mini bar
     * refreshes run on that same thread.
     */
    protected final Handler handler = new Handler();
    private boolean ticking;
    /**
     * Reposts itself every 1000 ms only while ticking is true, so one post in onResume keeps it
     * going until onPause.
     */
    private final Runnable ticker = new Runnable() {
        public void run() {
            onTick();
            if (ticking) handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        ticking = true;
        // Posting at once refreshes the screen right on resume instead of a second later.
        handler.post(ticker);
    }

    @Override
    protected void onPause() {
        // The flag is cleared and the pending post removed, so the ticker neither runs again nor
        // schedules itself again.
        ticking = false;
        handler.removeCallbacks(ticker);
        super.onPause();
    }

    /** Cada segundo: refresca o que se está a ver (progresos, miniplayer). */
    protected void onTick() {
        updateMiniBar();
    }

    protected void toast(String s) {
        // Messages longer than 60 characters stay up longer; a 61-character message gets
        // LENGTH_LONG, a 60-character one LENGTH_SHORT.
        Toast.makeText(this, s, s.length() > 60 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /** Amosa un fallo: se é de caducidade, volve á pantalla de inicio de sesión. */
    protected void showError(Exception e) {
        // Clears the preferences login, App state and the home cache before opening LoginActivity
        // with the error text. finish keeps Back from returning to this screen.
        if (e instanceof Api.AuthException) {
            Prefs.get(this).logout();
            App.clear();
            HomeActivity.clearCache();
            startActivity(new Intent(this, LoginActivity.class)
                    .putExtra("message", e.getMessage())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return;
        }
        // Certificado non confiable: ofrecer confiar nel.
        if (offerTrust(null)) return;
        toast(Util.describe(e));
    }

    /**
     * Ofrece confiar no certificado do servidor. Ao aceptalo, reinténtase
     * `retry` ou, se non hai, avísase de que se probe outra vez.
     */
    protected boolean offerTrust(final Runnable retry) {
        return TrustPrompt.offer(this, new Runnable() { public void run() {
            if (retry != null) retry.run();
            else toast("Certificado aceptado. Téntao de novo.");
        }});
    }

    // ---- Miniplayer ----

    private View mini;
    private TextView miniTitle, miniSub;
    private ImageButton miniPlay;
    private ProgressBar miniProgress;

    /**
     * Layouts without mini_bar leave mini null, which turns updateMiniBar into a no-op for that
     * screen.
     */
    protected void setupMiniBar() {
        mini = findViewById(R.id.mini_bar);
        if (mini == null) return;
        miniTitle = (TextView) findViewById(R.id.mini_title);
        miniSub = (TextView) findViewById(R.id.mini_sub);
        miniPlay = (ImageButton) findViewById(R.id.mini_play);
        miniProgress = (ProgressBar) findViewById(R.id.mini_progress);

        findViewById(R.id.mini_info).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.this, PlayerActivity.class));
            }
        });
        miniPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayerService svc = PlayerService.get();
                // With an episode loaded in the service, this toggles play/pause; otherwise it
                // restarts the last saved episode, and does nothing if there is none.
                if (svc != null && svc.episode() != null) {
                    PlayerService.send(BaseActivity.this, PlayerService.A_TOGGLE);
                } else {
                    Episode last = Prefs.get(BaseActivity.this).lastEpisode();
                    if (last != null) PlayerService.play(BaseActivity.this, last);
                }
                // dálle tempo ao servizo para actualizar o estado (play/pause)
                handler.postDelayed(new Runnable() { public void run() { updateMiniBar(); } }, 300);
            }
        });
    }

    protected void updateMiniBar() {
        if (mini == null) return;
        PlayerService svc = PlayerService.get();
        // Prefers the service's episode and falls back to the stored last one; the bar is hidden
        // only when both are null.
        Episode ep = svc != null ? svc.episode() : null;
        if (ep == null) ep = Prefs.get(this).lastEpisode();
        if (ep == null) {
            mini.setVisibility(View.GONE);
            return;
        }
        mini.setVisibility(View.VISIBLE);
        miniTitle.setText(ep.title);
        // The fallback episode always shows the play icon, because playing requires the service to
        // hold an episode.
        boolean playing = svc != null && svc.episode() != null && svc.isPlaying();
        miniPlay.setImageResource(playing ? R.drawable.ic_pause_small : R.drawable.ic_play_small);

        int pos, dur; String sub;
        if (svc != null && svc.episode() != null) {
            pos = svc.positionMs();
            dur = svc.durationMs();
            int st = svc.state();
            // While loading or after an error the service's own status text replaces the time left.
            if (st == PlayerService.LOADING || st == PlayerService.ERROR) {
                sub = svc.status();
            } else {
                // Time left is duration minus position; with dur 600000 and pos 150000 it shows
                // "quedan " plus clock(450000). An unknown duration leaves only the show name.
                sub = Util.join(ep.show, dur > 0 ? "quedan " + Util.clock(dur - pos) : "");
            }
        } else {
            // Position comes in seconds from App.progress, or else from the locally stored
            // position clamped at 0. 12.5 s becomes 12500 ms.
            double[] p = App.progress(ep.id);
            double t = p != null ? p[0] : Math.max(0, App.localPosition(this, ep.id));
            pos = (int) (t * 1000);
            dur = (int) (ep.duration * 1000);
            sub = Util.join(ep.show, "En pausa");
        }
        miniSub.setText(sub);
        // The bar runs from 0 to 1000. The product is computed as long because 1000 * pos would
        // overflow an int past about 36 minutes. With pos 150000 and dur 600000 the bar is set to
        // 250.
        miniProgress.setProgress(dur > 0 ? (int) (1000L * pos / dur) : 0);
    }

    // ---- Menús contextuais dos episodios ----

    protected static final int M_PLAY = 1, M_DOWNLOAD = 2, M_DELETE = 3,
            M_PLAYED = 4, M_UNPLAYED = 5, M_SHOW = 6, M_CANCEL = 7;

    /**
     * Exactly one download item is added: Cancel while the episode is active or queued, Delete
     * once it is downloaded, and Download otherwise. A positive p[2] counts as played.
     */
    protected void episodeMenu(ContextMenu menu, Episode e, boolean offerShow) {
        menu.setHeaderTitle(e.title);
        menu.add(0, M_PLAY, 0, "Reproducir");
        if (DownloadService.busyWith(e.id)) {
            menu.add(0, M_CANCEL, 0, "Cancelar descarga");
        } else if (Downloads.has(this, e.id)) {
            menu.add(0, M_DELETE, 0, "Eliminar descarga");
        } else {
            menu.add(0, M_DOWNLOAD, 0, "Descargar");
        }
        double[] p = App.progress(e.id);
        if (p != null && p[2] > 0) menu.add(0, M_UNPLAYED, 0, "Marcar como non escoitado");
        else menu.add(0, M_PLAYED, 0, "Marcar como escoitado");
        if (offerShow) menu.add(0, M_SHOW, 0, "Ir ao programa");
    }

    /** Procesa unha opción do menú dun episodio. Devolve true se a procesou. */
    protected boolean episodeAction(int itemId, final Episode e, final Runnable refresh) {
        switch (itemId) {
            case M_PLAY:
                playEpisode(e);
                return true;
            case M_DOWNLOAD:
                // In both branches the refresh below runs right away. In the Wi-Fi prompt case it
                // runs again once the user accepts.
                if (Prefs.get(this).wifiOnly() && !Util.onWifi(this)) {
                    // Só con wifi: preguntar se descargar con datos móbiles.
                    new AlertDialog.Builder(this)
                            .setMessage("Non estás nunha wifi. Descargar con datos móbiles esta vez?")
                            .setPositiveButton("Descargar", new DialogInterface.OnClickListener() {
                                // The wifi_only preference is switched off for good and written
                                // synchronously with commit, so DownloadService's own Wi-Fi check
                                // will let this download through.
                                public void onClick(DialogInterface d, int w) {
                                    // Ao aceptar: descárgase e quítase o «só con wifi».
                                    Prefs.get(BaseActivity.this).sp.edit()
                                            .putBoolean("wifi_only", false).commit();
                                    DownloadService.enqueue(BaseActivity.this, e);
                                    toast("Descargando. Desactivouse «só con wifi» (podes cambialo en Axustes).");
                                    if (refresh != null) refresh.run();
                                }
                            })
                            .setNegativeButton("Cancelar", null).show();
                } else {
                    DownloadService.enqueue(BaseActivity.this, e);
                    toast("Descargando…");
                }
                if (refresh != null) refresh.run();
                return true;
            case M_CANCEL:
                // Removes the episode from the queue, or flags the running download so that
                // DownloadService stops it.
                DownloadService.cancel(e.id);
                toast("Descarga cancelada");
                if (refresh != null) refresh.run();
                return true;
            case M_DELETE:
                // Se se está a escoitar esta descarga, deter a reprodución.
                PlayerService svc = PlayerService.get();
                // Stops playback only when this very episode is playing from the local file; a
                // streamed copy keeps playing.
                if (svc != null && svc.episode() != null && svc.episode().id.equals(e.id)
                        && svc.isLocal()) svc.stop();
                Downloads.delete(this, e);
                toast("Descarga eliminada");
                if (refresh != null) refresh.run();
                return true;
            case M_PLAYED:
            case M_UNPLAYED:
                // Both items share setPlayed, with the played flag taken from which item was
                // chosen.
                setPlayed(e, itemId == M_PLAYED, refresh);
                return true;
            case M_SHOW:
                startActivity(new Intent(this, PodcastActivity.class)
                        .putExtra("itemId", e.itemId).putExtra("title", e.show));
                return true;
        }
        return false;
    }

    protected void playEpisode(Episode e) {
        PlayerService.play(this, e);
        // The player screen receives the episode serialized as JSON in the "ep" extra.
        startActivity(new Intent(this, PlayerActivity.class).putExtra("ep", e.toJson().toString()));
    }

    private void setPlayed(final Episode e, final boolean played, final Runnable refresh) {
        final double dur = e.duration;
        // The prior progress is kept so that a failed server update can be rolled back.
        final double[] before = App.progress(e.id);
        // Actualizar xa, na memoria: a lista redebuxa ao instante.
        App.setProgress(e.id, played ? dur : 0, dur, played);
        if (refresh != null) refresh.run();
        new Job<Void>() {
            Void work() throws Exception {
                // The server update and the removal of the local position happen in work; done and
                // failed handle the result afterwards.
                Api.setProgress(BaseActivity.this, e.itemId, e.id, played ? dur : 0, dur, played);
                App.forgetLocal(BaseActivity.this, e.id);
                return null;
            }
            void done(Void v) {
                toast(played ? "Marcado como escoitado" : "Marcado como non escoitado");
            }
            void failed(Exception ex) {
                // Desfacer o cambio e amosar o fallo.
                if (before != null) App.setProgress(e.id, before[0], before[1], before[2] > 0);
                else App.setProgress(e.id, 0, dur, false);
                if (refresh != null) refresh.run();
                showError(ex);
            }
        }.start();
    }

    /** Para os onContextItemSelected das pantallas con listas de episodios. */
    protected boolean onEpisodeContextItem(MenuItem item, Episode e, Runnable refresh) {
        // A null episode returns false so the caller can handle the item itself.
        return e != null && episodeAction(item.getItemId(), e, refresh);
    }
}
