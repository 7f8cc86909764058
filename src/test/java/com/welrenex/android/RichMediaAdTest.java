/*
 * Drives the SDK's interstitial ad from end to end under Robolectric, against a local ad server:
 * each test serves a schema and a creative, loads and presents the ad through
 * InterstitialActivity, then plays it with taps, bridge calls, video seeks and runs of the main
 * thread's clock. It then checks the listener calls noted in events and the tracker pings that
 * reached the server. Two shadows record what the views do: PageKeepingWebView keeps each page
 * that registers a bridge and each URL loaded, and TenSecondVideoView gives every video 10 s and
 * keeps its view. await only waits in real time, while play also moves the main looper's clock, so
 * anything timed on that clock needs play or idleFor.
 */
package com.welrenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static welrenex.AdTestSupport.await;
import static welrenex.AdTestSupport.find;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.welrenex.activities.InterstitialActivity;
import com.welrenex.imd.MraidInterface;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import welrenex.AdContext;
import welrenex.RenderEngine;
import welrenex.AdEventListener;
import welrenex.AdException;
import welrenex.AdTestSupport;
import welrenex.AdTestSupport.BridgeKeepingWebView;
import welrenex.AdTestSupport.Events;
import welrenex.HouseAds;
import welrenex.JsConstants;
import welrenex.SolicitListener;
import welrenex.UrlPinger;
import welrenex.AdVideoView;
import welrenex.ViewIds;
import welrenex.ViewMetrics;
import welrenex.server.WelrenexServer;

