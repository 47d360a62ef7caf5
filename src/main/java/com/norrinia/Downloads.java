package com.norrinia;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/** Xestión das descargas gardadas no cartafol de podcasts (caché + "está no teléfono?"). */
final class Downloads {
    private Downloads() {}

    /** Cartafol propio da app na tarxeta SD externa. */
    static File dir(Context c) throws IOException {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new IOException("Non hai tarxeta SD dispoñible. Insírea ou desconéctaa do USB para descargar.");
        }
        File d = c.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        if (d == null) throw new IOException("Non se pode usar a tarxeta SD.");
        if (!d.exists() && !d.mkdirs()) throw new IOException("Non se pode crear un cartafol na tarxeta SD.");
        // Marca .nomedia: que non entren estes ficheiros na galería nin nos xogadores.
        File marca = new File(d, ".nomedia");
        if (!marca.exists()) {
            // A failure to create the marker is ignored and the folder is still returned.
            try { marca.createNewFile(); } catch (IOException ignore) {}
        }
        return d;
    }

    static File audio(Context c, Episode ep) {
        try {
            File f = inDir(dir(c), ep.id + ep.ext);
            // A zero-length file counts as absent, as does any name that leaves the folder.
            return (f.exists() && f.length() > 0) ? f : null;
        } catch (IOException e) { return null; }
    }

    // caché: ids dos episodios para os que hai audio real
    private static HashSet<String> ids;

    /** ¿Está este episodio descargado no teléfono? (unha ollada; caché despois do 1º scan). */
    static synchronized boolean has(Context c, String id) {
        if (ids == null) scan(c);
        return ids.contains(id);
    }

    /** Episodios completamente descargados (audio + metadatos). Ao mesmo tempo refai ids. */
    static synchronized List<Episode> list(Context c) {
        List<Episode> out = new ArrayList<>();
        HashSet<String> nuevo = new HashSet<>();
        try {
            File[] fs = dir(c).listFiles();
            if (fs != null) for (File f : fs) {
                if (!f.getName().endsWith(".json")) continue;
                // An unreadable or malformed .json file is skipped without stopping the scan.
                try {
                    Episode e = Episode.fromStored(new JSONObject(readFile(f)));
                    if (audio(c, e) != null) { out.add(e); nuevo.add(e.id); }   // só con audio real
                } catch (Exception ignore) {}
            }
        } catch (IOException ignore) {}
        // The cache is replaced as a whole. It holds only ids that have readable metadata and a
        // non-empty audio file, so audio without a .json file never counts as downloaded.
        ids = nuevo;
        Collections.sort(out, new Comparator<Episode>() {
            // Newest first. The longs are compared directly rather than subtracted, so a large
            // difference cannot overflow an int result.
            @Override public int compare(Episode a, Episode b) { return a.published == b.published ? 0 : (a.published > b.published ? -1 : 1); }
        });
        return out;
    }

    /** Recoñece o que hai no cartafol. */
    static synchronized void scan(Context c) { list(c); }

    /** Escribe os metadatos do episodio. */
    static synchronized void saved(Context c, Episode e) throws IOException {
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(inDir(dir(c), e.id + ".json")), "UTF-8");
        try { w.write(e.toJson().toString()); } finally { w.close(); }
        // Scan first, or the cache would hold only this id and report every other download as
        // missing. The id is added even if its audio is not written yet.
        if (ids == null) scan(c);
        ids.add(e.id);
    }

    /** Elimina un episodio (audio + metadatos + restos). */
    static synchronized void delete(Context c, Episode e) {
        try {
            File d = dir(c);
            inDir(d, e.id + e.ext).delete();
            inDir(d, e.id + ".json").delete();
            inDir(d, e.id + ".part").delete();
        } catch (IOException ignore) {}
        if (ids != null) ids.remove(e.id);
        App.forgetLocal(c, e.id);
    }

    /** Borra TODAS as descargas (episodios + restos .part). */
    static synchronized int deleteAll(Context c) {
        int n = 0;
        // The count covers only complete episodes. Leftover .part files of episodes without
        // metadata are removed afterwards and are not counted.
        for (Episode e : list(c)) { delete(c, e); n++; }
        try {
            File[] fs = dir(c).listFiles();
            if (fs != null) for (File f : fs) if (f.getName().endsWith(".part")) f.delete();
        } catch (IOException ignore) {}
        return n;
    }

    /** Ficheiro co nome dado dentro do cartafol d; falla se o nome sae do cartafol. */
    static File inDir(File d, String name) throws IOException {
        File f = new File(d, name);
        // The trailing separator matters: without it a sibling folder whose name merely starts
        // with this one's would pass. Canonical paths also resolve ".." inside the name.
        String base = d.getCanonicalPath() + File.separator;
        if (!f.getCanonicalPath().startsWith(base)) throw new IOException("Nome de ficheiro non válido: " + name);
        return f;
    }

    private static String readFile(File f) throws IOException {
        Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8");
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[2048]; int n;
            while ((n = r.read(buf)) > 0) sb.append(buf, 0, n);
            return sb.toString();
        } finally { r.close(); }
    }
}
