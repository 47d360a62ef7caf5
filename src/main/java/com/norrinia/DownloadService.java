package com.norrinia;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.norrinia.net.Threads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Cola de descargas de episodios. Mostra o progreso nunha notificación e
 * garda o ficheiro no cartafol de descargas da app.
 *
 *  Reanudar: o descargado gárdase nun ficheiro «.part»; o seguinte intento
 *  envía un Range e continúa desde aí.
 */
public class DownloadService extends IntentService {

    private static final int NOTIF_ID = 2;

    /**
     * The queue is guarded by its own monitor. current, cancelId and percent are volatile and read
     * without that lock.
     */
    private static final List<Episode> queue = new ArrayList<Episode>();
    static volatile Episode current;
    private static volatile String cancelId;      // episodio a cancelar (se coincide co actual)
    static volatile int percent;          // progreso do actual, para a UI
    static volatile String lastError;

    public DownloadService() { super("Podlite downloads"); }

    static void enqueue(Context ctx, Episode e) {
        synchronized (queue) {
            // Duplicates are ignored whether the episode is running or still waiting.
            if (current != null && current.id.equals(e.id)) return;   // xa se baixa
            for (Episode q : queue) if (q.id.equals(e.id)) return;    // xa está na cola
            queue.add(e);
        }
        lastError = null;
        // One intent per queued episode. IntentService handles them one at a time, in order.
        ctx.startService(new Intent(ctx, DownloadService.class).putExtra("ep", e.toJson().toString()));
    }

    /** Cancelar: sácao da cola, ou páraa se xa se está baixando. */
    static void cancel(String episodeId) {
        synchronized (queue) {
            for (int i = queue.size() - 1; i >= 0; i--) {
                if (queue.get(i).id.equals(episodeId)) queue.remove(i);
            }
        }
        Episode cur = current;
        // A running download is not stopped here. The flag is polled by the copy loop and checked
        // again in handle().
        if (cur != null && cur.id.equals(episodeId)) cancelId = episodeId;
    }

    /** Copia da cola (para mostrala na pestana Descargas). */
    static List<Episode> queued() {
        synchronized (queue) { return new ArrayList<Episode>(queue); }
    }

    static boolean busyWith(String episodeId) {
        Episode cur = current;
        if (cur != null && cur.id.equals(episodeId)) return true;
        synchronized (queue) {
            for (Episode e : queue) if (e.id.equals(episodeId)) return true;
        }
        return false;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // O traballo faise nun fío propio e espérase a que remate.
        Thread worker = Threads.create(new Runnable() { public void run() { handle(intent); } }, "download");
        worker.start();
        try { worker.join(); }
        catch (InterruptedException e) {
        }
    }

    private void handle(Intent intent) {
        Episode e;
        try {
            e = Episode.fromStored(new JSONObject(intent.getStringExtra("ep")));
        } catch (Exception ex) {
            return;
        }
        synchronized (queue) {
            boolean found = false;
            for (int i = 0; i < queue.size(); i++) {
                if (queue.get(i).id.equals(e.id)) { queue.remove(i); found = true; break; }
            }
            // An intent whose episode is no longer queued was cancelled before it started and does
            // nothing.
            if (!found) return;   // cancelado antes de empezar
            // Clear any cancel flag left over from the previous download, before a cancel can see
            // this one as current.
            cancelId = null;
            current = e;
        }
        percent = 0;

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Podlite download");
        WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
        @SuppressWarnings("deprecation")
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Podlite download");
        // Keep the CPU and Wi-Fi awake for the whole transfer. Both locks are released in finally.
        wakeLock.acquire();
        wifiLock.acquire();
        try {
            download(e);
            // Cancelled partway: whatever was saved is removed.
            if (e.id.equals(cancelId)) Downloads.delete(this, e);   // cancelado a metade
        } catch (Exception ex) {
            // Failures caused by cancelling are not reported.
            if (!e.id.equals(cancelId)) {
                lastError = "Fallou a descarga: " + Util.describe(ex);
                notifyDone(e.title, lastError);
            }
        } finally {
            current = null;
            cancelId = null;
            // Removes the progress notification (id 2). The error notification uses id 3 and
            // stays.
            stopForeground(true);
            wifiLock.release();
            wakeLock.release();
        }
    }

