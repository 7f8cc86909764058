/*
 * Drives several ad, rating and game SDKs inside a Robolectric-simulated Android app and prints
 * what each call returns or reports, so the printed output records their behaviour. run builds one
 * resumed activity and hands it to each section in a fixed order. Most sections start a local
 * server, register a listener that records callbacks into a list or counter, and then poll the
 * main looper until the awaited callback appears or a time limit passes. Order matters: the
 * DraraTix section leaves the simulated device with no active network, and the house-ad section
 * restores it before trackers are pinged. tearDown resets the welrenex engine once the single test
 * ends.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.router.NGASDKImpl;
import cn.uc.gamesdk.GameSdkDelegate;

import com.draratix.android.sdk.CacheManager;
import com.draratix.android.sdk.CacheManagerImpl;
import com.draratix.android.sdk.DependencyHolder;
import com.draratix.android.sdk.DraraTixTestHost;
import com.draratix.android.sdk.activity.DraraTixOfferActivity;
import com.draratix.android.sdk.api.data.AssetCacheEntity;
import com.draratix.android.sdk.api.data.OfferCacheEntity;
import com.draratix.server.VastServer;
import com.renriria.sdk.AdRequest;
import com.renriria.sdk.AdZone;
import com.renriria.sdk.AdZoneConfigurations;
import com.renriria.sdk.AdZoneError;
import com.renriria.sdk.AdZoneView;
import com.renriria.sdk.AdZoneViewListener;
import com.renriria.sdk.InitializationListener;
import com.renriria.sdk.InterstitialActivity;
import com.renriria.sdk.RewardedAdRequestListener;
import com.renriria.stub.StubAdServer;
import com.unity3d.player.UnityPlayer;
import com.welrenex.android.AdEventsListener;
import com.welrenex.android.WelreNexInterstitialAd;
import com.welrenex.android.WelreNexInterstitialAdManager;
import com.welrenex.postitial.AdEngine;
import com.google.android.gms.ads.MobileAds;
import com.inmobi.sdk.InMobiSdk;
import com.tapjoy.Tapjoy;

import io.fabric.unity.android.FabricInitializer;
import io.presage.AdvertisingManager;
import io.presage.IADRewardedHandler;
import io.presage.IEulaHandler;
import io.presage.ads.AdActivity;
import io.presage.ads.optinvideo.RewardItem;
import io.presage.core.SdkManager;
import io.presage.helper.AdUnitHelper;
import io.presage.stub.AdServer;
import io.voodoo.fabricmultidex.FabricMultiDexApplication;
import io.voodoo.voodooapprater.AppRater;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import welrenex.AdClient;
import welrenex.AdConfig4;
import welrenex.AdContext;
import welrenex.AdEvent;
import welrenex.AdTestSupport;
import welrenex.ClientFactory;
import welrenex.ClientSettings;
import welrenex.HouseAds;
import welrenex.PresenterActivityHolder;
import welrenex.AdVideoView;
import welrenex.server.WelrenexServer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Plays a host app under Robolectric: calls each public entry point and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FabricMultiDexApplication.class)
public class Example {

    /**
     * Runs after run whether it passed or threw, so a failing section still has its engine state
     * reset.
     */
    @After
    public void tearDown() throws Exception {
        AdTestSupport.resetEngine(); // the welrenex ad clients stop with the app's process
    }

    /**
     * The only test: every section runs in sequence on the same activity, and an exception in one
     * section skips all later ones.
     */
    @Test
    public void run() throws Exception {
        // setup() drives create, start, postCreate, resume and visible, so the activity can host
        // dialogs and views and serve as the Context for every SDK below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Read only after Robolectric has created the application class named in @Config, so this
        // shows what that startup left in the static field.
        System.out.println("Fabric initialised by: " + FabricInitializer.initializedBy);

        // NGA ad SDK: init, then a load, then a load without a position id.
        final CountDownLatch initDone = new CountDownLatch(1);
        // Init parameters are passed as a plain map; only appId is supplied.
        Map<String, Object> params = new HashMap<>();
        params.put("appId", "1000");
        // Both callbacks count the latch down, so the await below returns on success or on
        // failure, whichever comes first.
        NGASDKImpl.getInstance().init(activity, params, new NGASDK.InitCallback() {
            @Override
            public void success() {
                System.out.println("NGA init: success");
                initDone.countDown();
            }

            @Override
            public void fail(Throwable e) {
                System.out.println("NGA init: fail " + e.getMessage());
                initDone.countDown();
            }
        });
        // await gives up after 10 s and its boolean result is not checked, so the loads below run
        // even if init never reported back.
        initDone.await(10, TimeUnit.SECONDS);
        // Only onErrorAd is overridden, so this listener prints error reports and nothing else.
        NGAProperties.NGAdListener listener = new NGAProperties.NGAdListener() {
            @Override
            public void onErrorAd(int code, String message) {
                System.out.println("NGA load error: " + code + " " + message);
            }
        };
        // A load with app id "1000" and position id "pos-1"; whatever reached the game plugin
        // layer is read from GameSdkDelegate.REQUESTS right after.
        NGASDKImpl.getInstance().loadAd(new NGAProperties(activity, "1000", "pos-1", listener));
        System.out.println("NGA plugin got: " + GameSdkDelegate.REQUESTS);
        // The same load with a null position id, so any rejection surfaces through onErrorAd.
        NGASDKImpl.getInstance().loadAd(new NGAProperties(activity, "1000", null, listener));

        // Rating dialog: four stars, then the positive button.
        AppRater.Show(activity, activity, "Rate us", "Do you like it?", "Rate", "Later");
        // getLatestDialog returns the most recently shown dialog; the cast relies on AppRater.Show
        // having shown an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(io.voodoo.voodooapprater.R.id.rating)).setRating(4f);
        // The click happens with the rating bar at 4 of its stars, so the positive path sees that
        // rating.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so any messages sent to Unity are in
        // UnityPlayer.MESSAGES before the loop prints them.
        ShadowLooper.idleMainLooper();
        // Each recorded message is a String array whose parts are printed joined by " / ".
        for (String[] message : UnityPlayer.MESSAGES) {
            System.out.println("Unity message: " + String.join(" / ", message));
        }

        // Runs before the other sections and works from the application context rather than the
        // activity.
        presage();
        adZone(activity);
        draratix(activity);
        welrenexClient(activity);
        welrenexInterstitial(activity);
        welrenexHouseAd(activity);
        welrenexNetworks(activity);
        welrenexVideoAd(activity);
    }

    /** DraraTix: pre-caches offer videos from the stand-in VAST server, reloads the journal, runs the offer page parts. */
    private void draratix(Activity activity) throws Exception {
        // Local server for the VAST tags and the video; it is stopped in the finally block even if
        // a step throws.
        VastServer server = new VastServer();
        try {
            // put returns the URL of the stored video, which the inline tag then uses as its media
            // file.
            String video = server.put("/video.mp4", "video/mp4", "example video bytes".getBytes(StandardCharsets.UTF_8));
            server.putInlineTag("/inline.xml", video, "00:00:15", "00:00:05", "https://example.com/click");
            // The wrapper points at the inline tag, so an offer using it resolves wrapper, then
            // inline tag, then video.
            String wrapper = server.putWrapperTag("/wrapper.xml", server.url("/inline.xml"));
            DraraTixTestHost.setInventory(true, false, 0);
            CacheManagerImpl cache = DraraTixTestHost.startCacheManager(activity);
            // offer-1 points at "/missing.xml", a path never put on the server, while offer-2
            // follows the full wrapper chain; the printout then compares how each offer ends.
            cache.handleOffersToPreloadDirective(Arrays.asList(DraraTixTestHost.offer("offer-1", "cache", server.url("/missing.xml")),
                    DraraTixTestHost.offer("offer-2", "cache", wrapper)));
            // Blocks until the cache manager's downloads are finished, so the maps below show
            // final states rather than work in progress.
            DraraTixTestHost.awaitDownloads(cache);
            for (Map.Entry<String, OfferCacheEntity> offer : cache.getOfferCacheMap().entrySet()) {
                System.out.println("DraraTix offer " + offer.getKey() + ": parsed " + offer.getValue().isParsed()
                        + ", tag download failures " + offer.getValue().getTagDownloadFailures());
            }
            // Assets are keyed separately from offers; each asset entry lists the offers waiting
            // on it, so one video can serve several offers.
            for (Map.Entry<String, AssetCacheEntity> asset : cache.getAssetCacheMap().entrySet()) {
                System.out.println("DraraTix asset " + asset.getKey() + ": complete " + asset.getValue().isCacheComplete()
                        + ", offers " + asset.getValue().getOffersToPreload());
            }
            System.out.println("DraraTix server got: " + server.requests);
            System.out.println("DraraTix offer requests: " + DependencyHolder.getInstance().offerController.offerRequests);

            // A second manager started on the same activity rebuilds its maps from what the first
            // one persisted, so its keys show what survives a restart.
            final CacheManagerImpl fresh = DraraTixTestHost.startCacheManager(activity);
            System.out.println("DraraTix journal reloaded: " + fresh.getOfferCacheMap().keySet() + " " + fresh.getAssetCacheMap().keySet());
            // One-element array, because the anonymous listener can only capture an effectively
            // final local but still has to hand back the result.
            final String[] path = new String[1];
            // Looks up offer-2's asset key in the reloaded map, so this retrieval works from
            // persisted state alone.
            fresh.pauseAndRetrieveAssetFilePath(fresh.getOfferCacheMap().get("offer-2").getAssetKey(),
                    new CacheManager.RetrieveAssetFileListener() {
                        @Override
                        public void onResult(String result) {
                            path[0] = result;
                        }
                    }, activity);
            // Polls through the test host until the listener has delivered a path.
            DraraTixTestHost.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return path[0] != null;
                }
            });
            // The retrieval above paused the disk executor; resuming it lets later disk work go
            // on.
            fresh.resumeDiskIOExecutor();
            // File.length returns the byte count of the cached video on disk, which can be
            // compared with the bytes put on the server.
            System.out.println("DraraTix cached video: " + path[0] + " (" + new File(path[0]).length() + " bytes)");
        } finally {
            server.stop();
        }

        // Offer page: a full-screen video view closed by back, then a lost network closing the page.
        DraraTixOfferActivity offerActivity = Robolectric.buildActivity(DraraTixOfferActivity.class).setup().get();
        // The content frame's first child is the page layout, and that layout's first child holds
        // the WebView; these casts depend on that view tree.
        ViewGroup page = (ViewGroup) ((ViewGroup) offerActivity.findViewById(android.R.id.content)).getChildAt(0);
        WebView offerPage = (WebView) ((ViewGroup) page.getChildAt(0)).getChildAt(0);
        FrameLayout video = new FrameLayout(offerActivity);
        // Robolectric never triggers full-screen video itself, so the chrome client's
        // onShowCustomView is called directly, the way a WebView would, with a null callback.
        shadowOf(offerPage).getWebChromeClient().onShowCustomView(video, null);
        // A parent on the frame means the activity attached the custom view.
        System.out.println("DraraTix custom view showing: " + (video.getParent() != null));
        // Back while the custom view is up should remove that view and leave the page open; both
        // outcomes are printed.
        offerActivity.onBackPressed();
        System.out.println("DraraTix back hid it: " + (video.getParent() == null) + ", page open: " + !offerActivity.isFinishing());
        ConnectivityManager connectivity = (ConnectivityManager) offerActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, getActiveNetworkInfo reports no connection from here on, for
        // this and every later section.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        // Only the broadcast tells receivers that connectivity changed; idling the main looper
        // afterwards delivers it.
        offerActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        System.out.println("DraraTix offer page closed on lost network: " + offerActivity.isFinishing());
    }

    /** presage: the ad of ad_to_serve, load, canShow, show with reward, capping, wrong type, EULA. */
    private void presage() throws Exception {
        // The presage section uses the application rather than an activity as its context.
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = new AdServer();
        // start() returns the server's base address, published as the presage.base_url system
        // property before the SDK is initialised below.
        System.setProperty("presage.base_url", server.start());
        // Unit "video" gets two campaigns, c1 with two files and c2 with one; unit "terms" is an
        // eula unit with a single campaign e1.
        server.adUnit("video", "optin_video", "coins", "10");
        server.campaign("video", "c1", "index.html", "clip.txt");
        server.campaign("video", "c2", "index.html");
        server.file("c1", "index.html", "<html>c1</html>");
        server.file("c1", "clip.txt", "clip");
        server.file("c2", "index.html", "<html>c2</html>");
        server.adUnit("terms", "eula", null, null);
        server.campaign("terms", "e1", "eula.html");
        server.file("e1", "eula.html", "<html>terms</html>");
        // Initialised only after the server holds every unit, campaign and file.
        SdkManager.getInstance().init(app);

        // Shared with the handler, which appends each callback name; the waits below count entries
        // in it.
        final List<String> calls = new ArrayList<>();
        PresageHandler handler = new PresageHandler(calls);
        // A manager for unit "video" of type "optin_video", the type the server registered for
        // that unit.
        AdvertisingManager video = new AdvertisingManager(app, new AdUnitHelper(), "video", "optin_video");
        // This user id is checked at the end in the ad_sync content the server received.
        video.setUserId("user-42");
        video.setAdListener(handler);
        // An ad activity is expected to start without a show call here; closeAd opens and closes
        // it, and the wait needs one onAdClosed.
        closeAd(app);
        presageWait(calls, "onAdClosed", 1);
        // Asks for two ads and waits only for the first onAdLoaded.
        video.loadAds(2, handler);
        presageWait(calls, "onAdLoaded", 1);
        System.out.println("presage canShow: " + video.canShow());
        // The show starts an ad activity, which closeAd then opens and closes, raising onAdClosed
        // to two.
        video.show(handler);
        closeAd(app);
        presageWait(calls, "onAdClosed", 2);
        // For i = 2 and 3 each load must raise the onAdLoaded count to i, so this makes the second
        // and third successful loads.
        for (int i = 2; i <= 3; i++) {
            video.load(handler);
            presageWait(calls, "onAdLoaded", i);
        }
        // One more load after those, which the wait expects to end in onAdError with code 3, the
        // capping case.
        video.load(handler);
        presageWait(calls, "onAdError 3", 1);
        // A new manager asks for the "video" unit as an interstitial, a type that unit was not
        // registered with; the wait expects error code 4.
        new AdvertisingManager(app, new AdUnitHelper(), "video", "interstitial").load(handler);
        presageWait(calls, "onAdError 4", 1);
        // With a EULA handler set, the next ad activity is the terms page, and closing it must
        // produce onEulaClosed.
        video.setEulaHandler(handler);
        closeAd(app);
        presageWait(calls, "onEulaClosed", 1);
        // contents returns what the server received on the ad_sync path; the first entry's
        // app_user_id should echo the id set earlier.
        System.out.println("presage ad_sync app_user_id: " + server.contents("ad_sync").get(0).optString("app_user_id"));
        server.stop();
    }

    /** Opens the ad activity the SDK asked for, as the system would, and presses its close button. */
    private static void closeAd(Application app) throws Exception {
        // peekNextStartedActivity leaves the intent in place, so the wait can test it repeatedly;
        // getNextStartedActivity below consumes it, so the next call sees the following start.
        presageWait(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Robolectric does not launch started activities itself, so the intent is built into an
        // AdActivity as the system would, and its close button is clicked.
        Robolectric.buildActivity(AdActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()
                .findViewById(io.presage.R.id.presage_close).performClick();
    }

    private static void presageWait(List<String> calls, String call, int times) throws Exception {
        // frequency matches whole strings, so "onAdError 3" counts only that exact code, and times
        // is a minimum, not an exact count.
        presageWait(() -> Collections.frequency(calls, call) >= times);
    }

    /** Runs the main looper until done holds (10 s at most). */
    private static void presageWait(Callable<Boolean> done) throws Exception {
        // Each round idles the main looper and sleeps 10 ms, so 1000 rounds give about 10 s; on
        // timeout it returns quietly and the caller's next step runs on regardless.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /** Prints each presage handler call and keeps it. */
    private static class PresageHandler implements IADRewardedHandler, IEulaHandler {
        /**
         * The list belongs to the caller; this handler only appends to it.
         */
        private final List<String> calls;

        PresageHandler(List<String> calls) {
            this.calls = calls;
        }

        /**
         * Prints the callback and records it in the same step, so the output and the counted list
         * stay in the same order.
         */
        private void call(String call) {
            System.out.println("presage handler: " + call);
            calls.add(call);
        }

        public void onAdAvailable() { call("onAdAvailable"); }
        public void onAdNotAvailable() { call("onAdNotAvailable"); }
        public void onAdLoaded() { call("onAdLoaded"); }
        public void onAdClosed() { call("onAdClosed"); }
        public void onAdDisplayed() { call("onAdDisplayed"); }
        public void onAdError(int code) { call("onAdError " + code); }
        /**
         * A reward is recorded as name=value, so the printout shows what the unit's reward was set
         * to.
         */
        public void onAdRewarded(RewardItem reward) { call("onAdRewarded " + reward.getRewardName() + "=" + reward.getRewardValue()); }
        public void onEulaFound() { call("onEulaFound"); }
        public void onEulaNotFound() { call("onEulaNotFound"); }
        public void onEulaClosed() { call("onEulaClosed"); }
    }

    /** Prints each AdZone listener call and counts them. */
    static class AdZonePrinter implements RewardedAdRequestListener, AdZoneViewListener, InitializationListener {
        /**
         * Incremented by every callback of any kind; showFullScreen compares it before and after
         * to detect that a request reported back.
         */
        int calls;

        private void print(String call) {
            calls++;
            System.out.println("AdZone listener: " + call);
        }

        public void onSuccess() { print("onSuccess"); }
        public void onFailure(AdZoneError error) { print("onFailure " + error); }
        /**
         * The AdRequest overloads report full-screen requests; the AdZoneView overloads below
         * report the banner, and the printed prefix tells them apart.
         */
        public void OnLoaded(AdRequest request) { print("OnLoaded"); }
        public void OnFailed(AdRequest request, AdZoneError error) { print("OnFailed " + error); }
        public void OnClicked(AdRequest request) { print("OnClicked"); }
        public void OnExpanded(AdRequest request) { print("OnExpanded"); }
        public void OnCollapsed(AdRequest request) { print("OnCollapsed"); }
        public void shouldRewardUser() { print("shouldRewardUser"); }
        public void OnLoaded(AdZoneView view) { print("banner OnLoaded"); }
        public void OnFailed(AdZoneView view, AdZoneError error) { print("banner OnFailed " + error); }
        public void OnClicked(AdZoneView view) { print("banner OnClicked"); }
        public void OnExpanded(AdZoneView view) { print("banner OnExpanded"); }
        public void OnCollapsed(AdZoneView view) { print("banner OnCollapsed"); }
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 2000 rounds of a 5 ms sleep followed by a main-looper idle give roughly 10 s; it returns
        // without error when the limit is reached.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Robolectric's WebView loads no page: this does its part, the page has finished loading. */
    private static void pageLoaded(WebView view) {
        // The base URL comes from the last loadDataWithBaseURL call, so the view must already have
        // received its content that way.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        // Idling 100 ms of clock runs any delayed work that onPageFinished posted.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Loads and shows an interstitial or rewarded request; the page reports a reward when asked to. */
    private static void showFullScreen(AdRequest request, AdZonePrinter printer, boolean reward) throws Exception {
        // Any new listener call, success or failure, ends the wait, so this waits for the
        // request's load outcome.
        int before = printer.calls;
        idleUntil(() -> printer.calls > before);
        // Only a request still in PRELOAD is shown; a failed request, such as one for a unit the
        // server does not know, stops here after its callback was printed.
        if (request.getAdRequestState() != AdRequest.AdZoneAdRequestState.PRELOAD) {
            return;
        }
        pageLoaded(request.getAdView());
        // Show starts InterstitialActivity, whose intent is taken from the application next and
        // built as the system would.
        System.out.println("AdZone Show: " + request.Show());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        InterstitialActivity shown = controller.get();
        // The activity shows the same ad view, so the page-finished step is repeated for it.
        pageLoaded(request.getAdView());
        if (reward) {
            shadowOf(request.getAdView()).getWebViewClient().shouldOverrideUrlLoading(request.getAdView(), "fm://shouldRewardUser");
        } else {
            // Back pressed before the 5 s advance below; the print shows whether the activity
            // closes this early.
            shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            System.out.println("AdZone back before 5 s closes: " + shown.isFinishing());
            // Moves the main looper's clock on 5 s so work timed for that delay runs.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        // Back again after either path; the print shows whether it closes the activity now.
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        System.out.println("AdZone back closes: " + shown.isFinishing());
        // Finishes the lifecycle so the activity is torn down before the next request.
        controller.pause().stop().destroy();
    }

    /** AdZone (com.renriria.sdk) against the stand-in ad server, which knows "demo-unit" only. */
    private static void adZone(Activity activity) throws Exception {
        // The server fills only "demo-unit"; every other unit id gets no ad.
        StubAdServer server = new StubAdServer("demo-unit");
        AdZonePrinter printer = new AdZonePrinter();
        // A request made before Start shows how the SDK answers when it is not running yet.
        System.out.println("AdZone request before Start: " + AdZone.Interstitial(activity, "demo-unit", printer));
        Map<String, Object> config = new HashMap<>();
        // The custom server URL sends every request to the local server.
        config.put(AdZoneConfigurations.CUSTOM_SERVER_URL, server.url());
        AdZone.Start(RuntimeEnvironment.getApplication(), printer, config);
        // Start completes asynchronously; the poll stops once isSDKStarted is true or about 10 s
        // pass.
        idleUntil(AdZone::isSDKStarted);
        System.out.println("AdZone started: " + AdZone.isSDKStarted() + ", version " + AdZone.getVersion());

        showFullScreen(AdZone.Interstitial(activity, "demo-unit", printer), printer, false);
        showFullScreen(AdZone.Interstitial(activity, "other-unit", printer), printer, false);
        // Only the rewarded request takes the path that reports a reward instead of pressing back
        // early.
        showFullScreen(AdZone.Rewarded(activity, "demo-unit", printer), printer, true);

        // The banner becomes the activity's content view, so it is attached to a window before it
        // loads.
        AdZoneView banner = new AdZoneView(activity);
        activity.setContentView(banner);
        banner.loadAd("demo-unit", printer);
        // The banner's first child is taken as its WebView; this cast depends on that layout.
        WebView web = (WebView) banner.getChildAt(0);
        // Waits until the banner has handed its content to the WebView, which pageLoaded needs.
        idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        pageLoaded(web);
        banner.showAd();
        // Replays three page navigations through the WebView client: an MRAID expand, an MRAID
        // close and an ordinary external link.
        for (String url : new String[]{"mraid://expand", "mraid://close", "https://advertiser.example/"}) {
            System.out.println("AdZone page opens " + url);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        }
        System.out.println("AdZone ad server got: " + server.requests);
        server.stop();
    }

    /** welrenex: an ad client fetches its config from the stand-in config server and logs an event. */
    private static void welrenexClient(Activity activity) throws Exception {
        // Version "3" and three sources; the values read back from settings below show how the
        // client parsed this config.
        WelrenexServer server = new WelrenexServer().config("3", true, 4, 90, false, "http://127.0.0.1/assets/", "", true)
                .source(11, 101, "APP_ID=demo;UNIT=first", 1, 1, 10, "1,2")
                .source(12, 102, "APP_ID=demo;UNIT=second", 2, 1, 5, "2")
                .source(13, 103, "ZONE=house", 3, 2, 1, "3").start();
        // Set statically before the client is built, so its first config fetch goes to this
        // server.
        AdContext.setServerUrl(server.url());
        // The same pool runs the context's and the factory's background work; shutdownNow at the
        // end interrupts whatever is still running.
        ExecutorService pool = Executors.newCachedThreadPool();
        AdClient client = new ClientFactory(new AdContext(activity.getApplicationContext(), pool), pool)
                .getAdClient("demo-app", "undefined");
        ClientSettings settings = client.getSettings();
        // Up to 500 sleeps of 20 ms, about 10 s, for the fetched config to mark the settings
        // initialised.
        for (int i = 0; i < 500 && !settings.isInitialized(); i++) {
            Thread.sleep(20);
        }
        System.out.println("welrenex config " + settings.getConfigVersion() + ": ads enabled " + settings.isAdsEnabled()
                + ", " + settings.getAdsDay() + " a day every " + settings.getInterval() + " s, device "
                + settings.getDeviceId());
        // Each source is printed with its id, group id and account string, the parsed form of the
        // source lines above.
        for (AdConfig4 source : settings.getNamedTypes()) {
            System.out.println("welrenex ad source " + source.getId() + " group " + source.getGroupId() + ": "
                    + source.getPartnerAdSourceAccountId());
        }
        // Logging the event is what makes the client send a batch, so the loop below waits up to
        // 10 s for the server to receive one.
        client.logRequested(AdEvent.INTERSTITIAL);
        for (int i = 0; i < 500 && server.batches.isEmpty(); i++) {
            Thread.sleep(20);
        }
        System.out.println("welrenex log server got: " + server.batches);
        pool.shutdownNow();
        server.stop();
    }

    /**
     * welrenex: an interstitial and the interstitial manager of a host app. No ad module is
     * registered and the source names no house-ad schema, so it cannot fill: the host hears
     * adFailedToLoad, after the SDK fetched its demo images from the assets URL.
     */
    private static void welrenexInterstitial(Activity activity) throws Exception {
        // The server is started before config is called, because the assets URL in the config is
        // built from server.url().
        WelrenexServer server = new WelrenexServer().start();
        server.config("4", true, 4, 90, false, server.url() + "assets/", "", false)
                .source(21, 201, "MODULE=demo-network;LOAD_TIMEOUT_MS=1000", 1, 1, 10, "8,10");
        // Points the welrenex engine at this server; the matching stopServer call comes at the end
        // of the section.
        AdTestSupport.useServer(server);
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        AdEventsListener listener = welrenexListener(heard);
        // Registers the activity as the presenter before any ad is made; detach at the end removes
        // it.
        WelreNexInterstitialAd.attach(activity);
        AdEngine.addUserData("LEVEL", "3");
        HashMap<String, String> targeting = new HashMap<String, String>();
        targeting.put("GENRE", "puzzle");
        // Construction starts the load; the listener records its outcome, which the next line
        // waits for.
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(activity, "demo-unit", listener, activity, targeting);
        idleUntil(() -> !heard.isEmpty());
        System.out.println("welrenex interstitial: " + heard + ", loaded " + ad.isAdLoaded());
        // presentIfLoaded does nothing here, and the listener gets no further event from it.
        ad.presentIfLoaded(); // does nothing: no ad is loaded

        // Cleared so the next wait sees only the manager's events.
        heard.clear();
        WelreNexInterstitialAdManager manager = new WelreNexInterstitialAdManager(activity, "demo-unit", listener);
        // onAttached comes before loadInterstitial, and showInterstitial comes only after the load
        // has reported back.
        manager.onAttached(activity);
        manager.loadInterstitial();
        idleUntil(() -> !heard.isEmpty());
        manager.showInterstitial();
        System.out.println("welrenex manager: " + heard);
        System.out.println("welrenex demo images fetched: " + server.assetRequests);
        // The manager detaches before the static detach, and the holder is read afterwards to show
        // whether the presenter was released.
        manager.onDetached();
        WelreNexInterstitialAd.detach();
        System.out.println("welrenex presenting activity after detach: " + PresenterActivityHolder.getActivity());
        AdTestSupport.stopServer(server);
    }

    /** A welrenex host's listener: notes what it hears. */
    private static AdEventsListener welrenexListener(final List<String> heard) {
        return new AdEventsListener() {
            public void adLoaded() { heard.add("adLoaded"); }
            public void adImpression() { heard.add("adImpression"); }
            public void adFailedToLoad() { heard.add("adFailedToLoad"); }
            public void videoStarted() { heard.add("videoStarted"); }
            public void videoCompleted(boolean finishedVideo) { heard.add("videoCompleted " + finishedVideo); }
            public void adDismissed() { heard.add("adDismissed"); }
        };
    }

    /**
     * welrenex: a house ad. The source names no ad module, so the house-ad provider loads it with
     * the schema set DEFAULT_SCHEMA names: its template asks the stand-in ad server for the unit's
     * ad and its script takes the page, trackers and close URL from the reply. The host presents
     * it; the WebView loads no page under Robolectric, so the example does the page's part and
     * navigates to the close URL.
     */
    private static void welrenexHouseAd(Activity activity) throws Exception {
        // Started before config, because both the assets URL and the house-ad template are built
        // from server.url().
        WelrenexServer server = new WelrenexServer().start();
        server.config("5", true, 4, 90, false, server.url() + "assets/", "", false)
                .source(31, 301, "DEFAULT_SCHEMA=house;ZONE=spring-sale;LOAD_TIMEOUT_MS=10000", 1, 1, 10, "8")
                .schemaSet("house", new JSONObject().put("STATIC_INTERSTITIAL", HouseAds.solicit(server.url())).toString())
                .htmlAd("spring-sale", "<h1>Spring sale</h1>", "http://example.test/sale");
        AdTestSupport.useServer(server);
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        AdEventsListener listener = welrenexListener(heard);
        // The DraraTix part above took the device offline; the ad's trackers are pinged once online.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // No activity is attached in this section; the host activity passed here starts the
        // presenting activity.
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(activity, "house-unit", listener);
        idleUntil(() -> !heard.isEmpty());
        ad.presentIfLoaded();
        // The intent presentIfLoaded started is built into the SDK's InterstitialActivity, as the
        // system would.
        com.welrenex.activities.InterstitialActivity shown = Robolectric.buildActivity(
                com.welrenex.activities.InterstitialActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        // Waits for the first tracker ping, which needs the network restored above.
        idleUntil(() -> server.pings.size() > 0);
        WebView page = AdTestSupport.find(shown.getWindow().getDecorView(), WebView.class);
        System.out.println("welrenex house ad page: " + shadowOf(page).getLastLoadDataWithBaseURL().data);
        // Navigating to the close URL with the unit's zone is the page's close action; adDismissed
        // should follow.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, server.url() + "close?unit=spring-sale");
        idleUntil(() -> heard.contains("adDismissed"));
        System.out.println("welrenex house ad: " + heard);
        System.out.println("welrenex ad server got: " + server.adRequests + ", pings " + server.pings);
        AdTestSupport.stopServer(server);
    }

    /**
     * welrenex network adapters: each source's MODULE names the adapter that loads it, and the
     * stand-in ad network SDKs fill the ids they are given. Group 1 (YuMe, Avocarrot) has no ad, so
     * group 2 runs, where the AdMob interstitial and the InMobi banner both fill and the InMobi
     * banner, of the higher weight, is shown. A second unit's Vungle placement has no ad, so its
     * Tapjoy video is shown, by the Tapjoy SDK with the presenting activity, earns its reward and
     * closes the activity.
     */
    private static void welrenexNetworks(Activity activity) throws Exception {
        // Started before config, as the assets URL is built from its address; sources in group 1
        // are tried before group 2.
        WelrenexServer server = new WelrenexServer().start();
        server.config("5", true, 4, 90, true, server.url() + "assets/", "", false)
                .source(61, 601, "MODULE=yume;YUME_DOMAIN=demo-domain;YUME_CONFIG_ID=demo-config;LOAD_TIMEOUT_MS=500", 1, 1, 10, "1")
                .source(71, 701, "MODULE=avocarrot;AVOCARROT_APP_ID=demo-app", 1, 1, 20, "8")
                .source(21, 201, "MODULE=admob;ADMOB_APP_ID=demo-admob-unit;LOAD_TIMEOUT_MS=3000", 1, 2, 10, "8")
                .source(31, 301, "MODULE=inmobi;INMOBI_ACCOUNT_ID=demo-account;INMOBI_PLACEMENT_ID=4711;INMOBI_SLEEP_TIME=50;LOAD_TIMEOUT_MS=3000", 1, 2, 20, "7");
        // The fill sets are filled before the ad is created, so the adapters find ads for exactly
        // these ids.
        MobileAds.FILLED_UNITS.add("demo-admob-unit");
        InMobiSdk.FILLED_PLACEMENTS.add(4711L);
        AdTestSupport.useServer(server);
        WelreNexInterstitialAd.attach(activity);
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(activity, "demo-networks", welrenexListener(heard));
        idleUntil(() -> !heard.isEmpty());
        com.welrenex.activities.InterstitialActivity shown = welrenexPresent(activity, ad, heard);
        // The first child of the content frame is the view the chosen adapter put in the activity;
        // its class name shows which ad was shown.
        ViewGroup frame = (ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("welrenex networks: " + heard + ", the activity shows " + frame.getChildAt(0).getClass().getSimpleName());
        // The first server stops here and the second starts in its place; the heard list is reused
        // after clearing.
        server.stop();

        server = new WelrenexServer().start();
        server.config("6", true, 4, 90, true, server.url() + "assets/", "", false)
                .source(41, 401, "MODULE=vungle;VUNGLE_APP_ID=demo-app;VUNGLE_PLACEMENT_ID=demo-placement;LOAD_TIMEOUT_MS=1000", 1, 1, 10, "8")
                .source(51, 501, "MODULE=tapjoy;TAPJOY_SDK_KEY=demo-key;TAPJOY_PLACEMENT_NAME=demo-video;LOAD_TIMEOUT_MS=3000", 1, 2, 10, "1");
        // Registers "demo-video" with the Tapjoy SDK class, so that placement can fill.
        Tapjoy.PLACEMENTS.put("demo-video", 10);
        AdTestSupport.useServer(server);
        heard.clear();
        ad = new WelreNexInterstitialAd(activity, "demo-videos", welrenexListener(heard));
        idleUntil(() -> !heard.isEmpty());
        welrenexPresent(activity, ad, heard);
        // The Tapjoy path closes the activity by itself, so the wait is for adDismissed with no
        // back press.
        idleUntil(() -> heard.contains("adDismissed"));
        System.out.println("welrenex networks: " + heard + ", Tapjoy showed " + Tapjoy.SHOWN + ", balance " + Tapjoy.getBalance());
        // Detached once, after both units have run.
        WelreNexInterstitialAd.detach();
        AdTestSupport.stopServer(server);
    }

    /** welrenex: a VAST video house ad played to its end, its companion shown, then closed. */
    private static void welrenexVideoAd(Activity activity) throws Exception {
        WelrenexServer server = new WelrenexServer().start();
        // The schema set "vast-house" holds a VAST template from HouseAds.vast, selected by
        // DEFAULT_SCHEMA in the source.
        server.config("6", true, 4, 90, false, server.url() + "assets/", "", true)
                .source(41, 401, "DEFAULT_SCHEMA=vast-house;ZONE=trailer;LOAD_TIMEOUT_MS=10000", 1, 1, 10, "8")
                .schemaSet("vast-house", new JSONObject().put("STATIC_INTERSTITIAL", HouseAds.vast(server.url())).toString())
                .videoFile("trailer.mp4", "trailer bytes".getBytes(StandardCharsets.UTF_8))
                .vastAd("trailer", "trailer.mp4", "http://example.test/film", "<p>Now showing</p>", 300, 250,
                        "http://example.test/tickets");
        AdTestSupport.useServer(server);
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        // Construction starts the load; the first event heard ends the wait.
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(activity, "video-unit", welrenexListener(heard));
        idleUntil(() -> !heard.isEmpty());
        ad.presentIfLoaded();
        com.welrenex.activities.InterstitialActivity shown = Robolectric.buildActivity(
                com.welrenex.activities.InterstitialActivity.class,
                shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
        // Android's part: the video plays for 10 s, then tells that it has ended.
        final View decor = shown.getWindow().getDecorView();
        // The video view may not exist yet, so the lookup is repeated until one is found and
        // reports playing while playUntil moves the clock on.
        playUntil(() -> AdTestSupport.find(decor, AdVideoView.class) != null
                && AdTestSupport.find(decor, AdVideoView.class).isPlaying());
        AdVideoView video = AdTestSupport.find(decor, AdVideoView.class);
        // Robolectric's video view has no real media, so the duration is set by hand to 10000 ms,
        // 10 s.
        shadowOf(video).setDuration(10000);
        System.out.println("welrenex video ad plays " + shadowOf(video).getVideoURIString());
        video.seekTo(10000);
        // The completion listener is called directly, as the media player would at the end; the
        // null argument stands for the player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        // The listener records the finishedVideo flag, so "videoCompleted true" means the SDK
        // counted the video as watched to the end.
        playUntil(() -> heard.contains("videoCompleted true"));
        // After completion the companion is shown in a WebView, and the last URL it loaded is
        // printed.
        WebView companion = AdTestSupport.find(decor, WebView.class);
        System.out.println("welrenex video ad companion: " + shadowOf(companion).getLastLoadedUrl());
        shown.onBackPressed();
        // Waits for the dismissal and for the close tracker ping, so the printed pings include it.
        playUntil(() -> heard.contains("adDismissed") && server.pings.contains("/track/close?unit=trailer"));
        System.out.println("welrenex video ad: " + heard);
        System.out.println("welrenex video ad pings: " + server.pings);
        AdTestSupport.stopServer(server);
    }

    /** Presents a loaded welrenex interstitial as Android would, and waits for its impression. */
    private static com.welrenex.activities.InterstitialActivity welrenexPresent(Activity activity, WelreNexInterstitialAd ad,
            List<String> heard) throws Exception {
        // Starts the presenting activity; the intent is consumed with getNextStartedActivity, so
        // it is not taken a second time.
        ad.presentIfLoaded();
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        com.welrenex.activities.InterstitialActivity shown = Robolectric
                .buildActivity(com.welrenex.activities.InterstitialActivity.class, intent).setup().get();
        // The impression callback shows that the chosen ad was actually displayed in the activity.
        idleUntil(() -> heard.contains("adImpression"));
        return shown;
    }

    /** Waits for the condition while the main thread's clock runs on. */
    private static void playUntil(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 10 ms and then runs 100 ms of main-looper clock, so 1000 rounds move
        // the clock up to 100 s, enough for the 10 s video and the timers after it.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }
}
