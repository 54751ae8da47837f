/*
 * Checks how the log platform is chosen: PlatPartitionUtil.resolve picks one of two candidate
 * plats from the time zone offset and a country, FnSdkCfgParser reads ip and country out of the
 * SDK config, and PlatPartitionHelper fetches that config from a LocalServer, caches the chosen
 * plat and falls back to the offset alone on failure or timeout. Each test runs in Europe/Berlin
 * with a fresh server reached through the fnsdk.cfg.url property. Answers that reach script are
 * read back from the ExportJavaFunction log tag.
 */
package demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ssjj.fnsdk.lib.sdk.FNParam;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import testing.LocalServer;

/** Which platform the game logs under, from the time zone and the country of the FN SDK config. */
@RunWith(RobolectricTestRunner.class)
public class PlatPartitionTest {
    private static final String GERMANY_192_168_1_1 = "{\"itp\":{\"value\":3232235777,\"continent\":{\"code\":\"de\"}}}";

    /**
     * Captured when JUnit creates the instance for each test, before startGameInEurope changes the
     * default, and restored in stop.
     */
    private final TimeZone savedZone = TimeZone.getDefault();
    private LocalServer server;

    @Before
    public void startGameInEurope() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        server = new LocalServer();
        // Set before the activity is built and cleared in stop, so each test's config requests go
        // to its own server.
        System.setProperty("fnsdk.cfg.url", server.url("/cfg"));
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() {
        server.close();
        System.clearProperty("fnsdk.cfg.url");
        TimeZone.setDefault(savedZone);
    }

    /** Runs the main looper until script has been called back, and gives what it was handed. */
    private static JSONObject awaitScriptCallback(int callsBefore) throws Exception {
        // callsBefore is how many ExportJavaFunction entries were already logged, so the next one
        // is the answer wanted. The looper is idled because the answer may be posted there, and
        // the sleep gives the HTTP request on other threads time; after 10 s the loop stops and
        // calls.get throws, failing the test.
        long deadline = System.currentTimeMillis() + 10_000;
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("ExportJavaFunction");
        while (calls.size() == callsBefore && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            calls = ShadowLog.getLogsForTag("ExportJavaFunction");
        }
        String call = calls.get(callsBefore).msg;
        assertTrue(call, call.startsWith("JSBridge.resolveTlogGamePlat: "));
        // The JSON handed to script starts at the first '{' after the function name prefix.
        return new JSONObject(call.substring(call.indexOf('{')));
    }

    @Test
    public void scriptGetsEuropeFromTheConfigThenFromTheCache() throws Exception {
        server.reply("/cfg", 200, GERMANY_192_168_1_1);
        JSBridge.resolveTlogGamePlat("us_a", "eu_a");
        JSONObject first = awaitScriptCallback(0);
        assertEquals("eu_a", first.getString("tlogGamePlat"));
        assertEquals("DE", first.getString("countryCode"));
        assertEquals("192.168.1.1", first.getString("ip"));
        // fromCache is false because this answer came from the config request.
        assertFalse(first.getBoolean("fromCache"));

        JSBridge.resolveTlogGamePlat("us_a", "eu_a");
        JSONObject second = awaitScriptCallback(1);
        assertEquals("eu_a", second.getString("tlogGamePlat"));
        assertTrue(second.getBoolean("fromCache"));
        // One request in all: the second answer came from the cached plat without asking the
        // server again.
        assertEquals(1, server.requests.size());

        // With an empty second plat, the answer is logged during the call itself, before any
        // idling, and it is the first plat.
        JSBridge.resolveTlogGamePlat("us_a", "");
        assertEquals("answered before returning", 3, ShadowLog.getLogsForTag("ExportJavaFunction").size());
        assertEquals("us_a", awaitScriptCallback(2).getString("tlogGamePlat"));
    }

    @Test
    public void resolvePicksByTimeZoneRangeThenCountry() {
        // The expectations pin the rule: offsets from -1.0 to 10.0 inclusive give the second plat
        // when there is no country (null or empty) or it is DE, while ES in any case or PT there
        // gives the first plat; an offset outside that range, or a null one, gives the first plat
        // whatever the country.
        assertEquals("eu", PlatPartitionUtil.resolve("us", "eu", -1.0, null));
        assertEquals("eu", PlatPartitionUtil.resolve("us", "eu", 10.0, ""));
        assertEquals("us", PlatPartitionUtil.resolve("us", "eu", -1.5, null));
        assertEquals("us", PlatPartitionUtil.resolve("us", "eu", 10.5, "DE"));
        assertEquals("us", PlatPartitionUtil.resolve("us", "eu", 1.0, "es"));
        assertEquals("us", PlatPartitionUtil.resolve("us", "eu", 0.0, "PT"));
        assertEquals("us", PlatPartitionUtil.resolve("us", "eu", null, "DE"));
        assertEquals("us", PlatPartitionUtil.resolve("us", "eu", null, null));
    }