    private void download(Episode e) throws IOException {
        if (Prefs.get(this).wifiOnly() && !Util.onWifi(this)) {
            throw new IOException("non hai wifi (Axustes: Descargar só con wifi)");
        }
        File dir = Downloads.dir(this);
        File audio = Downloads.audio(this, e);
        // Already on disk: only record it as saved.
        if (audio != null) {           // xa baixado
            Downloads.saved(this, e);
            return;
        }
        if (e.ino.length() == 0) throw new IOException("este episodio non ten ficheiro de audio");

        File part = Downloads.inDir(dir, e.id + ".part");
        startForeground(NOTIF_ID, progressNotification(e, 0));

        // Renovar o token antes de empezar se fai falta.
        Api.ensureFresh(this, 600);

        HttpURLConnection c = null;
        int code = 0;
        // Resume offset is the size of the existing .part file.
        long downloaded = part.exists() ? part.length() : 0;

        boolean refreshed = false;
        String[] urls = Api.downloadUrls(this, e);
        int uIdx = 0;
        // Try each URL in order. A 401 refreshes tokens once and retries the same URL. A 416 drops
        // the partial and retries from 0. A 404 or 403 moves to the next URL. Any other code
        // stops. With no URLs, code stays 0 and c stays null.
        while (uIdx < urls.length) {
            c = Api.open(this, urls[uIdx], "GET");
            c.setReadTimeout(60000);
            if (downloaded > 0) c.setRequestProperty("Range", "bytes=" + downloaded + "-");
            code = Api.responseCode(c);
            if (code == 401 && !refreshed && Prefs.get(this).canRefresh()) {
                // Sesión caducada: renovar os tokens e pedir de novo os URLs.
                c.disconnect();
                Api.refresh(this, true);
                refreshed = true;
                urls = Api.downloadUrls(this, e);
                continue;   // con tokens frescos tómase unha volta máis a esta mesma ruta
            }
            if (code == 200 || code == 206) break;
            c.disconnect();
            if (code == 416 && downloaded > 0) {   // parcial antiga inválida: empezar de novo
                part.delete();
                downloaded = 0;
            } else if (code == 404 || code == 403) {
                uIdx++;   // esta ruta non vale; probar a seguinte
            } else {
                break;    // é outro fallo, non insistir máis
            }
        }
        boolean resume = false;
        try {
            // Carries the code of the last attempt. If every URL returned 404 or 403, that is the
            // last one's code.
            if (code != 200 && code != 206) {
                if (code == 401) throw new Api.AuthException("a sesión caducou; inicia sesión de novo");
                if (code == 403) throw new IOException("a túa conta non ten permiso para descargar");
                throw new Api.ApiException(code, "");
            }
            // Se o servidor ignora o Range e devolve o ficheiro completo con
            // 200, baixar todo de novo.
            resume = code == 206 && downloaded > 0;
            if (!resume) downloaded = 0;   // baixar todo desde o principio

            long expected = c.getContentLength();
            // On a 206 the length covers only the remainder. With 4 MB saved and 6 MB sent, the
            // total is 10 MB.
            if (expected > 0) expected += downloaded;
            else if (e.size > 0) expected = e.size;   // por se non chega a lonxitude

            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(part, resume);   // append se reanuda
            long lastNotify = 0;
            try {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    // Checked once per 16 KB read. Returning leaves the .part file for handle() to
                    // delete.
                    if (e.id.equals(cancelId)) return;   // cancelado a metade
                    out.write(buf, 0, n);
                    downloaded += n;
                    long now = System.currentTimeMillis();
                    if (now - lastNotify > 1500) {     // cada ~1,5 s
                        lastNotify = now;
                        // For example, 5,000,000 of 20,000,000 bytes gives 25. With an unknown
                        // total it stays 0.
                        percent = expected > 0 ? (int) (100L * downloaded / expected) : 0;
                        nm().notify(NOTIF_ID, progressNotification(e, percent));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            if (c != null) c.disconnect();
        }

        if (e.id.equals(cancelId)) return;   // cancelado: handle() borra o descargado

        // Renomear só rematada a descarga: así nunca queda un ficheiro final
        // incompleto.
        File dest = Downloads.inDir(dir, e.id + e.ext);
        if (!part.renameTo(dest)) throw new IOException("non se puido gardar o ficheiro");

        Downloads.saved(this, e);
        percent = 100;
    }

    private NotificationManager nm() { return (NotificationManager) getSystemService(NOTIFICATION_SERVICE); }

    private PendingIntent openApp() {
        return PendingIntent.getActivity(this, 1,
                new Intent(this, HomeActivity.class).putExtra("tab", HomeActivity.TAB_SAVED).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification progressNotification(Episode e, int pct) {
        Notification n = new Notification(android.R.drawable.stat_sys_download, null, System.currentTimeMillis());
        // Ongoing so it can't be swiped away. Alert once so each progress update is silent.
        n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
        int queuedN;
        synchronized (queue) { queuedN = queue.size(); }
        String text = "Descargando " + pct + " %" + (queuedN > 0 ? " · " + queuedN + " máis na cola" : "");
        n.setLatestEventInfo(this, e.title, text, openApp());
        return n;
    }

    private void notifyDone(String title, String text) {
        Notification n = new Notification(android.R.drawable.stat_notify_error, text, System.currentTimeMillis());
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.setLatestEventInfo(this, title, text, openApp());
        nm().notify(3, n);
    }
}
