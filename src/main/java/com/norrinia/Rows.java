/*
 * Adapts a flat list of typed rows for a ListView: section headers, episodes, shows and a "more"
 * row, each with its own layout. A row's type is also its view type, so a recycled view is only
 * handed back for the same kind of row, and headers are disabled. Episode rows combine stored
 * listening progress, download state from DownloadService and Downloads, and the player's current
 * episode into a meta line, a coloured dot and a progress bar. The owner replaces the contents
 * through set.
 */
package com.norrinia;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class Rows extends BaseAdapter {
    /**
     * These values double as view type ids, so they must stay within 0..3 to match
     * getViewTypeCount.
     */
    static final int HEADER = 0;
    static final int EPISODE = 1;
    static final int SHOW = 2;
    static final int MORE = 3;

    /**
     * Only the field for the row's type is filled: text for HEADER and MORE, ep for EPISODE, show
     * for SHOW.
     */
    static final class Row {
        final int type;
        String text;
        Episode ep;
        Show show;
        static Row header(String t) { Row r = new Row(HEADER); r.text = t; return r; }
        static Row episode(Episode e) { Row r = new Row(EPISODE); r.ep = e; return r; }
        static Row show(Show s) { Row r = new Row(SHOW); r.show = s; return r; }
        static Row more(String t) { Row r = new Row(MORE); r.text = t; return r; }
        Row(int t) { type = t; }
    }

    static final class Show {
        String id;
        String title;
        String author;
        int episodes;
    }

    final List<Row> rows = new ArrayList<Row>();
    private final LayoutInflater inf;
    private final Activity act;
    /** Mostra o nome do podcast en cada fila de episodio. */
    boolean showPodcastName = true;
    /**
     * Cover size in pixels from a dimension resource, passed to Covers.load for show rows.
     */
    private final int coverPx;
    /**
     * Dot drawables keyed by their exact colour int.
     */
    private final SparseArray<GradientDrawable> dots = new SparseArray<GradientDrawable>();
    Rows(Activity a) {
        act = a;
        inf = LayoutInflater.from(a);
        coverPx = a.getResources().getDimensionPixelSize(R.dimen.cover_row);
    }

    private GradientDrawable dot(int color) {
        GradientDrawable  g = dots.get(color);
        if (g == null) {
            g = new GradientDrawable();
            dots.put(color, g);
            // Un circulo por cor, compartido entre todas as filas.
            g.setShape(GradientDrawable.OVAL);
            g.setColor(color);
        }
        return g;
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the adapter until set
     * is called again.
     */
    void set(List<Row> r) {
        rows.clear();
        rows.addAll(r);
        notifyDataSetChanged();
    }

    @Override public int getCount() { return rows.size(); }
    @Override public Row getItem(int i) { return rows.get(i); }
    /**
     * The position is used as the id, so ids do not follow a row across calls to set.
     */
    @Override public long getItemId(int i) { return i; }
    @Override public int getViewTypeCount() { return 4; }
    @Override public int getItemViewType(int i) { return rows.get(i).type; }
    @Override public boolean areAllItemsEnabled() { return false; }
    /**
     * Because areAllItemsEnabled is false, the list asks here for each row, and header rows cannot
     * be clicked.
     */
    @Override public boolean isEnabled(int i) { return rows.get(i).type != HEADER; }

    @Override
    public View getView(int i, View v, ViewGroup parent) {
        Row r = rows.get(i);
        // v is reused without checking its layout; this relies on getItemViewType so that v was
        // built for the same type.
        switch (r.type) {
            case HEADER:
                if (v == null) v = inf.inflate(R.layout.row_header, parent, false);
                ((TextView) v).setText(r.text);
                break;
            case SHOW:
                if (v == null) v = inf.inflate(R.layout.row_show, parent, false);
                bindShow(v, r.show);
                break;
            case MORE:
                if (v == null) v = inf.inflate(R.layout.row_more, parent, false);
                ((TextView) v).setText(r.text);
                break;
            // Any type other than HEADER, SHOW and MORE falls through to the episode layout.
            default:
                if (v == null) v = inf.inflate(R.layout.row_episode, parent, false);
                bindEpisode(v, r.ep);
        }
        return v;
    }

    private void bindShow(View v, Show s) {
        ((TextView) v.findViewById(R.id.title)).setText(s.title);
        // For example, 1 gives "1 episodio", and 0 or 3 give "0 episodios" or "3 episodios".
        String n = s.episodes == 1 ? "1 episodio" : s.episodes + " episodios";
        ((TextView) v.findViewById(R.id.meta)).setText(Util.join(s.author, n));
        Covers.load(act, (ImageView) v.findViewById(R.id.cover), s.id, coverPx);
    }

    private void bindEpisode(View v, Episode e) {
        TextView show = (TextView) v.findViewById(R.id.show);
        TextView tit = (TextView) v.findViewById(R.id.title);
        TextView met = (TextView) v.findViewById(R.id.meta);
        ProgressBar bar = (ProgressBar) v.findViewById(R.id.progress);
        View dot = v.findViewById(R.id.dot);

        // An empty show name hides the label even when showPodcastName is set.
        if (showPodcastName && e.show.length() > 0) {
            show.setVisibility(View.VISIBLE);
            show.setText(e.show);
        } else {
            show.setVisibility(View.GONE);
        }
        tit.setText(e.title);

        // pr[0] is the position, pr[1] a duration and pr[2] above zero marks the episode finished;
        // null means no progress is stored.
        double[] pr = App.progress(e.id);
        boolean done = pr != null && pr[2] > 0;
        double pos = pr == null ? 0 : pr[0];
        // The episode's own duration wins; the stored one is used only when that is zero or less.
        double dur = e.duration > 0 ? e.duration : (pr == null ? 0 : pr[1]);
        // Counts as started only past 5 seconds, and a finished episode never counts as started.
        boolean playing = !done && pos > 5;

        // Fecha e duración (ou tempo que queda) na mesma liña.
        String info = Util.date(e.published);
        // For example, with dur 1800 and pos 600, not finished, the line ends with "quedan" and
        // the duration of 1200.
        if (done) info = Util.join(info, "Escoitado");
        else if (playing && dur > 0)
            info = Util.join(info, "quedan " + Util.duration(Math.max(0, dur - pos)));
        else if (dur > 0) info = Util.join(info, Util.duration(dur));

        // Estado da descarga: en curso, na cola ou xa gardado.
        if (DownloadService.busyWith(e.id)) {
            // The percentage is shown only when this episode is the current download; otherwise it
            // is waiting in the queue.
            Episode cur = DownloadService.current;
            info = Util.join(info, cur != null && cur.id.equals(e.id)
                    ? "Gardando " + DownloadService.percent + "%" : "Na cola");
        } else if (Downloads.has(act, e.id)) {
            info = Util.join(info, "Gardado");
        }

        // O episodio que soa agora leva a marca diante.
        PlayerService p = PlayerService.get();
        // Marked only when this episode is loaded in the player and playing, not when paused.
        boolean playingNow = p != null && p.episode() != null
                && p.episode().id.equals(e.id) && p.isPlaying();
        if (playingNow) info = Util.join("En reproduci\u00f3n", info);
        met.setText(info);
        tit.setTextColor(act.getResources().getColor(done ? R.color.dim : R.color.text));

        // Un punto de cor indica o estado do episodio.
        dot.setBackgroundDrawable(dot(act.getResources().getColor(
                done ? R.color.line : playing ? R.color.accent_light : R.color.fresh)));

        if (playing && dur > 0) {
            bar.setVisibility(View.VISIBLE);
            // Scaled to 0..1000 and capped, so pos 600 of dur 1800 gives 333.
            bar.setProgress((int) (1000 * Math.min(1.0, pos / dur)));
        } else bar.setVisibility(View.GONE);
    }
}