    @Test
    public void cfgParserReadsCfgJsonWhenCfgStrGivesNoJson() {
        FNParam param = new FNParam();
        param.put("cfgStr", "not json");
        param.put("cfgJson", "{\"itp\":{\"value\":16909060,\"continent\":{\"code\":\"fr\"}}}");
        FnSdkCfgParser.CfgIpInfo info = FnSdkCfgParser.parse(param);
        assertEquals("1.2.3.4", info.ip);
        assertEquals("FR", info.countryCode);

        param = new FNParam();
        // Without a continent entry the ip is still read.
        param.put("cfgJson", "{\"itp\":{\"value\":16909060}}");
        assertEquals("1.2.3.4", FnSdkCfgParser.parse(param).ip);

        param = new FNParam();
        param.put("cfgStr", "{\"other\":1}");
        info = FnSdkCfgParser.parse(param);
        // With no itp entry both fields are empty strings, not null.
        assertEquals("", info.ip);
        assertEquals("", info.countryCode);
    }

    @Test
    public void failedOrLateConfigFallsBackToTheTimeZoneAlone() throws Exception {
        AtomicReference<String> resolved = new AtomicReference<>();
        // Joins plat, country, ip and fromCache, so "eu_b|||false" means an empty country and ip.
        PlatPartitionHelper.ResolveCallback callback = (plat, zone, country, ip, fromCache) ->
                resolved.set(plat + "|" + country + "|" + ip + "|" + fromCache);

        // A 500 reply counts as a failed config: only the Berlin offset decides, which gives the
        // second plat.
        server.reply("/cfg", 500, "");
        PlatPartitionHelper.resolveTlogGamePlatAsync("us_b", "eu_b", callback);
        long deadline = System.currentTimeMillis() + 10_000;
        while (resolved.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("eu_b|||false", resolved.get());

        // The server now holds the request without answering: the 5 s timeout decides.
        resolved.set(null);
        PlatPartitionHelper.resolveTlogGamePlatAsync("us_c", "eu_c", callback);
        // take() returns once the request has reached the server, which holds it because no reply
        // is queued; the timeout is then counted on the main looper's clock.
        server.take();
        // 4,999 ms is one short of the 5 s limit, so there is no answer yet; the last millisecond
        // fires it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_999));
        assertNull(resolved.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("eu_c|||false", resolved.get());
    }

    @Test
    public void cachedPlatIsDroppedWhenNeitherPlatMatches() {
        // A cached plat comes back only while it equals one of the two plats passed in; with a new
        // pair neither matches and null is returned.
        PlatPartitionHelper.saveCachedPlat("eu_old");
        assertEquals("eu_old", PlatPartitionHelper.loadCachedPlat("us_old", "eu_old"));
        assertNull(PlatPartitionHelper.loadCachedPlat("us_new", "eu_new"));
    }

    @Test
    public void jsonResolveSkipsTheConfigOnMainThreadAndWaitsForItOffIt() throws Exception {
        // On the main thread the config is not fetched at all: no request reaches the server, the
        // country stays empty and the Berlin offset alone decides.
        JSONObject onMain = new JSONObject(PlatPartitionHelper.resolveTlogGamePlatJson("us_d", "eu_d"));
        assertEquals("eu_d", onMain.getString("tlogGamePlat"));
        assertEquals("", onMain.getString("countryCode"));
        assertTrue(server.requests.isEmpty());

        server.reply("/cfg", 200, "{\"itp\":{\"value\":3232235777,\"continent\":{\"code\":\"es\"}}}");
        AtomicReference<String> offMain = new AtomicReference<>();
        // Off the main thread the call waits for the config; its ES country then moves the result
        // to the first plat despite the Berlin offset.
        Thread worker = new Thread(() -> offMain.set(PlatPartitionHelper.resolveTlogGamePlatJson("us_e", "eu_e")));
        worker.start();
        worker.join(10_000);
        JSONObject json = new JSONObject(offMain.get());
        assertEquals("us_e", json.getString("tlogGamePlat"));
        assertEquals("ES", json.getString("countryCode"));
        assertEquals("192.168.1.1", json.getString("ip"));
        assertFalse(json.getBoolean("fromCache"));
    }
}
