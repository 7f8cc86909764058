/*
 * Runs the ad SDK's public entry points against a local test server inside Robolectric: start,
 * interstitial and rewarded requests, banner views, the handling of URLs the ad page opens, the
 * logger and configuration parsing. Every listener call is recorded as a string in one Calls
 * object, so each test asserts the exact order of loads, failures, clicks and expansions. The
 * WebView is shadowed, so the helpers play its part by firing onPageFinished and
 * shouldOverrideUrlLoading themselves and by reading back the last loaded data or evaluated
 * script. Timers such as the delayed close button run when the main looper is advanced.
 */
package com.renriria.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;

import com.renriria.stub.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The SDK keeps its start state in statics for the whole run, so the start test, which requests
 * an ad before the first start, runs first (tests run in name order, and its name sorts first).
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdZoneTest {

    /**
     * The server is set up with only this unit id; UNKNOWN is used to reach the failure path.
     */
    private static final String KNOWN = "unit-known";
    private static final String UNKNOWN = "unit-unknown";

    /** Records every listener call as a line, e.g. "OnFailed 30403". */
    static class Calls implements RewardedAdRequestListener, AdZoneViewListener, InitializationListener {
        final List<String> calls = new ArrayList<>();

        public void onSuccess() { calls.add("onSuccess"); }
        public void onFailure(AdZoneError error) { calls.add("onFailure " + error); }
        public void OnLoaded(AdRequest request) { calls.add("OnLoaded"); }
        public void OnFailed(AdRequest request, AdZoneError error) { calls.add("OnFailed " + error); }
        public void OnClicked(AdRequest request) { calls.add("OnClicked"); }
        public void OnExpanded(AdRequest request) { calls.add("OnExpanded"); }
        public void OnCollapsed(AdRequest request) { calls.add("OnCollapsed"); }
        public void shouldRewardUser() { calls.add("shouldRewardUser"); }
        public void OnLoaded(AdZoneView view) { calls.add("OnLoaded"); }
        public void OnFailed(AdZoneView view, AdZoneError error) { calls.add("OnFailed " + error); }
        public void OnClicked(AdZoneView view) { calls.add("OnClicked"); }
        public void OnExpanded(AdZoneView view) { calls.add("OnExpanded"); }
        public void OnCollapsed(AdZoneView view) { calls.add("OnCollapsed"); }
    }

    private final Calls calls = new Calls();
    private Application app;
    private StubAdServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new StubAdServer(KNOWN);
    }

    @After
    public void tearDown() {
        server.stop();
        // The configurations are a shared singleton; clearing them stops one test's log level,
        // callbacks or server URL from reaching the next.
        AdZoneConfigurations.sharedConfigurations().clear();
    }

    //region helpers

    private static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the SDK against the stand-in server, with the extra settings given as key, value. */
    private Calls start(Object... settings) {
        Map<String, Object> config = new HashMap<>();
        config.put(AdZoneConfigurations.CUSTOM_SERVER_URL, server.url());
        for (int i = 0; i < settings.length; i += 2) {
            config.put((String) settings[i], settings[i + 1]);
        }
        Calls started = new Calls();
        AdZone.Start(app, started, config);
        // Returns once Start has reported either outcome to its listener.
        idleUntil(() -> !started.calls.isEmpty());
        return started;
    }

    /**
     * Used to make calls off the main thread; join waits at most 20 s, and a thread still running
     * fails the test.
     */
    private static void runOnBackgroundThread(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join(20000);
        assertFalse("the background call is still running", thread.isAlive());
    }

    /** The WebView's part: the page it was given has finished loading. */
    private static void pageLoaded(WebView view) {
        // Reports the base URL of the last loadDataWithBaseURL as the finished page, so a page
        // must have been loaded first; 100 ms of looper time then runs the posts that follow a
        // page load.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** The WebView's part: the page loads a URL. */
    private static boolean pageOpens(WebView view, String url) {
        // Returns the client's answer: true means the SDK handled the URL itself.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static String lastJs(WebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /**
     * A full back press: key down, then key up.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Fetches and preloads the request's creative, and shows it in the activity that Show starts. */
    private InterstitialActivity loadAndShow(AdRequest request) {
        // PRELOAD means the creative HTML was handed to the hidden preload WebView; pageLoaded
        // then completes the load.
        idleUntil(() -> request.getAdRequestState() == AdRequest.AdZoneAdRequestState.PRELOAD);
        pageLoaded(request.getAdView());
        assertTrue(request.Show());
        // Robolectric records the intent that Show starts instead of launching it, so the activity
        // is built from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        // The ad view loads again inside the activity, so its page must finish a second time.
        pageLoaded(request.getAdView());
        return activity;
    }

    private AdZoneView loadBanner(Activity activity) {
        AdZoneView banner = new AdZoneView(activity);
        activity.setContentView(banner);
        banner.loadAd(KNOWN, calls);
        WebView web = banner.getAdWebView();
        // Waits until the response has been written into the WebView before finishing its page.
        idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        pageLoaded(web);
        return banner;
    }

    //endregion

    //region host flows

    @Test
    public void adRequestBeforeStartFailsAndStartReportsItsErrorsAndSucceeds() throws Exception {
        // Before Start, a request returns null and reports its own failure.
        assertNull(AdZone.Interstitial(app, KNOWN, calls));
        // A null context, and then a call from a worker thread, each fail with their own code and
        // leave the SDK unstarted.
        AdZone.Start(null, calls, null);
        runOnBackgroundThread(() -> AdZone.Start(app, calls, null));
        assertEquals(asList("OnFailed 30405", "onFailure 30101", "onFailure 30104"), calls.calls);
        assertFalse(AdZone.isSDKStarted());

        assertEquals(asList("onSuccess"), start().calls);
        assertTrue(AdZone.isSDKStarted());
        assertNotEquals("00000000-0000-0000-0000-000000000000", IDFA.get());

        // Resources that fail validation: E_30102; the SDK stays started.
        Application noResources = new Application() {
            // Returns the real app as the application context, so that only the resources check
            // fails.
            @Override
            public Context getApplicationContext() {
                return app;
            }

            @Override
            public Resources getResources() {
                return null;
            }
        };
        Calls failed = new Calls();
        AdZone.Start(noResources, failed, null);
        assertEquals(asList("onFailure 30102"), failed.calls);
        assertTrue(AdZone.isSDKStarted());
    }

    @Test
    public void interstitialLoadsShowsAndClosesOnceTheTimerEnablesClose() {
        start();
        AdRequest request = AdZone.Interstitial(app, KNOWN, calls);
        idleUntil(() -> request.getAdRequestState() == AdRequest.AdZoneAdRequestState.PRELOAD);
        WebView preload = request.getAdView();
        assertTrue(shadowOf(preload).getLastLoadDataWithBaseURL().data.contains("Ad for " + KNOWN));
        // The first server request carried the same advertising id that IDFA holds.
        assertEquals(IDFA.get(), server.requests.get(0).get("advertisingId"));
        assertEquals(View.INVISIBLE, preload.getVisibility());

        pageLoaded(preload);
        assertEquals(asList("OnLoaded"), calls.calls);
        // Once loaded, the preload WebView is destroyed; the shown view is created in the
        // activity, as the context check below proves.
        assertTrue(shadowOf(preload).wasDestroyCalled());

        assertTrue(request.Show());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(request.getIdentifier(), intent.getStringExtra(InterstitialActivity.INTENT_AD_REQUEST_KEY));
        ActivityController<InterstitialActivity> controller =
                Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        InterstitialActivity activity = controller.get();
        WebView shown = request.getAdView();
        assertSame(activity, shown.getContext());
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(AdRequest.AdZoneAdRequestState.SHOWN, request.getAdRequestState());
        // A shown request can no longer be found by its identifier.
        assertNull(AdZone.findRequest(request.getIdentifier()));
        pageLoaded(shown);
        // Finishing the page inside the activity tells the page that it is viewable.
        assertEquals("mraidbridge.setIsViewable(true);", lastJs(shown));

        ImageView close = request.getCloseButton();
        // Close stays hidden and back is ignored until 5 s of looper time have passed; then
        // clicking close finishes the activity.
        assertEquals(View.INVISIBLE, close.getVisibility());
        pressBack(activity);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity reports OnCollapsed and moves the request to CLEARED.
        assertEquals(asList("OnLoaded", "OnCollapsed"), calls.calls);
        assertEquals(AdRequest.AdZoneAdRequestState.CLEARED, request.getAdRequestState());
    }

    @Test
    public void rewardedEnablesCloseOnlyAfterTheReward() {
        start();
        AdRequest request = AdZone.Rewarded(app, KNOWN, calls);
        InterstitialActivity activity = loadAndShow(request);
        WebView shown = request.getAdView();
        // Unlike an interstitial, 5 s are not enough here: close stays disabled and back is
        // ignored.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(request.canClose());
        pressBack(activity);
        assertFalse(activity.isFinishing());

        // The page asks for the reward by opening this URL; handling it calls the listener and
        // shows close, after which back finishes the activity.
        assertTrue(pageOpens(shown, "fm://shouldRewardUser"));
        assertEquals(asList("OnLoaded", "shouldRewardUser"), calls.calls);
        assertEquals(View.VISIBLE, request.getCloseButton().getVisibility());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerLoadsShowsExpandsAndCollapses() {
        start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdZoneView banner = loadBanner(activity);
        WebView web = banner.getAdWebView();
        assertEquals(asList("OnLoaded"), calls.calls);
        assertEquals(View.INVISIBLE, web.getVisibility());
        banner.showAd();
        assertEquals(View.VISIBLE, web.getVisibility());

        // Expand moves the WebView out of the banner into a new container in the activity's
        // content, together with a close button that appears after 5 s.
        assertTrue(pageOpens(web, "mraid://expand"));
        ViewGroup container = (ViewGroup) web.getParent();
        assertNotSame(banner, container);
        assertSame(activity.findViewById(android.R.id.content), container.getParent());
        ImageView close = banner.getExpandableRequest().getCloseButton();
        assertSame(container, close.getParent());
        assertEquals(View.INVISIBLE, close.getVisibility());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, close.getVisibility());

        // Close puts the WebView back into the banner and detaches the close button.
        close.performClick();
        assertSame(banner, web.getParent());
        assertNull(close.getParent());
        assertEquals(asList("OnLoaded", "OnExpanded", "OnCollapsed"), calls.calls);

        // An expand while expanded still collapses back into the banner.
        pageOpens(web, "mraid://expand");
        pageOpens(web, "mraid://expand");
        pageOpens(web, "mraid://close");
        assertSame(banner, web.getParent());
    }

    @Test
    public void pageUrlsGoThroughTheBridge() throws IOException {
        start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView web = loadBanner(activity).getAdWebView();
        String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        // The base URL is the server URL with the ad_server segment removed.
        assertEquals(server.url().replace("ad_server", ""), base);

        // Only mraid.js under the base URL is answered from the SDK; any other script falls
        // through with null.
        WebResourceResponse script = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, base + "mraid.js");
        try (InputStream in = script.getData()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("window.mraidbridge"));
        }
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, base + "other.js"));

        // mraid://open needs a touch on the ad; other schemes open through the request.
        String open = "mraid://open?url=https%3A%2F%2Fadvertiser.example%2Fa";
        assertTrue(pageOpens(web, open));
        // Without a touch on the ad, the open is handled but starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        // A touch down on the WebView records the interaction that lets the next open go through.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pageOpens(web, open);
        // The url parameter is decoded and launched as a VIEW intent in a new task.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://advertiser.example/a", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(pageOpens(web, "https://advertiser.example/b"));
        assertEquals("https://advertiser.example/b", shadowOf(app).getNextStartedActivity().getDataString());

        pageOpens(web, "mraid://storePicture?url=x");
        // storePicture is only acknowledged back to the page.
        assertEquals("mraidbridge.nativeCallComplete(\"storePicture\");", lastJs(web));
        pageOpens(web, "fm://version?versionString=2.4.0");
        assertEquals("2.4.0", AdZone.getJSVersionString());

        List<Object> logged = new ArrayList<>();
        // With the global level at WARNING, a page warning reaches the console callback as a map
        // of level name and formatted message.
        AdZoneConfigurations.sharedConfigurations().setGlobalLogLevel(ELogLevel.WARNING);
        AdZoneConfigurations.sharedConfigurations().registerCallback("privateCallbacks.consoleLogCallback",
                (Handler.Callback) message -> logged.add(message.obj));
        pageOpens(web, "log://warn?message=from%20page");
        Map<String, Object> warning = new HashMap<>();
        warning.put("level", "WARNING");
        warning.put("message", "[WARNING - LOG] from page");
        assertEquals(asList(warning), logged);

        // The two OnClicked entries match the two opens that started an activity; nobid and
        // failLoad each report OnFailed with the same code.
        pageOpens(web, "fm://nobid");
        pageOpens(web, "mopub://failLoad");
        assertEquals(asList("OnLoaded", "OnClicked", "OnClicked", "OnFailed 30401", "OnFailed 30401"), calls.calls);
    }

    @Test
    public void settingsFromStartDriveTheLogger() {
        List<Object> logged = new ArrayList<>();
        // Settings given to Start set the log level, the pause flag and the console callback in
        // the shared configurations.
        start(AdZoneConfigurations.GLOBAL_LOG_LEVEL, ELogLevel.INFO,
                AdZoneConfigurations.SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE, true,
                "privateCallbacks.consoleLogCallback", (Handler.Callback) message -> logged.add(message.obj));
        AdZoneConfigurations configurations = AdZoneConfigurations.sharedConfigurations();
        assertEquals(ELogLevel.INFO, configurations.getGlobalLogLevel());
        assertTrue(configurations.needToPauseWebviewTimersOnAdClose());
        assertEquals(server.url(), configurations.getServerUrl());

        logged.clear();
        // At INFO, info lines reach the callback and debug lines are filtered out.
        AdZoneLogger.sharedLogger().info("Host", "shown");
        AdZoneLogger.sharedLogger().debug("Host", "filtered");
        Map<String, Object> info = new HashMap<>();
        info.put("level", "INFO");
        info.put("message", "[INFO - Host] shown");
        assertEquals(asList(info), logged);
    }

    //endregion

    //region checks and error paths

    @Test
    public void requestChecksReportTheirOwnError() throws Exception {
        start();
        // Each check fails with its own code before any server request: null context, a call off
        // the main thread, then no active network.
        assertNull(AdZone.Interstitial(null, KNOWN, calls));
        runOnBackgroundThread(() -> AdZone.Rewarded(app, KNOWN, calls));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(AdZone.Interstitial(app, KNOWN, calls));
        assertEquals(asList("OnFailed 30400", "OnFailed 30406", "OnFailed 30600"), calls.calls);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void unknownAdUnitFailsAndCannotBeShown() {
        start();
        AdRequest request = AdZone.Interstitial(app, UNKNOWN, calls);
        // The unknown unit is still sent to the server, and its failure leaves a request that Show
        // refuses.
        idleUntil(() -> !calls.calls.isEmpty());
        assertEquals(asList("OnFailed 30403"), calls.calls);
        assertEquals(UNKNOWN, server.requests.get(0).get("adUnitId"));
        assertFalse(request.Show());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void interstitialActivityWithoutAKnownRequestFinishes() {
        // An intent whose request id is not registered makes the activity finish during setup.
        Intent intent = new Intent(app, InterstitialActivity.class).putExtra(InterstitialActivity.INTENT_AD_REQUEST_KEY, "gone");
        assertTrue(Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void interstitialPageControlsOrientationAndClose() {
        start();
        AdRequest request = AdZone.Interstitial(app, KNOWN, calls);
        InterstitialActivity activity = loadAndShow(request);
        WebView shown = request.getAdView();

        // Landscape with changes disallowed locks the orientation; allowing changes with none
        // releases it to unspecified.
        pageOpens(shown, "mraid://setOrientationProperties?allowOrientationChange=false&forceOrientation=landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        pageOpens(shown, "mraid://setOrientationProperties?allowOrientationChange=true&forceOrientation=none");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // Expand is refused for an interstitial, and the error is sent back to the page.
        pageOpens(shown, "mraid://expand");
        assertEquals("mraidbridge.notifyErrorEvent(\"Cannot expand an Interstitial\", \"expand\");", lastJs(shown));

        pageOpens(shown, "mraid://usecustomclose?shouldUseCustomClose=true");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(request.canClose());
        assertEquals(View.INVISIBLE, request.getCloseButton().getVisibility());
        pageOpens(shown, "mraid://close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bannerSizeComesFromTheArgumentTheLayoutOrBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Sizes are in dp and converted with the display density, and the int cast truncates: 300
        // dp at density 1.33 gives 399 px.
        float density = activity.getResources().getDisplayMetrics().density;
        // The type comes from the expandableType layout attribute, from the constructor argument,
        // or defaults to BANNER.
        AdZoneView fromLayout = new AdZoneView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.expandableType, "mrect").build());
        assertEquals(AdZoneExpandableType.MRECT, fromLayout.getAdExpandableType());
        assertEquals((int) (300 * density), fromLayout.getAdWebView().getLayoutParams().width);
        assertEquals(AdZoneExpandableType.BANNER, new AdZoneView(activity).getAdExpandableType());
        AdZoneView given = new AdZoneView(activity, null, AdZoneExpandableType.SKYSCRAPER);
        assertEquals((int) (600 * density), given.getAdWebView().getLayoutParams().height);

        // setAdSize resizes both the WebView and the banner view itself.
        given.setAdSize(AdZoneExpandableType.LEADERBOARD);
        assertEquals((int) (728 * density), given.getAdWebView().getLayoutParams().width);
        assertEquals((int) (90 * density), given.getLayoutParams().height);

        // A width and height map to a type: 300 by 200 gives MRECT, 320 by 40 gives none, and 4 is
        // no valid type code.
        assertEquals(AdZoneExpandableType.MRECT, AdZoneExpandableType.expandableFromSize(300, 200));
        assertNull(AdZoneExpandableType.expandableFromSize(320, 40));
        assertNull(AdZoneExpandableType.expandableTypeFromInt(4));
    }

    @Test
    public void bannerRejectsEmptyUnitAndEarlyShowAndReusesItsViewAfterClear() {
        start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdZoneView banner = new AdZoneView(activity);
        // An empty unit id fails at once, and showAd before any load adds nothing further.
        banner.loadAd("", calls);
        banner.showAd();
        assertEquals(asList("OnFailed 30400"), calls.calls);

        AdZoneView loaded = loadBanner(activity);
        AdRequest first = loaded.getExpandableRequest();
        WebView web = loaded.getAdWebView();
        // Loading again clears the first request and blanks the same WebView with about:blank
        // before the new page arrives.
        loaded.loadAd(KNOWN, calls);
        AdRequest second = loaded.getExpandableRequest();
        assertEquals(AdRequest.AdZoneAdRequestState.CLEARED, first.getAdRequestState());
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // showAd before the new page has finished fails with its own code; once the page loads,
        // the request is READYTOSHOW.
        loaded.showAd();
        idleUntil(() -> second.adZoneAdResponse != null);
        pageLoaded(web);
        assertEquals(AdRequest.AdZoneAdRequestState.READYTOSHOW, second.getAdRequestState());
        assertEquals(asList("OnFailed 30400", "OnLoaded", "OnFailed 30502", "OnLoaded"), calls.calls);
    }

    @Test
    public void loggerGroupLevelsOnlyRaiseTheGlobalLevelAndSettingsNeedTheirTypes() {
        AdZoneConfigurations configurations = AdZoneConfigurations.sharedConfigurations();
        // A null map is accepted, and settings of the wrong Java type are ignored: a String level
        // or flag and an Integer URL leave LOG, false and the default server URL.
        configurations.setGlobalLogLevel(ELogLevel.LOG);
        configurations.initializeConfig(null);
        Map<String, Object> config = new HashMap<>();
        config.put(AdZoneConfigurations.GLOBAL_LOG_LEVEL, "ERROR");
        config.put(AdZoneConfigurations.SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE, "true");
        config.put(AdZoneConfigurations.CUSTOM_SERVER_URL, 42);
        configurations.initializeConfig(config);
        assertEquals(ELogLevel.LOG, configurations.getGlobalLogLevel());
        assertFalse(configurations.needToPauseWebviewTimersOnAdClose());
        assertEquals(AdZoneConfigurations.DEFAULT_SERVER_URL, configurations.getServerUrl());

        configurations.setGlobalLogLevel(ELogLevel.WARNING);
        // A group level only opens more verbose output than the global WARNING: Chatty at DEBUG
        // passes debug lines and matches names ignoring case, while Quiet at OFF still passes
        // WARNING.
        configurations.registerGroupForLogLevel("Chatty", ELogLevel.DEBUG);
        configurations.registerGroupForLogLevel("Quiet", ELogLevel.OFF);
        AdZoneLogger logger = AdZoneLogger.sharedLogger();
        assertEquals("[DEBUG - chatty] m", logger.formatMessage(ELogLevel.DEBUG, "chatty", "m"));
        assertNull(logger.formatMessage(ELogLevel.INFO, "Other", "m"));
        assertEquals("[WARNING - Quiet] m", logger.formatMessage(ELogLevel.WARNING, "Quiet", "m"));
        // An empty message formats to null even at a level that passes.
        assertNull(logger.formatMessage(ELogLevel.ERROR, "Quiet", ""));
    }

    //endregion
}
