/*
 * The home screen lists latest episodes, the podcasts of the chosen library, or saved and
 * downloading episodes in one ListView fed by a single Rows adapter. The first two tabs load
 * through Jobs: work() first resolves the library with ensureLibrary off the UI thread, then
 * done() or failed() stores rows or an error message on the UI thread. Rows and the library list
 * go into static caches, so coming back to the screen redraws them without a new request. The
 * loadingLatest and loadingShows flags and the two error strings drive show(), which picks a
 * spinner, the rows, the error or the empty text. refresh() and the library chooser clear the
 * caches, and onTick polls download state to rebuild the saved tab.
 */
package com.norrinia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla principal: cabeceira (biblioteca + accións), lapelas de últimos episodios,
 * podcasts e episodios gardados.
 */
public class HomeActivity extends BaseActivity {

	/**
	 * Tab indices also index the tabs array and are persisted under the "tab" preference;
	 * selectTab turns any value outside 0..2 into TAB_LATEST.
	 */
	static final int TAB_LATEST = 0;
	static final int TAB_SHOWS = 1;
	static final int TAB_SAVED = 2;

	/**
	 * Page size for recent episodes: a page that returns fewer than 20 means no further page is
	 * offered.
	 */
	private static final int PAGE = 20;

	// Caches de navegación para non repetir a chamada só por voltar da reprodución.
	private static List<String[]> podcastLibs;
	/**
	 * A null cache means "not loaded", and selectTab then starts a load. The latest cache may end
	 * with a MORE row that done() removes and re-adds.
	 */
	private static List<Rows.Row> latestCache;
	private static boolean latestMore;
	/**
	 * Index of the last fetched latest page, so "load more" requests latestPage + 1.
	 */
	private static int latestPage;
	private static List<Rows.Row> showsCache;

	private ListView list;
	private TextView empty;
	private ProgressBar loading;
	private TextView library;
	private TextView[] tabs;
	private Rows adapter;

	private int tab;
	/**
	 * Each flag is true from the start of its load until done() or failed(), and stops a second
	 * load of the same list from starting.
	 */
	private boolean loadingLatest;
	private boolean loadingShows;
	private String latestError;
	private String showsError;

	/**
	 * Current download id, queue size and last error joined with "/", for example "ep1/2/null";
	 * onTick rebuilds the saved tab only when this string changes.
	 */
	private String savedSignature = "";
	private int ticks;

