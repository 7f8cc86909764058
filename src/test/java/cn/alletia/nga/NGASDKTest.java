/*
 * Robolectric tests for the NGA SDK's router and plugin shell. They cover init and loadAd through
 * NGASDKImpl, plugin loading and recovery, event receivers, and execute's activity check. The
 * singletons NGASDKImpl.getInstance(), AdpGameSdk.defaultSdk() and AdpLoader.instance(), and the
 * static GameSdkDelegate.REQUESTS list, persist across tests in the process, so each test resets
 * what it depends on. Asynchronous results are awaited with latches or with polling bounded at 10
 * seconds.
 */
package cn.alletia.nga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.router.NGASDKImpl;
import cn.alletia.nga.shell.AdpGameSdk;
import cn.alletia.nga.shell.loader.AdpLoader;
import cn.alletia.nga.shell.loader.JavaAdpLoader;
import cn.uc.gamesdk.GameSdkDelegate;
import cn.uc.gamesdk.even.EventPublisher;
import cn.uc.gamesdk.even.SDKEventReceiver;
import cn.uc.gamesdk.even.Subscribe;
import cn.uc.gamesdk.exception.AliLackActivityException;
import cn.uc.gamesdk.param.SDKParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NGASDKTest {
    /**
     * JUnit makes a new test instance per test method, so each test gets its own fully set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Inits through the framework (plugin loaded from assets on the first call) and waits for the result. */
    private String init(Map<String, Object> params) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The callback may come on another thread, so the result goes through an AtomicReference,
        // and the latch orders the read after the write.
        final AtomicReference<String> result = new AtomicReference<>();
        NGASDKImpl.getInstance().init(activity, params, new NGASDK.InitCallback() {
            @Override
            public void success() {
                result.set("success");
                done.countDown();
            }

            @Override
            public void fail(Throwable e) {
                result.set("fail: " + e.getMessage());
                done.countDown();
            }
        });
        // A callback that never comes fails the test after 10 seconds instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result.get();
    }

    private static Map<String, Object> params() {
        // A new map per call, so one test can't alter another's parameters.
        Map<String, Object> params = new HashMap<>();
        params.put("appId", "1000");
        params.put("debugMode", true);
        return params;
    }

    @Test
    public void initLoadsThePluginAndSucceeds() throws Exception {
        assertEquals("success", init(params()));
        // The second init runs with the plugin already loaded.
        assertEquals("success", init(params()));
    }

    @Test
    public void initWithoutParamsFails() throws Exception {
        // Both a null and an empty parameter map must be reported through fail().
        assertTrue(init(null).startsWith("fail"));
        assertTrue(init(Collections.<String, Object>emptyMap()).startsWith("fail"));
    }

    @Test
    public void loadAdReachesThePlugin() throws Exception {
        // REQUESTS is static, so requests left by earlier tests are cleared before waiting for
        // this one.
        GameSdkDelegate.REQUESTS.clear();
        NGAProperties properties = new NGAProperties(activity, "1000", "pos-1", null);
        NGASDKImpl.getInstance().loadAd(properties);
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for up to 10 seconds. If nothing arrives, get(0) throws and fails the
        // test.
        while (GameSdkDelegate.REQUESTS.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        SDKParams request = GameSdkDelegate.REQUESTS.get(0);
        assertEquals("adp_load_ad", request.get("action", null));
        SDKParams sdkParams = (SDKParams) request.get("adp_sdk_params", null);
        // assertSame checks that the very same properties object reached the plugin inside the
        // nested params.
        assertSame(properties, sdkParams.get("adp_properties", null));
        assertEquals("1000", sdkParams.get("appId", null));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void aPluginThatFailsToLoadIsReportedAndInitCanBeRetried() throws Exception {
        // As in a fresh process: the framework is not up and no plugin is loaded yet.
        Field state = AdpGameSdk.class.getDeclaredField("mState");
        state.setAccessible(true);
        // Enum.valueOf with the field's own type sets the constant IDLE by name without the test
        // naming the enum type; the raw cast is what the SuppressWarnings covers.
        state.set(AdpGameSdk.defaultSdk(), Enum.valueOf((Class) state.getType(), "IDLE"));
        Field plugin = JavaAdpLoader.class.getDeclaredField("mSdk");
        plugin.setAccessible(true);
        // Clearing the loaded plugin makes the next call load it again.
        plugin.set(AdpLoader.instance(), null);
        // A directory where the plugin file goes keeps it from being released.
        File apk = new File(activity.getFilesDir().getParent(), "adpsdk/lib/adpsdk.apk");
        apk.delete();
        // The child file makes apk a non-empty directory, which File.delete() can't remove.
        assertTrue(new File(apk, "in-the-way").mkdirs());

        final CountDownLatch error = new CountDownLatch(1);
        NGASDKImpl.getInstance().loadAd(new NGAProperties(activity, "1000", "pos-1", new NGAProperties.NGAdListener() {
            @Override
            public void onErrorAd(int code, String message) {
                error.countDown();
            }
        }));
        assertTrue(error.await(10, TimeUnit.SECONDS));

        // Both deletes must succeed to clear the path. Init succeeding afterwards shows the failed
        // load left the SDK retryable.
        assertTrue(new File(apk, "in-the-way").delete() && apk.delete());
        assertEquals("success", init(params()));
    }

    @Test
    public void loadAdWithMissingParametersReportsError() {
        final List<String> errors = new ArrayList<>();
        NGAProperties.NGAdListener listener = new NGAProperties.NGAdListener() {
            @Override
            public void onErrorAd(int code, String message) {
                errors.add(code + " " + message);
            }
        };
        NGASDKImpl.getInstance().loadAd(new NGAProperties(activity, "1000", "", listener));
        NGASDKImpl.getInstance().loadAd(new NGAProperties(null, "1000", "pos-1", listener));
        // Asserted right after the calls, so the errors must be reported before loadAd returns:
        // one for the empty position id and one for the null activity.
        assertEquals(2, errors.size());
        assertEquals("10004 parameter error", errors.get(0));
    }

    @Test
    public void hostReceiverGetsEventsUntilUnregistered() {
        final List<String> got = new ArrayList<>();
        SDKEventReceiver receiver = new SDKEventReceiver() {
            @Subscribe(event = AdpGameSdk.ON_INIT_SUCC)
            private void onInit(String data) {
                got.add(data);
            }
        };
        AdpGameSdk.defaultSdk().registerSDKEventReceiver(receiver);
        EventPublisher.instance().publish(AdpGameSdk.ON_INIT_SUCC, "one");
        AdpGameSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        EventPublisher.instance().publish(AdpGameSdk.ON_INIT_SUCC, "two");
        // Only "one" arrives, since "two" is published after unregistering.
        assertEquals(Collections.singletonList("one"), got);
    }

    @Test(expected = AliLackActivityException.class)
    public void executeWithoutActivityIsRefused() {
        // A null activity must throw AliLackActivityException.
        AdpGameSdk.defaultSdk().execute(null, new SDKParams().put("action", "adp_init"));
    }
}
