/*
 * Tests the house-ad provider against a local server. Each load builds a one-source config from a
 * "K=V;K=V" string and runs the provider's `loadAd` on a worker thread, while the test thread runs
 * the main looper until the answer is ready. Schema sets are served under ids, with `SET` put in
 * their extras, so a test can read which set produced an ad. The schema cache is a static shared
 * by all providers, so `newProcess` clears it wherever a test needs a fetch from the server or
 * from disk. Other tests exercise the byte-limited cache stores, error reports, page clicks and
 * cookies, engine failures, and the script interpreter.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import static welrenex.AdTestSupport.await;
import static welrenex.AdTestSupport.find;

import android.app.Application;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrenex.imd.JSWebViewInterface;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import welrenex.AdTestSupport.BridgeKeepingWebView;
import welrenex.server.WelrenexServer;

/** The house-ad provider's rules: the checks before a load, the schema choice and cache, the engines' branches and the script. */
@RunWith(RobolectricTestRunner.class)
public class HighlanderProviderTest {

    private Application app;
    private WelrenexServer server;
    private ExecutorService executor;
    private AdContext adContext;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new WelrenexServer().start();
        AdContext.setServerUrl(server.url());
        // Four threads, so a load and the page work it starts can run at once.
        executor = Executors.newFixedThreadPool(4);
        adContext = new AdContext(app, executor);
        // Runs in every setUp, so no test sees a schema cache left from another.
        newProcess();
        // Unit "u" has an HTML ad. Tests that want no fill use another unit, such as "none".
        server.htmlAd("u", "<p>ad</p>", "http://example.test/");
    }

    @After
    public void tearDown() {
        executor.shutdownNow();
        server.stop();
    }

    /** Forgets the schema cache the providers share, as a new process would. */
    private static void newProcess() throws Exception {
        // Setting the static field to null drops the cached schemas in memory only; anything on
        // disk stays.
        Field cache = HighlanderProvider.class.getDeclaredField("schemaCache");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /** Serves, under the id, a schema set whose interstitial is that schema with SET=id in its extras. */
    private void schemaSet(String id, JSONObject schema) throws Exception {
        // Changes the caller's object, which is what makes `set(ad)` read back the id.
        schema.getJSONObject("extras").put("SET", id);
        server.schemaSet(id, new JSONObject().put("STATIC_INTERSTITIAL", schema).toString());
    }

    /** What a house-ad source with those "K=V;K=V" params answers for the ad type, as the engine asks it. */
    private AdResponse load(String params, AdType type) throws Exception {
        // The load runs on the executor because `await` must keep running the main looper, and a
        // page the provider builds may need it.
        Future<AdResponse> answer = loading(params, type);
        await("the answer", answer::isDone);
        return answer.get();
    }

    private Future<AdResponse> loading(String params, AdType type) {
        // A single house-ad source with only the params varied; the other arguments have the same
        // meaning as in AdLoaderTest's `source`.
        final AdConfig4 source = new AdConfig4(1, 1, params, 1, 30, Arrays.asList(8), 1, 100, 100, false, 1, 1);
        // A new provider for each load, so the static schema cache is the only thing that carries
        // between loads.
        final AdSourceLoader provider = new HighlanderProviderFactory(adContext, () -> () -> source, executor).getLoader();
        return executor.submit(() -> provider.loadAd(type, new HashMap<String, String>()));
    }

    /** The web view of the ad's page, once the ad has made its view. */
    private static WebView page(AdResponse ad) throws Exception {
        View view = (View) ((ViewableAd) ad).adView().getTarget();
        // The ad builds its view tree asynchronously, so the test waits until a `WebView` shows up
        // in it.
        await("the page", () -> find(view, WebView.class) != null);
        return find(view, WebView.class);
    }

    /** Robolectric's cookie manager, keeping the web views it is told to take third-party cookies for. */
    @Implements(CookieManager.class)
    public static class ThirdPartyCookies {
        /**
         * Static so a test can read the list after the SDK used the manager; tests clear it before
         * use.
         */
        static final List<WebView> accepted = Collections.synchronizedList(new ArrayList<WebView>());

        @Implementation
        protected static CookieManager getInstance() {
            // Returns a new manager on every call, so only the calls are recorded, not any one
            // manager.
            return new RoboCookieManager() {
                @Override
                public void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
                    // Only web views for which third-party cookies were turned on are recorded.
                    if (accept) {
                        accepted.add(webView);
                    }
                }
            };
        }
    }

    private String set(AdResponse ad) {
        return ((ViewableAd) ad).getPropertyStates().getValue("SET");
    }

    private int asked(String path) {
        // Counted over a copy of the server's request list, since the server's threads may add to
        // it meanwhile.
        return Collections.frequency(new ArrayList<String>(server.adRequests), path);
    }

    @Test
    public void theSchemaIsTheBuildsOwnARangesOrTheDefaultAndTheDeviceAndParamsMayRuleTheAdOut() throws Exception {
        for (String id : new String[] { "default", "build", "range", "cv" }) {
            schemaSet(id, HouseAds.solicit(server.url()));
        }
        // `SCHEMA_2089` wins over `DEFAULT_SCHEMA`.
        assertEquals("build", set(load("DEFAULT_SCHEMA=default;SCHEMA_2089=build;ZONE=u", AdType.STATIC_INTERSTITIAL)));
        // A range key that covers the build wins over the default.
        assertEquals("range", set(load("DEFAULT_SCHEMA=default;CV_RANGE_2000_2100=range;ZONE=u", AdType.STATIC_INTERSTITIAL)));
        // The build's own key wins over a range that covers it, whatever order the params come in.
        assertEquals("build", set(load("CV_RANGE_2000_2100=range;SCHEMA_2089=build;ZONE=u", AdType.STATIC_INTERSTITIAL)));
        // A range of 3000–3100 doesn't cover the build, so the default is used.
        assertEquals("default", set(load("DEFAULT_SCHEMA=default;CV_RANGE_3000_3100=range;ZONE=u", AdType.STATIC_INTERSTITIAL)));
        // A `DEFAULT_SCHEMA` value made of "!!!"-separated parts still picks set "cv".
        assertEquals("cv", set(load("DEFAULT_SCHEMA=x!!!cv!!!3;ZONE=u", AdType.STATIC_INTERSTITIAL)));
        // Each param splits at its first "=" only: `EMPTY=` keeps an empty value and `TARGET=a=b`
        // keeps "a=b".
        ObservableConfig values = ((ViewableAd) load("DEFAULT_SCHEMA=default;ZONE=u;EMPTY=;TARGET=a=b",
                AdType.STATIC_INTERSTITIAL)).getPropertyStates();
        assertEquals(Arrays.asList("", "a=b"), Arrays.asList(values.getValue("EMPTY"), values.getValue("TARGET")));

        // Each rejection below comes back as its own result type rather than an exception. Without
        // `DEFAULT_SCHEMA` there is no schema to pick at all.
        assertTrue(load("ZONE=u", AdType.STATIC_INTERSTITIAL) instanceof MissingSchemaResult);
        // An id the server doesn't serve fails the schema fetch.
        assertTrue(load("DEFAULT_SCHEMA=unknown;ZONE=u", AdType.STATIC_INTERSTITIAL) instanceof SchemaLoadFailedResult);
        // `BUNK=1` rules the ad out before any fetch of the ad.
        assertTrue(load("DEFAULT_SCHEMA=default;ZONE=u;BUNK=1", AdType.STATIC_INTERSTITIAL) instanceof BunkResult);
        // The Robolectric device is not a tablet, so `TABLET_ONLY=1` rules the ad out.
        assertTrue(load("DEFAULT_SCHEMA=default;ZONE=u;TABLET_ONLY=1", AdType.STATIC_INTERSTITIAL) instanceof TabletOnlyResult);
        // A leaderboard is not allowed on a phone unless `IGNORE_TABLET_CONDITION` is set.
        assertTrue(load("DEFAULT_SCHEMA=default;ZONE=u", AdType.STATIC_LEADERBOARD) instanceof PhoneTypeDisallowedResult);
        // Past the allow-lists, the set has no schema for a leaderboard.
        assertTrue(load("DEFAULT_SCHEMA=default;ZONE=u;IGNORE_TABLET_CONDITION=1", AdType.STATIC_LEADERBOARD)
                instanceof RefreshFailedResult);
        // Only the six loads that got as far as rendering asked for the ad: the five at the top
        // and the one that checks param values. The rejected loads asked for nothing.
        assertEquals(6, asked("/ad?unit=u"));
    }

    @Test
    public void aSchemaSetIsFetchedOnceThenKeptInMemoryAndOnDisk() throws Exception {
        schemaSet("kept", HouseAds.solicit(server.url()));
        // The first load fetches set "kept" from the server; the second finds it in memory.
        assertEquals("kept", set(load("DEFAULT_SCHEMA=kept;ZONE=u", AdType.STATIC_INTERSTITIAL)));
        assertEquals("kept", set(load("DEFAULT_SCHEMA=kept;ZONE=u", AdType.STATIC_INTERSTITIAL)));
        // With memory cleared, the next load finds the set in the disk tier, and the server is
        // still asked only once.
        newProcess();
        assertEquals("kept", set(load("DEFAULT_SCHEMA=kept;ZONE=u", AdType.STATIC_INTERSTITIAL)));
        assertEquals(1, asked("/schemas/kept"));

        // Deletes the disk tier's data files, which makes the next load fetch again, raising the
        // count to 2.
        for (File file : new File(app.getDir("imd-cache", 0), "schema_cache_new/data").listFiles()) {
            assertTrue(file.delete());
        }
        newProcess();
        assertEquals("kept", set(load("DEFAULT_SCHEMA=kept;ZONE=u", AdType.STATIC_INTERSTITIAL)));
        assertEquals(2, asked("/schemas/kept"));
    }

    @Test
    public void theCacheTiersKeepWithinTheirByteLimitsDroppingTheOldest() throws Exception {
        File folder = new File(app.getCacheDir(), "limited");
        // A disk store limited to 10 bytes.
        DiskLimitedStore disk = new DiskLimitedStore(folder, new DiskStorage(folder, new File(app.getCacheDir(), "tmp")), 10);
        disk.put("old", new ByteArrayInputStream(new byte[6]));
        // Marks "old" as a minute older, so it is the oldest when the second write brings the
        // total to 12 bytes, over the 10-byte limit.
        new File(folder, "old").setLastModified(System.currentTimeMillis() - 60000);
        disk.put("new", new ByteArrayInputStream(new byte[6]));
        // Only "old" was dropped; 6 bytes remain.
        assertEquals(Arrays.asList(false, true), Arrays.asList(disk.contains("old"), disk.contains("new")));

        // A memory tier of 10 bytes: a and b take 8, and c would bring it to 12.
        MemoryCache<String, byte[]> memory = new MemoryCache<String, byte[]>(new HashMapStore(), 10);
        memory.put("a", new byte[4]);
        memory.put("b", new byte[4]);
        // The read makes "a" the most recently used, so "b" is now the oldest.
        memory.get("a");
        memory.put("c", new byte[4]);
        // Adding c dropped only b, leaving 8 bytes.
        assertEquals(Arrays.asList(true, false, true), Arrays.asList(memory.contains("a"), memory.contains("b"),
                memory.contains("c")));
    }

    @Test
    public void aFailedRenderSendsOnePropertiesDumpAndGivesNoAd() throws Exception {
        // A schema whose ad comes back with no fill and trackers, so a filled unit can't render.
        schemaSet("unrenderable", HouseAds.schema(1, 4, server.url() + "ad?unit=%%ZONE%%", HouseAds.NO_FILL_AND_TRACKERS));
        assertTrue(load("DEFAULT_SCHEMA=unrenderable;ZONE=u", AdType.STATIC_INTERSTITIAL) instanceof RefreshFailedResult);
        // The error report is sent asynchronously, so the test waits for exactly one.
        await("the error report", () -> server.errors.size() == 1);
        JSONObject error = server.errors.get(0);
        assertEquals("PropertiesDump", error.getString("error"));
        assertEquals(adContext.getSessionId(), error.getString("idKey"));
        // The details arrive URL-encoded; decoded, they are "!!!"-separated `KEY===value` entries,
        // with `%%ZONE%%` already filled in the impression URL.
        String dump = URLDecoder.decode(error.getString("details"), "UTF-8");
        assertTrue(dump, Arrays.asList(dump.split("!!!")).containsAll(Arrays.asList("ZONE===u", "SET===unrenderable",
                "IMP_URL===" + server.url() + "track/impression?unit=u")));
        // No fill is no failed render.
        assertTrue(load("DEFAULT_SCHEMA=unrenderable;ZONE=none", AdType.STATIC_INTERSTITIAL) instanceof RefreshFailedResult);
        // Gives a late second report time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, server.errors.size());
    }

    @Test
    public void anOAuthAdWithAGivenTokenAsksNoPlayerTemplate() throws Exception {
        server.htmlAd("token", "", "token-from-player");
        JSONObject schema = HouseAds.solicit(server.url());
        // The player template would request `/ad?unit=token` and extract the token from its reply.
        schema.put("engineType", 2).put("playerTemplate", HouseAds.schema(1, 4, server.url() + "ad?unit=%%PLAYER%%",
                new String[] { HouseAds.extract("OAUTH_ACCESS_TOKEN", "click") }).getJSONObject("template"));
        schemaSet("oauth", schema);
        // The token is given in the params.
        AdResponse given = load("DEFAULT_SCHEMA=oauth;ZONE=u;PLAYER=token;OAUTH_ACCESS_TOKEN=given", AdType.STATIC_INTERSTITIAL);
        assertEquals("given", ((ViewableAd) given).getPropertyStates().getValue("OAUTH_ACCESS_TOKEN"));
        // The server saw only the schema fetch and the unit-"u" ad, so the given token made the
        // player-template request unnecessary.
        assertEquals(Arrays.asList("/schemas/oauth", "/ad?unit=u"), server.adRequests);
    }

    @Test
    @Config(shadows = BridgeKeepingWebView.class)
    public void aJavascriptRedirectPageWithoutAnAdOrThatNeverAnswersGivesNoAd() throws Exception {
        // Cleared so that index 0 is this test's page bridge.
        BridgeKeepingWebView.bridges.clear();
        schemaSet("js", HouseAds.javascript(server.url()));
        // Written inline instead of through `loading`, with unit "none"; the answer depends only
        // on what the page's bridge reports.
        Future<AdResponse> unavailable = executor.submit(() -> new HighlanderProviderFactory(adContext,
                () -> () -> new AdConfig4(1, 1, "DEFAULT_SCHEMA=js;ZONE=none", 1, 30, Arrays.asList(8), 1, 100, 100,
                        false, 1, 1), executor).getLoader().loadAd(AdType.STATIC_INTERSTITIAL, new HashMap<String, String>()));
        // The page registers its JavaScript bridge once it loads; calling `adUnavailable` on it
        // acts as the page reporting no ad.
        await("the page", () -> BridgeKeepingWebView.bridges.size() == 1);
        ((JSWebViewInterface) BridgeKeepingWebView.bridges.get(0)).adUnavailable();
        await("the answer", unavailable::isDone);
        assertTrue(unavailable.get() instanceof RefreshFailedResult);

        long start = System.currentTimeMillis();
        // No bridge call is ever made here, so the load waits out `JS_REQUEST_TIMEOUT` of 300 ms
        // and then gives no ad.
        assertTrue(load("DEFAULT_SCHEMA=js;ZONE=u;JS_REQUEST_TIMEOUT=300", AdType.STATIC_INTERSTITIAL)
                instanceof RefreshFailedResult);
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    @Config(shadows = { BridgeKeepingWebView.class, ThirdPartyCookies.class })
    public void aPageTakesThirdPartyCookiesItsUnitsSizeAndOpensItsFirstClickOutsideTrackingItOnce() throws Exception {
        BridgeKeepingWebView.bridges.clear();
        ThirdPartyCookies.accepted.clear();
        // Turns on third-party cookies, launching clicks, and a measured 300×250 unit size for
        // both pages below.
        String options = ";ENABLE_COOKIES=true;CLICK_LAUNCHES=true;WEBVIEW_SIZE_MEASURED=1;AD_UNIT_SIZE_WIDTH=300;AD_UNIT_SIZE_HEIGHT=250";
        schemaSet("web", HouseAds.solicit(server.url()));
        schemaSet("js", HouseAds.javascript(server.url(), "CLICK_URL", server.url() + "track/click?unit=js"));
        WebView solicited = page(load("DEFAULT_SCHEMA=web;ZONE=u" + options, AdType.STATIC_INTERSTITIAL));
        // With `CLICK_LAUNCHES`, the client takes over the navigation and starts an activity for
        // the URL.
        assertTrue(shadowOf(solicited).getWebViewClient().shouldOverrideUrlLoading(solicited, "http://example.test/buy"));
        assertEquals("http://example.test/buy", shadowOf(app).getNextStartedActivity().getDataString());

        // The redirect page's click URL points to the server's click tracker for unit "js".
        Future<AdResponse> answer = loading("DEFAULT_SCHEMA=js;ZONE=u" + options, AdType.STATIC_INTERSTITIAL);
        // The load stays pending until the page's bridge reports `adLoaded`.
        await("the page", () -> BridgeKeepingWebView.bridges.size() == 1);
        ((JSWebViewInterface) BridgeKeepingWebView.bridges.get(0)).adLoaded();
        await("the answer", answer::isDone);
        WebView redirected = page(answer.get());
        // The unit size is given in dip and must appear as pixels in the web view's layout params.
        int width = DimensionUtils.dipToPixels(app.getResources(), 300);
        int height = DimensionUtils.dipToPixels(app.getResources(), 250);
        assertEquals(Arrays.asList(width, height), Arrays.asList(redirected.getLayoutParams().width,
                redirected.getLayoutParams().height));
        WebViewClient client = shadowOf(redirected).getWebViewClient();
        // The first click is taken over and pings the click URL.
        assertTrue(client.shouldOverrideUrlLoading(redirected, "http://example.test/a"));
        // A second click is also handled, but the ping must not be sent again.
        client.shouldOverrideUrlLoading(redirected, "http://example.test/b");
        await("the click ping", () -> server.pings.contains("/track/click?unit=js"));
        // Lets a late duplicate ping arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, Collections.frequency(new ArrayList<String>(server.pings), "/track/click?unit=js"));
        // Both pages turned on third-party cookies, in load order.
        assertEquals(Arrays.asList(solicited, redirected), ThirdPartyCookies.accepted);
    }

    @Test
    public void anEnginesFailureToLoadGoesToItsListenerAndAScriptForNoWebViewIsDropped() {
        final List<String> heard = new ArrayList<String>();
        // A listener that records only the names of the methods called on it.
        SolicitListener listener = (SolicitListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SolicitListener.class }, (proxy, method, args) -> {
                    heard.add(method.getName());
                    return null;
                });
        // An engine that throws on any call, as if it had no view.
        RenderEngine failing = (RenderEngine) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RenderEngine.class }, (proxy, method, args) -> {
                    throw new IllegalStateException("no view");
                });
        // The engine's failure reaches the listener as a single `onError` instead of escaping from
        // `load`.
        new EngineAdResult(failing, new HashMap<String, String>()).load(listener);
        assertEquals(Arrays.asList("onError"), heard);
        // A script for a null web view is dropped, and the call returns without throwing.
        WebViewScripts.injectJavascript("shown()", null);
    }

    @Test
    public void theScriptStepsComputeTheirValuesFromTheFilledPlaceholders() throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        values.put("REPLY", "<b>price=42;</b><i>{\"ads\":[{\"id\":\"a1\"},{\"id\":\"a2\"}]}</i>");
        // Each step's fields are separated by a "<-!…->" token matched by the regex given to the
        // runner. PRICE keeps "price=42" with "price=" removed, giving 42. Since 42 ≥ 40, step 2
        // runs step 3, and the unknown `%%UNKNOWN%%` adds nothing, so TIER becomes "high 42". Step
        // 6 reads `ads[1].id`, which is a2. `a2 != a2` is false, so step 8 runs step 9, which
        // gives TIER "HIGH 42"; step 4 never runs.
        String[] steps = { "EXTRACT<-!->PRICE<-!->price=[0-9]+<-!->price=<-!-><-!->%%REPLY%%<-!->none<-!-><-!->0<-!->0",
                "IF<-!->%%PRICE%%>=40<-!->STATEMENT:3<-!->STATEMENT:4",
                "ASSIGN<-!->TIER<-!->high %%PRICE%%%%UNKNOWN%%",
                "ASSIGN<-!->TIER<-!->low",
                "EXTRACT<-!->JSON_PART<-!->\\{.*\\}<-!-><-!-><-!->%%REPLY%%<-!-><-!-><-!->0<-!->0",
                "EXTRACT<-!->SECOND<-!->JSON:ads:1:id<-!-><-!-><-!->%%JSON_PART%%<-!-><-!-><-!->0<-!->0",
                "EXTRACT<-!->TAGS<-!->__LIST_ALL__<[a-z]><-!-><-!-><-!->%%REPLY%%<-!-><-!-><-!->0<-!->0",
                "IF<-!->%%SECOND%%!=a2<-!->STATEMENT:4<-!->STATEMENT:9",
                "REPLACE<-!->TIER<-!->high<-!->HIGH",
                "ENCODE_64<-!->TIER", "ASSIGN<-!->CODED<-!->%%TIER%%", "DECODE_64<-!->TIER",
                "XOR_DECODE<-!->XORED<-!->k<-!->hi", "ASSIGN<-!->BACK<-!->%%XORED%%", "DECODE_64<-!->BACK",
                "XOR<-!->BACK<-!->k<-!->%%BACK%%", "ASSIGN<-!->URL<-!->a b&c", "ENCODE_URL<-!->URL" };
        // Steps 1–8 are listed here.
        StringBuilder program = new StringBuilder("EXECUTE:1,EXECUTE:2,STATEMENT:3,EXECUTE:5,EXECUTE:6,EXECUTE:7,EXECUTE:8");
        for (int i = 0; i < steps.length; i++) {
            values.put("EXPRESSION:" + (i + 1), steps[i]);
            // From index 9 on, steps 10–18 are appended to the program. Steps 3, 4 and 9 are
            // reached only through the IF branches.
            program.append(i >= 9 ? ",EXECUTE:" + (i + 1) : "");
        }
        values.put("PROGRAM", program.toString());
        // "PROGRAM" names the key that holds the run order; the result map holds the variables the
        // steps wrote.
        Map<String, String> result = new AdScriptRunner("PROGRAM", values, "<-!.*?->").execute();
        assertEquals("42", result.get("PRICE"));
        assertEquals("a2", result.get("SECOND"));
        // `__LIST_ALL__` joins every match of `<[a-z]>` with `__DELIMITER__`.
        assertEquals("<b>__DELIMITER__<i>", result.get("TAGS"));
        assertEquals("HIGH 42", result.get("TIER"));
        // CODED holds TIER's Base64 form taken between steps 10 and 12, while TIER itself is
        // decoded back to "HIGH 42".
        assertEquals("SElHSCA0Mg==", result.get("CODED"));
        // XORED is "hi" XORed with key "k" in encoded form. Steps 14–16 copy, decode and XOR it
        // again, which returns "hi".
        assertEquals("AwI=", result.get("XORED"));
        assertEquals("hi", result.get("BACK"));
        // URL encoding turns the space into "+" and "&" into "%26".
        assertEquals("a+b%26c", result.get("URL"));

        // An empty side compares as text, an element may end the text, a JSON path below a plain value finds nothing.
        Map<String, String> edges = new HashMap<String, String>();
        edges.put("PAGE", "<b>ad</b>");
        edges.put("JSON_PART", "{\"id\":\"a1\"}");
        // NONE is unset, so each comparison is "" against "0" as text. "==" is false and jumps to
        // step 5, EMPTY=unequal; "!=" is true and jumps to step 6, OTHER=unequal.
        String[] edgeSteps = { "IF<-!->%%NONE%%==0<-!->STATEMENT:7<-!->STATEMENT:5",
                "IF<-!->0!=%%NONE%%<-!->STATEMENT:6<-!->STATEMENT:8",
                "EXTRACT<-!->TAG<-!->HTML_ELEMENT:/b><-!-><-!-><-!->%%PAGE%%<-!-><-!-><-!->0<-!->0",
                "EXTRACT<-!->DEEP<-!->JSON:id:x<-!-><-!-><-!->%%JSON_PART%%<-!-><-!-><-!->0<-!->0",
                "ASSIGN<-!->EMPTY<-!->unequal", "ASSIGN<-!->OTHER<-!->unequal",
                "ASSIGN<-!->EMPTY<-!->equal", "ASSIGN<-!->OTHER<-!->equal" };
        for (int i = 0; i < edgeSteps.length; i++) {
            edges.put("EXPRESSION:" + (i + 1), edgeSteps[i]);
        }
        // Steps 5–8 run only when a branch jumps to them, so the "equal" assignments never run.
        edges.put("PROGRAM", "EXECUTE:1,EXECUTE:2,EXECUTE:3,EXECUTE:4");
        Map<String, String> edge = new AdScriptRunner("PROGRAM", edges, "<-!.*?->").execute();
        // `HTML_ELEMENT:/b>` finds the closing tag at the very end of the text. `JSON:id:x` goes
        // below the plain string "a1" and leaves DEEP unset.
        assertEquals(Arrays.asList("unequal", "unequal", "</b>", null),
                Arrays.asList(edge.get("EMPTY"), edge.get("OTHER"), edge.get("TAG"), edge.get("DEEP")));
    }
}
