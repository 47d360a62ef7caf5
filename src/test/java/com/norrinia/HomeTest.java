/*
 * Drives HomeActivity and PodcastActivity under Robolectric against a stub server, then checks the
 * text of the rows the list adapter builds. Each test first sets state through Api.setProgress,
 * App.saveLocal or prefs. It then starts a load by clicking a view or menu item, and polls with
 * waitFor until the background load has filled the list before asserting. PlayerTest also calls
 * the static helpers click and serverPosition, so changing their signatures affects both classes.
 */
package com.norrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    /**
     * Passes null as the clicked view, so the item listener under test must not need it; the row
     * position is also passed as the item id.
     */
    static void click(HomeActivity home, int row) {
        ListView list = home.findViewById(R.id.list);
        list.performItemClick(null, row, row);
    }

    /**
     * Fetches the user record through Api.me and scans its mediaProgress array for the episode. It
     * returns -1 when no entry exists, which callers can tell apart from a stored position of 0.
     */
    static double serverPosition(String episodeId) throws Exception {
        org.json.JSONArray all = Api.me(RuntimeEnvironment.getApplication()).getJSONArray("mediaProgress");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("episodeId").equals(episodeId)) return all.getJSONObject(i).getDouble("currentTime");
        return -1;
    }

    @Test
    public void latestEpisodesContinueListeningAndLoadMore() throws Exception {
        HomeActivity home = signedIn();
        Api.setProgress(home, "li-ciencia", "cie-02", 30, 134, null);
        Api.setProgress(home, "li-mar", "mar-01", 97, 97, true);
        Api.setProgress(home, "li-noite", "noi-01", 20, 120, null);   // another library: left out
        // The progress was written after the activity had already loaded, so a refresh is needed
        // before the list shows it.
        home.findViewById(R.id.refresh).performClick();
        waitForRows(home);
        List<String> rows = rows(home);
        assertEquals("CONTINUAR ESCOITANDO", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("Ciencia na Cociña | Ciencia, episodio 2 | 26 nov · quedan 1 min"));
        assertEquals("ÚLTIMOS EPISODIOS", rows.get(2));
        assertTrue(rows.get(3), rows.get(3).endsWith("9 dec · Escoitado"));
        // 2 rows for the continue header and its single item (cie-02; mar-01 is finished and
        // noi-01 is in another library), 1 latest header, 20 episodes in the first page, 1
        // load-more row: 24 in all.
        assertEquals(2 + 1 + 20 + 1, rows.size());
        assertEquals("Cargar máis", rows.get(rows.size() - 1));

        // After load-more the list has 27 rows: 3 rows above the episodes plus 24 episodes. The
        // second page therefore added 4 episodes, and no load-more row follows.
        click(home, rows.size() - 1);
        waitFor(() -> rows(home).size() == 2 + 1 + 24);
        assertTrue(rows(home).get(26).contains("Historia, episodio 4"));
    }

    @Test
    public void showsTabListsEveryShowAndOpensOne() throws Exception {
        HomeActivity home = signedIn();
        home.findViewById(R.id.tab_shows).performClick();
        // Three rows, one per show, with no header row, so show index 2 is O Mar de Fóra.
        waitFor(() -> rows(home).size() == 3);
        assertEquals("Ciencia na Cociña | Ana Rei · 8 episodios", rows(home).get(0));
        assertEquals("O Mar de Fóra | Xan Pereira · 12 episodios", rows(home).get(2));
        assertTrue(home.findViewById(R.id.tab_shows).isSelected());

        click(home, 2);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(PodcastActivity.class.getName(), open.getComponent().getClassName());
        // The intent identifies the show by its item id, not by its title.
        assertEquals("li-mar", open.getStringExtra("itemId"));
    }

    @Test
    public void choosingTheLibraryListsPodcastLibrariesOnlyAndReloads() throws Exception {
        HomeActivity home = signedIn();
        // Leaves a load for the old library in flight. The exact row count of 3 with Radio content
        // then shows that the late result did not replace the new library's list.
        click(home, rows(home).size() - 1);   // the choice comes while this load of the old library runs
        home.findViewById(R.id.library).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Exactly two entries, in this order, so item index 1 selects Radio.
        assertEquals(2, dialog.getItems().length);
        assertEquals("Podcasts", dialog.getItems()[0].toString());
        assertEquals("Radio", dialog.getItems()[1].toString());
        dialog.clickOnItem(1);
        waitFor(() -> rows(home).size() == 3);
        assertEquals("Radio", shown(home, R.id.library));
        assertTrue(rows(home).get(1).contains("Noite, episodio 2"));
        // The choice is saved as the library id, not as its display name.
        assertEquals("lib-radio", prefs().libraryId());
    }

    @Test
    public void withOnePodcastLibraryThereIsNothingToChoose() throws Exception {
        // Uses its own server, not the shared stub. GET /api/libraries answers with one book
        // library and one podcast library, and every other request gets an empty JSON object.
        prefs().setServer(NetTest.serve(null, (head, body) -> NetTest.json("200 OK", head.startsWith("GET /api/libraries ")
                ? "{\"libraries\":[{\"id\":\"b\",\"name\":\"Libros\",\"mediaType\":\"book\"},"
                        + "{\"id\":\"p\",\"name\":\"Só esta\",\"mediaType\":\"podcast\"}]}"
                : "{}")));
        // Writes key-mode credentials straight into prefs before the activity is built, so it
        // starts signed in without passing through login.
        prefs().setAuth("demo", "key", "k", "");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The label settles on the only podcast library, which shows the book library was skipped.
        waitFor(() -> "Só esta".equals(shown(home, R.id.library)));
        home.findViewById(R.id.library).performClick();
        // With a single podcast library, the click shows a toast instead of a chooser dialog.
        assertEquals("Esta é a túa única biblioteca de podcasts.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshOnTheSavedTabPushesPositionsKeptOffline() throws Exception {
        HomeActivity home = signedIn();
        Episode ep = new Episode();
        ep.id = "his-02";
        ep.itemId = "li-historia";
        // Keeps 42.5 s of 200 s for his-02 as a local position flagged true. The later
        // localPending check shows that this flag means not yet synced.
        App.saveLocal(home, ep, 42.5, 200, true);
        home.findViewById(R.id.tab_saved).performClick();
        // The refresh happens while the Saved tab is active. Together, the toast, the server
        // position and the cleared pending flag show that the position was uploaded and then
        // marked as synced.
        home.findViewById(R.id.refresh).performClick();
        waitFor(() -> "Sincronizouse o progreso gardado sen conexión".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(42.5, serverPosition("his-02"), 0.01);
        assertFalse(App.localPending(home, "his-02"));
    }

    @Test
    public void podcastScreenSortsAndHidesPlayed() throws Exception {
        HomeActivity home = signedIn();
        // Marks his-04 finished on the server before the podcast screen opens.
        Api.setProgress(home, "li-historia", "his-04", 1, 1, true);
        // The title extra is a placeholder; the assertion after the load shows that the server's
        // title replaces it.
        final PodcastActivity pod = Robolectric.buildActivity(PodcastActivity.class,
                new Intent(home, PodcastActivity.class).putExtra("itemId", "li-historia").putExtra("title", "…"))
                .setup().get();
        waitForRows(pod);
        assertEquals("Historias do Concello", shown(pod, R.id.title));
        assertEquals("Marta Vidal · 4 episodios", shown(pod, R.id.subtitle));
        // The default order is newest first: episode 1, dated 19 nov, sorts above episode 4, dated
        // 16 nov.
        assertTrue(rows(pod).get(0).startsWith("Historia, episodio 1 | 19 nov"));
        assertFalse(rows(pod).get(3).contains("Escoitado"));   // progress read before the mark
        shadowOf(pod).clickMenuItem(3);   // refresh
        waitFor(() -> rows(pod).get(3).contains("Escoitado"));
        assertTrue(rows(pod).get(3).startsWith("Historia, episodio 4 | 16 nov · Escoitado"));

        shadowOf(pod).clickMenuItem(1);   // oldest first
        assertTrue(rows(pod).get(0).startsWith("Historia, episodio 4"));
        shadowOf(pod).clickMenuItem(2);   // hide played
        // Hiding played episodes adds a header row with the hidden count, so 4 rows means the
        // header plus 3 unplayed episodes.
        assertEquals("1 EPISODIOS ESCOITADOS OCULTOS", rows(pod).get(0));
        assertTrue(rows(pod).get(1).startsWith("Historia, episodio 3"));
        assertEquals(4, rows(pod).size());
        shadowOf(pod).clickMenuItem(4);
        assertEquals(PlayerActivity.class.getName(), shadowOf(pod).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void coversComeFromTheServerAndHideWhenOff() throws Exception {
        HomeActivity home = signedIn();
        home.findViewById(R.id.tab_shows).performClick();
        waitFor(() -> rows(home).size() == 3);
        ListView list = home.findViewById(R.id.list);
        final ImageView cover = list.getAdapter().getView(2, null, list).findViewById(R.id.cover);
        waitFor(() -> cover.getDrawable() != null);
        // The downloaded cover is cached as covers/<itemId>_64.jpg in the app cache directory.
        assertTrue(new File(home.getCacheDir(), "covers/li-mar_64.jpg").length() > 0);
        ImageView none = list.getAdapter().getView(1, null, list).findViewById(R.id.cover);
        // Sleeps, then drains the main looper, so any cover fetch for row 1 has had time to finish
        // before the check that it stayed empty.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, none.getDrawable());   // the server has no cover for this show

        // Turning the covers preference off applies to the very next getView, without recreating
        // the activity.
        prefs().sp.edit().putBoolean("covers", false).commit();
        assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.cover).getVisibility());
    }

    @Test
    public void miniBarShowsTheLastEpisodeAndRestartsIt() throws Exception {
        HomeActivity home = signedIn();
        // The episode comes from stored JSON, not from the server, so the mini bar's content
        // depends only on what prefs hold.
        Episode last = Episode.fromStored(new JSONObject("{\"id\":\"mar-02\",\"itemId\":\"li-mar\",\"title\":\"O mar, episodio 2\","
                + "\"show\":\"O Mar de Fóra\",\"duration\":134}"));
        prefs().setLastEpisode(last);
        // Advances the main looper a second so the home screen picks up the newly saved last
        // episode.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, home.findViewById(R.id.mini_bar).getVisibility());
        assertEquals("O mar, episodio 2", shown(home, R.id.mini_title));
        assertEquals("O Mar de Fóra · En pausa", shown(home, R.id.mini_sub));

        home.findViewById(R.id.mini_play).performClick();
        Intent play = shadowOf(home).getNextStartedService();
        assertEquals(PlayerService.A_PLAY, play.getAction());
        // The episode travels to PlayerService serialized in the ep extra.
        assertTrue(play.getStringExtra("ep").contains("mar-02"));
        home.findViewById(R.id.mini_info).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeFromTheMenuOrThePlayerEndsTheApp() throws Exception {
        HomeActivity home = signedIn();
        // Menu item 5 finishes the home activity.
        shadowOf(home).clickMenuItem(5);
        assertTrue(home.isFinishing());

        // A second home activity is built so that the player's exit intent has an existing
        // activity to receive it through newIntent.
        org.robolectric.android.controller.ActivityController<HomeActivity> again =
                Robolectric.buildActivity(HomeActivity.class).setup();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        shadowOf(player).clickMenuItem(6);
        assertTrue(player.isFinishing());
        Intent exit = shadowOf(player).getNextStartedActivity();
        // The exit extra tells a home activity that receives it as a new intent to finish as well.
        assertTrue(exit.getBooleanExtra("exit", false));
        again.newIntent(exit);
        assertTrue(again.get().isFinishing());
        assertNotNull(exit.getComponent());
    }
}
