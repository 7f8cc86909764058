/*
 * Exercises AdvertisingManager against a local AdServer under Robolectric, checking three things:
 * the exact order of handler callbacks an app would receive, the files cached under the app's
 * files directory, and the JSON bodies the server receives. Each test gets a fresh server with a
 * "banner" interstitial unit holding campaigns b1 and b2, and a "video" opt-in unit rewarding
 * "coins" 10. The test points the SDK at that server, then initialises SdkManager. Tests call the
 * manager, then pump the main looper with waitFor until a callback count or condition holds.
 * Robolectric only records started activities, so open() builds the requested AdActivity itself.
 */
package io.presage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import io.presage.ads.AdActivity;
import io.presage.ads.optinvideo.RewardItem;
import io.presage.core.SdkManager;
import io.presage.helper.AdUnitHelper;
import io.presage.stub.AdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance of the class for every test, so each test gets its own server and
     * its own empty call log.
     */
    private final AdServer server = new AdServer();
    private final Calls calls = new Calls();

    /** Records every handler call in order, as the app would see them. */
    static class Calls implements IADRewardedHandler, IEulaHandler {
        /**
         * Entries are kept in arrival order, and several tests compare the whole list, so any
         * extra or reordered callback fails them.
         */
        final List<String> list = new ArrayList<>();

        public void onAdAvailable() { list.add("available"); }
        public void onAdNotAvailable() { list.add("not available"); }
        public void onAdLoaded() { list.add("loaded"); }
        public void onAdClosed() { list.add("closed"); }
        public void onAdDisplayed() { list.add("displayed"); }
        public void onAdError(int code) { list.add("error " + code); }
        /**
         * The reward's name and value become part of the entry, e.g. "rewarded coins 10" from the
         * video unit set up in start().
         */
        public void onAdRewarded(RewardItem r) { list.add("rewarded " + r.getRewardName() + " " + r.getRewardValue()); }
        public void onEulaFound() { list.add("eula found"); }
        public void onEulaNotFound() { list.add("eula not found"); }
        public void onEulaClosed() { list.add("eula closed"); }

        /**
         * Counts only exact matches, so "error 3" and "error 4" are told apart and await can wait
         * for the n-th occurrence of one call.
         */
        int count(String call) {
            return Collections.frequency(list, call);
        }
    }

    @Before
    public void start() throws Exception {
        // server.start() gives the base URL the SDK is pointed at through this property; tests
        // later build expected served URLs from server.url() on the same base.
        System.setProperty("presage.base_url", server.start());
        // The two nulls leave the banner unit without a reward, unlike the video unit below whose
        // "coins" and "10" come back in the rewarded callback.
        server.adUnit("banner", "interstitial", null, null);
        // b1 is listed first and is the campaign the display tests expect to see; b2 only matters
        // for caching and sync checks.
        server.campaign("banner", "b1", "index.html", "logo.png");
        server.campaign("banner", "b2", "index.html");
        server.file("b1", "index.html", "<html>b1</html>");
        server.file("b1", "logo.png", "png");
        server.file("b2", "index.html", "<html>b2</html>");
        server.adUnit("video", "optin_video", "coins", "10");
        server.campaign("video", "v1", "index.html");
        server.file("v1", "index.html", "<html>v1</html>");
        // One test later clears SdkManager's instance field by reflection; every test starts from
        // this init call.
        SdkManager.getInstance().init(app);
    }

    @After
    public void stop() {
        server.stop();
    }

    private AdvertisingManager manager(String adUnitId, String adType) {
        return new AdvertisingManager(app, new AdUnitHelper(), adUnitId, adType);
    }

    /** Runs the main looper until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 10-second deadline ends in fail(), whose AssertionError the await helper catches and
        // rewrites.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling the main looper runs callbacks already posted to it; the short sleep gives
            // background request threads time to post more.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    private void await(final String call, final int times) throws Exception {
        try {
            // times is a minimum, so await("loaded", 2) passes as soon as a second "loaded" is
            // recorded, even if a third arrives later.
            waitFor(() -> calls.count(call) >= times);
        } catch (AssertionError e) {
            // The rethrown message carries the full call list, so a timeout shows which callbacks
            // did arrive.
            throw new AssertionError("no " + call + " in " + calls.list);
        }
    }

    private void await(String call) throws Exception {
        await(call, 1);
    }

    /** Starts the activity that the viewer asked for, as the system would. */
    private AdActivity open() throws Exception {
        // peek only looks at the recorded start without consuming it, so the loop keeps polling
        // until the viewer has been asked for.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the recorded start, so the next open() waits for a new
        // one; setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(AdActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    private static String url(AdActivity viewer) {
        return viewer.getIntent().getStringExtra("io.presage.ads.URL");
    }

    private static void close(AdActivity viewer) {
        viewer.findViewById(R.id.presage_close).performClick();
    }

    private File cached(String adUnitId, String campaignId, String name) {
        return new File(app.getFilesDir(), "presage/" + adUnitId + "/" + campaignId + "/" + name);
    }

    @Test
    public void setAdListenerShowsTheServedAdAtOnce() throws Exception {
        // Registering a listener alone makes the manager fetch and display an ad, with no load or
        // show call.
        manager("banner", "interstitial").setAdListener(calls);
        AdActivity viewer = open();
        // This path shows the file straight from the server URL, not from the cache that show()
        // uses.
        assertEquals(server.url() + "files/b1/index.html", url(viewer));
        close(viewer);
        await("closed");
        assertEquals(Arrays.asList("available", "displayed", "closed"), calls.list);
        // The ad_to_serve request body names the ad unit it asks for.
        assertEquals("banner", server.contents("ad_to_serve").get(0).getString("ad_unit_id"));
    }

    @Test
    public void loadPrecachesTheCampaignFiles() throws Exception {
        // With 2, both campaigns are fetched, so files from b1 and from b2 end up on disk.
        manager("banner", "interstitial").loadAds(2, calls);
        await("loaded");
        assertEquals("png", new String(Files.readAllBytes(cached("banner", "b1", "logo.png").toPath())));
        assertTrue(cached("banner", "b2", "index.html").isFile());
        // The first ad_sync request for a load is tagged with ad_sync_type "load".
        assertEquals("load", server.contents("ad_sync").get(0).getString("ad_sync_type"));
    }

    @Test
    public void canShowOnceTheCampaignsAreCached() throws Exception {
        AdvertisingManager manager = manager("banner", "interstitial");
        manager.load(calls);
        await("loaded");
        assertTrue(manager.canShow());
    }

    @Test
    public void showDisplaysTheCachedCampaign() throws Exception {
        AdvertisingManager manager = manager("banner", "interstitial");
        manager.load(calls);
        await("loaded");
        manager.show(calls);
        AdActivity viewer = open();
        assertEquals("file://" + cached("banner", "b1", "index.html"), url(viewer));
        close(viewer);
        await("closed");
        assertEquals(Arrays.asList("loaded", "displayed", "closed"), calls.list);
    }

    @Test
    public void aRewardedAdUnitRewardsTheHandler() throws Exception {
        AdvertisingManager manager = manager("video", "optin_video");
        manager.load(calls);
        await("loaded");
        manager.show(calls);
        close(open());
        await("closed");
        // The reward arrives between "displayed" and "closed", with the unit's reward name and
        // value.
        assertEquals(Arrays.asList("loaded", "displayed", "rewarded coins 10", "closed"), calls.list);
    }

    @Test
    public void theEulaIsFoundShownAndClosed() throws Exception {
        // The eula unit is added after start(), yet a manager made for the banner unit still finds
        // campaign e1 through setEulaHandler.
        server.adUnit("terms", "eula", null, null);
        server.campaign("terms", "e1", "eula.html");
        manager("banner", "interstitial").setEulaHandler(calls);
        AdActivity viewer = open();
        assertEquals(server.url() + "files/e1/eula.html", url(viewer));
        close(viewer);
        await("eula closed");
        assertEquals(Arrays.asList("eula found", "eula closed"), calls.list);
    }

    @Test
    public void theUserIdGoesOutWithTheNextSync() throws Exception {
        AdvertisingManager manager = manager("banner", "interstitial");
        manager.setUserId("user-7");
        // The empty id set after "user-7" does not replace it in the next sync request.
        manager.setUserId("");
        manager.load(calls);
        await("loaded");
        assertEquals("user-7", server.contents("ad_sync").get(0).getString("app_user_id"));
    }

    @Test
    public void withoutAnAdTypeEveryCallGivesError4() throws Exception {
        // A null ad type makes every call fail locally.
        AdvertisingManager manager = manager("banner", null);
        manager.setAdListener(calls);
        manager.load(calls);
        manager.show(calls);
        assertFalse(manager.canShow());
        // Four "error 4" entries are awaited from these four calls, and the request list shows
        // that none of them reached the server.
        await("error 4", 4);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void beforeTheSdkStartsNothingIsRequested() throws Exception {
        // Clearing SdkManager's instance field puts the SDK back to not started for this test
        // only.
        Field instance = SdkManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AdvertisingManager manager = manager("banner", "interstitial");
        manager.setAdListener(calls);
        manager.loadAds(1, calls);
        manager.show(calls);
        manager.setEulaHandler(calls);
        assertFalse(manager.canShow());
        await("eula not found");
        // setAdListener gives "not available", loadAds gives "error 0", show gives "not
        // available", and setEulaHandler gives "eula not found"; canShow adds nothing to the list.
        assertEquals(Arrays.asList("not available", "error 0", "not available", "eula not found"), calls.list);
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void loadsAndShowsPastTheirCappingGiveError3() throws Exception {
        AdvertisingManager manager = manager("banner", "interstitial");
        // Three loads succeed in a row; the fourth is past the cap and gives "error 3".
        for (int i = 1; i <= 3; i++) {
            manager.load(calls);
            await("loaded", i);
        }
        manager.load(calls);
        await("error 3");
        for (int i = 1; i <= 3; i++) {
            manager.show(calls);
            // The viewer is left open; open() only consumes the recorded start so the next round
            // waits for a fresh one.
            open();
            await("displayed", i);
        }
        manager.show(calls);
        // The fourth show also gives "error 3", which makes two in the log.
        await("error 3", 2);
    }

    @Test
    public void anAdUnitOfAnotherTypeGivesError4() throws Exception {
        // The banner unit is an interstitial, so asking for an opt-in video from it fails each
        // call with "error 4".
        AdvertisingManager manager = manager("banner", "optin_video");
        manager.setAdListener(calls);
        await("error 4");
        manager.load(calls);
        await("error 4", 2);
        manager.show(calls);
        await("error 4", 3);
        // None of the three calls got as far as loading or displaying an ad.
        assertEquals(0, calls.count("displayed") + calls.count("loaded"));
    }

    @Test
    public void aCampaignWhoseFilesCannotBeFetchedIsNeverShown() throws Exception {
        // Campaign x1 lists index.html, but no file is registered for it on the server, so its
        // files cannot be fetched.
        server.adUnit("broken", "interstitial", null, null);
        server.campaign("broken", "x1", "index.html");
        AdvertisingManager manager = manager("broken", "interstitial");
        manager.load(calls);
        // The load reports "error 2", and afterwards the manager neither can show nor shows that
        // campaign.
        await("error 2");
        assertFalse(manager.canShow());
        manager.show(calls);
        await("not available");
    }

    @Test
    public void showBeforeTheFilesAreCachedCachesThemForTheNextShow() throws Exception {
        AdvertisingManager manager = manager("banner", "interstitial");
        // The first show has nothing cached, so it says "not available" but still starts caching
        // the campaign files.
        manager.show(calls);
        await("not available");
        // Once the logo is on disk, the second show is expected to open the cached index page.
        waitFor(() -> cached("banner", "b1", "logo.png").isFile());
        manager.show(calls);
        assertEquals("file://" + cached("banner", "b1", "index.html"), url(open()));
        // Both shows together caused a single ad_sync request.
        assertEquals(1, server.contents("ad_sync").size());
    }

    @Test
    public void aLoadAfterAShowSyncsAgain() throws Exception {
        AdvertisingManager manager = manager("banner", "interstitial");
        manager.load(calls);
        await("loaded");
        manager.show(calls);
        open();
        // Showing and opening the ad sent no sync, so only the first load's request is counted.
        assertEquals(1, server.contents("ad_sync").size());
        manager.load(calls);
        await("loaded", 2);
        assertEquals(2, server.contents("ad_sync").size());
        // The second sync lists what is already cached, which must include both campaigns; the
        // string is also the failure message.
        String cached = server.contents("ad_sync").get(1).getJSONArray("cached").toString();
        assertTrue(cached, cached.contains("b1") && cached.contains("b2"));
    }

    @Test
    public void withNoAdEveryCallSaysSo() throws Exception {
        // A unit with no campaigns, so nothing is ever served for it.
        server.adUnit("empty", "interstitial", null, null);
        AdvertisingManager manager = manager("empty", "interstitial");
        manager.setAdListener(calls);
        await("not available");
        manager.load(calls);
        await("not available", 2);
        manager.show(calls);
        await("not available", 3);
        manager.setEulaHandler(calls);
        await("eula not found");
    }

    @Test
    public void failedRequestsGiveNotAvailableOrError0() throws Exception {
        // The server is stopped before any call, so every request fails: listener and show paths
        // say "not available", load gives "error 0", and the eula path gives "eula not found".
        server.stop();
        AdvertisingManager manager = manager("banner", "interstitial");
        manager.setAdListener(calls);
        await("not available");
        manager.load(calls);
        await("error 0");
        manager.setEulaHandler(calls);
        await("eula not found");
        assertFalse(manager.canShow());
    }
}
