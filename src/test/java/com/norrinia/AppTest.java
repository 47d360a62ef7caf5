/*
 * Base for the app's Robolectric tests: before each test it clears static state held by app
 * classes, and after it destroys every server process the test started. Tests start a server with
 * startStub and sign in through the real screens with signIn or signedIn. They wait on background
 * work with waitFor, which keeps running the main looper so posted results arrive, and turn list
 * rows into strings with rows and text.
 */
package com.norrinia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Runs the app under Robolectric against the server stand-in; resets the app's statics between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Every process startStub launched, destroyed in stopStubs; tests also use it directly, so the
     * first server started is get(0).
     */
    final List<Process> stubs = new ArrayList<Process>();

    @Before
    public void resetApp() throws Exception {
        // Each pair names a class in com.norrinia and one of its static fields, which set nulls
        // through reflection whatever the field's access.
        for (String[] f : new String[][] {{"Prefs", "instance"}, {"Downloads", "ids"}, {"PlayerService", "instance"}}) {
            set(Class.forName("com.norrinia." + f[0]), f[1], null);
        }
        prefs();   // bound to this test's application at once, before a job left from another test asks
        set(Trust.class, "installed", false);
        set(TrustPrompt.class, "showing", new java.lang.ref.WeakReference<Activity>(null));
        Trust.lastRejected = null;
        DownloadService.current = null;
        DownloadService.lastError = null;
        HomeActivity.clearCache();
        App.clear();
        Covers.clearMemory();
        StreamProxy.shutdown();
    }

    @After
    public void stopStubs() {
        for (Process p : stubs) p.destroy();
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // The null receiver means only static fields can be set this way.
        f.set(null, value);
    }

    /** Starts stubs/PodcastServer.java as the README says, on a free port; returns its address. */
    String startStub(String... flags) throws Exception {
        String dir = System.getProperty("stub.dir", "stubs");
        List<String> cmd = new ArrayList<String>();
        // Runs the server on the same JVM as the tests; given a .java file, java launches it in
        // source-file mode without a separate compile.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add(dir + "/PodcastServer.java");
        cmd.add("--port");
        // Port 0 lets the server pick a free port, which its first output line reports after
        // Listening on.
        cmd.add("0");
        cmd.add("--data");
        cmd.add(dir + "/podcasts.tsv");
        for (String f : flags) cmd.add(f);
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        stubs.add(p);
        // Blocks until the server prints its first line; if it exits first, line is null and the
        // assertion fails with that.
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertTrue("stub did not start: " + line, line != null && line.startsWith("Listening on "));
        return line.substring("Listening on ".length());
    }

    /** The data source the app last handed to a MediaPlayer. */
    static String lastSource;

    /** Robolectric has no decoder: every source plays for this long. */
    static void sourcesPlay(final int ms) {
        // Robolectric asks this provider about each DataSource; its dataSource field, read by
        // reflection, is recorded in lastSource, and every source reports ms of duration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            try {
                java.lang.reflect.Field f = ds.getClass().getDeclaredField("dataSource");
                f.setAccessible(true);
                lastSource = (String) f.get(ds);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return new ShadowMediaPlayer.MediaInfo(ms, 0);
        });
    }

    /** Runs the main looper until the condition holds (background jobs post back to it). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Twenty seconds in all, polling every 20 ms; the looper is idled before each check so
        // callbacks posted by background jobs have already run.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The activity that `from` started last, created and resumed. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
        // setup creates, starts and resumes the activity with the intent that was started.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Signs in through the launcher and the login screen, as a user does; returns the home screen. */
    HomeActivity signIn(String server, String user, String password) throws Exception {
        HomeActivity launcher = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final LoginActivity login = next(launcher, LoginActivity.class);
        ((EditText) login.findViewById(R.id.server)).setText(server);
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.pass)).setText(password);
        login.findViewById(R.id.connect).performClick();
        // Once the login screen is finishing, it has started the home screen that next picks up.
        waitFor(() -> login.isFinishing());
        return next(login, HomeActivity.class);
    }

    HomeActivity signedIn() throws Exception {
        final HomeActivity home = signIn(startStub(), "demo", "demo123");
        waitForRows(home);
        return home;
    }

    static void waitForRows(final Activity screen) throws Exception {
        final ListView list = screen.findViewById(R.id.list);
        // Rows alone are not enough: the loading view must also be hidden before the list counts
        // as loaded.
        waitFor(() -> list.getAdapter().getCount() > 0
                && screen.findViewById(R.id.loading).getVisibility() != View.VISIBLE);
    }

    /** The text each row of the screen's list shows, one string a row. */
    static List<String> rows(Activity screen) {
        ListView list = screen.findViewById(R.id.list);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(text(list.getAdapter().getView(i, null, list)));
        return out;
    }

    /** The visible text of a view tree, joined with " | ". */
    static String text(View v) {
        // GONE and INVISIBLE views both yield nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        // A TextView's text is taken whole and its subclasses, buttons and edit fields included,
        // are not searched further.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            // Empty children add no separator, so views showing A, nothing and B give A | B.
            if (t.length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(t);
        }
        return sb.toString();
    }

    static String shown(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Prefs prefs() {
        return Prefs.get(RuntimeEnvironment.getApplication());
    }
}
