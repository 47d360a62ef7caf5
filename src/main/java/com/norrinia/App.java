/*
 * Keeps playback progress in two places: an in-memory map from episode id to [currentTime,
 * duration, finished], guarded by the class lock, and a private "positions" preferences file that
 * holds "itemId|ct|dur|pending" for each episode. loadProgress rebuilds the map from /api/me and
 * lets pending local entries override the server's. flushPending sends pending entries with
 * Api.setProgress and clears their flag. progressFresh reports whether the map was loaded within
 * the last 60 seconds, and invalidate and clear reset that.
 */
package com.norrinia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class App {

    private App() {}

    // Cache de progresos: ep.id -> [ct, dur, isFinished(0/1)]
    private static final HashMap<String, double[]> progress = new HashMap<>();
    /**
     * A value of 0 makes progressFresh false.
     */
    private static long progressLoadedAt;

    static synchronized double[] progress(String episodeId) {
        return progress.get(episodeId);
    }

    static synchronized void setProgress(String episodeId, double ct, double dur, boolean finished) {
        progress.put(episodeId, new double[] { ct, dur, finished ? 1 : 0 });
    }

    static synchronized boolean progressFresh() {
        // 60000 ms is one minute.
        return System.currentTimeMillis() - progressLoadedAt < 60000;
    }

    static synchronized void invalidate() {
        progressLoadedAt = 0;
    }

    static synchronized void clear() {
        progress.clear();
        progressLoadedAt = 0;
    }

    /**
     * The network call runs outside the lock, and the new map replaces the old one in a single
     * synchronized block, so readers never see it half-filled.
     */
    static void loadProgress(Context ctx) throws Exception {
        JSONObject me = Api.me(ctx);
        JSONArray arr = me.optJSONArray("mediaProgress");
        HashMap<String, double[]> map = new HashMap<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject mp = arr.optJSONObject(i);
                if (mp == null) continue;
                String epId = Util.str(mp, "episodeId");
                if (epId.length() == 0) continue;
                map.put(epId, new double[] {
                        mp.optDouble("currentTime", 0),
                        mp.optDouble("duration", 0),
                        mp.optBoolean("isFinished", false) ? 1 : 0 });
            }
        }
        // os pendentes sen sincronizar mandan sobre o servidor
        for (Map.Entry<String, ?> e : local(ctx).getAll().entrySet()) {
            String[] p = String.valueOf(e.getValue()).split("\\|");
            // Only entries with four fields and a pending "1" override the server, and they are
            // always marked unfinished.
            if (p.length < 4 || !"1".equals(p[3])) continue;
            map.put(e.getKey(), new double[] { parse(p[1]), parse(p[2]), 0 });
        }
        synchronized (App.class) {
            progress.clear();
            progress.putAll(map);
            progressLoadedAt = System.currentTimeMillis();
        }
    }

    private static SharedPreferences local(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("positions", Context.MODE_PRIVATE);
    }

    private static double parse(String s) {
        try { return Double.parseDouble(s); } catch (Exception e) { return 0; }
    }

    /** Garda a posicion do episodio. pending=true leva mark de pendente de sincronizar. */
    static void saveLocal(Context ctx, Episode ep, double ct, double dur, boolean pending) {
        // commit writes synchronously; an example value is "item1|125.5|3600.0|1".
        local(ctx).edit()
                .putString(ep.id, ep.itemId + "|" + ct + "|" + dur + "|" + (pending ? "1" : "0"))
                .commit();
    }

    static double localPosition(Context ctx, String episodeId) {
        String[] p = local(ctx).getString(episodeId, "").split("\\|");
        // A missing entry splits "" into one element, so the result is -1.
        return p.length >= 2 ? parse(p[1]) : -1;
    }

    static boolean localPending(Context ctx, String episodeId) {
        String[] p = local(ctx).getString(episodeId, "").split("\\|");
        return p.length >= 4 && "1".equals(p[3]);
    }

    static void forgetLocal(Context ctx, String episodeId) {
        local(ctx).edit().remove(episodeId).commit();
    }

    /** Envia a servidor as posicions pendentes de sincronizar. Devolve cantas. */
    static int flushPending(Context ctx) {
        SharedPreferences sp = local(ctx);
        List<String[]> pend = new ArrayList<>();
        for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
            String[] p = String.valueOf(e.getValue()).split("\\|");
            if (p.length >= 4 && "1".equals(p[3]))
                pend.add(new String[] { e.getKey(), p[0], p[1], p[2] });
        }
        int done = 0;
        for (String[] r : pend) {
            // A failure stops the loop, so later entries stay pending; the return value counts
            // only those sent. Finished means within one second of the end: ct 3599.2 with
            // duration 3600 counts, and otherwise isFinished is left out.
            try {
                double ct = parse(r[2]), dur = parse(r[3]);
                boolean fin = dur > 0 && ct >= dur - 1;
                Api.setProgress(ctx, r[1], r[0], ct, dur, fin ? Boolean.TRUE : null);
                sp.edit().putString(r[0], r[1] + "|" + ct + "|" + dur + "|0").commit();
                done++;
            } catch (Exception e) { break; }
        }
        return done;
    }
}
