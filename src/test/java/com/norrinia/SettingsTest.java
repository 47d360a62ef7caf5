package com.norrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

    static void tap(SettingsActivity settings, String key) {
        Preference p = settings.findPreference(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsChangeSkipsShowTheAccountDeleteDownloadsForgetPinsAndLogOut() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = signedIn();
        java.security.KeyPair k = NetTest.keys();
        Trust.pin(home, new java.security.cert.X509Certificate[] {NetTest.cert("me", k, "me", k.getPrivate(), null, -1, 9, true)});
        shadowOf(home).clickMenuItem(4);
        SettingsActivity settings = next(home, SettingsActivity.class);
        assertEquals("demo @ " + prefs().server(), settings.findPreference("account").getSummary().toString());

        ListPreference back = (ListPreference) settings.findPreference("skip_back");
        assertEquals("15 segundos", back.getSummary().toString());
        assertTrue(back.getOnPreferenceChangeListener().onPreferenceChange(back, "45"));   // as the list dialog does
        back.setValue("45");
        assertEquals("45 segundos", back.getSummary().toString());
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("-45", shown(player, R.id.back));
        assertEquals("+30", shown(player, R.id.fwd));

        Episode ep = new Episode();
        ep.id = "mar-05";
        ep.itemId = "li-mar";
        try (FileOutputStream f = new FileOutputStream(new File(Downloads.dir(home), "mar-05.mp3"))) { f.write(1); }
        Downloads.saved(home, ep);
        tap(settings, "delete_all");
        assertEquals("1 eliminados", ShadowToast.getTextOfLatestToast());
        assertFalse(Downloads.has(home, "mar-05"));

        Preference pins = settings.findPreference("pins");
        assertEquals("1 (toca para esquecelos)", pins.getSummary().toString());
        tap(settings, "pins");
        assertEquals("Ningún", pins.getSummary().toString());
        assertFalse(pins.isEnabled());
        assertTrue(Trust.pinned(home).isEmpty());

        tap(settings, "logout");
        assertTrue(settings.isFinishing());
        assertFalse(prefs().loggedIn());
        home.onResume();   // back on the home screen
        next(home, LoginActivity.class);
    }

    @Test
    public void theSessionIsRenewedBeforeItEndsAndAfterA401AndEndsWhenItCannotBe() throws Exception {
        final HomeActivity home = signIn(startStub("--token-life", "130"), "demo", "demo123");
        waitForRows(home);
        String first = prefs().token();
        assertEquals(130, prefs().tokenSecondsLeft(), 2);
        prefs().sp.edit().putLong("token_obtained", prefs().tokenObtainedAt() - 20000).commit();   // 20 s later
        home.findViewById(R.id.refresh).performClick();
        waitForRows(home);
        String renewed = prefs().token();
        assertFalse(first.equals(renewed));

        prefs().setTokens("not.a.token", null);   // the server refuses it: renewed once, and the load goes on
        home.findViewById(R.id.refresh).performClick();
        waitForRows(home);
        assertFalse(prefs().token().equals("not.a.token"));
        assertEquals(1 + 20 + 1, rows(home).size());

        prefs().sp.edit().putString("refresh", "spent").commit();
        prefs().setTokens("not.a.token", null);
        home.findViewById(R.id.refresh).performClick();
        waitFor(() -> home.isFinishing());
        LoginActivity login = next(home, LoginActivity.class);
        assertEquals("A túa sesión caducou. Inicia sesión de novo.", shown(login, R.id.status));
        assertFalse(prefs().loggedIn());
    }
}