	/**
	 * Handed to offerTrust in failed() so that the full refresh can run again.
	 */
	private final Runnable retryRefresh = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	/** Esquece as bibliotecas e as listas gardadas en memoria. */
	static void clearCache() {
		podcastLibs = null;
		latestCache = null;
		showsCache = null;
		latestPage = 0;
		latestMore = false;
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		// Without a login the layout is never set and adapter stays null, which onResume and
		// onTick test before doing anything.
		if (!Prefs.get(this).loggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_home);

		list = (ListView) findViewById(R.id.list);
		empty = (TextView) findViewById(R.id.empty);
		loading = (ProgressBar) findViewById(R.id.loading);
		library = (TextView) findViewById(R.id.library);

		adapter = new Rows(this);
		list.setAdapter(adapter);
		registerForContextMenu(list);
		setupMiniBar();

		tabs = new TextView[]{
				(TextView) findViewById(R.id.tab_latest),
				(TextView) findViewById(R.id.tab_shows),
				(TextView) findViewById(R.id.tab_saved)};
		for (int i = 0; i < tabs.length; i++) {
			final int t = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					selectTab(t);
				}
			});
		}
		library.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseLibrary();
			}
		});
		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh();
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				onRowClick(adapter.getItem(pos));
			}
		});

		updateLibraryLabel();

		// A "tab" extra in the launching intent takes priority over the tab saved last time.
		selectTab(getIntent().getIntExtra("tab", Prefs.get(this).sp.getInt("tab", TAB_LATEST)));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("exit", false)) {
			closeApp();
		} else if (intent.hasExtra("tab")) {
			selectTab(intent.getIntExtra("tab", TAB_LATEST));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null adapter means onCreate already redirected to login.
		if (adapter == null) return;
		if (!Prefs.get(this).loggedIn()) {
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			return;
		}
		updateLibraryLabel();
		if (tab == TAB_SAVED) {
			showSaved();
		} else if ((tab == TAB_LATEST && latestCache == null && !loadingLatest)
				|| (tab == TAB_SHOWS && showsCache == null && !loadingShows)) {
			selectTab(tab); // sigue sen datos (error orixinal, ou a carga rematou mentres estabamos fóra)
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onTick() {
		super.onTick();
		if (adapter == null) return;
		// On the two network tabs the list is redrawn only every third tick.
		ticks++;
		if (tab == TAB_SAVED) {
			Episode cur = DownloadService.current;
			// Built the same way as in showSaved, so the two strings compare equal while nothing
			// changes.
			String sig = (cur == null ? "" : cur.id) + "/" + DownloadService.queued().size()
					+ "/" + DownloadService.lastError;
			if (!sig.equals(savedSignature)) showSaved();
			else if (cur != null) adapter.notifyDataSetChanged(); // actualiza a descarga en curso
		} else if (ticks % 3 == 0) {
			adapter.notifyDataSetChanged(); // actualiza o progreso amosado
		}
	}

	private void updateLibraryLabel() {
		library.setText(Prefs.get(this).libraryName());
	}

	private void selectTab(int t) {
		if (t < TAB_LATEST || t > TAB_SAVED) t = TAB_LATEST;
		tab = t;
		// The chosen tab is saved at once, so onCreate reopens it next time.
		Prefs.get(this).sp.edit().putInt("tab", t).commit();
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setSelected(i == t);
			tabs[i].setTextColor(getResources().getColor(i == t ? R.color.text : R.color.sub));
		}
		// Show rows are podcasts themselves, so the podcast name is drawn only on episode rows.
		adapter.showPodcastName = t != TAB_SHOWS;

		// When the cache is empty and a load is already running, show(null, null) displays the
		// spinner until done() fills the cache.
		if (t == TAB_LATEST) {
			if (latestCache != null) show(latestCache, null);
			else if (!loadingLatest) loadLatest(false);
			else show(null, null);
		} else if (t == TAB_SHOWS) {
			if (showsCache != null) show(showsCache, null);
			else if (!loadingShows) loadShows();
			else show(null, null);
		} else {
			showSaved();
		}
		// Switching tabs always scrolls back to the top.
		list.setSelection(0);
	}

	private void show(List<Rows.Row> rows, String emptyText) {
		boolean isLoading;
		String errorText;
		// The spinner appears only when no rows are given and the current tab's load is running;
		// the saved tab never shows it.
		if (rows == null && ((tab == TAB_LATEST && loadingLatest) || (tab == TAB_SHOWS && loadingShows))) {
			isLoading = true;
			errorText = null;
		} else {
			isLoading = false;
			if (tab == TAB_LATEST) errorText = latestError;
			else if (tab == TAB_SHOWS) errorText = showsError;
			else errorText = null;
		}
		adapter.set(rows == null ? new ArrayList<Rows.Row>() : rows);
		loading.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		// A message shows only when not loading and the list is empty, and an error wins over
		// emptyText. Example: latest tab, empty rows and latestError set, so the error text is
		// shown.
		String mensaxe = (isLoading || (rows != null && !rows.isEmpty())) ? null
				: (errorText != null ? errorText : emptyText);
		empty.setText(mensaxe == null ? "" : mensaxe);
		empty.setVisibility(mensaxe != null ? View.VISIBLE : View.GONE);
	}

	private void refresh() {
		// The library list and both caches are dropped, so the next load fetches the libraries
		// again.
		App.invalidate();
		Covers.clearMemory();
		latestCache = null;
		showsCache = null;
		podcastLibs = null;
		latestError = null;
		showsError = null;
		if (tab == TAB_SHOWS) loadShows();
		else if (tab == TAB_LATEST) loadLatest(false);
		else {
			showSaved();
			// On the saved tab there is nothing to reload, so this only pushes stored progress in
			// the background and reports when the count is above zero.
			new Job<Integer>() {
				Integer work() { return App.flushPending(HomeActivity.this); }
				void done(Integer pushed) {
					if (pushed > 0) toast("Sincronizouse o progreso gardado sen conexión");
				}
			}.start();
		}
	}

	/** Elixe / actualiza a biblioteca de podcasts. Debe chamarse fóra do fío UI. */
	private String ensureLibrary() throws Exception {
		// Runs inside Job.work(), off the UI thread; any exception it throws reaches the job's
		// failed().
		Prefs p = Prefs.get(this);
		// The library list is fetched only while podcastLibs is null, and only entries whose
		// mediaType is "podcast" are kept.
		if (podcastLibs == null) {
			JSONArray libs = Api.libraries(this);
			List<String[]> podcasts = new ArrayList<>();
			for (int i = 0; i < libs.length(); i++) {
				JSONObject l = libs.optJSONObject(i);
				if (l != null && "podcast".equals(Util.str(l, "mediaType")))
					podcasts.add(new String[]{Util.str(l, "id"), Util.str(l, "name")});
			}
			if (podcasts.isEmpty()) throw new IOException("Este servidor non ten bibliotecas de podcasts.");
			podcastLibs = podcasts;
		}
		// If the saved id is missing from the list, the first podcast library is chosen and saved.
		// Example: saved "x", list [a/A, b/B], so "a" is returned and prefs become a/A.
		String current = p.libraryId();
		boolean exists = false;
		for (String[] l : podcastLibs) {
			if (l[0].equals(current)) {
				exists = true;
				// Actualiza o nome gardado se cambiou no servidor.
				if (!l[1].equals(p.libraryName())) p.setLibrary(l[0], l[1]);
				break;
			}
		}
		String id;
		if (!exists) {
			id = podcastLibs.get(0)[0];
			p.setLibrary(id, podcastLibs.get(0)[1]);
		} else id = current;
		return id;
	}

	/**
	 * A load that ran for a library the user has since left: its result is dropped and, on its
	 * tab, the chosen library loads.
	 */
	private boolean libraryChanged(String libId, int t) {
		// libId is null when ensureLibrary threw before returning, and that case counts as
		// unchanged. Callers clear their loading flag first, so the selectTab here can start a
		// fresh load for the new library.
		if (libId == null || libId.equals(Prefs.get(this).libraryId())) return false;
		if (tab == t) selectTab(t);
		return true;
	}

	/** "Continuar escoitando" + "Últimos episodios". */
	private void loadLatest(final boolean more) {
		// The flag is set before the job starts, so a tap on "load more" during this load is
		// ignored.
		loadingLatest = true;
		latestError = null;
		// Only a first-page load replaces the list with the spinner; "load more" keeps the visible
		// rows.
		if (!more && tab == TAB_LATEST) show(null, null);
		final int page = more ? latestPage + 1 : 0;
		new Job<List<Rows.Row>>() {
			boolean hasMore;
			String libId;
			List<Rows.Row> work() throws Exception {
				libId = ensureLibrary();
				List<Rows.Row> rows = new ArrayList<>();
				// The "continue listening" section is built only for the first page.
				if (!more) {
					// Envíanse os progresos pendentes antes de pedir os episodios en curso.
					App.flushPending(HomeActivity.this);
					App.loadProgress(HomeActivity.this);
					List<Rows.Row> recent = new ArrayList<>();
					try {
						JSONObject shelves = Api.itemsInProgress(HomeActivity.this);
						JSONArray items = shelves.optJSONArray("libraryItems");
						for (int i = 0; items != null && i < items.length(); i++) {
							JSONObject it = items.optJSONObject(i);
							// In-progress items from other libraries are skipped.
							if (it == null || !libId.equals(Util.str(it, "libraryId"))) continue;
							JSONObject media = it.optJSONObject("media");
							JSONObject meta = media == null ? null : media.optJSONObject("metadata");
							Episode ep = Episode.fromApi(it.optJSONObject("recentEpisode"),
									Util.str(it, "id"), Util.str(meta, "title"), Util.str(meta, "author"));
							if (ep == null) continue;
							// Omítense os marcados no progreso local.
							double[] pr = App.progress(ep.id);
							if (pr != null && pr[2] > 0) continue;
							recent.add(Rows.Row.episode(ep));
							// At most five "continue listening" rows.
							if (recent.size() >= 5) break;
						}
					} catch (Api.AuthException authError) {
						// An auth error still aborts the whole load so failed() can report it,
						// while any other error here only drops the "continue listening" section.
						throw authError;
					} catch (Exception ignored) {}
					if (!recent.isEmpty()) {
						rows.add(Rows.Row.header("CONTINUAR ESCOITANDO"));
						rows.addAll(recent);
					}
					rows.add(Rows.Row.header("ÚLTIMOS EPISODIOS"));
				}

				JSONObject data = Api.recentEpisodes(HomeActivity.this, libId, page, PAGE);
				JSONArray episodes = data.optJSONArray("episodes");
				int count = episodes == null ? 0 : episodes.length();
				for (int i = 0; i < count; i++) {
					Episode ep = Episode.fromApi(episodes.optJSONObject(i), null, null, null);
					if (ep != null) rows.add(Rows.Row.episode(ep));
				}
				// A full page of 20 counts as "maybe more"; an exact multiple of 20 therefore
				// costs one extra request that returns nothing.
				hasMore = count >= PAGE;
				return rows;
			}

			void done(List<Rows.Row> rows) {
				// Cleared before libraryChanged so that its selectTab reload is not blocked by
				// this finished load.
				loadingLatest = false;
				if (isFinishing() || libraryChanged(libId, TAB_LATEST)) return;
				updateLibraryLabel();
				if (more && latestCache != null) {
					// quítalle o botón "Cargar máis" vello antes de engadir a seguinte tanda
					int last = latestCache.size() - 1;
					// The "load more" row is removed before appending and added back below only if
					// another page may exist. Example: 20 rows + button, next page of 20 gives 40
					// rows + button.
					if (last >= 0 && latestCache.get(last).type == Rows.MORE) latestCache.remove(last);
					latestCache.addAll(rows);
				} else latestCache = rows;
				// The page and hasMore flag are recorded even for a replaced list, so the next
				// "load more" continues from here.
				latestPage = page;
				latestMore = hasMore;
				if (hasMore) latestCache.add(Rows.Row.more("Cargar máis"));
				if (tab == TAB_LATEST) show(latestCache, "Aínda non hai episodios.");
			}

			void failed(Exception e) {
				loadingLatest = false;
				if (isFinishing() || libraryChanged(libId, TAB_LATEST)) return;
				if (e instanceof Api.AuthException) showError(e);
				else if (more) {
					// mantén a lista que xa se está vendo: só avisa e deixa tocar "cargar máis" outra vez
					toast(Util.describe(e));
					if (latestCache != null && !latestCache.isEmpty()) {
						Rows.Row last = latestCache.get(latestCache.size() - 1);
						last.text = "Cargar máis";
						adapter.notifyDataSetChanged();
					}
				} else {
					// First-page failure: the error is kept in latestError so show() and later
					// onResume display it; when offerTrust returns false, offlineFallback decides
					// between the saved tab and the error.
					latestError = Util.describe(e) + "\n\nToca o botón de actualizar (arriba á dereita) para tentalo de novo.";
					if (!offerTrust(retryRefresh)) {
						if (tab == TAB_LATEST) offlineFallback(e);
					} else if (tab == TAB_LATEST) show(null, null); // amosa a mensaxe de erro
				}
			}
		}.start();
	}

	private void loadShows() {
		loadingShows = true;
		showsError = null;
		if (tab == TAB_SHOWS) show(null, null);
		new Job<List<Rows.Row>>() {
			String libId;
			List<Rows.Row> work() throws Exception {
				libId = ensureLibrary();
				List<Rows.Row> rows = new ArrayList<>();
				// Bucle por páxinas para traer todos os podcasts da biblioteca.
				for (int page = 0; page < 20; page++) {
					JSONObject data = Api.libraryItems(HomeActivity.this, libId, page, 100);
					JSONArray items = data.optJSONArray("results");
					int count = items == null ? 0 : items.length();
					for (int i = 0; i < count; i++) {
						JSONObject it = items.optJSONObject(i);
						if (it == null) continue;
						JSONObject media = it.optJSONObject("media");
						JSONObject meta = media == null ? null : media.optJSONObject("metadata");
						Rows.Show s = new Rows.Show();
						s.id = Util.str(it, "id");
						s.title = Util.str(meta, "title");
						s.author = Util.str(meta, "author");
						// When numEpisodes is missing or zero, the count falls back to the length
						// of the episodes array.
						s.episodes = media == null ? 0 : media.optInt("numEpisodes", 0);
						if (s.episodes == 0 && media != null && media.optJSONArray("episodes") != null)
							s.episodes = media.optJSONArray("episodes").length();
						rows.add(Rows.Row.show(s));
					}
					int total = data.optInt("total", 0);
					// A missing total reads as 0, which also stops the loop after the first page.
					if (count < 100 || rows.size() >= total) break;
				}
				return rows;
			}

			void done(List<Rows.Row> rows) {
				loadingShows = false;
				if (isFinishing() || libraryChanged(libId, TAB_SHOWS)) return;
				updateLibraryLabel();
				showsCache = rows;
				// Só pinta se o usuario segue nesta lapela; se non, queda no caché para cando volva.
				if (tab == TAB_SHOWS) show(rows, "Non hai podcasts nesta biblioteca.");
			}

			void failed(Exception e) {
				loadingShows = false;
				if (isFinishing() || libraryChanged(libId, TAB_SHOWS)) return;
				if (e instanceof Api.AuthException) showError(e);
				else {
					showsError = Util.describe(e) + "\n\nToca o botón de actualizar (arriba á dereita) para tentalo de novo.";
					if (!offerTrust(retryRefresh)) {
						if (tab == TAB_SHOWS) offlineFallback(e);
					} else if (tab == TAB_SHOWS) show(null, null); // amosa a mensaxe de erro
				}
			}
		}.start();
	}

	/** Se non se chega ao servidor e hai episodios gardados, cambia á pestana de gardados. */
	private void offlineFallback(Exception e) {
		// Switches only for errors other than Api.ApiException and only when at least one download
		// exists; otherwise the stored error is shown.
		boolean offline = !(e instanceof Api.ApiException) && !Downloads.list(this).isEmpty();
		if (offline) {
			toast("Non se pode acceder ao servidor. Amósanse os episodios gardados.");
			selectTab(TAB_SAVED);
		} else show(null, null);
	}

	private void showSaved() {
		List<Rows.Row> rows = new ArrayList<>();
		Episode current = DownloadService.current;
		List<Episode> queue = DownloadService.queued();
		// Saved here so onTick does not rebuild the list again for the same state.
		savedSignature = (current == null ? "" : current.id) + "/" + queue.size() + "/" + DownloadService.lastError;
		// The last download error heads the list as a header row.
		if (DownloadService.lastError != null) rows.add(Rows.Row.header(DownloadService.lastError));
		if (current != null || !queue.isEmpty()) {
			rows.add(Rows.Row.header("DESCARGANDO"));
			if (current != null) rows.add(Rows.Row.episode(current));
			for (Episode ep : queue) rows.add(Rows.Row.episode(ep));
		}
		List<Episode> done = Downloads.list(this);
		if (!done.isEmpty()) {
			rows.add(Rows.Row.header("GARDADOS NA TARXETA SD (" + done.size() + ")"));
			for (Episode ep : done) rows.add(Rows.Row.episode(ep));
		}
		if (rows.isEmpty())
			show(rows, "Aínda non gardaches nada.\n\nMantén premido un episodio e escolle Descargar para escoitalo sen conexión.");
		else show(rows, null);
	}

	private void onRowClick(Rows.Row row) {
		if (row == null) return;
		switch (row.type) {
			case Rows.EPISODE:
				playEpisode(row.ep);
				break;
			case Rows.SHOW:
				startActivity(new Intent(this, PodcastActivity.class)
						.putExtra("itemId", row.show.id)
						.putExtra("title", row.show.title)
						.putExtra("author", row.show.author));
				break;
			case Rows.MORE: // "Cargar máis"
				// Ignored while a load is running or when no further page was reported.
				if (!loadingLatest && latestMore) {
					row.text = "Cargando…";
					adapter.notifyDataSetChanged();
					loadLatest(true);
				}
				break;
		}
	}

	/**
	 * Remembered between onCreateContextMenu and onContextItemSelected, because the selection
	 * callback receives only the MenuItem.
	 */
	private Episode menuEpisode;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) info;
		Rows.Row row = adapter.getItem(mi.position);
		// Only episode rows get a context menu.
		if (row.type == Rows.EPISODE) {
			menuEpisode = row.ep;
			episodeMenu(menu, row.ep, true);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (onEpisodeContextItem(item, menuEpisode, new Runnable() {
			public void run() {
				// Rebuilds the saved tab, since an action may change downloads; other tabs only
				// redraw.
				if (tab == TAB_SAVED) showSaved(); else adapter.notifyDataSetChanged();
			}
		})) return true;
		return super.onContextItemSelected(item);
	}

	private void chooseLibrary() {
		// The chooser needs at least two libraries; podcastLibs stays null until ensureLibrary has
		// run.
		if (podcastLibs == null || podcastLibs.size() < 2) {
			toast(podcastLibs == null ? "Aínda se están cargando as bibliotecas…"
					: "Esta é a túa única biblioteca de podcasts.");
			return;
		}
		String[] names = new String[podcastLibs.size()];
		for (int i = 0; i < names.length; i++) names[i] = podcastLibs.get(i)[1];
		new AlertDialog.Builder(this).setTitle("Biblioteca de podcasts")
				.setItems(names, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						String[] lib = podcastLibs.get(which);
						Prefs.get(HomeActivity.this).setLibrary(lib[0], lib[1]);
						updateLibraryLabel();
						// Clearing both caches makes selectTab start a new load, and the saved tab
						// jumps to latest. A load still running for the old library is dropped by
						// libraryChanged.
						latestCache = null;
						showsCache = null;
						selectTab(tab == TAB_SAVED ? TAB_LATEST : tab);
					}
				}).show();
	}

	// ------------------------------------------------------------- menú ⚙

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 to 5 match the switch in onOptionsItemSelected.
		menu.add(0, 1, 0, "Actualizar").setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, 2, 0, "Biblioteca").setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, 3, 0, "En reprodución").setIcon(android.R.drawable.ic_media_play);
		menu.add(0, 4, 0, "Axustes").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 5, 0, "Pechar Podlite").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}

	private void closeApp() {
		// Playback is stopped before the activity finishes.
		PlayerService service = PlayerService.get();
		if (service != null) service.stop();
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1: refresh(); return true;
			case 2: chooseLibrary(); return true;
			case 3: startActivity(new Intent(this, PlayerActivity.class)); return true;
			case 4: startActivity(new Intent(this, SettingsActivity.class)); return true;
			case 5: closeApp(); return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
