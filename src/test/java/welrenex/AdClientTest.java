/*
 * Tests the ad client against a local WelrenexServer. The client side covers config fetched, saved
 * and read back after a simulated process restart, events queued while the server is down and sent
 * in one numbered batch, and network-change listening across start and stop. Helper tests cover
 * CoalescingExecutor, the HTTP helpers and the IP lookup. Each test resets the engine, starts the
 * server, points AdContext at it and builds a cached thread pool shared by the client and the
 * tests. Most tests first call ready(), so a late config reply cannot disturb later request
 * counts. restart() stops the pool and waits for the GC to drop the client, so the next client
 * must load from disk.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import welrenex.server.WelrenexServer;

@RunWith(RobolectricTestRunner.class)
public class AdClientTest {

    /**
     * Started fresh in setUp and stopped in tearDown; several tests also stop and restart it to
     * simulate outages.
     */
    private WelrenexServer server;
    /**
     * Kept as a ThreadPoolExecutor so ready() can check getActiveCount; restart() replaces it with
     * a new pool.
     */
    private ThreadPoolExecutor pool;
    private AdContext context;

    @Before
    public void setUp() throws Exception {
        AdTestSupport.resetEngine(); // no ad client of an earlier test runs on
        server = new WelrenexServer().start();
        AdContext.setServerUrl(server.url());
        // A cached pool grows on demand, so client work and the test's own submitted tasks never
        // wait for a free thread.
        pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        context = new AdContext(RuntimeEnvironment.getApplication(), pool);
    }

    @After
    public void tearDown() {
        // shutdownNow interrupts the client's threads before the server goes away under them.
        pool.shutdownNow();
        server.stop();
    }

    /**
     * Polls every 20 ms for up to 10 seconds; unlike a looper-pumping wait, it leaves main-looper
     * work to the caller's condition.
     */
    static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private AdClient client(String appId) throws Exception {
        // The factory hands back the same client for the same app id, as fetchConfig and the
        // concurrent-factory test assert.
        return new ClientFactory(context, pool).getAdClient(appId, "undefined");
    }

    @Test
    public void clientFetchesItsConfigAndReadsItBackFromDiskAfterARestart() throws Exception {
        // Three sources are set up here; assertSettings expects them back ordered 102, 101, 103,
        // not in this order.
        server.config("7", true, 5, 60, false, "http://assets.test/a/", "home-1,home-2", true)
                .source(11, 101, "APP_ID=a1;UNIT=u1", 2, 1, 10, "1,2")
                .source(12, 102, "APP_ID=a2", 1, 1, 20, "2")
                .source(13, 103, "ZONE=z3", 3, 2, 5, "3,1");
        // The first client must be unreachable before the second is built, so nothing can come
        // from its memory.
        restart(fetchConfig("app-config"));
        int asked = server.configRequests.size();
        AdClient again = client("app-config");
        // The restarted client has the full settings at once, from what the first one saved.
        assertSettings(again.getSettings());
        // Waiting a moment shows that the restarted client sent no new config request of its own.
        Thread.sleep(200);
        assertEquals(asked, server.configRequests.size());
    }

    /** Gets a client, checks the config it fetched and saved, and lets it go. */
    private WeakReference<AdClient> fetchConfig(String appId) throws Exception {
        final AdClientImpl client = ready(appId);
        // Asking again for the same app id returns the client already made.
        assertSame(client, client(appId));
        // The "postitial-initialized" store entry is the sign that the fetched config has been
        // written out.
        await("the saved config", () -> "true".equals(client.getStore().get("postitial-initialized")));
        assertSettings(client.getSettings());
        assertEquals(appId, server.configRequests.get(0).getString("key"));
        // The first request carries deviceId "0"; the "device-1" in the settings comes back from
        // the server.
        assertEquals("0", server.configRequests.get(0).getString("deviceId"));
        return new WeakReference<AdClient>(client);
    }

    /** Ends the client's threads and lets the client go, as the end of the app's process does. */
    private void restart(WeakReference<AdClient> client) throws Exception {
        pool.shutdownNow();
        // The assertion fails if the client's threads do not end within 5 seconds.
        assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        await("the first client to be let go", () -> {
            // GC runs on every poll until the weak reference clears, i.e. nothing holds the first
            // client any more.
            System.gc();
            return client.get() == null;
        });
        pool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        // The new context uses the new pool, so the next client built starts with no threads from
        // the old one.
        context = new AdContext(RuntimeEnvironment.getApplication(), pool);
    }

    private AdClientImpl ready(String appId) throws Exception {
        final AdClientImpl client = (AdClientImpl) client(appId);
        // isInitialized turns true once the first config answer has been read.
        await("the config", () -> client.getSettings().isInitialized());
        // A new client asks for its config twice (once from its pool); the second ask may come after the first answer.
        await("the config runner", () -> pool.getActiveCount() == 0 && !client.configRunner.isBusy()
                && !client.configRunner.hasPending());
        return client;
    }

    private WelrenexServer oneSource(boolean logEventDisabled) {
        // One source, id 11 with partner id 101 and priorities "1,2"; the caller chooses whether
        // log events are disabled.
        return server.config("7", true, 5, 60, logEventDisabled, "http://assets.test/a/", "", false)
                .source(11, 101, "APP_ID=a1", 1, 1, 10, "1,2");
    }

    private static JSONObject values(JSONArray events, int i) throws Exception {
        return events.getJSONObject(i).getJSONObject("values");
    }

    @Test
    public void eventsWaitWhileTheServerIsDownAndGoOutInOneBatchOnceItIsUp() throws Exception {
        oneSource(false);
        final AdClientImpl client = ready("app-events");
        // The config is already in, so from here only event sends hit the stopped server.
        server.stop();
        client.logImpression(client.getSettings().getNamedType("11"), 4, AdEvent.INTERSTITIAL, "cv-1", 3);
        client.logListEvent(Arrays.asList(2, 1), AdEvent.BANNER);
        client.logRequested(AdEvent.INTERSTITIAL);
        // After the failed send the runner is idle but still holds the three events.
        await("the failed send", () -> !client.eventRunner.isBusy());
        assertTrue(client.eventRunner.hasPending());

        server.start();
        // A fourth event after the server is back sends everything at once.
        client.logRequested(AdEvent.AFTER_EXIT_HOME);
        await("the batch", () -> !client.eventRunner.hasPending() && !client.eventRunner.isBusy());
        assertEquals(1, server.batches.size());
        JSONObject batch = server.batches.get(0);
        assertEquals("app-events", batch.getString("apiKey"));
        assertEquals("7", batch.getString("configVersion"));
        assertEquals("device-1", batch.getString("deviceId"));
        JSONArray events = batch.getJSONArray("events");
        // All four events arrive in one batch, numbered 1 to 4 in the order they were logged.
        assertEquals(4, events.length());
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, events.getJSONObject(i).getInt("sequence"));
        }
        assertEquals(ImpressionJobFactory.TYPE_ID, events.getJSONObject(0).getInt("typeId"));
        assertEquals("cv-1", events.getJSONObject(0).getString("cv"));
        assertEquals(3, events.getJSONObject(0).getInt("pi"));
        // The impression takes its partner id and priority list from source 11, its AdTypeId from
        // the second argument, and trigger "1" from INTERSTITIAL.
        assertEquals("101", values(events, 0).getString("PartnerAdSourceId"));
        assertEquals("1", values(events, 0).getString("AdTriggeringEventId"));
        assertEquals("4", values(events, 0).getString("AdTypeId"));
        assertEquals("1,2", values(events, 0).getString("AdTypePriorityList"));
        assertEquals(SuitableJobFactory.TYPE_ID, events.getJSONObject(1).getInt("typeId"));
        // A list event keeps the priorities as given, 2 then 1, and BANNER becomes trigger "2".
        assertEquals("2,1", values(events, 1).getString("AdTypePriorityList"));
        assertEquals("2", values(events, 1).getString("AdTriggeringEventId"));
        assertEquals(1, events.getJSONObject(2).getInt("typeId"));
        assertEquals("1", values(events, 2).getString("AdTriggeringEventId"));
        // AFTER_EXIT_HOME becomes trigger "3".
        assertEquals("3", values(events, 3).getString("AdTriggeringEventId"));
    }

    @Test
    public void withLogEventsDisabledNothingIsQueuedAndARequestAsksForTheConfigAgain() throws Exception {
        // With log events disabled, the impression and list event are not queued, and logRequested
        // sends a fresh config request, now with deviceId "device-1".
        oneSource(true);
        AdClientImpl client = ready("app-quiet");
        client.logImpression(client.getSettings().getNamedType("11"), 4, AdEvent.INTERSTITIAL, "cv-1", 3);
        client.logListEvent(Arrays.asList(2, 1), AdEvent.BANNER);
        final int asked = server.configRequests.size();
        client.logRequested(AdEvent.INTERSTITIAL);
        await("another config request", () -> server.configRequests.size() == asked + 1);
        assertEquals("device-1", server.configRequests.get(asked).getString("deviceId"));
        assertFalse(client.eventRunner.hasPending());
        assertTrue(server.batches.isEmpty());
    }

    @Test
    public void resumeListensForNetworkChangesWhichKickTheRunnersUntilTheClientStops() throws Exception {
        oneSource(false);
        final AdClientImpl client = ready("app-network");
        // resume() posts the registration of a connectivity receiver to the main looper, so the
        // wait idles it until the receiver exists.
        client.resume();
        await("the network listener", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return networkListeners() == 1;
        });
        client.logImpression(client.getSettings().getNamedType("11"), 4, AdEvent.INTERSTITIAL, "cv-1", 3);
        // Logging alone sends nothing here; the broadcast from networkChange is what makes the
        // event runner send.
        assertTrue(server.batches.isEmpty());
        networkChange();
        await("the batch", () -> server.batches.size() == 1 && !client.eventRunner.hasPending());

        final List<Boolean> stopped = new CopyOnWriteArrayList<Boolean>();
        // start with a callback ends with the client stopped: started, stopping and
        // eventRunner.running all turn false, and the callback gets true exactly once.
        client.start(done -> {
            stopped.add(done);
            return null;
        });
        await("the stop", () -> !client.started && !client.stopping && !client.eventRunner.running);
        assertEquals(Arrays.asList(true), stopped);
        shadowOf(Looper.getMainLooper()).idle();
        // Removal of the receiver is posted to the main looper, which is why it is idled first.
        assertEquals(0, networkListeners());
        client.logImpression(client.getSettings().getNamedType("11"), 4, AdEvent.INTERSTITIAL, "cv-2", 3);
        networkChange();
        client.logRequested(AdEvent.INTERSTITIAL);
        Thread.sleep(300);
        // While stopped, neither the broadcast nor new events trigger a send; the batch count
        // stays at 1.
        assertEquals(1, server.batches.size());

        client.resume();
        // A second resume sends the events kept while stopped as the second batch.
        await("the events kept while stopped", () -> server.batches.size() == 2 && !client.eventRunner.hasPending());
    }

    @Test
    public void aResumeDuringTheStopDelayStartsTheClientAgainAfterTheShutdown() throws Exception {
        oneSource(false);
        final AdClientImpl client = ready("app-restart-stop");
        client.resume();
        await("the start", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return networkListeners() == 1;
        });
        // Kept so the test can tell the listener registered after the restart from this first one.
        BroadcastReceiver first = receivers().get(0);
        client.logImpression(client.getSettings().getNamedType("11"), 4, AdEvent.INTERSTITIAL, "cv-1", 3);
        server.eventDelayMillis = 1000; // the shutdown's last send takes a while
        client.start(null);
        client.resume();
        // The shutdown posts the listener's removal; after it the client runs again and posts a new listener.
        await("the shutdown", () -> !shadowOf(Looper.getMainLooper()).isIdle() && !client.stopping
                && client.eventRunner.running);
        // After the shutdown the client runs again and registers a different receiver; started is
        // still true.
        await("the new listener", () -> {
            shadowOf(Looper.getMainLooper()).idle();
            return networkListeners() == 1 && receivers().get(0) != first;
        });
        assertTrue(client.started);
    }

    @Test
    public void queuedEventsAndTheSequenceSurviveARestart() throws Exception {
        oneSource(false);
        // The events and the sequence counter were saved before the restart and are loaded by the
        // next client.
        restart(queueWhileDown("app-kept"));
        server.start();
        final AdClientImpl again = (AdClientImpl) client("app-kept");
        again.logRequested(AdEvent.BANNER);
        await("the batch", () -> server.batches.size() == 1 && !again.eventRunner.hasPending());
        JSONArray events = server.batches.get(0).getJSONArray("events");
        // Two events from before the restart plus the new BANNER one make three.
        assertEquals(3, events.length());
        assertEquals("101", values(events, 0).getString("PartnerAdSourceId"));
        // The impression still carries source id "11" and partner id 101 after being read back
        // from disk.
        assertEquals("11", values(events, 0).getString("AdSourceId"));
        assertEquals("1,2", values(events, 0).getString("AdTypePriorityList"));
        assertEquals("2", values(events, 2).getString("AdTriggeringEventId"));
        // The sequence continues from the saved "2", so the new event is number 3.
        assertEquals(3, events.getJSONObject(2).getInt("sequence"));
    }

    private WeakReference<AdClient> queueWhileDown(String appId) throws Exception {
        final AdClientImpl client = ready(appId);
        server.stop();
        client.logImpression(client.getSettings().getNamedType("11"), 4, AdEvent.INTERSTITIAL, "cv-1", 3);
        client.logRequested(AdEvent.INTERSTITIAL);
        await("the failed send", () -> !client.eventRunner.isBusy() && client.eventRunner.hasPending());
        // The sequence reaches "2" in the store once both events have been numbered.
        await("the saved sequence", () -> "2".equals(client.getStore().get("postitial-logevent-sequence")));
        return new WeakReference<AdClient>(client);
    }

    @Test
    public void aBatchLoggedUnderAnOldConfigVersionGetsTheNewConfigBack() throws Exception {
        oneSource(false);
        final AdClientImpl client = ready("app-push");
        // The server now holds version "8" with ads off and adsDay 9, while the client still runs
        // on "7".
        server.config("8", false, 9, 30, false, "http://assets.test/b/", "", false);
        client.logRequested(AdEvent.INTERSTITIAL);
        // Sending an event tagged with the old version brings the new config back, and the client
        // adopts it.
        await("the new config", () -> "8".equals(client.getSettings().getConfigVersion()));
        assertFalse(client.getSettings().isAdsEnabled());
        assertEquals(9, client.getSettings().getAdsDay());
    }

    @Test
    public void aConfigTheClientCannotReadIsAskedForAgainAndTheRequestKept() throws Exception {
        // No config is set up on the server for this app; the client keeps asking and never counts
        // itself initialised.
        final AdClientImpl client = (AdClientImpl) client("app-unreadable");
        await("the second try", () -> server.configRequests.size() >= 2 && !client.configRunner.isBusy());
        // The first request has call "2", and the retry has call "0".
        assertEquals("2", server.configRequests.get(0).getString("call"));
        assertEquals("0", server.configRequests.get(1).getString("call"));
        assertFalse(client.getSettings().isInitialized());
        // The unanswered config request is kept pending, not dropped.
        assertTrue(client.configRunner.hasPending());
    }

    @Test
    public void aStoredRetrievedEventKeepsItsSourceId() throws Exception {
        AdConfig4 source = new AdConfig4(11, 101, "APP_ID=a1", 1, 30, Arrays.asList(1, 2), 0, 100, 50, false, 1, 10);
        EventJsonConverter converter = new EventJsonConverter();
        // The last argument, the source id "11", must survive encoding and decoding.
        Object stored = converter.encode(new RetrievedEvent(source, 0, 1, 4, 3, "cv-1", "11"));
        assertEquals("11", ((RetrievedEvent) converter.decode(stored)).getSourceId());
    }

    @Test
    public void twoFactoriesAskingAtOnceGetOneClient() throws Exception {
        final CyclicBarrier together = new CyclicBarrier(2);
        Callable<AdClient> ask = () -> {
            // The barrier releases both threads together, so the two factories ask for the same
            // app id at the same moment.
            together.await();
            return client("app-twice");
        };
        Future<AdClient> other = pool.submit(ask);
        assertSame(ask.call(), other.get());
    }

    @Test
    public void aCoalescingExecutorRunsEachTaskOnceAndOfTheWaitingOnesOnlyTheNewest() throws Exception {
        // While task A blocks on the latch, B and C queue up; C replaces B, so B never runs.
        CoalescingExecutor executor = new CoalescingExecutor(pool);
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> ran = new CopyOnWriteArrayList<String>();
        executor.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                return;
            }
            ran.add("A");
        });
        executor.execute(() -> ran.add("B"));
        executor.execute(() -> ran.add("C"));
        Thread.sleep(200); // whatever was posted to the pool has started
        release.countDown();
        await("the newest task", () -> ran.contains("C"));
        Thread.sleep(100);
        // After a pause for any stray task, exactly A then C have run.
        assertEquals(Arrays.asList("A", "C"), ran);
    }

    @Test
    public void httpHelpersDecodeWholeCharactersEndAClosedStreamAndReportA401() throws Exception {
        // 4095 ASCII characters followed by é, whose two UTF-8 bytes sit at offsets 4095 and 4096;
        // the decoded text must equal the input.
        String text = new String(new char[4095]).replace('\0', 'a') + "\u00e9";
        assertEquals(text, HttpHelper.readStream(new ByteArrayInputStream(text.getBytes("UTF-8"))));

        InputStream in = WebUtil.openStream(new URL(server.url() + "ip"), new HashMap<String, String>());
        in.close();
        // Reading a closed stream gives -1 rather than throwing.
        assertEquals(-1, in.read());

        // A separate JDK HttpServer on a free port answers every request with 401 and no body.
        HttpServer denying = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        denying.createContext("/", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        denying.start();
        try {
            // fetchString must turn the 401 into UnauthorizedException; any other outcome fails
            // the test.
            WebUtil.fetchString(new URL("http://127.0.0.1:" + denying.getAddress().getPort() + "/"), new HashMap<String, String>());
            fail("no UnauthorizedException");
        } catch (UnauthorizedException expected) {
        } finally {
            denying.stop(0);
        }
    }

    @Test
    public void publicIpLookupGivesNothingWithoutNetworkAndTheCallersAddressOnceThereIsOne() throws Exception {
        // Binding and then closing a socket yields a port nothing listens on, so any proxied
        // request fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        try {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            AdInitializer.refreshIpAddress(false);
            // With the proxy unreachable, both the direct refresh and the scheduled one leave the
            // address empty.
            assertEquals("", AdInitializer.getIpAddress());
            AdInitializer.scheduleIpRefresh();
            assertEquals("", AdInitializer.getIpAddress());

            // Through the WelrenexServer as proxy, the lookup returns the caller's address,
            // 127.0.0.1.
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            AdInitializer.scheduleIpRefresh();
            assertEquals("127.0.0.1", AdInitializer.getIpAddress());
            AdInitializer.scheduleIpRefresh();
            // The later refresh made no new lookup, since only one was recorded.
            assertEquals(Arrays.asList("checkip.amazonaws.com"), server.ipLookups);
        } finally {
            // Cleared in finally so later tests are not routed through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private static int networkListeners() {
        return receivers().size();
    }

    /**
     * Counts the receivers Robolectric has registered for connectivity changes, i.e. the client's
     * network listeners.
     */
    private static List<BroadcastReceiver> receivers() {
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static void networkChange() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper makes the receivers handle the broadcast before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * These expected values come from the config set up in the first test; deviceId "device-1" is
     * the one the server assigns.
     */
    private static void assertSettings(ClientSettings settings) {
        assertTrue(settings.isInitialized());
        assertTrue(settings.isAdsEnabled());
        assertEquals(5, settings.getAdsDay());
        assertEquals(60, settings.getInterval());
        assertFalse(settings.isLogEventDisabled());
        assertEquals("http://assets.test/a/", settings.getAssets());
        assertEquals("7", settings.getConfigVersion());
        assertEquals("device-1", settings.getDeviceId());
        List<AdConfig4> sources = settings.getNamedTypes();
        assertEquals(3, sources.size());
        assertEquals(102, sources.get(0).getPartnerAdSourceId());
        assertEquals(101, sources.get(1).getPartnerAdSourceId());
        assertEquals(103, sources.get(2).getPartnerAdSourceId());
        // Sources are looked up by their id as a string; source 13 has group 2, weight 5 and
        // priorities 3 then 1.
        AdConfig4 third = settings.getNamedType("13");
        assertEquals("ZONE=z3", third.getPartnerAdSourceAccountId());
        assertEquals(2, third.getGroupId());
        assertEquals(5, third.getGroupWeight());
        assertEquals(java.util.Arrays.asList(3, 1), third.getAdTypePriorities());
        assertEquals(50, third.getSubsequentPercentage());
    }
}