/** The rich-media and video house ads (MRAID, VAST, video, cached video) as a host gets them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RichMediaAdTest.PageKeepingWebView.class, RichMediaAdTest.TenSecondVideoView.class })
public class RichMediaAdTest {

    /** As instrumentedPackages, makes the SDK's StopWatch read the main thread's clock, which the tests let run. */
    static final String STOPWATCH = "welrenex.StopWatch";

    // Started fresh in each setUp and stopped in tearDown; its pings list holds the path and query
    // of each request it got, in the order they arrived, and the tests read it for tracker names.
    private WelrenexServer server;
    private Application app;
    // The listener handed to every ad here: calls keeps the name of each event in order, and count
    // gives how many times a name was noted, so tests can wait on one event and then check the
    // whole sequence.
    private final Events events = new Events();

    /** Robolectric's WebView, keeping the pages that register a bridge and the scripts run in them. */
    @Implements(WebView.class)
    public static class PageKeepingWebView extends BridgeKeepingWebView {
        /**
         * Static, so tests reach them through the shadow class; synchronized because the tests
         * poll them while the SDK's threads may still add to them. setUp empties them, so index 0
         * is always this test's first page or script.
         */
        static final List<WebView> pages = Collections.synchronizedList(new ArrayList<WebView>());
        static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

        /**
         * super keeps the bridge object in bridges, which the tests read as an MraidInterface; the
         * real view is added here, so with one bridge per page, pages.get(0) is the page of
         * bridges.get(0).
         */
        @Implementation
        @Override
        protected void addJavascriptInterface(Object object, String name) {
            super.addJavascriptInterface(object, name);
            pages.add((WebView) realView);
        }

        /**
         * Every URL is kept, including the "javascript:" scripts the SDK injects, so a test can
         * wait for an exact call such as javascript:mraidbridge.setState("expanded").
         */
        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            scripts.add(url);
        }
    }

    /** Robolectric's VideoView, whose video is 10 s long as a prepared player would tell; keeps the views given a video. */
    @Implements(VideoView.class)
    public static class TenSecondVideoView extends ShadowVideoView {
        static final List<VideoView> videos = Collections.synchronizedList(new ArrayList<VideoView>());

        /**
         * setDuration(10000) makes getDuration return 10000 ms for every video, and the tests
         * measure their seeks against it: seekTo(5000) is the midpoint and 7500 is three quarters.
         */
        @Implementation
        @Override
        protected void setVideoURI(Uri uri) {
            super.setVideoURI(uri);
            setDuration(10000);
            videos.add((VideoView) realView);
        }

        /** Ends playback as a finished video does: it no longer plays, and tells its completion listener. */
        public void complete() {
            // Pausing first means isPlaying is already false when the listener runs; the listener
            // is given null for the player, so it must not use that argument.
            pause();
            getOnCompletionListener().onCompletion(null);
        }
    }

    // The server is started and made the SDK's server before it is configured and before the
    // engine is built; the shadows' lists are static and are emptied so no page, script or video
    // from an earlier test is counted.
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new WelrenexServer().start();
        AdTestSupport.useServer(server);
        server.config("1", true, 5, 60, false, server.url() + "assets/", "", true);
        // The engine is built with an empty map of source loaders.
        AdTestSupport.engineWithModules(app, new HashMap<String, welrenex.AdSourceLoader>());
        PageKeepingWebView.bridges.clear();
        PageKeepingWebView.pages.clear();
        PageKeepingWebView.scripts.clear();
        TenSecondVideoView.videos.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Drains first, so no ping of this test is still queued when the engine is reset and the
        // server stopped.
        drained();
        AdTestSupport.resetEngine();
        AdTestSupport.stopServer(server);
    }

    /** The pings run one by one on one thread: waits until those asked for so far are sent. */
    private void drained() throws Exception {
        // The marker's path carries the current count, so it differs from earlier markers: with 3
        // pings so far it is "track/drained3". Since pings go out one by one in order, its arrival
        // means all earlier ones were sent. It has no "?unit=", so pinged never lists it.
        String ping = "track/drained" + server.pings.size();
        UrlPinger.ping(server.url() + ping);
        await("the pings so far", () -> server.pings.contains("/" + ping));
    }

    /** Serves the schema as the unit's only source and loads its ad. */
    private WelreNexInterstitialAd load(String unit, JSONObject schema) throws Exception {
        // The schema is keyed as STATIC_INTERSTITIAL; the source names the unit as both its
        // default schema and its zone, with a 10000 ms load timeout.
        server.schemaSet(unit, new JSONObject().put("STATIC_INTERSTITIAL", schema).toString());
        server.source(11, 101, "DEFAULT_SCHEMA=" + unit + ";ZONE=" + unit + ";LOAD_TIMEOUT_MS=10000", 1, 1, 10, "8");
        WelreNexInterstitialAd ad = new WelreNexInterstitialAd(app, unit, events);
        // Exactly one of loaded or failed must arrive, so this also returns the ad whose load is
        // meant to fail.
        await("the ad", () -> events.count("loaded") + events.count("failed") == 1);
        return ad;
    }

    /** Loads the unit's ad and presents it. */
    private ActivityController<InterstitialActivity> show(String unit, JSONObject schema) throws Exception {
        return present(load(unit, schema));
    }

    // Robolectric records the intent that presentIfLoaded starts instead of running it, so the
    // activity is built from that intent, and setup takes it through create, start and resume.
    // getNextStartedActivity takes the intent off the queue, so a later peek sees only activities
    // started after it.
    private ActivityController<InterstitialActivity> present(WelreNexInterstitialAd ad) {
        ad.presentIfLoaded();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
    }

    /** Waits for the condition, letting the main thread's clock run on as it waits. */
    private static void play(String what, Callable<Boolean> condition) throws Exception {
        // The budget is 10 s of real time. Each round moves the main clock 100 ms and sleeps 10 ms
        // so background threads can progress; a condition that turns true after 3 s of the main
        // clock needs about 30 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void anMraidCreativeThatExpandsAndClosesItself() throws Exception {
        // The creative's own markup; the assertions below check that the page gets it whole.
        String creative = "<div onclick='mraid.expand()'>Rich</div><a onclick='mraid.close()'>Close</a>";
        server.htmlAd("rich", creative, "http://example.test/rich");
        // ON_SHOWN_JS comes back as the script javascript:shown() once the ad shows; with
        // DONT_FIRE_CLICK_TRACKERS_MRAID set, neither the expand nor the close sends a tracker, so
        // the impression is the only ping at the end.
        ActivityController<InterstitialActivity> controller = show("rich", HouseAds.mraid(server.url(),
                "DONT_FIRE_CLICK_TRACKERS_MRAID", "true", "ON_SHOWN_JS", "shown()"));
        await("the impression ping", () -> server.pings.contains("/track/impression?unit=rich"));
        WebView page = find(controller.get().getWindow().getDecorView(), WebView.class);
        // The creative goes into the page as data through loadDataWithBaseURL, not by loading a
        // URL.
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(creative));
        await("the shown script", () -> PageKeepingWebView.scripts.contains("javascript:shown()"));
        // The MRAID script itself is injected with loadUrl, so it shows up among the kept scripts.
        assertTrue(PageKeepingWebView.scripts.contains("javascript:" + JsConstants.MRAID_JS));

        // The creative's taps: mraid.expand() sends mraid://expand; mraid.close() tells the bridge, then sends mraid://close.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://expand"));
        await("the expanded state", () -> PageKeepingWebView.scripts.contains("javascript:mraidbridge.setState(\"expanded\")"));
        ((MraidInterface) PageKeepingWebView.bridges.get(0)).close();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://close"));
        // The dismissal comes after the bridge close and the close URL, and the call list shows
        // that no click was counted for either.
        await("the dismissal", () -> events.count("dismissed") == 1);
        assertEquals(Arrays.asList("loaded", "impression", "dismissed"), events.calls);
        // Closing from the creative also finishes the activity that hosts it.
        assertTrue(controller.get().isFinishing());
        assertEquals(Arrays.asList("/track/impression?unit=rich"), server.pings);
    }

    /** The ad's video view, once it plays. */
    private static AdVideoView playing(ActivityController<InterstitialActivity> controller) throws Exception {
        // Polled with play, since starting the video may wait on the main clock; the view is found
        // again on return because the lambda can only hand back a boolean.
        play("the video", () -> {
            AdVideoView video = find(controller.get().getWindow().getDecorView(), AdVideoView.class);
            return video != null && video.isPlaying();
        });
        return find(controller.get().getWindow().getDecorView(), AdVideoView.class);
    }

    /** Lets 31 s of the main thread's clock pass as the video plays: past the engines' 30 s wait for its start. */
    private static void pastHalfAMinute() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    /** Plays the video to its end and, 200 ms later, tells of its completion, as Android would. */
    private static void end(AdVideoView video) {
        // The seek puts the position at the full 10000 ms before completion; the 200 ms of clock
        // let the SDK's timed checks see that position before complete pauses the video and calls
        // its listener.
        video.seekTo(video.getDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        ((TenSecondVideoView) Shadow.extract(video)).complete();
    }

    @Test
    public void anMraidCreativesVideoPlaysThroughTheBridgeThenItsPageShows() throws Exception {
        // The same clip URL is both in the creative's video tag and handed to the bridge.
        String clip = server.url() + "video/spot.mp4";
        server.videoFile("spot.mp4", "a video".getBytes("UTF-8")).htmlAd("spot", "<video src='" + clip + "'></video>"
                + "<script>MraidInterface.loadVideo('" + clip + "', 'http://example.test/spot');</script>", "http://example.test/spot");
        // Only loaded here: the bridge gets the video before the ad is presented.
        WelreNexInterstitialAd ad = load("spot", HouseAds.mraid(server.url(), "JAVASCRIPT_INJECTION_ON_PAGE_FINISHED", "true"));
        // The page registers its bridge while the ad loads, before any activity exists.
        await("the page", () -> PageKeepingWebView.pages.size() == 1);
        MraidInterface bridge = (MraidInterface) PageKeepingWebView.bridges.get(0);
        // The creative's script hands its video to the bridge, and starts it once shown.
        bridge.loadVideo(clip, "http://example.test/spot");
        // The video view gets its URI from loadVideo before the ad is presented.
        await("the video", () -> TenSecondVideoView.videos.size() == 1);
        ActivityController<InterstitialActivity> controller = present(ad);
        // The video starts only once the activity is up, since playing looks for it in that
        // activity's window.
        bridge.startVideo();
        end(playing(controller));
        play("the end", () -> events.count("video completed true") == 1);
        // After completion the activity shows the same page instance the bridge came from, and the
        // video view is gone.
        assertEquals(PageKeepingWebView.pages.get(0), find(controller.get().getWindow().getDecorView(), WebView.class));
        assertEquals(null, find(controller.get().getWindow().getDecorView(), AdVideoView.class));
        // The page's close link: mraid.close() tells the bridge.
        bridge.close();
        await("the dismissal", () -> events.count("dismissed") == 1);
        assertEquals(Arrays.asList("loaded", "impression", "video started", "video completed true", "dismissed"),
                events.calls);
    }

    @Test
    public void aVastVideoPlayedToTheEndPingsItsTrackersAndShowsItsCompanion() throws Exception {
        // The VAST ad has a click-through, an HTML companion of 300 by 250 and a companion click
        // URL.
        server.videoFile("clip.mp4", "a video".getBytes("UTF-8"))
                .vastAd("vast", "clip.mp4", "http://example.test/shop", "<p>Companion</p>", 300, 250, "http://example.test/more");
        ActivityController<InterstitialActivity> controller = show("vast", HouseAds.vast(server.url()));
        // The start event arrives before the video is seen playing.
        await("the start", () -> events.count("video started") == 1);
        AdVideoView video = playing(controller);
        // The file scheme shows the video plays from a copy on the device, not from the server.
        assertEquals("file", Uri.parse(shadowOf(video).getVideoURIString()).getScheme());
        // 5000 of 10000 ms is the midpoint: the first quartile at 2500 is passed by then, while
        // the third quartile at 7500 is not yet.
        video.seekTo(5000);
        play("the midpoint", () -> server.pings.contains("/track/midpoint?unit=vast"));
        assertTrue(server.pings.contains("/track/firstQuartile?unit=vast"));
        assertTrue(!server.pings.contains("/track/thirdQuartile?unit=vast"));
        end(video);
        play("the end", () -> events.count("video completed true") == 1);
        await("the complete ping", () -> server.pings.contains("/track/complete?unit=vast"));
        WebView companion = find(controller.get().getWindow().getDecorView(), WebView.class);
        // After completion the companion loads by URL from the server, not from inline HTML.
        assertEquals(server.url() + "companion?unit=vast", shadowOf(companion).getLastLoadedUrl());
        // A touch-up on the companion opens its click URL and sends the companionClick tracker.
        companion.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        play("the companion's page", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("http://example.test/more", shadowOf(app).getNextStartedActivity().getDataString());
        // Back closes the ad, which sends the close tracker.
        controller.get().onBackPressed();
        await("the close ping", () -> server.pings.contains("/track/close?unit=vast"));
        assertEquals(Arrays.asList("loaded", "impression", "video started", "video completed true", "dismissed"), events.calls);
        // Every tracker in play order, from start to close; the impression is taken out since its
        // order against these is not fixed.
        assertEquals(Arrays.asList("start", "firstQuartile", "midpoint", "thirdQuartile", "complete",
                "companionClick", "close"), pingedButTheImpression("vast"));
    }

    @Test
    public void aVastVideoClosedBeforeItsEndIsSkipped() throws Exception {
        // No companion: null content, zero size and no companion click URL.
        server.videoFile("clip.mp4", "a video".getBytes("UTF-8")).vastAd("skip", "clip.mp4", "http://example.test/shop",
                null, 0, 0, null);
        ActivityController<InterstitialActivity> controller = show("skip", HouseAds.vast(server.url()));
        // 3000 ms passes the first quartile at 2500 but not the midpoint at 5000.
        playing(controller).seekTo(3000);
        play("the first quartile", () -> server.pings.contains("/track/firstQuartile?unit=skip"));
        controller.get().onBackPressed();
        await("the close ping", () -> server.pings.contains("/track/close?unit=skip"));
        // Closed before its end, the video is reported as completed false, and no later quartile
        // or complete is pinged.
        assertEquals(Arrays.asList("loaded", "impression", "video started", "video completed false", "dismissed"),
                events.calls);
        assertEquals(Arrays.asList("start", "firstQuartile", "close"), pingedButTheImpression("skip"));
    }

    @Test
    public void aVastBodyThatFailsToParseGivesNoAdAndIsReported() throws Exception {
        // The body opens its elements and never closes them.
        server.vastBody("broken", "<VAST version=\"2.0\"><Ad><InLine>");
        WelreNexInterstitialAd ad = load("broken", HouseAds.vast(server.url()));
        // Only failed reaches the host, and the ad is not loaded.
        assertEquals(Arrays.asList("failed"), events.calls);
        assertTrue(!ad.isAdLoaded());
        await("the error report", () -> server.errors.size() == 1);
        // The report is named PropertiesDump; its details are URL-encoded and are decoded here
        // before the VAST_BODY entry is looked for.
        assertEquals("PropertiesDump", server.errors.get(0).getString("error"));
        assertTrue(java.net.URLDecoder.decode(server.errors.get(0).getString("details"), "UTF-8")
                .contains("VAST_BODY===<VAST version=\"2.0\"><Ad><InLine>"));
    }

    @Test
    @Config(instrumentedPackages = STOPWATCH)
    public void aVideoAdPlaysWithItsControlsUntilItEndsThenShowsItsImage() throws Exception {
        server.videoFile("film.mp4", "a video".getBytes("UTF-8")).videoAd("film", "film.mp4", null)
                .imageAd("film", "a picture".getBytes("UTF-8"), null);
        ActivityController<InterstitialActivity> controller = show("film", HouseAds.video(server.url(), "URL_VIDEO"));
        AdVideoView video = playing(controller);
        await("the impression ping", () -> server.pings.contains("/track/impression?unit=film"));
        View layout = (View) video.getParent();
        // The controls layout starts hidden.
        assertEquals(View.GONE, layout.findViewById(ViewIds.controlsLayout).getVisibility());
        // The button images are set some time after playback starts, so they are waited for and
        // not read at once.
        play("the play and mute images", () -> ((ImageButton) layout.findViewById(ViewIds.playPauseButton)).getDrawable() != null
                && ((ImageButton) layout.findViewById(ViewIds.muteButton)).getDrawable() != null);
        video.seekTo(7500);
        // 7500 of the 10000 ms duration is the 75 the bar must reach; the time text shows 0:07,
        // which drops the half second.
        play("the progress", () -> ((SeekBar) layout.findViewById(ViewIds.progressBar)).getProgress() == 75);
        assertEquals("0:07", ((TextView) layout.findViewById(ViewIds.timeText)).getText().toString());
        // Moves past the 30 s wait before the video ends.
        pastHalfAMinute();
        end(video);
        // After the video ends, the image ad takes its place as an HTML img tag in a WebView.
        play("the image", () -> find(controller.get().getWindow().getDecorView(), WebView.class) != null);
        WebView image = find(controller.get().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(image).getLastLoadDataWithBaseURL().data.contains("<img src='" + server.url() + "image?unit=film'/>"));
        assertEquals(null, find(controller.get().getWindow().getDecorView(), AdVideoView.class));
        // Without a click URL, a tap on the image opens nothing.
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        controller.get().onBackPressed();
        await("the dismissal", () -> events.count("dismissed") == 1);
        // This URL_VIDEO ad reports no video started or completed events to the host.
        assertEquals(Arrays.asList("loaded", "impression", "dismissed"), events.calls);
    }

    @Test
    @Config(instrumentedPackages = STOPWATCH)
    public void aCachedVideoAdReportsItsVideoPlayedToTheEnd() throws Exception {
        // CUSTOM_VIDEO with a click URL; the same served bytes are checked against the cached copy
        // below.
        server.videoFile("cached.mp4", "a video".getBytes("UTF-8")).videoAd("cached", "cached.mp4", "http://example.test/c");
        ActivityController<InterstitialActivity> controller = show("cached", HouseAds.video(server.url(), "CUSTOM_VIDEO"));
        AdVideoView video = playing(controller);
        // The view plays the cached file from its path, and that file holds exactly the bytes the
        // server sent.
        File cached = new File(Uri.parse(shadowOf(video).getVideoURIString()).getPath());
        assertEquals("a video", new String(Files.readAllBytes(cached.toPath()), "UTF-8"));
        pastHalfAMinute();
        end(video);
        play("the end", () -> events.count("video completed true") == 1);
        await("the impression ping", () -> server.pings.contains("/track/impression?unit=cached"));
        controller.get().onBackPressed();
        await("the dismissal", () -> events.count("dismissed") == 1);
        assertEquals(Arrays.asList("loaded", "impression", "video started", "video completed true", "dismissed"),
                events.calls);
        // The cached file is deleted by the time the ad is dismissed.
        assertTrue(!cached.exists());
    }

    @Test
    public void theMraidCommandsResizeWithinTheMeasuredLayoutVibrateOpenPagesAndTheCloseUrlEndsTheAd() throws Exception {
        server.htmlAd("cmd", "<p>Commands</p>", "http://example.test/cmd");
        // Click trackers stay off for MRAID in general but fire on open, and the given CLOSE_URL
        // ends the ad when the page loads it.
        ActivityController<InterstitialActivity> controller = show("cmd", HouseAds.mraid(server.url(),
                "DONT_FIRE_CLICK_TRACKERS_MRAID", "true", "FIRE_CLICK_TRACKERS_MRAID_ON_OPEN", "true",
                "VIDEO_CALLBACKS_SPECIAL", "true", "CLOSE_URL", server.url() + "close?unit=cmd"));
        WebView page = find(controller.get().getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(page).getWebViewClient();
        View layout = (View) page.getParent();
        // The resize checks need the layout's measured width, which exists only after layout.
        play("the layout", () -> layout.getWidth() > 0);
        // In pixels, so a resize 10 wider than this goes beyond the layout whatever the density.
        int width = layout.getWidth();
        // Beyond the screen with allowOffscreen=false: refused.
        client.shouldOverrideUrlLoading(page, "mraid://resize?width=" + (width + 10) + "&height=100&offsetX=0&offsetY=0"
                + "&allowOffscreen=false");
        // The refused resize leaves the page filling its parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, page.getLayoutParams().width);
        // Sizes are in dp: 200 by 100 becomes dpToPixels of each, and only after this does the
        // page report the resized state.
        client.shouldOverrideUrlLoading(page, "mraid://resize?width=200&height=100&offsetX=0&offsetY=0");
        play("the resized state", () -> PageKeepingWebView.scripts.contains("javascript:mraidbridge.setState(\"resized\")"));
        assertEquals(Arrays.asList(ViewMetrics.dpToPixels(200, app), ViewMetrics.dpToPixels(100, app)),
                Arrays.asList(page.getLayoutParams().width, page.getLayoutParams().height));
        // Offsets become the page's left and top margins, again turned from dp to pixels.
        client.shouldOverrideUrlLoading(page, "mraid://resize?width=200&height=100&offsetX=10&offsetY=20");
        ViewGroup.MarginLayoutParams moved = (ViewGroup.MarginLayoutParams) page.getLayoutParams();
        assertEquals(Arrays.asList(ViewMetrics.dpToPixels(10, app), ViewMetrics.dpToPixels(20, app)),
                Arrays.asList(moved.leftMargin, moved.topMargin));
        client.shouldOverrideUrlLoading(page, "mraid://expand");
        // Expanded, it resizes no more.
        client.shouldOverrideUrlLoading(page, "mraid://resize?width=50&height=50&offsetX=0&offsetY=0");
        // Once expanded, the 50 by 50 resize is ignored and the width stays at 200 dp.
        assertEquals(ViewMetrics.dpToPixels(200, app), page.getLayoutParams().width);

        client.shouldOverrideUrlLoading(page, "mraid://vibrate");
        // vibrate buzzes for 500 ms.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The open URL comes encoded and is decoded before it is started, so its query survives
        // whole; opening sends the click ping.
        client.shouldOverrideUrlLoading(page, "mraid://open?url=" + Uri.encode("http://example.test/cmd?a=1"));
        assertEquals("http://example.test/cmd?a=1", shadowOf(app).getNextStartedActivity().getDataString());
        await("the click ping", () -> server.pings.contains("/track/click?unit=cmd"));
        // The close URL is taken over by the client, which returns true, and it dismisses the ad.
        assertTrue(client.shouldOverrideUrlLoading(page, server.url() + "close?unit=cmd"));
        await("the dismissal", () -> events.count("dismissed") == 1);
        // With VIDEO_CALLBACKS_SPECIAL set, a video completion is noted before the dismissal
        // though no video played.
        assertEquals(Arrays.asList("loaded", "impression", "video completed true", "dismissed"), events.calls);
        assertEquals(Arrays.asList("impression", "click"), pinged("cmd"));
    }

    @Test
    public void aVastAudioAdPlaysThroughTheMediaPlayerUnderItsImageWhoseTapCompletesIt() throws Exception {
        String audio = server.url() + "video/tune.mp3";
        // Robolectric's MediaPlayer can prepare only a source it has info for: 4000 ms here, so
        // the audio ends after 4 s of main clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(4000, 0));
        String track = server.url() + "track/";
        // The image ad is the PNG from the server's assets, with a click URL.
        server.videoFile("tune.mp3", "a tune".getBytes("UTF-8")).imageAd("tune",
                Files.readAllBytes(new File(server.assets, "play_demo.png").toPath()), "http://example.test/tune");
        // The inline VAST has an impression, a complete tracker, a click-through with click
        // tracking, an audio media file and a static image for a non-linear creative.
        server.vastBody("tune", "<VAST version=\"2.0\"><Ad><InLine><Impression>" + track + "impression?unit=tune</Impression>"
                + "<Creatives><Creative><Linear><TrackingEvents><Tracking event=\"complete\">" + track + "complete?unit=tune"
                + "</Tracking></TrackingEvents><VideoClicks><ClickThrough>http://example.test/tune</ClickThrough>"
                + "<ClickTracking>" + track + "click?unit=tune</ClickTracking></VideoClicks><MediaFiles>"
                + "<MediaFile type=\"audio/mpeg\">" + audio + "</MediaFile></MediaFiles></Linear></Creative><Creative>"
                + "<NonLinearAds><NonLinear><StaticResource>" + server.url() + "image?unit=tune</StaticResource></NonLinear>"
                + "</NonLinearAds></Creative></Creatives></InLine></Ad></VAST>");
        ActivityController<InterstitialActivity> controller = show("tune", HouseAds.vast(server.url(),
                "CLICK_URL", track + "adClick?unit=tune"));
        // Waiting with play lets the 4 s of audio run to its end on the main clock.
        play("the complete ping", () -> server.pings.contains("/track/complete?unit=tune"));
        ImageView image = find(controller.get().getWindow().getDecorView(), ImageView.class);
        assertTrue(image.getDrawable() != null);
        // The tap on the image opens the click-through and sends the schema's CLICK_URL and the
        // VAST click tracker.
        image.performClick();
        assertEquals("http://example.test/tune", shadowOf(app).getNextStartedActivity().getDataString());
        // Drained, so every ping of the tap is in before the order is read.
        drained();
        controller.get().onBackPressed();
        await("the dismissal", () -> events.count("dismissed") == 1);
        assertEquals(Arrays.asList("loaded", "impression", "video completed true", "dismissed"), events.calls);
        // The tap's pings come in this order: adClick, then the VAST click tracker.
        assertEquals(Arrays.asList("complete", "adClick", "click"), pinged("tune"));
    }

    @Test
    @Config(instrumentedPackages = STOPWATCH)
    public void aLongVastAudioAdWithoutClickThroughsPlaysToItsEndThenShowsItsUnsizedCompanion() throws Exception {
        String audio = server.url() + "video/long.mp3";
        // 40000 ms of audio, longer than the engine's 30 s wait for a start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(40000, 0));
        String track = server.url() + "track/";
        server.videoFile("long.mp3", "a tune".getBytes("UTF-8")).imageAd("long",
                Files.readAllBytes(new File(server.assets, "play_demo.png").toPath()), null);
        server.vastBody("long", "<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear><TrackingEvents>"
                + "<Tracking event=\"start\">" + track + "start?unit=long</Tracking><Tracking event=\"complete\">" + track
                + "complete?unit=long</Tracking></TrackingEvents><MediaFiles><MediaFile type=\"audio/mpeg\">" + audio
                + "</MediaFile></MediaFiles></Linear></Creative><Creative><NonLinearAds><NonLinear><StaticResource>"
                + server.url() + "image?unit=long</StaticResource></NonLinear></NonLinearAds></Creative></Creatives>"
                + "<CompanionAds><Companion><IFrameResource>" + server.url() + "companion?unit=long</IFrameResource>"
                + "</Companion></CompanionAds></InLine></Ad></VAST>");
        ActivityController<InterstitialActivity> controller = show("long", HouseAds.vast(server.url()));
        View screen = controller.get().getWindow().getDecorView();
        // The start ping comes while the main clock is still far from the audio's end.
        play("the start ping", () -> server.pings.contains("/track/start?unit=long"));
        play("the image", () -> find(screen, ImageView.class) != null && find(screen, ImageView.class).getDrawable() != null);
        // Without a click-through, a tap on the image opens nothing.
        find(screen, ImageView.class).performClick();
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        // It plays on past the engine's 30 s wait for its start, to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        play("the complete ping", () -> server.pings.contains("/track/complete?unit=long"));
        play("the companion", () -> find(screen, WebView.class) != null);
        // The companion has no size and loads from its iframe URL.
        assertEquals(server.url() + "companion?unit=long", shadowOf(find(screen, WebView.class)).getLastLoadedUrl());
        // Nor does a tap on the companion, which has none either.
        find(screen, WebView.class).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void anMraidCreativesCommandsCountNoClickButItsOpenDoes() throws Exception {
        server.htmlAd("taps", "<p>Taps</p>", "http://example.test/taps");
        // Default MRAID options, unlike the command test above.
        ActivityController<InterstitialActivity> controller = show("taps", HouseAds.mraid(server.url()));
        await("the impression ping", () -> server.pings.contains("/track/impression?unit=taps"));
        WebView page = find(controller.get().getWindow().getDecorView(), WebView.class);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // The resize sends no click ping.
        client.shouldOverrideUrlLoading(page, "mraid://resize?width=200&height=100&offsetX=0&offsetY=0");
        // The open sends the click ping and starts the page.
        client.shouldOverrideUrlLoading(page, "mraid://open?url=" + Uri.encode("http://example.test/taps"));
        assertEquals("http://example.test/taps", shadowOf(app).getNextStartedActivity().getDataString());
        // Drained, so a click sent late by the resize would be counted too.
        drained();
        assertEquals(Arrays.asList("impression", "click"), pinged("taps"));
    }

    @Test
    public void theMraidEngineTellsOfItsCloseOnceAndOfItsFailure() throws Exception {
        // The interstitial's listeners let neither reach the host: the engine gets listeners that note them.
        List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // A context of its own, whose single-thread executor runs the engine's work.
        AdContext context = new AdContext(app, Executors.newSingleThreadExecutor());
        // The engine gets its HTML inline from WEBVIEW_CONTENT, with no server ad.
        RenderEngine engine = context.createMraidEngine(context, props("WEBVIEW_CONTENT", "<p>Ad</p>"),
                noting(AdEventListener.class, calls));
        engine.load(noting(SolicitListener.class, calls));
        // Loading creates the page, which registers its bridge.
        WebView page = PageKeepingWebView.pages.get(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://close");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mraid://fail");
        // The calls of both listeners go into one list, in the order they were made.
        assertEquals(Arrays.asList("onAdLoaded", "onDismissed", "onError"), calls);
    }

    /** A listener of that type that notes the name of each method called on it. */
    private static <T> T noting(Class<T> type, List<String> calls) {
        // Every method returns null, so only listeners whose methods return void or an object fit:
        // a proxy that returns null for a primitive return type throws NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            calls.add(method.getName());
            return null;
        }));
    }

    @Test
    public void theVideoEnginesRefuseAnAdWithoutABodyOrAVideo() throws Exception {
        // No executor: these engines are refused or built at once, with nothing to run.
        AdContext context = new AdContext(app, null);
        String media = "<MediaFiles><MediaFile type=\"video/mp4\">" + server.url() + "video/a.mp4</MediaFile></MediaFiles>";
        // A blank body is refused before any parsing.
        assertEquals("ERROR getting vast body", refused(() -> context.createVastEngine(context, props("VAST_BODY", " "), null)));
        // A body that is not VAST fails the parse.
        assertEquals("ERROR parsing vast ad", refused(() -> context.createVastEngine(context, props("VAST_BODY", "<html/>"), null)));
        // VAST with no media file parses, but gives no ad URL.
        assertEquals("Failed to get ad URL", refused(() -> context.createVastEngine(context,
                props("VAST_BODY", "<VAST><Ad><InLine/></Ad></VAST>"), null)));
        // The body's escapes are undone before it is read.
        assertEquals("ERROR parsing vast ad", refused(() -> context.createVastEngine(context,
                props("VAST_BODY", "<VAST>\\n" + media.replace("\"", "\\\"") + "</VAST>"), null)));
        // With REPLACE_NEWLINES and REMOVE_FORWARDSLASHES set, the same escaped body builds an
        // engine, so refused returns null.
        assertEquals(null, refused(() -> context.createVastEngine(context, props("VAST_BODY", "<VAST>\\n"
                + media.replace("\"", "\\\"") + "</VAST>", "REPLACE_NEWLINES", "true", "REMOVE_FORWARDSLASHES", "true"), null)));
        // A video engine with no properties fails the parse.
        assertEquals("ERROR parsing video ad", refused(() -> context.createVideoEngine(context, props(), null)));
        // A blank URL_PROPERTY gives no ad URL.
        assertEquals("Failed to get ad URL", refused(() -> context.createVideoEngine(context, props("URL_PROPERTY", " "), null)));
    }

    // Takes keys and values in turn: props("A", "1", "B", "2") gives {A=1, B=2}. A later key
    // replaces an earlier one, and an odd count throws ArrayIndexOutOfBoundsException at the last
    // key.
    private static Map<String, String> props(String... pairs) {
        Map<String, String> props = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            props.put(pairs[i], pairs[i + 1]);
        }
        return props;
    }

    /** The message of the engine's refusal, or null when it is built. */
    private static String refused(Callable<Object> engine) throws Exception {
        // Only AdException counts as a refusal; any other exception fails the test.
        try {
            engine.call();
            return null;
        } catch (AdException e) {
            return e.getMessage();
        }
    }

    @Test
    public void aTapOnACachedVideoCountsOnlyOnceItHasPlayedWithClickAfterComplete() throws Exception {
        server.videoFile("tap.mp4", "a video".getBytes("UTF-8")).videoAd("tap", "tap.mp4", "http://example.test/tap");
        // CUSTOM_VIDEO with CLICK_AFTER_COMPLETE set.
        ActivityController<InterstitialActivity> controller = show("tap", HouseAds.video(server.url(), "CUSTOM_VIDEO",
                "CLICK_AFTER_COMPLETE", "true"));
        AdVideoView video = playing(controller);
        // A tap during playback opens nothing and sends no click ping.
        tap(video);
        end(video);
        play("the end", () -> events.count("video completed true") == 1);
        assertEquals(null, shadowOf(app).peekNextStartedActivity());
        assertTrue(!server.pings.contains("/track/click?unit=tap"));
        // Once the video has completed, the same tap opens the click URL and sends the click ping.
        tap(video);
        play("the click URL", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("http://example.test/tap", shadowOf(app).getNextStartedActivity().getDataString());
        await("the click ping", () -> server.pings.contains("/track/click?unit=tap"));
    }

    private static void tap(View view) {
        // A down event alone, at (1, 1), is the tap these videos answer.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /**
     * The trackers of the unit pinged, by name, less its impression, which goes out on the ad's pool
     * while its playback's trackers go out on a thread of their own, so the two are in no set order.
     */
    private List<String> pingedButTheImpression(String unit) {
        List<String> names = pinged(unit);
        // remove takes out only the first impression and fails the test when none was pinged.
        assertTrue(names.remove("impression"));
        return names;
    }

    /** The trackers of the unit pinged, by name, in the order of their pings. */
    private List<String> pinged(String unit) {
        List<String> names = new ArrayList<String>();
        // A copy, since the server may add pings while the list is walked.
        for (String ping : new ArrayList<String>(server.pings)) {
            if (ping.endsWith("?unit=" + unit)) {
                // The name is the text between "/track/" and "?": "/track/midpoint?unit=vast"
                // gives "midpoint". Drain markers carry no "?unit=" and are skipped.
                names.add(ping.substring("/track/".length(), ping.indexOf('?')));
            }
        }
        return names;
    }
}
