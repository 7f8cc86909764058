/*
 * Tests how one waterfall load picks an ad from the sources in the client settings. Each test
 * builds sources with `source`, registers fake modules by name in `modules`, and runs `load`,
 * which builds a new tracker and a `WaterfallLoader` over those sources. The modules record what
 * they are asked, so a test can check which sources ran and with which ad types. The shared
 * `store` outlives each load within a test, so what one load saves is seen by the next.
 */
package welrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrenex.postitial.loader.LoadedAd;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welrenex.AdTestSupport.Ad;
import welrenex.AdTestSupport.Module;
import welrenex.server.WelrenexServer;

/** The waterfall of one load (WaterfallLoader) over the sources of the client settings. */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    /**
     * Started in `setUp` and stopped in `tearDown`, so each test gets its own server.
     */
    private WelrenexServer server;
    private ExecutorService pool;
    /**
     * Fake ad modules keyed by the name a source gives after `MODULE=`; a name with no entry
     * leaves its source without a loader.
     */
    private final Map<String, AdSourceLoader> modules = new HashMap<String, AdSourceLoader>();
    /**
     * Given to both the settings and every tracker, so a skip saved during one `load` is still
     * there for the next `load` in the same test.
     */
    private final Cache<String, Serializable> store = new MemoryCache<String, Serializable>();
    private ClientSettings settings;
    private AdTerminationTracker tracker;

    @Before
    public void setUp() throws Exception {
        server = new WelrenexServer().start();
        AdTestSupport.useServer(server);
        // A cached pool, so a module that sleeps holds its own thread and never delays other
        // sources.
        pool = Executors.newCachedThreadPool();
        settings = new ClientSettings(true, "1", "device-1", store, true, 60, 5, false, "", pool, "", false);
    }

    @After
    public void tearDown() {
        // `shutdownNow` interrupts modules still sleeping, which then return null from `loadAd`.
        pool.shutdownNow();
        AdTestSupport.stopServer(server);
    }

    /**
     * Builds a source whose second id is `100 + id`, with the given group, weight, and first and
     * subsequent percentages. `codes` is a comma list of ad-type codes; "99,3,8,10" becomes [99,
     * 3, 8, 10], and a non-numeric code throws `NumberFormatException`.
     */
    private static AdConfig4 source(int id, String params, int group, int weight, String codes, int first, int subsequent) {
        java.util.List<Integer> types = new java.util.ArrayList<Integer>();
        for (String code : codes.split(",")) {
            types.add(Integer.valueOf(code));
        }
        return new AdConfig4(id, 100 + id, params, id, 30, types, 1, first, subsequent, false, group, weight);
    }

    private AdLoadResult load(AdConfig4... sources) throws Exception {
        // Replaces the sources in the settings on every call, so each load sees only the sources
        // it is given.
        settings.setNamedTypes(Arrays.asList(sources));
        // A new tracker for each load, reading and writing the same `store`; tests read its state
        // through the `tracker` field after a load.
        tracker = new AdTerminationTracker(settings, store, pool);
        // Resolves each source's module through `modules` at the moment the loader asks for it, so
        // modules added after the sources are built are still found.
        ValueSource<AdConfig4, ConfigProvider> registry = new AbstractValueSource<AdConfig4, ConfigProvider>() {
            @Override
            public ConfigProvider load(final AdConfig4 config) {
                return new ConfigProvider() {
                    @Override
                    public AdSourceLoader getLoader() {
                        return modules.get(config.getModuleName());
                    }
                };
            }
        };
        LoadRequestListener ignored = new LoadRequestListener() {
            @Override
            public void onGiveUp() {
            }
        };
        // The give-up listener does nothing and the extra parameters map is empty. The result is
        // whatever the waterfall returns: a `LoadedAd`, a `NoAdResult`, or an `AdLoadException`
        // thrown.
        return new WaterfallLoader(new AdContext(RuntimeEnvironment.getApplication(), pool), ignored, settings, tracker,
                registry, new HashMap<String, String>()).load();
    }

    /**
     * Group 1 (sources 3 and 4) runs before group 2 even though its weights are larger. Source 3
     * has no fill and source 4 names no module, so group 2 decides, and the heavier source 2
     * (weight 9) beats source 1 (weight 5).
     */
    @Test
    public void groupsRunInAscendingOrderAndTheHeaviestFilledSourceOfAGroupWins() throws Exception {
        Ad light = new Ad(RuntimeEnvironment.getApplication(), false);
        Ad heavy = new Ad(RuntimeEnvironment.getApplication(), false);
        Module empty = Module.empty();
        modules.put("light", Module.fills(light));
        modules.put("heavy", Module.fills(heavy));
        modules.put("empty", empty);
        AdConfig4 heavySource = source(2, "MODULE=heavy", 2, 9, "8", 100, 100);
        AdLoadResult result = load(source(1, "MODULE=light", 2, 5, "8", 100, 100), heavySource,
                source(3, "MODULE=empty", 1, 50, "8", 100, 100), source(4, "MODULE=unknown", 1, 60, "8", 100, 100));
        assertSame(heavySource, ((LoadedAd) result).getTerminationType());
        assertSame(heavy, ((LoadedAd) result).getRefreshedAd());
        assertEquals(8, ((LoadedAd) result).getAdType());
        // The empty module was asked exactly once, for the single code 8, which shows group 1 was
        // tried.
        assertEquals("the lower group ran first", 1, empty.types.size());

        // When every source comes back empty, the load gives a `NoAdResult`, not an exception.
        assertTrue(load(source(3, "MODULE=empty", 1, 50, "8", 100, 100)) instanceof NoAdResult);
    }

    /**
     * The slow module sleeps 3000 ms but its source allows 500 ms, so the load waits at least 500
     * ms for the heavier source, then settles for the light ad well before 3000 ms.
     */
    @Test
    public void aHeavierSourceStillLoadingIsAwaitedUntilItsTimeout() throws Exception {
        Ad light = new Ad(RuntimeEnvironment.getApplication(), false);
        Ad heavy = new Ad(RuntimeEnvironment.getApplication(), false);
        modules.put("light", Module.fills(light));
        modules.put("slow", new Module(3000, heavy));
        modules.put("quick", new Module(300, heavy));
        long start = System.currentTimeMillis();
        AdLoadResult result = load(source(1, "MODULE=light", 1, 1, "8", 100, 100),
                source(2, "MODULE=slow;LOAD_TIMEOUT_MS=500", 1, 9, "8", 100, 100));
        long took = System.currentTimeMillis() - start;
        assertSame(light, ((LoadedAd) result).getRefreshedAd());
        assertTrue("waited " + took, took >= 500 && took < 3000);

        // With a 2000 ms timeout, the 300 ms module answers in time, and its heavier source wins.
        result = load(source(1, "MODULE=light", 1, 1, "8", 100, 100),
                source(2, "MODULE=quick;LOAD_TIMEOUT_MS=2000", 1, 9, "8", 100, 100));
        assertSame(heavy, ((LoadedAd) result).getRefreshedAd());
    }

    @Test
    public void aSourceTriesItsAdTypeCodesInTurnUntilOneFills() throws Exception {
        Ad ad = new Ad(RuntimeEnvironment.getApplication(), false);
        // Answers empty first, then with the ad; the last answer repeats for any later request.
        Module module = new Module(0, new EmptyAdUnit() {
        }, ad);
        modules.put("net", module);
        AdLoadResult result = load(source(1, "MODULE=net", 1, 1, "99,3,8,10", 100, 100));
        assertEquals(8, ((LoadedAd) result).getAdType());
        // Only two requests were made. Code 99 led to no request, code 3 came back empty, and code
        // 8 filled, so code 10 was never tried and the ad type is 8.
        assertEquals(Arrays.asList(AdType.RICH_MEDIA_GENERIC, AdType.STATIC_INTERSTITIAL), module.types);
    }

    @Test
    public void aSkippedSourceIsLeftOutOfTheLoadAndHasItsSubsequentPercentageNextTime() throws Exception {
        Module skipped = Module.fills(new Ad(RuntimeEnvironment.getApplication(), false));
        modules.put("skipped", skipped);
        modules.put("later", Module.fills(new Ad(RuntimeEnvironment.getApplication(), false)));
        // A first-load percentage of 0 keeps source 1 out of this load, and source 2 in group 2
        // wins.
        AdConfig4 first = source(1, "MODULE=skipped", 1, 1, "8", 0, 100);
        AdConfig4 second = source(2, "MODULE=later", 2, 1, "8", 100, 100);
        assertSame(second, ((LoadedAd) load(first, second)).getTerminationType());
        // The tracker records source 1 as the last termination; the skipped module was never
        // asked.
        assertEquals(1, tracker.getLastTermination());
        assertTrue(skipped.types.isEmpty());

        // The skip is saved asynchronously under a key ending in the source id, so the test waits
        // for it before the next load.
        AdTestSupport.await("the saved skip", () -> store.get("postitial-termination-skipped-1") != null);
        // On the second load source 1 uses its subsequent percentage of 100, takes part, and wins
        // because its group is lower.
        assertSame(first, ((LoadedAd) load(first, second)).getTerminationType());
        assertEquals(StateFlags.STATE_TWO, tracker.getState(first));
        assertEquals(StateFlags.STATE_ONE, tracker.getState(second));
        assertEquals(0, tracker.getLastTermination());
    }

    @Test
    public void aLoadWithoutSourcesFails() throws Exception {
        try {
            load();
            fail();
        } catch (AdLoadException expected) {
        }
    }
}
