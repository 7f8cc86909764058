/*
 * Robolectric tests drive WelreNexInterstitialAd and WelreNexInterstitialAdManager end to end
 * against a local WelrenexServer. Each test registers ad sources on the server and puts fake
 * modules into the modules map that setUp has handed to the engine. It then builds an ad with an
 * Events recorder and polls with await until the expected callback arrives. Finally it checks the
 * order of the recorded callbacks, the server's logs of requests, pings and event batches, and the
 * nine static activity holders. present() turns the intent that presentIfLoaded records into a
 * running InterstitialActivity, so the display path can be inspected.
 */
package com.welrenex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static welrenex.AdTestSupport.await;
import static welrenex.AdTestSupport.find;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.welrenex.imd.JSWebViewInterface;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.postitial.AdEngine;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import welrenex.ActivityBinder;
import welrenex.ActivityKeeper;
import welrenex.ActivityReference;
import welrenex.ActivityRegistry;
import welrenex.ActivityTracker;
import welrenex.AdSourceLoader;
import welrenex.AdContext;
import welrenex.AdTestSupport;
import welrenex.AdTestSupport.Ad;
import welrenex.AdTestSupport.BridgeKeepingWebView;
import welrenex.AdTestSupport.Events;
import welrenex.AdTestSupport.Module;
import welrenex.AdTestSupport.OpaqueAd;
import welrenex.CurrentActivityHolder;
import welrenex.DemoImages;
import welrenex.ForegroundActivityHolder;
import welrenex.HostActivityHolder;
import welrenex.HouseAds;

import welrenex.PresenterActivityHolder;
import welrenex.server.WelrenexServer;

