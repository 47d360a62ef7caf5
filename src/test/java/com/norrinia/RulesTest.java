package com.norrinia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the jobs rest on: parsing, episode fields, texts, token lifetime, offline positions, files. */
public class RulesTest extends AppTest {

    static Object json(String text, int cap, String... deepSkip) throws IOException {
        return Json.parse(new StringReader(text), cap, deepSkip.length == 0 ? null : deepSkip);
    }

    @Test
    public void jsonReaderCapsSkipsAndTypesValues() throws Exception {
        JSONObject o = (JSONObject) json("{\"s\":\"abcdef\",\"chapters\":[{\"x\":1}],\"n\":3000000000,\"i\":-7,"
                + "\"d\":1.5,\"e\":\"\\u00e1\\n\\/\\\"\",\"a\":{\"b\":{\"episodes\":[1],\"k\":true}},\"episodes\":null}", 4, "episodes");
        assertEquals("abcd…", o.getString("s"));
        assertFalse(o.has("chapters"));
        assertEquals(3000000000L, o.get("n"));
        assertEquals(-7, o.get("i"));
        assertEquals(1.5, o.getDouble("d"), 0);
        assertEquals("á\n/\"", o.getString("e"));
        assertFalse(o.getJSONObject("a").getJSONObject("b").has("episodes"));   // depth 3: skipped
        assertTrue(o.getJSONObject("a").getJSONObject("b").getBoolean("k"));
        assertTrue(o.has("episodes"));                                          // depth 1: kept
        assertEquals("[1,[],{}]", json(" [1,[],{}] ", 10).toString());
        assertNull(json("  ", 10));
        for (String bad : new String[] {"{\"a\":1,}", "{\"a\" 1}", "[1 2]", "{\"a\":\"open", "tru", "{\"a\":\"\\uZZZZ\"}"}) {
            try {
                json(bad, 10);
                fail(bad);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().startsWith("Resposta inesperada") || expected.getMessage().startsWith("A resposta chegou"));
            }
        }
    }

    @Test
    public void episodesFromTheApiTakeFallbacksAndSafeExtensions() throws Exception {
        JSONObject api = new JSONObject("{\"id\":\"e1\",\"libraryItemId\":\"li-json\",\"title\":\"T\",\"subtitle\":\"Sub\","
                + "\"duration\":80,\"audioFile\":{\"ino\":\"9\",\"duration\":0,\"metadata\":{\"ext\":\"M4A\",\"size\":12}},"
                + "\"podcast\":{\"metadata\":{\"title\":\"Show\",\"author\":\"Ana\"}}}");
        Episode e = Episode.fromApi(api, "", null, "ignored");
        assertEquals("li-json", e.itemId);
        assertEquals("Sub", e.desc);
        assertEquals(80, e.duration, 0);
        assertEquals(".m4a", e.ext);
        assertEquals("Show", e.show);
        assertEquals("Ana", e.author);
        assertEquals("li-given", Episode.fromApi(api, "li-given", "Mine", "Me").itemId);
        assertEquals("Mine", Episode.fromApi(api, "li-given", "Mine", "Me").show);
        api.getJSONObject("audioFile").getJSONObject("metadata").put("ext", "tar.gz");
        assertEquals(".mp3", Episode.fromApi(api, null, null, null).ext);
        assertEquals(".mp3", Episode.fromStored(new JSONObject().put("ext", "../x")).ext);
        api.remove("audioFile");
        assertNull(Episode.fromApi(api, null, null, null));
        assertNull(Episode.fromApi(new JSONObject("{\"libraryItemId\":\"x\",\"audioFile\":{}}"), null, null, null));
    }

    @Test
    public void durationsClockAndErrorTexts() throws Exception {
        assertEquals("2 h 35 min", Util.duration(9300));
        assertEquals("45 min", Util.duration(2700));
        assertEquals("1 min", Util.duration(20));
        assertEquals("0 min", Util.duration(0));
        assertEquals("1:05:32", Util.clock(3932000));
        assertEquals("5:32", Util.clock(332000));
        assertEquals("0:00", Util.clock(-5000));
        assertEquals("3 dec 2025", Util.date(1764763200000L, true));
        assertEquals("", Util.date(0));

        assertEquals("Non se atopou o servidor. Comproba o enderezo e a conexión.", Util.describe(new java.net.UnknownHostException("x")));
        assertEquals("Non se pode conectar co servidor. Está en marcha e accesible?", Util.describe(new java.net.ConnectException()));
        assertEquals("Cortouse a conexión. Comproba a rede.", Util.describe(new java.net.SocketException()));
        assertEquals("O servidor tardou demasiado en responder.", Util.describe(new java.net.SocketTimeoutException()));
        assertEquals("Non iniciaches sesión. Inicia sesión de novo.", Util.describe(new Api.ApiException(401, "")));
        assertEquals("Usuario ou contrasinal incorrectos.", Util.describe(new Api.ApiException(401, "Usuario ou contrasinal incorrectos.")));
        assertEquals("Non se atopou no servidor.", Util.describe(new Api.ApiException(404, "x")));
        assertEquals("Erro do servidor 500: boom", Util.describe(new Api.ApiException(500, "boom")));
        assertEquals("Erro do servidor 502", Util.describe(new Api.ApiException(502, "")));
        assertEquals("IllegalStateException", Util.describe(new IllegalStateException()));
    }

    static String jwt(String claims) {
        return "h." + Base64.encodeToString(claims.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s";
    }

    @Test
    public void tokenLifetimeComesFromTheJwtClaims() {
        Prefs p = prefs();
        p.setAuth("u", "jwt", jwt("{\"iat\":1000,\"exp\":4600}"), "r");
        assertEquals(3600, p.tokenSecondsLeft(), 1);
        p.setTokens(jwt("{\"iat\":1000,\"exp\":1100}"), "");
        assertEquals(100, p.tokenSecondsLeft(), 1);
        assertEquals("r", p.refreshToken());   // a renewal without a refresh token keeps the old one
        assertTrue(p.canRefresh());
        for (String odd : new String[] {jwt("{\"exp\":4600}"), jwt("{\"iat\":5000,\"exp\":4600}"), "plain-key", "a.b.c"}) {
            p.setTokens(odd, null);
            assertEquals(odd, Long.MAX_VALUE, p.tokenSecondsLeft());
        }
        p.setAuth("u", "key", "k", "r");
        assertFalse(p.canRefresh());
    }

    @Test
    public void pendingLocalPositionsWinOverTheServersOnLoad() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        prefs().setServer(NetTest.serve(null, (head, body) -> NetTest.json("200 OK", "{\"mediaProgress\":["
                + "{\"episodeId\":\"a\",\"currentTime\":10,\"duration\":100,\"isFinished\":true},"
                + "{\"episodeId\":\"b\",\"currentTime\":20,\"duration\":100},{\"currentTime\":5}]}")));
        prefs().setAuth("u", "key", "k", "");
        Episode a = new Episode(), b = new Episode(), c = new Episode();
        a.id = "a"; b.id = "b"; c.id = "c";
        App.saveLocal(ctx, a, 55, 100, true);
        App.saveLocal(ctx, b, 66, 100, false);
        App.saveLocal(ctx, c, 77, 100, true);
        App.loadProgress(ctx);
        assertArrayEquals(new double[] {55, 100, 0}, App.progress("a"), 0);
        assertArrayEquals(new double[] {20, 100, 0}, App.progress("b"), 0);
        assertArrayEquals(new double[] {77, 100, 0}, App.progress("c"), 0);
        assertTrue(App.progressFresh());
        App.invalidate();
        assertFalse(App.progressFresh());
    }

    @Test
    public void downloadsRenewTheTokenOnceFallBackToTheRawFileAndStayInTheirFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context ctx = RuntimeEnvironment.getApplication();
        final int[] refreshes = {0};
        prefs().setServer(NetTest.serve(null, (head, body) -> {
            if (head.startsWith("POST /auth/refresh")) {
                refreshes[0]++;
                return NetTest.json("200 OK", "{\"user\":{\"accessToken\":\"fresh\",\"refreshToken\":\"r2\"}}");
            }
            if (!head.contains("token=fresh")) return "HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\n\r\n";
            if (head.startsWith("GET /api/items/li/file/7/download")) return "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n";
            return "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nAUDIO";
        }));
        prefs().setAuth("u", "jwt", "stale", "r1");
        prefs().sp.edit().putBoolean("wifi_only", false).commit();
        Episode ep = Episode.fromStored(new JSONObject("{\"id\":\"e7\",\"itemId\":\"li\",\"ino\":\"7\",\"ext\":\".mp3\"}"));
        DownloadService.enqueue(ctx, ep);
        DownloadTest.runDownload(ctx);
        assertEquals(1, refreshes[0]);
        assertEquals("AUDIO", new String(Files.readAllBytes(new File(Downloads.dir(ctx), "e7.mp3").toPath())));
        assertTrue(Downloads.has(ctx, "e7"));

        Episode outside = Episode.fromStored(new JSONObject("{\"id\":\"../../escape\",\"itemId\":\"li\",\"ino\":\"7\"}"));
        assertNull(Downloads.audio(ctx, outside));
        try {
            Downloads.saved(ctx, outside);
            fail("wrote outside the folder");
        } catch (IOException e) {
            assertEquals("Nome de ficheiro non válido: ../../escape.json", e.getMessage());
        }
        assertEquals(1, Downloads.list(ctx).size());
    }
}
