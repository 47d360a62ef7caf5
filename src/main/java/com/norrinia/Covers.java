package com.norrinia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.norrinia.net.Threads;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Carga as portadas dos programas desde o servidor, cun pequeno caché en
 * memoria e en disco. Ten interruptor en Axustes.
 */
final class Covers {

    private static final int MAX_ENTRIES = 30;
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static final ExecutorService pool = Threads.pool("covers", 2);
    /**
     * Access order makes this an LRU map. removeEldestEntry keeps at most 30 bitmaps. The map is
     * not thread-safe, so every access locks on it.
     */
    private static final Map<String, Bitmap> cache =
            new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {
                protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    private Covers() {}

    /** Cargar a portada dun item na imaxe dada. Se non hai portada, oculta a imaxe. */
    static void load(final Context ctx, final ImageView view, final String itemId, int widthPx) {
        if (!Prefs.get(ctx).covers() || itemId == null || itemId.length() == 0) {
            view.setImageDrawable(null);
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        // Only two widths are requested and cached: 100 px gives 128, and 64 or less gives 64.
        final int w = widthPx > 64 ? 128 : 64;   // dous tamaños bastan
        final String key = itemId + "_" + w;
        // The tag marks which cover a recycled view currently wants. A late result for an older
        // key is dropped below.
        view.setTag(key);

        Bitmap cached;
        synchronized (cache) { cached = cache.get(key); }
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // Clear the previous image so a reused view shows nothing while loading.
        view.setImageDrawable(null);
        // The background task keeps only the application context, never the activity.
        final Context app = ctx.getApplicationContext();
        pool.execute(new Runnable() { public void run() {
            final Bitmap bmp = fetch(app, itemId, w, key);
            // Failures are not cached, so the next load tries again.
            if (bmp != null) {
                synchronized (cache) { cache.put(key, bmp); }
                ui.post(new Runnable() { public void run() {
                    if (key.equals(view.getTag())) view.setImageBitmap(bmp);
                }});
            }
        }});
    }

    /** Descarga (ou le do disco) a portada escalada a `w` px. NULL se falla. */
    private static Bitmap fetch(Context ctx, String itemId, int w, String key) {
        File dir = new File(ctx.getCacheDir(), "covers");
        File f = new File(dir, key + ".jpg");
        try {
            if (!f.exists()) {
                if (!Util.online(ctx)) return null;
                dir.mkdirs();
                HttpURLConnection c = Api.open(ctx, Api.coverUrl(ctx, itemId, w), "GET");
                try {
                    if (Api.responseCode(c) != 200) return null;   // sen portada
                    // Write to .tmp and rename, so the .jpg exists only when complete. Its
                    // existence is the cache test above. Each pool thread has its own .tmp, so two
                    // fetches of one cover never write the same file.
                    File tmp = new File(dir, key + "_" + Thread.currentThread().getId() + ".tmp");
                    InputStream in = c.getInputStream();
                    OutputStream out = new FileOutputStream(tmp);
                    try {
                        byte[] buf = new byte[4096];
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    } finally { out.close(); in.close(); }
                    tmp.renameTo(f);
                } finally { c.disconnect(); }
            }
            // Decodificar no tamaño xusto (con inSampleSize para aforrar RAM).
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            int sample = 1;
            while (o.outWidth / (sample * 2) >= w) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            // RGB_565 uses half the memory of ARGB_8888 and has no alpha.
            o2.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bmp = BitmapFactory.decodeFile(f.getPath(), o2);
            // Deleting an undecodable file makes the next load download it again.
            if (bmp == null) f.delete();   // ficheiro corrupto
            return bmp;
        } catch (Throwable e) {
            return null;
        }
    }

    /** Borrar o caché en memoria. */
    static void clearMemory() { synchronized (cache) { cache.clear(); } }
}
