package example;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.RatingBar;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.router.NGASDKImpl;
import cn.uc.gamesdk.GameSdkDelegate;

import com.unity3d.player.UnityPlayer;

import io.fabric.unity.android.FabricInitializer;
import io.voodoo.fabricmultidex.FabricMultiDexApplication;
import io.voodoo.voodooapprater.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import welrenex.AdClient;
import welrenex.AdConfig4;
import welrenex.AdContext;
import welrenex.AdEvent;
import welrenex.ClientFactory;
import welrenex.ClientSettings;
import welrenex.server.WelrenexServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Plays a host app under Robolectric: calls each public entry point and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = FabricMultiDexApplication.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("Fabric initialised by: " + FabricInitializer.initializedBy);

        // NGA ad SDK: init, then a load, then a load without a position id.
        final CountDownLatch initDone = new CountDownLatch(1);
        Map<String, Object> params = new HashMap<>();
        params.put("appId", "1000");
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
        initDone.await(10, TimeUnit.SECONDS);
        NGAProperties.NGAdListener listener = new NGAProperties.NGAdListener() {
            @Override
            public void onErrorAd(int code, String message) {
                System.out.println("NGA load error: " + code + " " + message);
            }
        };
        NGASDKImpl.getInstance().loadAd(new NGAProperties(activity, "1000", "pos-1", listener));
        System.out.println("NGA plugin got: " + GameSdkDelegate.REQUESTS);
        NGASDKImpl.getInstance().loadAd(new NGAProperties(activity, "1000", null, listener));

        // Rating dialog: four stars, then the positive button.
        AppRater.Show(activity, activity, "Rate us", "Do you like it?", "Rate", "Later");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(io.voodoo.voodooapprater.R.id.rating)).setRating(4f);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        for (String[] message : UnityPlayer.MESSAGES) {
            System.out.println("Unity message: " + String.join(" / ", message));
        }

        welrenexClient(activity);
    }

    /** welrenex: an ad client fetches its config from the stand-in config server and logs an event. */
    private static void welrenexClient(Activity activity) throws Exception {
        WelrenexServer server = new WelrenexServer().config("3", true, 4, 90, false, "http://127.0.0.1/assets/", "", true)
                .source(11, 101, "APP_ID=demo;UNIT=first", 1, 1, 10, "1,2")
                .source(12, 102, "APP_ID=demo;UNIT=second", 2, 1, 5, "2")
                .source(13, 103, "ZONE=house", 3, 2, 1, "3").start();
        AdContext.setServerUrl(server.url());
        ExecutorService pool = Executors.newCachedThreadPool();
        AdClient client = new ClientFactory(new AdContext(activity.getApplicationContext(), pool), pool)
                .getAdClient("demo-app", "undefined");
        ClientSettings settings = client.getSettings();
        for (int i = 0; i < 500 && !settings.isInitialized(); i++) {
            Thread.sleep(20);
        }
        System.out.println("welrenex config " + settings.getConfigVersion() + ": ads enabled " + settings.isAdsEnabled()
                + ", " + settings.getAdsDay() + " a day every " + settings.getInterval() + " s, device "
                + settings.getDeviceId());
        for (AdConfig4 source : settings.getNamedTypes()) {
            System.out.println("welrenex ad source " + source.getId() + " group " + source.getGroupId() + ": "
                    + source.getPartnerAdSourceAccountId());
        }
        client.logRequested(AdEvent.INTERSTITIAL);
        for (int i = 0; i < 500 && server.batches.isEmpty(); i++) {
            Thread.sleep(20);
        }
        System.out.println("welrenex log server got: " + server.batches);
        pool.shutdownNow();
        server.stop();
    }
}
