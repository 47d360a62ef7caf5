package com.norrinia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;
import java.net.URL;

/**
 * Asks the user whether to trust a server certificate the phone has just
 * refused. Accepting pins the certificate and retries; until then the
 * connection keeps failing.
 */
final class TrustPrompt {
    private TrustPrompt() { }

    /**
     * The screen whose dialog is open, which keeps a second one from stacking there. A screen
     * destroyed with its dialog open (rotated, say) never clears it, so only that screen counts.
     */
    private static WeakReference<Activity> showing = new WeakReference<Activity>(null);

    /**
     * Offers to trust the recently refused certificate. Returns true when the
     * prompt was shown, so the caller does not stack a second dialog.
     */
    static boolean offer(final Activity activity, final Runnable retry) {
        final Trust.Rejected rejection = Trust.recentRejection();
        // Only refusals under 60 s old are offered. Expired certificates are never offered.
        if (rejection == null || rejection.expired()) return false;
        if (showing.get() == activity || activity.isFinishing()) return false;

        String server = "o servidor";
        // Keeps the generic label when the server setting is not a valid URL.
        try { server = new URL(Prefs.get(activity).server()).getHost(); } catch (Exception ignored) { }
        showing = new WeakReference<Activity>(activity);
        new AlertDialog.Builder(activity)
                .setTitle("Comproba este certificado")
                .setMessage(Trust.describe(rejection, server))
                .setPositiveButton("Confiar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // pin() clears the refusal and reinstalls the anchors before the retry
                        // runs.
                        Trust.pin(activity, rejection.chain);
                        if (retry != null) retry.run();
                    }
                })
                .setNegativeButton("Cancelar", null)
                .setOnCancelListener(null)
                .show()
                // Once closed, the refusal is consumed and a new prompt may be shown.
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        if (showing.get() == activity) showing.clear();
                        Trust.lastRejected = null;
                    }
                });
        return true;
    }
}
