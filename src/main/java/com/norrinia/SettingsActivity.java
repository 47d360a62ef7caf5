/*
 * Builds the settings screen from R.xml.settings and adds listeners; the values persist in the
 * default SharedPreferences that Prefs reads. Skip summaries are filled from Prefs on open and
 * updated from each new value, and any change to covers clears the cover memory. Deleting
 * downloads, forgetting pinned certificates and logging out each ask for confirmation first.
 * Logging out stops playback, clears the session in Prefs and the App and HomeActivity caches,
 * then closes the screen.
 */
package com.norrinia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

/** Pantalla de axustes do programa. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        addPreferencesFromResource(R.xml.settings);
        final Prefs p = Prefs.get(this);

        // Shared by both skip lists; it shows the new value as the summary, and returning true
        // lets the value be saved.
        Preference.OnPreferenceChangeListener num = new Preference.OnPreferenceChangeListener() {
            @Override public boolean onPreferenceChange(Preference pref, Object v) {
                pref.setSummary(v + " segundos");
                return true;
            }
        };
        ListPreference back = (ListPreference) findPreference("skip_back");
        ListPreference fwd = (ListPreference) findPreference("skip_fwd");
        // The summary is set here as well because the listener runs only on a change.
        back.setSummary(p.skipBack() + " segundos");
        fwd.setSummary(p.skipFwd() + " segundos");
        back.setOnPreferenceChangeListener(num);
        fwd.setOnPreferenceChangeListener(num);

        findPreference("covers").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override public boolean onPreferenceChange(Preference pref, Object v) {
                // Runs on any change to the switch, whether it is turned on or off.
                Covers.clearMemory();
                return true;
            }
        });

        // Sen nome de usuario amósase "Chave da API" no canto del.
        String who = p.username().length() > 0 ? p.username() : "Chave da API";
        findPreference("account").setSummary(who + " @ " + p.server());

        findPreference("delete_all").setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference pref) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage("Eliminar todos os episodios descargados da tarxeta SD?")
                        .setPositiveButton("Eliminar", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        PlayerService ps = PlayerService.get();
                        // Playback is stopped only when ps.isLocal() is true, and before the files
                        // are deleted.
                        if (ps != null && ps.isLocal()) ps.stop();
                        // The count returned by deleteAll is what the toast shows.
                        int n = Downloads.deleteAll(SettingsActivity.this);
                        Toast.makeText(SettingsActivity.this, n + " eliminados",
                                Toast.LENGTH_SHORT).show();
                    }
                }).setNegativeButton("Cancelar", null).show();
                return true;
            }
        });

        // Os certificados en que se confiou quedan fixados; desde aquí pódense esquecer.
        final Preference pins = findPreference("pins");
        // The count, summary and enabled state are computed once when the screen opens.
        int n = Trust.pinned(this).size();
        pins.setSummary(n == 0 ? "Ningún"
                : n + " (toca para esquecelos)");
        // With nothing pinned the item is disabled, so the dialog cannot open.
        pins.setEnabled(n > 0);
        pins.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference pref) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage("Esquecer os certificados nos que decidiches confiar? "
                                + "Preguntarase de novo a próxima vez.")
                        .setPositiveButton("Esquecer", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        Trust.forgetPins(SettingsActivity.this);
                        // Updated by hand, since the summary is not recomputed after forgetting.
                        pins.setSummary("Ningún");
                        pins.setEnabled(false);
                    }
                }).setNegativeButton("Cancelar", null).show();
                return true;
            }
        });

        findPreference("logout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override public boolean onPreferenceClick(Preference pref) {
                new AlertDialog.Builder(SettingsActivity.this)
                        .setMessage("Pechar sesión en " + p.server()
                                + "? As descargas quedan na tarxeta SD.")
                        .setPositiveButton("Pechar sesión", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        PlayerService ps = PlayerService.get();
                        // Any playback is stopped here, not only local playback as in delete_all.
                        if (ps != null) ps.stop();
                        // Session keys go first, then App.clear and HomeActivity.clearCache drop
                        // in-memory data, and finish closes the screen.
                        p.logout();
                        App.clear();
                        HomeActivity.clearCache();
                        finish();
                    }
                }).setNegativeButton("Cancelar", null).show();
                return true;
            }
        });
    }
}
