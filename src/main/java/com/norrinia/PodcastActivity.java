/*
 * Lists one podcast's episodes, fetched by the itemId from the intent, sorted by publish date and
 * optionally without played ones; both choices persist in shared preferences. load() fetches in a
 * Job's work(), then done() stores the list and calls render(). render() sorts a copy and rebuilds
 * the adapter rows, and runs again after each toggle or context action. Tapping an episode row
 * plays it, and periodic ticks redraw the rows.
 */
package com.norrinia;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The episode list for one podcast.
 */
public class PodcastActivity extends BaseActivity {

    private String itemId;
    private ListView list;
    private TextView empty, title, subtitle;
    private ProgressBar loading;
    private Rows adapter;
    /**
     * Null until the first load succeeds; render and onResume skip work until then.
     */
    private List<Episode> episodes;
    /**
     * Episode under the last long press, kept because onContextItemSelected only gets the chosen
     * item.
     */
    private Episode menuEpisode;
    private int ticks;

    private boolean oldestFirst, hidePlayed;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_podcast);

        itemId = getIntent().getStringExtra("itemId");
        list = (ListView) findViewById(R.id.list);
        empty = (TextView) findViewById(R.id.empty);
        loading = (ProgressBar) findViewById(R.id.loading);
        title = (TextView) findViewById(R.id.title);
        subtitle = (TextView) findViewById(R.id.subtitle);

        title.setText(getIntent().getStringExtra("title"));
        subtitle.setText(getIntent().getStringExtra("author"));
        Covers.load(this, (ImageView) findViewById(R.id.cover), itemId,
                getResources().getDimensionPixelSize(R.dimen.cover_podcast));

        Prefs p = Prefs.get(this);
        // Both default to false: newest first, played episodes shown.
        oldestFirst = p.sp.getBoolean("oldest_first", false);
        hidePlayed = p.sp.getBoolean("hide_played", false);

        adapter = new Rows(this);
        adapter.showPodcastName = false;   // everything here is one show
        list.setAdapter(adapter);
        registerForContextMenu(list);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                Rows.Row r = adapter.getItem(pos);
                // Header rows are not clickable episodes and are ignored.
                if (r.type == Rows.EPISODE) playEpisode(r.ep);
            }
        });

        setupMiniBar();
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws rows so changes made elsewhere while away show, but only once a list exists.
        if (episodes != null) adapter.notifyDataSetChanged();
    }

    @Override
    protected void onTick() {
        super.onTick();
        // Rows are redrawn on every third tick rather than every tick.
        if (++ticks % 3 == 0) adapter.notifyDataSetChanged();
    }

    private void load() {
        loading.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);

        new Job<List<Episode>>() {
            String showTitle = "", author = "";

            @Override List<Episode> work() throws Exception {
                // Progress is reloaded only when stale, and before render checks which episodes
                // are played.
                if (!App.progressFresh()) App.loadProgress(PodcastActivity.this);
                // One call fetches the show AND its episode list.
                JSONObject item = Api.item(PodcastActivity.this, itemId);
                JSONObject media = item.optJSONObject("media");
                JSONObject md = media == null ? null : media.optJSONObject("metadata");
                showTitle = Util.str(md, "title");
                author = Util.str(md, "author");

                // A missing media object or episodes array yields an empty list; entries that
                // fromApi rejects with null are skipped.
                JSONArray arr = media == null ? null : media.optJSONArray("episodes");
                List<Episode> out = new ArrayList<Episode>();
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    Episode e = Episode.fromApi(arr.optJSONObject(i), itemId, showTitle, author);
                    if (e != null) out.add(e);
                }
                return out;
            }

            @Override void done(List<Episode> r) {
                loading.setVisibility(View.GONE);
                episodes = r;
                // An empty fetched title keeps the one from the intent.
                if (showTitle.length() > 0) title.setText(showTitle);
                String count = r.size() == 1 ? "1 episodio" : r.size() + " episodios";
                subtitle.setText(Util.join(author, count));
                render();
            }

            @Override void failed(Exception e) {
                loading.setVisibility(View.GONE);
                // Auth errors go to showError; any other error is shown in the empty view with a
                // retry that reruns load.
                if (e instanceof Api.AuthException) { showError(e); return; }
                empty.setText(Util.describe(e));
                empty.setVisibility(View.VISIBLE);
                offerTrust(new Runnable() { public void run() { load(); } });
            }
        }.start();
    }

    private void render() {
        if (episodes == null) return;

        List<Episode> sorted = new ArrayList<Episode>(episodes);
        Collections.sort(sorted, new Comparator<Episode>() {
            public int compare(Episode a, Episode b) {
                // Three-way compare gives oldest first; negating it gives newest first.
                int c = a.published == b.published ? 0 : a.published < b.published ? -1 : 1;
                return oldestFirst ? c : -c;
            }
        });

        List<Rows.Row> rows = new ArrayList<Rows.Row>();
        int hidden = 0;
        for (Episode e : sorted) {
            double[] prog = App.progress(e.id);
            // An episode counts as played when index 2 of its progress is positive.
            boolean done = prog != null && prog[2] > 0;
            if (hidePlayed && done) { hidden++; continue; }
            rows.add(Rows.Row.episode(e));
        }
        // The header goes first: e.g. 3 hidden episodes give "3 EPISODIOS ESCOITADOS OCULTOS"
        // above the list.
        if (hidden > 0)
            rows.add(0, Rows.Row.header(hidden + " EPISODIOS ESCOITADOS OCULTOS"));

        adapter.set(rows);
        empty.setText(rows.isEmpty() ? "Non hai episodios." : "");
        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
        // Headers get no context menu.
        Rows.Row r = adapter.getItem(((AdapterView.AdapterContextMenuInfo) info).position);
        if (r.type != Rows.EPISODE) return;
        menuEpisode = r.ep;
        episodeMenu(menu, r.ep, false);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // render runs after an action so played state and filtering are applied at once.
        if (onEpisodeContextItem(item, menuEpisode, new Runnable() {
            public void run() { render(); }
        })) return true;
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        menu.add(0, 1, 0, oldestFirst ? "Máis recentes primeiro" : "Máis antigos primeiro")
                .setIcon(android.R.drawable.ic_menu_sort_by_size);
        menu.add(0, 2, 0, hidePlayed ? "Amosar escoitados" : "Ocultar escoitados")
                .setIcon(android.R.drawable.ic_menu_view);
        menu.add(0, 3, 0, "Actualizar").setIcon(android.R.drawable.ic_menu_rotate);
        menu.add(0, 4, 0, "En reproducción").setIcon(android.R.drawable.ic_media_play);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Prefs p = Prefs.get(this);
        switch (item.getItemId()) {
            case 1:
                oldestFirst = !oldestFirst;
                p.sp.edit().putBoolean("oldest_first", oldestFirst).commit();
                // Scrolls to the top, since reversing the order moves the first row to the bottom.
                render(); list.setSelection(0); break;
            case 2:
                hidePlayed = !hidePlayed;
                p.sp.edit().putBoolean("hide_played", hidePlayed).commit();
                render(); break;
            // App.invalidate runs before load refetches the show.
            case 3: App.invalidate(); load(); break;
            case 4: startActivity(new Intent(this, PlayerActivity.class)); break;
            default: return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
