package com.norrinia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under its host: launches the MAIN/LAUNCHER activity as Android would and prints
 * the screen. With -Dserver, -Duser and -Dpassword it signs in through the login screen and prints
 * the home screen's rows. Run by the README's start command; left out of the test run.
 */
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity first = Robolectric.buildActivity(HomeActivity.class, main).setup().get();
        LoginActivity login = next(first, LoginActivity.class);
        System.out.println("== " + login.getClass().getSimpleName() + "\n" + text(login.getWindow().getDecorView()));

        String server = System.getProperty("server");
        if (server == null) return;
        HomeActivity home = signIn(server, System.getProperty("user", ""), System.getProperty("password", ""));
        waitForRows(home);
        System.out.println("== " + home.getClass().getSimpleName() + ": " + shown(home, R.id.library));
        for (String row : rows(home)) System.out.println(row);
    }
}
