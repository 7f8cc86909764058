package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static welrenex.AdTestSupport.await;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;
import com.jirbo.adcolony.AdColonyAd;
import com.tapjoy.Tapjoy;
import com.vungle.publisher.VunglePub;
import com.welrenex.activities.InterstitialActivity;
import com.welrenex.android.WelreNexInterstitialAd;
import com.welrenex.android_lib.R;
import com.yume.android.sdk.YuMeSDKInterfaceImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import welrenex.AdTestSupport.Events;
import welrenex.server.WelrenexServer;

/**
 * The network adapters, each reached through the waterfall from a host's WelreNexInterstitialAd:
 * the config server names the sources, the AdContext registry maps their MODULE to an adapter,
 * and the stand-in SDKs fill the ids they were given.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkAdaptersTest {

    /**
     * A new server is started for each test and stopped in tearDown.
     */
    private WelrenexServer server;
    private Application app;
    /**
     * The resumed activity attached as the host. Several tests detach it to check loads that have
     * no host.
     */
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // Robolectric's application, used both to build ads and to read the activity starts they
        // record.
        app = RuntimeEnvironment.getApplication();
        server = new WelrenexServer().start();
        AdTestSupport.useServer(server);
        // No event batches: a client still running after its test would send them to the next test's server.
        server.config("1", true, 5, 60, true, server.url() + "assets/", "", false);
        AdTestSupport.resetEngine();
        MobileAds.FILLED_UNITS.clear();
        MobileAds.NATIVE_ADS.clear();
        MobileAds.SHOWN.clear();
        InMobiSdk.FILLED_PLACEMENTS.clear();
        VunglePub.FILLED_PLACEMENTS.clear();
        Tapjoy.PLACEMENTS.clear();
        YuMeSDKInterfaceImpl.FILLED_DOMAINS.clear();
        YuMeSDKInterfaceImpl.SHOWN.clear();
        // A new process: the SDKs the adapters start once are started again, YuMe's controller is new.
        Field initialized = InMobiAdLoader.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        YuMeAdSource.controller = null;
        // setup() takes the activity through create, start and resume, so the host is a live,
        // resumed activity.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        WelreNexInterstitialAd.attach(host);
    }

    @After
    public void tearDown() throws Exception {
        // The engine is reset before the host is detached and the server is stopped.
        AdTestSupport.resetEngine();
        WelreNexInterstitialAd.detach();
        AdTestSupport.stopServer(server);
    }

    /**
     * Waits until exactly one loaded or failed event arrives. Asserting the whole call list makes
     * a failed load report what the host actually heard.
     */
    private WelreNexInterstitialAd loaded(String unit, Events events) throws Exception {
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app, unit, events);
        await("the ad", () -> events.count("loaded") + events.count("failed") == 1);
        assertEquals(Arrays.asList("loaded"), events.calls);
        return ad;
    }

    /** Presents the ad as Android would, and waits for its impression. */
    private ActivityController<InterstitialActivity> present(WelreNexInterstitialAd ad, Events events) throws Exception {
        // Robolectric records the activity start instead of running it, so the test builds
        // InterstitialActivity itself from the recorded intent.
        ad.presentIfLoaded();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        // The impression arrives asynchronously after the activity is set up, so this waits for
        // it.
        await("the impression", () -> events.count("impression") == 1);
        return controller;
    }

    /** Waits until the ad's end closes the activity with no back press, and checks what the host heard. */
    private static void endsByItself(ActivityController<InterstitialActivity> controller, Events events, String... calls)
            throws Exception {
        // Waits for the dismissal and then requires the exact list of host calls. The isFinishing
        // check shows the activity closed itself, since nothing pressed back.
        await("the dismissal", () -> events.count("dismissed") == 1);
        assertEquals(Arrays.asList(calls), events.calls);
        assertTrue(controller.get().isFinishing());
    }

    /** The view the activity shows: the ad's view. */
    private static View shown(ActivityController<InterstitialActivity> controller) {
        // The ad view is the first child of the first child of android.R.id.content, one container
        // level down.
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * A plain color drawable stands in for a native ad image.
     */
    private static NativeAd.Image image(int color) {
        return new NativeAd.Image(new ColorDrawable(color));
    }

    @Test
    public void anAdMobInterstitialFillsAfterASourceWithoutFillAndShowsWithThePresentingActivity() throws Exception {
        // Only admob-interstitial is registered as filled. The first source, admob-nothing, gets
        // no fill, so the waterfall falls through to the second source.
        MobileAds.FILLED_UNITS.add("admob-interstitial");
        server.source(21, 201, "MODULE=admob;ADMOB_APP_ID=admob-nothing;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "8")
                .source(22, 202, "MODULE=admob;ADMOB_APP_ID=admob-interstitial;LOAD_TIMEOUT_MS=3000", 1, 2, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-admob", events), events);
        // The presenting activity must be started without FLAG_ACTIVITY_NO_HISTORY; the bitwise
        // AND returns 0 only when that flag is absent.
        assertEquals(0, controller.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
        // The SDK show happens after the impression, so the show log is polled.
        await("the show", () -> MobileAds.SHOWN.size() == 1);
        assertEquals(Arrays.asList("interstitial admob-interstitial"), MobileAds.SHOWN);
        // The interstitial reports completion with false, while the rewarded tests below expect
        // true.
        endsByItself(controller, events, "loaded", "impression", "video started", "video completed false", "dismissed");
    }

    @Test
    public void anAdMobRewardedVideoPlaysToItsReward() throws Exception {
        MobileAds.FILLED_UNITS.add("admob-rewarded");
        // ADMOB_AD_TYPE=REWARDED makes the adapter show a rewarded video, which is logged as
        // "rewarded admob-rewarded".
        server.source(21, 201, "MODULE=admob;ADMOB_APP_ID=admob-rewarded;ADMOB_AD_TYPE=REWARDED;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-admob-rewarded", events), events);
        await("the show", () -> MobileAds.SHOWN.contains("rewarded admob-rewarded"));
        endsByItself(controller, events, "loaded", "impression", "video started", "video completed true", "dismissed");
    }

    @Test
    public void anAdMobBannerShowsInTheActivity() throws Exception {
        MobileAds.FILLED_UNITS.add("admob-banner");
        // This source ends in "7" where the interstitial sources end in "8", and the ad is shown
        // as an AdView banner.
        server.source(21, 201, "MODULE=admob;ADMOB_APP_ID=admob-banner;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "7");
        Events events = new Events();
        View banner = shown(present(loaded("unit-admob-banner", events), events));
        assertTrue(banner instanceof AdView);
    }

    @Test
    public void anAdMobAppInstallAdIsBoundIntoItsLayoutOnTheImpressionAndDestroyedOnDismissal() throws Exception {
        // The price argument is null and the VideoController reports no video. The assertions
        // below expect these to make the price view INVISIBLE and the media view GONE.
        NativeAppInstallAd installAd = new NativeAppInstallAd("Cave Run", "Run through the caves", "Install", null,
                "Store", 4.5, image(Color.BLUE), Arrays.asList(image(Color.GREEN)), new VideoController(false, 0));
        MobileAds.NATIVE_ADS.put("admob-native", installAd);
        server.source(21, 201, "MODULE=admob;ADMOB_APP_ID=admob-native;NATIVE_MODE=true;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-admob-native", events), events);
        // Binding happens on the impression, after present returns, so this waits until the layout
        // gains its one child.
        await("the bound ad", () -> ((ViewGroup) shown(controller)).getChildCount() == 1);
        ViewGroup layout = (ViewGroup) shown(controller);
        NativeAppInstallAdView view = (NativeAppInstallAdView) layout.getChildAt(0);
        assertSame(installAd, view.getNativeAd());
        assertEquals("Cave Run", ((TextView) view.findViewById(R.id.appinstall_headline)).getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(R.id.appinstall_call_to_action)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.appinstall_price).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.appinstall_media).getVisibility());

        // The back press dismisses the ad. The native ad must then be destroyed and the layout
        // emptied.
        controller.get().onBackPressed();
        await("the clean-up", () -> installAd.isDestroyed());
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void anAdMobContentAdIsBoundIntoItsLayoutOnTheImpression() throws Exception {
        // The last argument, the logo, is null, and the test expects the logo view to be
        // INVISIBLE.
        NativeContentAd contentAd = new NativeContentAd("Fresh news", "Read it first", "Open", "The Paper",
                Arrays.asList(image(Color.RED)), null);
        MobileAds.NATIVE_ADS.put("admob-content", contentAd);
        server.source(21, 201, "MODULE=admob;ADMOB_APP_ID=admob-content;NATIVE_MODE=true;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-admob-content", events), events);
        await("the bound ad", () -> ((ViewGroup) shown(controller)).getChildCount() == 1);
        NativeContentAdView view = (NativeContentAdView) ((ViewGroup) shown(controller)).getChildAt(0);
        assertSame(contentAd, view.getNativeAd());
        assertEquals("The Paper", ((TextView) view.findViewById(R.id.contentad_advertiser)).getText().toString());
        assertEquals(View.INVISIBLE, view.findViewById(R.id.contentad_logo).getVisibility());
    }

    @Test
    public void appInstallVideosOfOneProviderTakeItsViewInTurnAndTheMusicVolumeComesBackOnDismissal() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music volume starts at 5, so the test can see the video mute it to 0 and then
        // restore it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MobileAds.NATIVE_ADS.put("admob-clip", new NativeAppInstallAd("Clip", "A video", "Install", "Free", "Store", null,
                image(Color.BLUE), Arrays.asList(image(Color.GREEN)), new VideoController(true, 1.5f)));
        // The source gives one parameter no value.
        final AdConfig4 source = new AdConfig4(21, 201, "ADMOB_APP_ID=admob-clip;NATIVE_MODE=true;USER_DATA_GENDER=;LOAD_TIMEOUT_MS=3000",
                1, 30, new ArrayList<Integer>(Arrays.asList(8)), 1, 100, 100, false, 1, 1);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The provider is given its source through a supplier of a supplier, which skips the
        // config server entirely.
        AdMobProvider provider = new AdMobProvider(app, new AdContext(app, executor), () -> () -> source);
        List<AdInstance> ads = new ArrayList<AdInstance>();
        for (int i = 0; i < 2; i++) {
            // Each load runs on the same executor thread that the AdContext was given.
            Future<AdResponse> load = executor.submit(() -> provider.loadAd(AdType.STATIC_INTERSTITIAL, new HashMap<String, String>()));
            await("the ad", load::isDone);
            ads.add((AdInstance) load.get());
            // Calling the loaded ad's completion callback triggers its view binding. Idling the
            // main looper then runs the view work that binding posted.
            ads.get(i).getLoadedParams().getCallback().onComplete(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The provider has one installAdView. Binding the second ad moves it out of the first ad's
        // target, which is left with no children.
        assertEquals(0, ((ViewGroup) ads.get(0).adView().getTarget()).getChildCount());
        assertSame(provider.installAdView, ((ViewGroup) ads.get(1).adView().getTarget()).getChildAt(0));
        // The music stream stays at 0 while a video ad holds the view. Dismissing the ad that
        // holds it brings the volume back to 5.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        ads.get(1).getListener().onDismissed();
        await("the volume", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 5);
        executor.shutdown();
    }

    @Test
    public void anAdMobRewardedVideoPausedWithoutAnActivityResumesWithTheNextOne() throws Exception {
        // The controller is made for a rewarded ad with no activity, and is loaded before an
        // activity is set.
        AdMobController controller = new AdMobController(app, "admob-rewarded", false, Collections.singletonMap("ADMOB_AD_TYPE", "REWARDED"));
        controller.load();
        controller.setActivity(host);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<String>();
        // After the first setActivity, the private rewardedVideo field is swapped for a recorder.
        // Only the clear and set calls that follow are logged.
        Field video = AdMobLoader.class.getDeclaredField("rewardedVideo");
        video.setAccessible(true);
        video.set(controller.adMob, new RewardedVideoAd() {
            @Override
            public void resume(Context context) { calls.add("resume"); }

            @Override
            public void pause(Context context) { calls.add("pause"); }
        });
        controller.clearActivity();
        controller.setActivity(host);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the activity pauses the video and setting it again resumes it, in that order.
        assertEquals(Arrays.asList("pause", "resume"), calls);
    }

    @Test
    public void anInMobiInterstitialIsShownWithThePresentingActivityWhichItCloses() throws Exception {
        InMobiSdk.FILLED_PLACEMENTS.add(1001L);
        server.source(31, 301, "MODULE=inmobi;INMOBI_ACCOUNT_ID=inmobi-account;INMOBI_PLACEMENT_ID=1001;INMOBI_SLEEP_TIME=20;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-inmobi", events), events);
        await("the show", () -> InMobiSdk.SHOWN.contains("interstitial 1001"));
        assertEquals("inmobi-account", InMobiSdk.getAccountId());
        // The interstitial is shown with the presenting activity, and the activity is already
        // finishing once it shows.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anInMobiBannerOf320x50ShowsInTheActivity() throws Exception {
        InMobiSdk.FILLED_PLACEMENTS.add(1002L);
        server.source(31, 301, "MODULE=inmobi;INMOBI_ACCOUNT_ID=inmobi-account;INMOBI_PLACEMENT_ID=1002;INMOBI_SLEEP_TIME=20;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "7");
        Events events = new Events();
        View banner = shown(present(loaded("unit-inmobi-banner", events), events));
        assertTrue(banner instanceof InMobiBanner);
        // The banner carries the library version under the "tp-ver" extra, as a string.
        assertEquals(String.valueOf(AdStats.getVersion()), ((InMobiBanner) banner).getExtras().get("tp-ver"));
    }

    @Test
    public void anInMobiBannerWaitingForTheMainThreadWhenTheHostDetachesIsMadeWithTheActivityItWasAskedWith() throws Exception {
        InMobiSdk.FILLED_PLACEMENTS.add(1005L);
        final AdConfig4 source = new AdConfig4(31, 301, "INMOBI_ACCOUNT_ID=inmobi-queued;INMOBI_PLACEMENT_ID=1005;INMOBI_SLEEP_TIME=20;LOAD_TIMEOUT_MS=3000",
                1, 30, new ArrayList<Integer>(Arrays.asList(7)), 1, 100, 100, false, 1, 1);
        // The AdContext has no executor here. Idling the main looper lets the loader run the work
        // it posted on creation.
        InMobiAdLoader loader = new InMobiAdLoader(app, new AdContext(app, null), () -> () -> source);
        shadowOf(Looper.getMainLooper()).idle();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The banner load runs on a separate thread so the test thread stays free to detach the
        // host mid-load.
        Future<AdResponse> banner = executor.submit(() -> loader.loadAd(AdType.STATIC_BANNER, new HashMap<String, String>()));
        // The host detaches once the SDK is started and the banner's load waits on the main thread.
        long end = System.currentTimeMillis() + 10000;
        // Polls every 5 ms, for at most 10 seconds, until the SDK has started with inmobi-queued
        // and the main looper has queued work, which the banner's creation is waiting on.
        while ((shadowOf(Looper.getMainLooper()).isIdle() || !"inmobi-queued".equals(InMobiSdk.getAccountId()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        WelreNexInterstitialAd.detach();
        await("the banner", banner::isDone);
        // Even though the host detached first, the banner is still made and returned as a
        // BannerAdResult.
        assertTrue(banner.get() instanceof BannerAdResult);
        executor.shutdown();
    }

    @Test
    public void aVungleAdPlaysWithThePresentingActivity() throws Exception {
        VunglePub.FILLED_PLACEMENTS.add("vungle-placement");
        server.source(41, 401, "MODULE=vungle;VUNGLE_APP_ID=vungle-app;VUNGLE_PLACEMENT_ID=vungle-placement;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-vungle", events), events);
        // Vungle records a play for the placement, and the host hears a rewarded completion
        // (true).
        await("the play", () -> VunglePub.PLAYED.contains("vungle-placement"));
        endsByItself(controller, events, "loaded", "impression", "video started", "video completed true", "dismissed");
    }

    @Test
    public void aTapjoyVideoIsShownWithThePresentingActivityAndEarnsItsReward() throws Exception {
        Tapjoy.PLACEMENTS.put("tapjoy-video", 5);
        int balance = Tapjoy.getBalance();
        server.source(51, 501, "MODULE=tapjoy;TAPJOY_SDK_KEY=tapjoy-key;TAPJOY_PLACEMENT_NAME=tapjoy-video;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "1");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-tapjoy", events), events);
        await("the show", () -> Tapjoy.SHOWN.contains("tapjoy-video"));
        assertEquals(balance + 5, Tapjoy.getBalance());
        endsByItself(controller, events, "loaded", "impression", "video started", "video completed true", "dismissed");
    }

    @Test
    public void aYuMeAdIsShownInItsTouchFilterLayoutASecondAfterTheImpression() throws Exception {
        YuMeSDKInterfaceImpl.FILLED_DOMAINS.add("yume-domain");
        server.source(61, 601, "MODULE=yume;YUME_DOMAIN=yume-domain;YUME_CONFIG_ID=yume-config;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "1");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-yume", events), events);
        TouchFilterLayout layout = (TouchFilterLayout) shown(controller);
        // At the impression the layout is still empty, because the player is added later.
        assertEquals(0, layout.getChildCount());
        // Advancing the main looper by 1100 ms, just over a second, lets the delayed player
        // insertion run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await("the player", () -> layout.getChildCount() == 1);
        assertEquals(Arrays.asList("yume-domain"), YuMeSDKInterfaceImpl.SHOWN);
        endsByItself(controller, events, "loaded", "impression", "video started", "video completed true", "dismissed");
    }

    @Test
    public void avocarrotAndTheYuMeFactoryAnswerNoAdSoTheNextSourceFills() throws Exception {
        // Only the AdMob unit is filled. The avocarrot source and the yume-factory source both
        // answer no ad, so the third source shows.
        MobileAds.FILLED_UNITS.add("admob-after");
        server.source(71, 701, "MODULE=avocarrot;AVOCARROT_APP_ID=avocarrot-app", 1, 1, 10, "8")
                .source(72, 702, "MODULE=yume-factory;APPNEXT_APP_ID=yume-app;NATIVE_MODE=true", 1, 1, 20, "8")
                .source(21, 201, "MODULE=admob;ADMOB_APP_ID=admob-after;LOAD_TIMEOUT_MS=3000", 1, 2, 10, "8");
        Events events = new Events();
        present(loaded("unit-empty", events), events);
        await("the show", () -> MobileAds.SHOWN.contains("interstitial admob-after"));
    }

    @Test
    public void adColonyVideoEventsReachTheHostOnTheExecutor() throws Exception {
        // The executor thread is named so the test can tell which thread delivered the event.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "ad executor"));
        AdColonyAd.FILLED_ZONES.add("zone-filled");
        List<String> threads = Collections.synchronizedList(new ArrayList<String>());
        // Only videoStarted records its thread, so exactly one name is expected.
        Events events = new Events() {
            @Override
            public void videoStarted() {
                threads.add(Thread.currentThread().getName());
                super.videoStarted();
            }
        };
        AdContext context = new AdContext(app, executor);
        AdColonyZone filled = new AdColonyZone(new AdColonyAd("zone-filled"));
        // One listener watches a filled zone and another watches an empty one. Their three host
        // events must arrive in the order asserted below, and videoStarted must run on the
        // executor thread.
        new AdColonyVideoListener(context, filled, events);
        filled.getRequest().show();
        AdColonyZone empty = new AdColonyZone(new AdColonyAd("zone-empty"));
        new AdColonyVideoListener(context, empty, events);
        empty.getRequest().show();
        await("the events", () -> events.calls.size() == 3);
        assertEquals(Arrays.asList("video started", "video completed false", "video completed true"), events.calls);
        assertEquals(Arrays.asList("ad executor"), threads);
        executor.shutdown();
    }

    @Test
    public void inAConfigOfSeveralGroupsTheFirstGroupWithAnAdWinsByItsWeight() throws Exception {
        MobileAds.FILLED_UNITS.add("admob-mixed");
        InMobiSdk.FILLED_PLACEMENTS.add(1003L);
        VunglePub.FILLED_PLACEMENTS.add("vungle-mixed");
        Tapjoy.PLACEMENTS.put("tapjoy-mixed", 0);
        // The YuMe domain and avocarrot give no ad in the sources sharing 1 as their fifth
        // argument. Among the sources sharing 2, both AdMob and InMobi fill, and InMobi carries 20
        // against AdMob's 10. The test name credits the win to that weight.
        server.source(61, 601, "MODULE=yume;YUME_DOMAIN=yume-empty;YUME_CONFIG_ID=c;LOAD_TIMEOUT_MS=400", 1, 1, 10, "1")
                .source(71, 701, "MODULE=avocarrot;AVOCARROT_APP_ID=avocarrot-app", 1, 1, 20, "8")
                .source(21, 201, "MODULE=admob;ADMOB_APP_ID=admob-mixed;LOAD_TIMEOUT_MS=3000", 1, 2, 10, "8")
                .source(31, 301, "MODULE=inmobi;INMOBI_ACCOUNT_ID=a;INMOBI_PLACEMENT_ID=1003;INMOBI_SLEEP_TIME=20;LOAD_TIMEOUT_MS=3000", 1, 2, 20, "7")
                .source(41, 401, "MODULE=vungle;VUNGLE_APP_ID=v;VUNGLE_PLACEMENT_ID=vungle-mixed;LOAD_TIMEOUT_MS=3000", 1, 3, 10, "8")
                .source(51, 501, "MODULE=tapjoy;TAPJOY_SDK_KEY=t;TAPJOY_PLACEMENT_NAME=tapjoy-mixed;LOAD_TIMEOUT_MS=3000", 1, 3, 20, "8");
        Events events = new Events();
        ActivityController<InterstitialActivity> controller = present(loaded("unit-mixed", events), events);
        assertTrue(shown(controller) instanceof InMobiBanner);
        // The sources sharing 3 are never reached, so neither Vungle nor Tapjoy logs a show.
        assertTrue(MobileAds.SHOWN.isEmpty());
        assertFalse(VunglePub.PLAYED.contains("vungle-mixed"));
        assertFalse(Tapjoy.SHOWN.contains("tapjoy-mixed"));
    }

    @Test
    public void withoutAHostActivityAnAdMobLoadGivesUpAtItsLoadTimeout() throws Exception {
        // With no host attached, the load runs on the test thread and can only end at its timeout.
        WelreNexInterstitialAd.detach();
        MobileAds.FILLED_UNITS.add("admob-waiting");
        final AdConfig4 source = new AdConfig4(21, 201, "ADMOB_APP_ID=admob-waiting;LOAD_TIMEOUT_MS=300", 1, 30,
                new ArrayList<Integer>(Arrays.asList(8)), 1, 100, 100, false, 1, 1);
        AdMobProvider provider = new AdMobProvider(app, new AdContext(app, null), () -> () -> source);
        long start = System.currentTimeMillis();
        assertTrue(provider.loadAd(AdType.STATIC_INTERSTITIAL, new HashMap<String, String>()) instanceof EmptyAdUnit);
        long waited = System.currentTimeMillis() - start;
        // The lower bound shows that the full 300 ms timeout is waited. The upper bound shows that
        // the load does not hang well past it.
        assertTrue("waited " + waited, waited >= 300 && waited < 2000);
    }

    @Test
    public void anAdMobAppInstallVideoIsDroppedWhenTheSourceSkipsVideosAndTheNextSourceFills() throws Exception {
        NativeAppInstallAd video = new NativeAppInstallAd("Clip", "A video", "Install", "Free", "Store", null,
                image(Color.BLUE), Arrays.asList(image(Color.GREEN)), new VideoController(true, 1.5f));
        MobileAds.NATIVE_ADS.put("admob-video", video);
        MobileAds.FILLED_UNITS.add("admob-next");
        // SKIP_VIDEO=true makes the adapter drop this native ad, because its VideoController
        // reports a video. The ad is destroyed, and the second source fills instead.
        server.source(21, 201, "MODULE=admob;ADMOB_APP_ID=admob-video;NATIVE_MODE=true;SKIP_VIDEO=true;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "8")
                .source(22, 202, "MODULE=admob;ADMOB_APP_ID=admob-next;LOAD_TIMEOUT_MS=3000", 1, 2, 10, "8");
        Events events = new Events();
        present(loaded("unit-admob-skip", events), events);
        // The drop happens during loading, so the ad is already destroyed once present returns.
        assertTrue(video.isDestroyed());
        await("the show", () -> MobileAds.SHOWN.contains("interstitial admob-next"));
    }

    @Test
    public void inMobiIsStartedOnceAndGivesNoAdWithoutAHostActivity() throws Exception {
        InMobiSdk.FILLED_PLACEMENTS.add(1004L);
        server.source(31, 301, "MODULE=inmobi;INMOBI_ACCOUNT_ID=first;INMOBI_PLACEMENT_ID=1004;INMOBI_SLEEP_TIME=20;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "8");
        loaded("unit-inmobi-first", new Events());
        server.source(32, 302, "MODULE=inmobi;INMOBI_ACCOUNT_ID=second;INMOBI_PLACEMENT_ID=1004;INMOBI_SLEEP_TIME=20;LOAD_TIMEOUT_MS=3000", 1, 1, 20, "8");
        loaded("unit-inmobi-second", new Events());
        // The second source, with account "second", still fills, but the SDK keeps the first
        // account id because it is started only once.
        assertEquals("first", InMobiSdk.getAccountId());

        WelreNexInterstitialAd.detach();
        Events events = new Events();
        // The host keeps its ad: the SDK holds the request only weakly.
        WelreNexInterstitialAd third = new WelreNexInterstitialAd(app, "unit-inmobi-third", events);
        await("the failure", () -> events.count("failed") == 1);
        assertFalse(third.isAdLoaded());
    }

    @Test
    public void aTapjoyPlacementWithoutContentFailsAtOnceAndAForcedFailureToo() throws Exception {
        // tapjoy-none is not in PLACEMENTS, so the load fails well before its 8000 ms timeout; the
        // check allows under 5000 ms.
        server.source(51, 501, "MODULE=tapjoy;TAPJOY_SDK_KEY=k;TAPJOY_PLACEMENT_NAME=tapjoy-none;LOAD_TIMEOUT_MS=8000", 1, 1, 10, "8");
        Events events = new Events();
        long start = System.currentTimeMillis();
        WelreNexInterstitialAd none = new WelreNexInterstitialAd(app, "unit-tapjoy-none", events);
        await("the failure", () -> events.count("failed") == 1);
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertFalse(none.isAdLoaded());

        // This placement exists, but TAPJOY_BUNK=true forces the load to fail, again in under 5000
        // ms.
        Tapjoy.PLACEMENTS.put("tapjoy-bunk", 0);
        server.source(52, 502, "MODULE=tapjoy;TAPJOY_SDK_KEY=k;TAPJOY_PLACEMENT_NAME=tapjoy-bunk;TAPJOY_BUNK=true;LOAD_TIMEOUT_MS=8000", 1, 1, 20, "8");
        Events forced = new Events();
        start = System.currentTimeMillis();
        WelreNexInterstitialAd bunk = new WelreNexInterstitialAd(app, "unit-tapjoy-bunk", forced);
        await("the forced failure", () -> forced.count("failed") == 1);
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertFalse(bunk.isAdLoaded());
    }

    @Test
    public void aYuMeAdOfANonVideoTypeShowsOnlyWhereTheSourceAllowsOtherSpots() throws Exception {
        YuMeSDKInterfaceImpl.FILLED_DOMAINS.add("yume-spots");
        // This YuMe source ends in "8", where the earlier YuMe test used "1". Without
        // YUME_ALLOW_OTHER_SPOTS, no player appears even after 3 seconds.
        server.source(61, 601, "MODULE=yume;YUME_DOMAIN=yume-spots;YUME_CONFIG_ID=c;LOAD_TIMEOUT_MS=3000", 1, 1, 10, "8");
        Events events = new Events();
        TouchFilterLayout layout = (TouchFilterLayout) shown(present(loaded("unit-yume-spots", events), events));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, layout.getChildCount());

        // The same domain with YUME_ALLOW_OTHER_SPOTS=true gets its player about a second after
        // the impression.
        server.source(62, 602, "MODULE=yume;YUME_DOMAIN=yume-spots;YUME_CONFIG_ID=c;YUME_ALLOW_OTHER_SPOTS=true;LOAD_TIMEOUT_MS=3000", 1, 1, 20, "8");
        Events allowed = new Events();
        TouchFilterLayout other = (TouchFilterLayout) shown(present(loaded("unit-yume-allowed", allowed), allowed));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        await("the player", () -> other.getChildCount() == 1);
    }
}
