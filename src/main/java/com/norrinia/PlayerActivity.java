/*
 * Shows one episode with its cover, texts, position, remaining time, seek bar and transport
 * buttons, and drives the shared PlayerService through its static get(). current() picks the
 * episode on screen: an episode handed in by intent or just started by the play button, kept for
 * up to five seconds; then the service's episode; then the last episode saved in Prefs. refresh()
 * redraws from that episode on every tick and after each user action. It reads live position and
 * status from the service only when the service holds that same episode, and saved progress
 * otherwise. The seek listener and refresh share the tracking flag, so a drag in progress is not
 * overwritten.
 */
package com.norrinia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The big player. Refreshes on every tick to keep the seek bar and
 * the remaining-time label moving.
 */
public class PlayerActivity extends BaseActivity {

    private TextView show, title, date, status;
    private TextView pos, left, desc;
    private ImageView cover;
    private SeekBar seek;
    private ImageButton play;
    private Button back, fwd;

    /**
     * True while the user holds the seek thumb; refresh then leaves pos, left and the bar alone,
     * and onProgressChanged writes the labels instead.
     */
    private boolean tracking;
    /**
     * Episode whose fixed fields (show, title, date, description, cover) are on screen; compared
     * by id so those are rewritten only when the episode changes, not on every tick.
     */
    private Episode shown;
    private Episode pending;      // episode taken from the intent before the service takes over
    /**
     * elapsedRealtime at which pending was set; current() drops pending 5000 ms after this unless
     * the service confirms it.
     */
    private long pendingAt;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_player);

        show = (TextView) findViewById(R.id.show);
        title = (TextView) findViewById(R.id.title);
        date = (TextView) findViewById(R.id.date);
        status = (TextView) findViewById(R.id.status);
        pos = (TextView) findViewById(R.id.pos);
        left = (TextView) findViewById(R.id.left);
        desc = (TextView) findViewById(R.id.desc);
        cover = (ImageView) findViewById(R.id.cover);
        seek = (SeekBar) findViewById(R.id.seek);
        play = (ImageButton) findViewById(R.id.play);
        back = (Button) findViewById(R.id.back);
        fwd = (Button) findViewById(R.id.fwd);

        // Reads an "ep" extra so the first current() call already shows the requested episode.
        takePending(getIntent());

        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayerService svc = PlayerService.get();
                if (svc != null && svc.episode() != null) {
                    svc.toggle();
                } else {
                    // Nothing is loaded in the service yet, so the button starts
                    // the episode on screen.
                    Episode ep = current();
                    if (ep != null) {
                        PlayerService.play(PlayerActivity.this, ep);
                        // Marking the started episode pending keeps it on screen, with a pause
                        // icon and "Conectando…", until the service reports it or the grace period
                        // ends.
                        pending = ep;
                        pendingAt = SystemClock.elapsedRealtime();
                    }
                }
                refresh();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayerService svc = PlayerService.get();
                // The setting is negated so the service skips backward; with no service running
                // nothing moves, but refresh still redraws.
                if (svc != null) svc.skip(-Prefs.get(PlayerActivity.this).skipBack());
                refresh();
            }
        });
        fwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PlayerService svc = PlayerService.get();
                if (svc != null) svc.skip(Prefs.get(PlayerActivity.this).skipFwd());
                refresh();
            }
        });

        show.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Episode ep = current();
                if (ep != null) {
                    // Opens this episode's show with the itemId, title and author extras that
                    // PodcastActivity reads in onCreate.
                    startActivity(new Intent(PlayerActivity.this, PodcastActivity.class)
                            .putExtra("itemId", ep.itemId)
                            .putExtra("title", ep.show)
                            .putExtra("author", ep.author));
                }
            }
        });

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar b, int p, boolean fromUser) {
                // Only drags by the user update the labels, so progress set by refresh is not
                // echoed back.
                if (fromUser) {
                    int dur = duration();
                    if (dur > 0) {
                        // Progress runs 0–1000. For example, dur 3,600,000 ms and p 250 give at =
                        // 900,000 ms, leaving 2,700,000 ms. The long cast matters because
                        // 3,600,000 × 1000 overflows int.
                        int at = (int) ((long) dur * p / 1000);
                        pos.setText(Util.clock(at));
                        left.setText("-" + Util.clock(dur - at));
                    }
                }
            }
            @Override public void onStartTrackingTouch(SeekBar b) { tracking = true; }
            // On release the service seeks only if it holds an episode; otherwise the drag is
            // dropped and refresh puts the bar back at the saved position.
            @Override public void onStopTrackingTouch(SeekBar b) {
                tracking = false;
                PlayerService svc = PlayerService.get();
                int dur = duration();
                if (svc != null && svc.episode() != null && dur > 0) {
                    svc.seekTo((int) ((long) dur * b.getProgress() / 1000));
                }
                refresh();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new "ep" extra replaces pending and restarts its grace period; refresh shows it at
        // once instead of waiting for a tick.
        takePending(intent);
        refresh();
    }

    private void takePending(Intent intent) {
        String json = intent.getStringExtra("ep");
        // No extra leaves any earlier pending episode in place; unparseable JSON is ignored the
        // same way.
        if (json == null) return;
        try {
            pending = Episode.fromStored(new JSONObject(json));
            pendingAt = SystemClock.elapsedRealtime();
        } catch (Exception e) { /* ignore */ }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Prefs p = Prefs.get(this);
        // Set on each resume so skip lengths changed in Prefs while away show on the buttons.
        back.setText("-" + p.skipBack());
        fwd.setText("+" + p.skipFwd());
    }

    @Override
    protected void onTick() { refresh(); }

    /**
     * The episode on screen: a pending one for a short while, else what the
     * service is playing, else the last played episode.
     */
    private Episode current() {
        PlayerService svc = PlayerService.get();
        Episode fromSvc = svc != null ? svc.episode() : null;

        if (pending != null) {
            // Confirmed once the service's episode has the same id; confirmation or the timeout
            // clears pending. E.g. an intent at t=0 with an idle service shows pending at t=2000,
            // but at t=5000 falls through to the service or lastEpisode.
            boolean confirmed = fromSvc != null && fromSvc.id.equals(pending.id);
            // Keep showing the pending episode until it shows up or a grace period passes.
            if (!confirmed && SystemClock.elapsedRealtime() - pendingAt < 5000) return pending;
            pending = null;
        }
        return fromSvc != null ? fromSvc : Prefs.get(this).lastEpisode();
    }

    /**
     * Returns milliseconds: the service's duration whenever it holds any episode, even one not on
     * screen; otherwise the episode's duration field times 1000; 0 with no episode.
     */
    private int duration() {
        PlayerService svc = PlayerService.get();
        if (svc != null && svc.episode() != null) return svc.durationMs();
        Episode ep = current();
        return ep == null ? 0 : (int) (ep.duration * 1000);
    }

    private void refresh() {
        Episode ep = current();
        if (ep == null) {
            show.setText("");
            title.setText("Non se está a reproducir nada");
            date.setText("");
            status.setText("Escolle un episodio da lista.");
            desc.setText("");
            cover.setVisibility(View.GONE);
            setControls(false);
            // The fields are blank now, so an episode that comes back must fill them again.
            shown = null;
            return;
        }

        // Text and cover are set only on an id change; the live values below are set on every
        // call.
        if (shown == null || !shown.id.equals(ep.id)) {
            shown = ep;
            show.setText(ep.show);
            title.setText(ep.title);
            date.setText(Util.join(Util.date(ep.published),
                    ep.duration > 0 ? Util.duration(ep.duration) : ""));
            desc.setText(Util.plainText(ep.desc));
            Covers.load(this, cover, ep.itemId,
                    getResources().getDimensionPixelSize(R.dimen.cover_player));
        }

        int position, duration;
        boolean playing;
        // Live values apply only when the service's episode matches the one on screen; during the
        // pending grace period the service may still hold another episode.
        boolean mine = PlayerService.get() != null
                && PlayerService.get().episode() != null
                && PlayerService.get().episode().id.equals(ep.id);
        String st;
        int buffered = 0;

        if (mine) {
            PlayerService svc = PlayerService.get();
            position = svc.positionMs();
            duration = svc.durationMs();
            // LOADING counts as playing so the button shows pause while the stream starts.
            playing = svc.isPlaying() || svc.state() == PlayerService.LOADING;
            st = svc.status();
            long sleep = svc.sleepLeftMs();
            // -1: pause at the end of the episode
            if (sleep == -1L) st = Util.join(st, "Pausa ao final do episodio");
            else if (sleep > 0) st = Util.join(st, "Pausa en " + Util.clock(sleep));
            // The buffered percentage times 10 maps 0–100 onto the bar's 0–1000 scale; outside
            // this branch it stays 0.
            buffered = svc.bufferedPercent() * 10;
        } else {
            double[] saved = App.progress(ep.id);
            // Synced progress, in seconds at index 0, wins over the local position; a negative
            // local value is clamped to 0.
            double secs = saved != null ? saved[0] : Math.max(0.0, App.localPosition(this, ep.id));
            position = (int) (secs * 1000);
            duration = (int) (ep.duration * 1000);
            // Not confirmed by the service but pending means a start was requested, so the screen
            // shows pause and "Conectando…".
            playing = pending != null;
            st = pending != null ? "Conectando…"
                    : Downloads.has(this, ep.id) ? "Gardado na tarxeta SD" : "";
        }

        play.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
        status.setText(st);
        setControls(true);

        if (!tracking) {
            pos.setText(Util.clock(position));
            left.setText(duration > 0 ? "-" + Util.clock(Math.max(0, duration - position)) : "");
            // E.g. position 900,000 ms of 3,600,000 ms gives 250; 1000L keeps the product in long
            // range.
            seek.setProgress(duration > 0 ? (int) (1000L * position / duration) : 0);
        }
        seek.setSecondaryProgress(buffered);
    }

    private void setControls(boolean on) {
        play.setEnabled(on);
        back.setEnabled(on);
        fwd.setEnabled(on);
        seek.setEnabled(on);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt on each opening so items match the current episode and service state; with no
        // episode it returns false and no menu appears.
        menu.clear();
        Episode ep = current();
        if (ep == null) return false;
        PlayerService svc = PlayerService.get();
        boolean mine = svc != null && svc.episode() != null && svc.episode().id.equals(ep.id);

        // Item ids 1–6 are matched in onOptionsItemSelected; the sleep timer and stop are offered
        // only when the service plays this episode.
        if (mine) menu.add(0, 1, 0, "Temporizador de pausa").setIcon(android.R.drawable.ic_lock_idle_alarm);
        menu.add(0, 2, 0, "Marcar como escoitado").setIcon(android.R.drawable.ic_menu_agenda);
        if (DownloadService.busyWith(ep.id))
            menu.add(0, 3, 0, "Cancelar descarga").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        else if (Downloads.has(this, ep.id))
            menu.add(0, 3, 0, "Eliminar descarga").setIcon(android.R.drawable.ic_menu_delete);
        else
            menu.add(0, 3, 0, "Descargar").setIcon(android.R.drawable.ic_menu_save);
        menu.add(0, 4, 0, "Ir ao programa").setIcon(android.R.drawable.ic_menu_view);
        if (mine)
            menu.add(0, 5, 0, "Deter").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        menu.add(0, 6, 0, "Pechar Podlite").setIcon(android.R.drawable.ic_lock_power_off);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled before current() so it works with nothing loaded. CLEAR_TOP removes activities
        // above HomeActivity, which receives the exit extra.
        if (item.getItemId() == 6) {
            // Clear back to Home and tell it to exit.
            startActivity(new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("exit", true));
            finish();
            return true;
        }
        Episode ep = current();
        if (ep == null) return false;
        PlayerService svc = PlayerService.get();
        boolean mine = svc != null && svc.episode() != null && svc.episode().id.equals(ep.id);
        switch (item.getItemId()) {
            case 1: sleepDialog(); break;
            case 2:
                // When the service plays this episode it finishes and stops playback itself;
                // otherwise the shared episode action marks it played.
                if (mine) { svc.finishAndStop(); toast("Marcado como escoitado"); }
                else episodeAction(M_PLAYED, ep, null);
                refresh();
                break;
            case 3:
                // Download state is read again here with the same tests as the menu labels, so the
                // action matches the label shown.
                episodeAction(DownloadService.busyWith(ep.id) ? M_CANCEL
                        : Downloads.has(this, ep.id) ? M_DELETE : M_DOWNLOAD, ep, null);
                break;
            case 4: episodeAction(M_SHOW, ep, null); break;
            case 5:
                if (mine) svc.stop();
                refresh();
                break;
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void sleepDialog() {
        final String[] labels = {"Desactivado", "5 minutos", "10 minutos", "15 minutos",
                "30 minutos", "45 minutos", "1 hora", "Ao final do episodio"};
        new AlertDialog.Builder(this)
                .setTitle("Temporizador de pausa")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        PlayerService svc = PlayerService.get();
                        if (svc != null) {
                            // labels and these values share the same order: e.g. which 4 gives 30,
                            // and the last gives -1, which refresh shows as pause at the end. With
                            // no service running the choice is dropped.
                            svc.setSleep(new int[]{0, 5, 10, 15, 30, 45, 60, -1}[which]);
                            toast(which == 0 ? "Temporizador desactivado" : "Temporizador activado");
                            refresh();
                        }
                    }
                }).show();
    }
}
