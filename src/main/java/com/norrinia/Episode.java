/*
 * Builds episode records from an API JSON object, saves them as JSON and reads them back. fromApi
 * prefers the item id, show and author passed in, falls back from description to subtitle and from
 * the audio file's duration to the episode's, and returns null when the id, the item id or
 * audioFile is missing. Both fromApi and fromStored pass the extension through safeExt. toJson
 * writes the same keys that fromStored reads, so a saved record reads back whole.
 */
package com.norrinia;

import org.json.JSONException;
import org.json.JSONObject;

/** Episodio; parsea o do API e garda/le os seus metadatos no cartafol de descargas. */
final class Episode {
    /**
     * ext stays ".mp3" when the API metadata gives no extension.
     */
    String itemId = "", id = "", title = "", show = "", author = "", desc = "", ino = "", ext = ".mp3", mime = "";
    long published; double duration; long size;

    static Episode fromApi(JSONObject e, String fallbackItemId, String show, String author) {
        if (e == null) return null;
        Episode p = new Episode();
        p.id = Util.str(e, "id");
        p.itemId = fallbackItemId != null && fallbackItemId.length() > 0 ? fallbackItemId : Util.str(e, "libraryItemId");
        p.title = Util.str(e, "title");
        p.show = show != null ? show : "";
        p.author = author != null ? author : "";
        p.desc = Util.str(e, "description");
        if (p.desc.length() == 0) p.desc = Util.str(e, "subtitle");
        p.published = e.optLong("publishedAt", 0);

        JSONObject af = e.optJSONObject("audioFile");
        if (af != null) {
            p.duration = af.optDouble("duration", 0);
            p.ino = Util.str(af, "ino");
            p.mime = Util.str(af, "mimeType");
            JSONObject md = af.optJSONObject("metadata");
            if (md != null) {
                String ext = Util.str(md, "ext");
                if (ext.length() > 0) p.ext = ext;
                p.size = md.optLong("size", 0);
            }
        }
        if (p.duration <= 0) p.duration = e.optDouble("duration", 0);
        // This check runs after the fields are filled, so the extension is cleaned only for
        // accepted episodes.
        if (p.id.length() == 0 || p.itemId.length() == 0 || af == null) return null;
        p.ext = safeExt(p.ext);

        // Obtemos o nome do podcast
        JSONObject pod = e.optJSONObject("podcast");
        // Podcast metadata is used only when no show was passed, and it then overwrites author
        // too, even if one was given.
        if (pod != null && p.show.length() == 0) {
            JSONObject md = pod.optJSONObject("metadata");
            if (md != null) {
                p.show = Util.str(md, "title");
                p.author = Util.str(md, "author");
            }
        }
        return p;
    }

    private static String safeExt(String ext) {
        String e = ext.toLowerCase();
        if (!e.startsWith(".")) e = "." + e;
        // Example: "MP3" becomes ".mp3" and passes; "tar.gz" becomes ".tar.gz", which fails on the
        // second dot and gives ".mp3".
        return e.matches("\\.[a-z0-9]{1,5}") ? e : ".mp3";
    }

    JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("itemId", itemId).put("id", id).put("title", title).put("show", show).put("author", author)
             .put("desc", desc).put("ino", ino).put("ext", ext).put("mime", mime)
             .put("published", published).put("duration", duration).put("size", size);
        } catch (JSONException ignore) {}
        return j;
    }

    static Episode fromStored(JSONObject j) {
        Episode e = new Episode();
        e.itemId = Util.str(j, "itemId"); e.id = Util.str(j, "id");
        e.title = Util.str(j, "title"); e.show = Util.str(j, "show"); e.author = Util.str(j, "author");
        e.desc = Util.str(j, "desc"); e.ino = Util.str(j, "ino");
        // Stored ext is cleaned again because Downloads builds file names from id plus ext.
        e.ext = safeExt(j.optString("ext", ".mp3")); e.mime = Util.str(j, "mime");
        e.published = j.optLong("published", 0); e.duration = j.optDouble("duration", 0); e.size = j.optLong("size", 0);
        return e;
    }
}