/**
 * The Robolectric runner lets shadowOf(app) record started intents instead of launching them,
 * which every presentation check relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class WelreNexInterstitialAdTest {

    private static final int IMPRESSION_TYPE = 2; // ImpressionJobFactory.TYPE_ID

    /**
     * A fresh server per test: its batches, configRequests, adRequests, assetRequests and pings
     * lists are what the assertions read.
     */
    private WelrenexServer server;
    private Application app;
    /**
     * Keyed by the name that a source's MODULE= parameter gives. Tests add entries after setUp,
     * but always before building the ad that must reach them.
     */
    private final Map<String, AdSourceLoader> modules = new HashMap<String, AdSourceLoader>();

    /**
     * Order matters: the server must run and be in use before the config is posted and the engine
     * is built on it.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new WelrenexServer().start();
        AdTestSupport.useServer(server);
        // Ads start enabled; the disabled-ads test posts config(false) over this before building
        // its ad.
        config(true);
        AdTestSupport.engineWithModules(app, modules);
    }

    @After
    public void tearDown() throws Exception {
        // Resets the engine and then detaches, so every static holder is null for the next test,
        // as the attach test's first null check assumes. Only after that is the server stopped.
        AdTestSupport.resetEngine();
        WelreNexInterstitialAd.detach();
        AdTestSupport.stopServer(server);
    }

    /**
     * Only adsEnabled varies between calls; the other arguments are the same for every test.
     */
    private void config(boolean adsEnabled) {
        server.config("1", adsEnabled, 5, 60, false, server.url() + "assets/", "", false);
    }

    /**
     * The nine holders in a fixed order. Index 0 is PresenterActivityHolder, the one a presented
     * ad keeps after detaching.
     */
    private static List<Activity> holders() {
        return Arrays.asList(PresenterActivityHolder.getActivity(), ActivityTracker.getActivity(),
                ActivityRegistry.getActivity(), CurrentActivityHolder.getActivity(), HostActivityHolder.getActivity(),
                ForegroundActivityHolder.getActivity(), ActivityReference.getActivity(), ActivityBinder.getActivity(),
                ActivityKeeper.getActivity());
    }

    /**
     * Collects the matching events from every batch the server has received. Callers pass the unit
     * name as appId, and a batch matches through its apiKey. For example, events("unit-show",
     * IMPRESSION_TYPE) returns only the typeId 2 events of batches whose apiKey is "unit-show".
     */
    private List<JSONObject> events(String appId, int typeId) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        // Iterates over a snapshot, so a batch that arrives during the loop is only seen on the
        // next call, which the polling await makes.
        for (JSONObject batch : new ArrayList<JSONObject>(server.batches)) {
            JSONArray events = batch.getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (batch.getString("apiKey").equals(appId) && events.getJSONObject(i).getInt("typeId") == typeId) {
                    found.add(events.getJSONObject(i));
                }
            }
        }
        return found;
    }

    /**
     * The constructor starts the load by itself. await waits for exactly one "loaded" callback,
     * after which the ad must report itself loaded.
     */
    private WelreNexInterstitialAd loaded(String unit, Events events) throws Exception {
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app, unit, events);
        await("the ad", () -> events.count("loaded") == 1);
        assertTrue(ad.isAdLoaded());
        return ad;
    }

    /** Presents the ad as Android would: the started intent runs InterstitialActivity. */
    private ActivityController<InterstitialActivity> present(WelreNexInterstitialAd ad) {
        ad.presentIfLoaded();
        // Pops the intent the shadow application recorded. Nothing is really started, so the
        // activity is built from this very intent to carry its extras.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the ad is displayed
        // before the controller is returned.
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
    }

    @Test
    public void anInterstitialWhoseSourcesNoModuleLoadsFailsAfterFetchingTheDemoImages() throws Exception {
        AdTestSupport.resetEngine(); // the engine of the host's own first ad: no module registered
        // The first source names a module the empty engine lacks. The test expects the load to
        // fail once both sources have been tried.
        server.source(11, 101, "MODULE=nobody", 1, 1, 10, "8").source(12, 102, "ZONE=house", 2, 2, 10, "8,10");
        Events events = new Events();
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app, "unit-none", events);
        await("the failure", () -> events.count("failed") == 1);
        assertFalse(ad.isAdLoaded());
        // Presenting an ad that failed must start no activity, and "failed" must stay the only
        // callback.
        ad.presentIfLoaded();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("failed"), events.calls);
        // An event with typeId 1 for this unit, which the await label calls the requested event,
        // has to reach a batch even though the load failed.
        await("the requested event", () -> events("unit-none", 1).size() == 1);

        // The demo images are stored under the app's postitial-configuration directory without an
        // extension. Each must match the bytes of the server's .png file of the same name.
        File folder = new File(app.getDir("postitial-configuration", 0), "postitial-assets");
        for (String name : new String[] { "close", "play_demo", "pause_demo", "sound_demo", "sound_on_demo" }) {
            assertTrue(server.assetRequests.contains(name));
            assertArrayEquals(Files.readAllBytes(new File(server.assets, name + ".png").toPath()),
                    Files.readAllBytes(new File(folder, name).toPath()));
        }
        // Reading one image back through DemoImages proves that the stored bytes decode to a
        // bitmap.
        assertNotNull(new DemoImages(new AdContext(app, null)).playDemo.get().getBitmap());
        // A baseline count: the second failed load must not add any asset request, because the
        // files already exist.
        int fetched = server.assetRequests.size();
        // The host keeps its ad: the SDK holds the request only weakly.
        WelreNexInterstitialAd again = new WelreNexInterstitialAd(app, "unit-none", events);
        await("the second failure", () -> events.count("failed") == 2);
        assertEquals("images on disk are not fetched again", fetched, server.assetRequests.size());
        assertFalse(again.isAdLoaded());
    }

    @Test
    public void theManagerKeepsOnePendingAdClearsAFailedOneAndDropsItOnDetach() throws Exception {
        // Every request the manager sends makes module.types grow. The counts of 2 and then 3
        // below show one failed load, one filled load and one reload.
        Module module = new Module(0, new welrenex.EmptyAdUnit() {
        }, new Ad(app, false));
        modules.put("net", module);
        server.source(11, 101, "MODULE=net", 1, 1, 10, "8");
        Events events = new Events();
        WelreNexInterstitialAdManager manager = new WelreNexInterstitialAdManager(app, "unit-manager", events);
        manager.loadInterstitial();
        await("the failure", () -> events.count("failed") == 1);
        // With one load pending, neither this call nor the one for another unit starts a new
        // request. The check at 182 confirms that "unit-other" never reaches the server.
        manager.loadInterstitial();
        manager.loadInterstitial("unit-other");
        await("the ad", () -> events.count("loaded") == 1);
        assertEquals(2, module.types.size());
        assertTrue(server.configRequests.stream().noneMatch(r -> "unit-other".equals(r.optString("key"))));

        // Detaching drops the loaded ad, so the next showInterstitial starts nothing. A later load
        // still works afterwards.
        manager.onDetached();
        manager.showInterstitial();
        assertNull(shadowOf(app).getNextStartedActivity());
        manager.loadInterstitial();
        await("the next ad", () -> events.count("loaded") == 2);
        assertEquals(3, module.types.size());
        manager.showInterstitial();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // The manager detaches its dropped ads (which clears the static activity holders) on a thread
        // of its own: the test ends once that thread has done so.
        Field executor = WelreNexInterstitialAdManager.class.getDeclaredField("executor");
        // The executor is private, so reflection reaches it. The countDown task is queued behind
        // the detach work, and if it has not run within 10 seconds, done.await returns false and
        // the test fails.
        executor.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Executor) executor.get(manager)).execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void attachAndDetachReachTheNineHoldersAndAPresentedAdKeepsItsPresenter() throws Exception {
        modules.put("net", Module.fills(new Ad(app, false)));
        server.source(11, 101, "MODULE=net", 1, 1, 10, "8");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // attach fills all nine holders with the host, and detach sets all nine back to null.
        WelreNexInterstitialAd.attach(host);
        assertEquals(Collections.nCopies(9, host), holders());
        WelreNexInterstitialAd.detach();
        assertEquals(Collections.nCopies(9, (Activity) null), holders());

        Events events = new Events();
        // Passing the host to the constructor attaches it at once: the holders are set before the
        // load has finished.
        WelreNexInterstitialAd shown = new WelreNexInterstitialAd(app, "unit-attach", events, host);
        assertEquals(Collections.nCopies(9, host), holders());
        await("the ad", () -> events.count("loaded") == 1);
        shown.presentIfLoaded();
        // After a presentation, detaching clears every holder except the presenter at index 0, and
        // the ad is not cancelled.
        shown.onDetached();
        List<Activity> expected = new ArrayList<Activity>(Collections.nCopies(9, (Activity) null));
        expected.set(0, host);
        assertEquals(expected, holders());
        assertTrue("a presented ad is not cancelled", shown.isAdLoaded());

        Events other = new Events();
        WelreNexInterstitialAd dropped = loaded("unit-attach", other);
        // For an ad that was never presented, detaching clears all nine holders and cancels the
        // ad. The cancel happens asynchronously, hence the await.
        dropped.onAttached(host);
        dropped.onDetached();
        assertEquals(Collections.nCopies(9, (Activity) null), holders());
        await("the cancel", () -> !dropped.isAdLoaded());
    }

    @Test
    public void globalUserDataGoesIntoTheTargetingOfLaterRequestsAndTheRequestsOwnDataWins() throws Exception {
        // Module.empty records the targeting of each request but never fills, so both loads end in
        // "failed".
        Module module = Module.empty();
        modules.put("net", module);
        server.source(11, 101, "MODULE=net", 1, 1, 10, "8");
        AdEngine.addUserData("AGE", "30");
        AdEngine.addUserData("CITY", "global");
        HashMap<String, String> own = new HashMap<String, String>();
        own.put("CITY", "own");
        Events events = new Events();
        // The request's own CITY overrides the global CITY, while AGE still comes from the global
        // data.
        WelreNexInterstitialAd first = new WelreNexInterstitialAd(app, "unit-data", events, own);
        await("the load", () -> events.count("failed") == 1);
        WelreNexInterstitialAd second = new WelreNexInterstitialAd(app, "unit-data", events);
        await("the second load", () -> events.count("failed") == 2);
        assertFalse(first.isAdLoaded() || second.isAdLoaded());

        // The targeting of the first request. User data appears only under USER_DATA_ prefixed
        // keys, never under the raw key.
        Map<String, String> targeting = module.params.get(0);
        assertEquals("30", targeting.get("USER_DATA_AGE"));
        assertEquals("own", targeting.get("USER_DATA_CITY"));
        // The second request has no data of its own, so the global CITY applies to it.
        assertEquals("global", module.params.get(1).get("USER_DATA_CITY"));
        assertFalse(targeting.containsKey("CITY"));
        // The device part of the targeting, from AdContext's getters.
        AdContext device = new AdContext(app, null);
        assertEquals("android", targeting.get("DEVICE_OS"));
        assertEquals("phone", targeting.get("DEVICE_TYPE"));
        assertEquals(String.valueOf(device.getScreenSize()[0]), targeting.get("SCREEN_WIDTH"));
        assertEquals("3", targeting.get("NETWORK_TYPE"));
        assertEquals("false", targeting.get("GPS_FOUND"));
        assertEquals("127.0.0.1", targeting.get("DEVICE_IP_ADDRESS"));
        assertEquals(URLEncoder.encode(device.getUserAgent(), "UTF-8"), targeting.get("ENCODED_USER_AGENT"));
        // Rebuilds the expected hash: SHA-1 over the Android id's ISO-8859-1 bytes, with each byte
        // written as two lowercase hex digits. A byte of -1 becomes "ff" and a byte of 10 becomes
        // "0a".
        StringBuilder sha1 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(device.getAndroidId().getBytes("ISO-8859-1"))) {
            sha1.append(String.format("%02x", b));
        }
        assertEquals(sha1.toString(), targeting.get("ANDROID_ID_SHA1"));
        // The advertising id from AdContext is passed on unchanged.
        assertEquals(device.getAdvertisingId(), targeting.get("GOOGLE_ID"));
    }

    @Test
    public void twentyLoadsWithinTenSecondsPauseTheNextRequestWithoutLoading() throws Exception {
        modules.put("net", Module.empty());
        server.source(11, 101, "MODULE=net", 1, 1, 10, "8");
        Events events = new Events();
        // The list keeps every ad reachable: the SDK holds its requests only weakly, and the size
        // assertion at the end keeps the list in use.
        List<WelreNexInterstitialAd> ads = new ArrayList<WelreNexInterstitialAd>();
        for (int i = 0; i < 20; i++) {
            ads.add(new WelreNexInterstitialAd(app, "unit-busy", events));
        }
        Events throttled = new Events();
        // The twenty-first ad, on its own unit, fails without the server ever seeing a config
        // request for that unit.
        ads.add(new WelreNexInterstitialAd(app, "unit-throttled", throttled));
        await("the throttled failure", () -> throttled.count("failed") == 1);
        await("the twenty loads", () -> events.count("failed") == 20);
        assertTrue(server.configRequests.stream().noneMatch(r -> "unit-throttled".equals(r.optString("key"))));
        assertEquals(21, ads.size());
    }

    @Test
    public void withAdsDisabledAnAdFailsWithoutAskingAModule() throws Exception {
        Module module = Module.fills(new Ad(app, false));
        modules.put("net", module);
        // Posted after setUp's enabled config and before the ad is built, so the ad fails and the
        // module is never asked for one.
        config(false);
        server.source(11, 101, "MODULE=net", 1, 1, 10, "8");
        Events events = new Events();
        WelreNexInterstitialAd disabled = new WelreNexInterstitialAd(app, "unit-disabled", events);
        await("the failure", () -> events.count("failed") == 1);
        assertFalse(disabled.isAdLoaded());
        assertTrue(module.types.isEmpty());
    }

    @Test
    public void aLoadedAdExpiresAfterItsSourcesRefreshInterval() throws Exception {
        modules.put("net", Module.fills(new Ad(app, true)));
        // With the refresh interval at 1, the loaded ad turns unloaded on its own, and presenting
        // it afterwards starts nothing.
        server.refreshInterval = 1;
        server.source(11, 101, "MODULE=net", 1, 1, 10, "8");
        Events events = new Events();
        WelreNexInterstitialAd ad = loaded("unit-expiry", events);
        await("the expiry", () -> !ad.isAdLoaded());
        ad.presentIfLoaded();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void thePresentedAdShowsReportsItsImpressionAndVideoAndIsDismissedByBack() throws Exception {
        Ad shownAd = new Ad(app, false);
        modules.put("net", Module.fills(shownAd));
        server.source(11, 101, "MODULE=net", 1, 1, 10, "8");
        Events events = new Events();
        WelreNexInterstitialAd ad = loaded("unit-show", events);
        ActivityController<InterstitialActivity> controller = present(ad);
        Intent intent = controller.getIntent();
        // Masking with both flags ignores any other flags while requiring both of these to be set.
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS,
                intent.getFlags() & (Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        await("the impression", () -> events.count("impression") == 1);
        // The ad's view must be placed in a parent that belongs to the presented activity.
        assertSame(controller.get(), ((android.view.View) shownAd.view.getParent()).getContext());
        assertEquals(Arrays.asList("impression INTERSTITIAL", "shown"), shownAd.calls);
        // Once the impression has been made, the ad no longer counts as loaded, so it cannot be
        // presented twice.
        assertFalse(ad.isAdLoaded());

        // Marking the video as started before the back press yields "video started", then
        // "dismissed", then "video completed true".
        shownAd.states.putValue("VIDEO_STARTED", "true");
        controller.get().onBackPressed();
        await("the dismissal", () -> events.count("video completed true") == 1);
        assertEquals(Arrays.asList("loaded", "impression", "video started", "dismissed", "video completed true"),
                events.calls);
        assertEquals(Arrays.asList("impression INTERSTITIAL", "shown", "dismissed", "closed INTERSTITIAL"), shownAd.calls);
        assertTrue(controller.get().isFinishing());
        await("the impression event", () -> events("unit-show", IMPRESSION_TYPE).size() == 1);
        // The impression event names the source's second argument, 101, as PartnerAdSourceId.
        assertEquals("101", events("unit-show", IMPRESSION_TYPE).get(0).getJSONObject("values")
                .getString("PartnerAdSourceId"));
    }

    @Test
    public void anAdAnotherSdkShowsGetsTheActivityStaysInHistoryAndMayDismissItself() throws Exception {
        OpaqueAd opaque = new OpaqueAd(app);
        modules.put("net", Module.fills(opaque));
        server.source(11, 101, "MODULE=net", 1, 1, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-opaque", events));
        // An ad shown by another SDK receives the activity itself, and its intent keeps the
        // activity in history.
        assertEquals(0, controller.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
        await("the impression", () -> events.count("impression") == 1);
        assertSame(controller.get(), opaque.activity);

        // A skipped video is reported as "video completed false" before the dismissal that the ad
        // itself signals. The dismissal also finishes the activity.
        opaque.states.putValue("VIDEO_SKIPPED", "true");
        opaque.states.putValue("ON_DISMISSED", "true");
        await("the dismissal", () -> events.count("dismissed") == 1);
        assertEquals(Arrays.asList("loaded", "impression", "video completed false", "dismissed"), events.calls);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aSkippedLoadLooksLoadedButItsActivityClosesWithoutAnAd() throws Exception {
        Module module = Module.fills(new Ad(app, false));
        modules.put("net", module);
        // With firstPercentage at 0, the load reports "loaded" without asking the module.
        // Presenting it then opens an activity that closes with no further callbacks.
        server.firstPercentage = 0;
        server.source(11, 101, "MODULE=net", 1, 1, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-skipped", events));
        await("the close", () -> controller.get().isFinishing());
        assertEquals(Arrays.asList("loaded"), events.calls);
        assertTrue(module.types.isEmpty());
    }

    @Test
    public void theActivityFinishesAtOnceForAnIdWithoutARequest() {
        // An id that matches no request makes the activity finish during setup.
        Intent intent = new Intent(app, InterstitialActivity.class).putExtra("LOADED_AD", 4711);
        assertTrue(Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void aHouseAdIsSolicitedAfterATabletOnlyAndAnUnfilledSourceShownAndClosedByItsPage() throws Exception {
        server.schemaSet("house-shown", new JSONObject().put("STATIC_INTERSTITIAL", HouseAds.solicit(server.url())).toString());
        server.htmlAd("filled", "<a href='http://example.test/buy'>Buy</a>", "http://example.test/buy");
        // Sources are tried in order. The tablet-only one is never requested on this device, the
        // empty zone gets no fill, and the third source fills. The request log at 385 shows
        // exactly that order.
        server.source(11, 101, "DEFAULT_SCHEMA=house-shown;ZONE=filled;TABLET_ONLY=true", 1, 1, 10, "8")
                .source(12, 102, "DEFAULT_SCHEMA=house-shown;ZONE=empty", 1, 2, 10, "8")
                .source(13, 103, "DEFAULT_SCHEMA=house-shown;ZONE=filled;LOAD_TIMEOUT_MS=10000", 1, 3, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-house", events));
        await("the impression ping", () -> server.pings.contains("/track/impression?unit=filled"));
        assertEquals(Arrays.asList("/schemas/house-shown", "/ad?unit=empty", "/ad?unit=filled"), server.adRequests);
        WebView page = find(controller.get().getWindow().getDecorView(), WebView.class);
        // The page is loaded with the creative's markup, found by searching the activity's views.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<a href='http://example.test/buy'>Buy</a>"));
        // A tap on a deep link pings the click tracker and opens the link's app.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=test.app"));
        assertEquals("market://details?id=test.app", shadowOf(app).getNextStartedActivity().getDataString());
        await("the click ping", () -> server.pings.contains("/track/click?unit=filled"));

        // Loading the close URL dismisses the ad and finishes the activity.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "close?unit=filled"));
        await("the dismissal", () -> events.count("dismissed") == 1);
        assertEquals(Arrays.asList("loaded", "impression", "dismissed"), events.calls);
        assertTrue(controller.get().isFinishing());
        await("the impression event", () -> events("unit-house", IMPRESSION_TYPE).size() == 1);
        // The impression is credited to the third source, 103, the one that filled.
        assertEquals("103", events("unit-house", IMPRESSION_TYPE).get(0).getJSONObject("values")
                .getString("PartnerAdSourceId"));
    }

    @Test
    public void anOAuthAdIsRequestedWithTheTokenItsPlayerTemplateGets() throws Exception {
        JSONObject schema = HouseAds.solicit(server.url());
        // The player template fetches /ad?unit=%%PLAYER%% and extracts OAUTH_ACCESS_TOKEN from the
        // reply's click value. With PLAYER=token, the reply's click is "secret". The markup then
        // substitutes ZONE "oauth-" plus that token, which gives /ad?unit=oauth-secret.
        schema.put("engineType", 2).put("playerTemplate", HouseAds.schema(1, 4, server.url() + "ad?unit=%%PLAYER%%",
                new String[] { HouseAds.extract("OAUTH_ACCESS_TOKEN", "click") }).getJSONObject("template"));
        schema.getJSONObject("template").put("markup", server.url() + "ad?unit=%%ZONE%%%%OAUTH_ACCESS_TOKEN%%");
        server.schemaSet("house-oauth", new JSONObject().put("STATIC_INTERSTITIAL", schema).toString());
        server.htmlAd("token", "", "secret").htmlAd("oauth-secret", "<p>ad</p>", "http://example.test/");
        server.source(11, 101, "DEFAULT_SCHEMA=house-oauth;ZONE=oauth-;PLAYER=token;LOAD_TIMEOUT_MS=10000", 1, 1, 10, "8");
        loaded("unit-oauth", new Events());
        assertEquals(Arrays.asList("/schemas/house-oauth", "/ad?unit=token", "/ad?unit=oauth-secret"), server.adRequests);
    }

    @Test
    @Config(shadows = BridgeKeepingWebView.class)
    public void aJavascriptRedirectAdLoadsWhenItsPageReportsAnAdAndStartsOnItsImpression() throws Exception {
        // The bridge list is static and shared with other tests, so it is emptied first.
        BridgeKeepingWebView.bridges.clear();
        server.schemaSet("house-js", new JSONObject().put("STATIC_INTERSTITIAL", HouseAds.javascript(server.url(),
                "CLOSE_URL", server.url() + "close", "ON_SHOWN_JS", "shown()")).toString());
        server.htmlAd("js", "<p>Page ad</p>", "http://example.test/page");
        server.source(11, 101, "DEFAULT_SCHEMA=house-js;ZONE=js;LOAD_TIMEOUT_MS=10000", 1, 1, 10, "8");
        Events events = new Events();
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app, "unit-js", events);
        await("the page", () -> BridgeKeepingWebView.bridges.size() == 1);
        // The page has been built, but no callback fires until the page reports an ad through its
        // bridge.
        assertTrue(events.calls.isEmpty());
        ((JSWebViewInterface) BridgeKeepingWebView.bridges.get(0)).adLoaded();
        await("the ad", () -> events.count("loaded") == 1);

        ActivityController<InterstitialActivity> controller = present(ad);
        await("the impression ping", () -> server.pings.contains("/track/impression?unit=js"));
        WebView page = find(controller.get().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("JSInterface.adLoaded()"));
        // At the impression, the schema's ON_SHOWN_JS runs in the page as a javascript: URL.
        await("the shown script", () -> "javascript:shown()".equals(shadowOf(page).getLastLoadedUrl()));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "close");
        await("the dismissal", () -> events.count("dismissed") == 1);
        assertEquals(Arrays.asList("/schemas/house-js", "/page?unit=js"), server.adRequests);
    }

    @Test
    public void aRedirectAdShowsThePageItsReplyNamesAndReportsItsVideo() throws Exception {
        server.schemaSet("house-redirect", new JSONObject().put("STATIC_INTERSTITIAL", HouseAds.redirect(server.url()))
                .toString());
        // The reward registered here must come back in the reward ping as rcn=coins and rca=5.
        server.htmlAd("moved", "<video src='clip.mp4'></video>", "http://example.test/clip").reward("moved", "coins", 5);
        server.source(11, 101, "DEFAULT_SCHEMA=house-redirect;ZONE=moved;VIDEO_CALLBACKS_SPECIAL=true;LOAD_TIMEOUT_MS=10000",
                1, 1, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-redirect", events));
        await("the impression", () -> events.count("impression") == 1);
        WebView page = find(controller.get().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<video src='clip.mp4'></video>"));
        // Finishing the page load, with special video callbacks set, produces "video started".
        // Closing then yields "video completed true" before "dismissed".
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "close?unit=moved");
        await("the dismissal", () -> events.count("dismissed") == 1);
        assertEquals(Arrays.asList("loaded", "impression", "video started", "video completed true", "dismissed"),
                events.calls);
        // The redirect takes two fetches: the ad reply, then the creative page it names.
        assertEquals(Arrays.asList("/schemas/house-redirect", "/ad?unit=moved", "/creative?unit=moved"), server.adRequests);
        await("the reward ping", () -> server.pings
                .contains("/track/reward?unit=moved&customer_id=&rcn=coins&rca=5&nv=4.8.0&v=1"));
    }

    @Test
    public void anImageAdShowsTheServersPictureAndAClickOpensItsClickUrl() throws Exception {
        server.schemaSet("house-image", new JSONObject().put("STATIC_INTERSTITIAL", HouseAds.image(server.url())).toString());
        // The server serves the play_demo image bytes as the picture, with the shop link as its
        // click URL.
        server.imageAd("picture", Files.readAllBytes(new File(server.assets, "play_demo.png").toPath()), "http://example.test/shop");
        server.source(11, 101, "DEFAULT_SCHEMA=house-image;ZONE=picture;LOAD_TIMEOUT_MS=10000", 1, 1, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-image", events));
        ImageView image = find(controller.get().getWindow().getDecorView(), ImageView.class);
        // The picture arrives asynchronously, so the test waits until the ImageView has a
        // drawable.
        await("the picture", () -> image.getDrawable() != null);
        await("the impression ping", () -> server.pings.contains("/track/impression?unit=picture"));
        assertTrue(server.adRequests.contains("/image?unit=picture"));

        // A click opens the click URL as an activity's data and pings the click tracker. Back then
        // dismisses the ad.
        image.performClick();
        assertEquals("http://example.test/shop", shadowOf(app).getNextStartedActivity().getDataString());
        await("the click ping", () -> server.pings.contains("/track/click?unit=picture"));
        controller.get().onBackPressed();
        await("the dismissal", () -> events.count("dismissed") == 1);
        assertEquals(Arrays.asList("loaded", "impression", "dismissed"), events.calls);
    }
}
