/*
 * Keeps app settings and session state in the default SharedPreferences, through one process-wide
 * instance built from the application context. String getters return "" for missing keys, and the
 * skip lengths are stored as strings and parsed with a fallback. The auth setters write the access
 * token in one commit together with its lifetime, read from the token's exp and iat claims, and
 * the time it was obtained, so tokenSecondsLeft needs no server call. logout drops session and
 * library keys but keeps the server, username, device id and user settings.
 */
package com.norrinia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.util.UUID;

import org.json.JSONObject;

/** Ponte ao servidor: URL, credenciais, preferencias. */
final class Prefs {
    static final String MODE_JWT = "jwt";
    static final String MODE_KEY = "key";
    static final String MODE_LEGACY = "legacy";

    /**
     * Created lazily inside the synchronized get; holding the application context rather than the
     * caller's keeps an Activity from being retained.
     */
    private static Prefs instance;
    final SharedPreferences sp;

    private Prefs(Context c) {
        sp = PreferenceManager.getDefaultSharedPreferences(c);
    }

    static synchronized Prefs get(Context c) {
        if (instance == null) instance = new Prefs(c.getApplicationContext());
        return instance;
    }

    /**
     * Missing keys read as "", never null, so callers test length() instead of null.
     */
    private String str(String k) { return sp.getString(k, ""); }

    String server() { return str("server"); }
    String username() { return str("username"); }
    String token() { return str("access"); }
    String refreshToken() { return str("refresh"); }
    String mode() { return str("mode"); }
    boolean wifiOnly() {
        return sp.getBoolean("wifi_only", true);
    }
    boolean covers() {
        return sp.getBoolean("covers", true);
    }

    /* === Biblioteca elixida === */
    String libraryId() { return str("library_id"); }
    String libraryName() { return str("library_name"); }

    /* === Duracion dos saltos === */
    int skipBack() { return num("skip_back", 15); }
    int skipFwd() { return num("skip_fwd", 30); }

    /**
     * Values are stored as strings by the list preferences; a missing key parses the default, and
     * text that is not a number falls back too, so "abc" under skip_back gives 15.
     */
    private int num(String k, int dflt) {
        try { return Integer.parseInt(sp.getString(k, String.valueOf(dflt))); }
        catch (Exception e) { return dflt; }
    }

    /**
     * Checks only that a server and a token are present, not whether the token has expired.
     */
    boolean loggedIn() { return server().length() > 0 && token().length() > 0; }

    /**
     * Only jwt mode with a stored refresh token can refresh; key and legacy modes return false
     * here.
     */
    boolean canRefresh() { return MODE_JWT.equals(mode()) && refreshToken().length() > 0; }

    void setServer(String url) {
        // Ao mudar de servidor esquecese tamen a marca trust_all.
        sp.edit().putString("server", url).remove("trust_all").commit();
    }

    /**
     * A null refresh is stored as "", so canRefresh turns false after this call.
     */
    synchronized void setAuth(String user, String mode, String token, String refresh) {
        SharedPreferences.Editor e = sp.edit().putString("username", user).putString("mode", mode)
                .putString("refresh", refresh == null ? "" : refresh);
        putToken(e, token).commit();
    }

    synchronized void setTokens(String token, String refresh) {
        SharedPreferences.Editor e = sp.edit();
        // A refresh reply without a new refresh token keeps the old one.
        if (refresh != null && refresh.length() > 0) e.putString("refresh", refresh);
        putToken(e, token).commit();
    }

    // Con exp/iat gardase a vida do token para saber canto lle falta sen
    // preguntar ao servidor.
    private SharedPreferences.Editor putToken(SharedPreferences.Editor e, String token) {
        // Zero means the lifetime is unknown. For example, iat 1000 and exp 4600 give 3600, while
        // missing claims, exp not above iat, a token without three parts or a decode failure all
        // leave 0.
        long life = 0;
        try {
            String[] parts = token.split("\\.");
            if (parts.length == 3) {
                JSONObject claims = new JSONObject(new String(
                        Base64.decode(parts[1], Base64.URL_SAFE),
                        "UTF-8"));
                long exp = claims.optLong("exp", 0);
                long iat = claims.optLong("iat", 0);
                if (exp > 0 && iat > 0 && exp > iat) life = exp - iat;
            }
        } catch (Exception ignored) {}
        // The obtain time is recorded in milliseconds even when the lifetime is unknown.
        return e.putString("access", token)
                .putLong("token_lifetime", life)
                .putLong("token_obtained", System.currentTimeMillis());
    }

    /** Segundos que lle quedan ao token, Long.MAX_VALUE se non se sabe. */
    long tokenSecondsLeft() {
        long life = sp.getLong("token_lifetime", 0);
        // An unknown lifetime is reported as Long.MAX_VALUE rather than as expired.
        if (life <= 0) return Long.MAX_VALUE;
        long elapsed = (System.currentTimeMillis() - sp.getLong("token_obtained", 0)) / 1000;
        // For example, life 3600 and 1000 s elapsed give 2600. Past expiry the result is negative,
        // and an obtain time in the future gives 0.
        return elapsed < 0 ? 0 : life - elapsed;
    }

    long tokenObtainedAt() {
        return sp.getLong("token_obtained", 0);
    }

    /**
     * Removing access makes loggedIn false; server, username, device_id and the token timing keys
     * stay.
     */
    void logout() {
        sp.edit().remove("access").remove("refresh").remove("mode")
                .remove("library_id").remove("library_name")
                .remove("last_episode").commit();
    }

    void setLibrary(String id, String name) {
        sp.edit().putString("library_id", id).putString("library_name", name).commit();
    }

    /** Ultimo episodio reproducido. */
    void setLastEpisode(Episode ep) {
        // null is stored as "", which lastEpisode reads back as null.
        sp.edit().putString("last_episode", ep == null ? "" : ep.toJson().toString()).commit();
    }

    Episode lastEpisode() {
        String s = str("last_episode");
        if (s.length() == 0) return null;
        // A stored value that does not parse yields null instead of throwing.
        try { return Episode.fromStored(new JSONObject(s)); }
        catch (Exception e) { return null; }
    }

    /** Identificador estable do dispositivo. */
    String deviceId() {
        // Generated from a random UUID on the first call and reused afterwards; logout does not
        // remove it.
        String id = str("device_id");
        if (id.length() == 0) {
            id = UUID.randomUUID().toString();
            sp.edit().putString("device_id", id).commit();
        }
        return id;
    }

}
