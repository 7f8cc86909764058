package example;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.RatingBar;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.router.NGASDKImpl;
import cn.uc.gamesdk.GameSdkDelegate;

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

import io.fabric.unity.android.FabricInitializer;
import io.voodoo.fabricmultidex.FabricMultiDexApplication;
import io.voodoo.voodooapprater.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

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

        adZone(activity);
    }

    /** Prints each AdZone listener call and counts them. */
    static class AdZonePrinter implements RewardedAdRequestListener, AdZoneViewListener, InitializationListener {
        int calls;

        private void print(String call) {
            calls++;
            System.out.println("AdZone listener: " + call);
        }

        public void onSuccess() { print("onSuccess"); }
        public void onFailure(AdZoneError error) { print("onFailure " + error); }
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
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Robolectric's WebView loads no page: this does its part, the page has finished loading. */
    private static void pageLoaded(WebView view) {
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** Loads and shows an interstitial or rewarded request; the page reports a reward when asked to. */
    private static void showFullScreen(AdRequest request, AdZonePrinter printer, boolean reward) throws Exception {
        int before = printer.calls;
        idleUntil(() -> printer.calls > before);
        if (request.getAdRequestState() != AdRequest.AdZoneAdRequestState.PRELOAD) {
            return;
        }
        pageLoaded(request.getAdView());
        System.out.println("AdZone Show: " + request.Show());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        InterstitialActivity shown = controller.get();
        pageLoaded(request.getAdView());
        if (reward) {
            shadowOf(request.getAdView()).getWebViewClient().shouldOverrideUrlLoading(request.getAdView(), "fm://shouldRewardUser");
        } else {
            shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            System.out.println("AdZone back before 5 s closes: " + shown.isFinishing());
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        }
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        System.out.println("AdZone back closes: " + shown.isFinishing());
        controller.pause().stop().destroy();
    }

    /** AdZone (com.renriria.sdk) against the stand-in ad server, which knows "demo-unit" only. */
    private static void adZone(Activity activity) throws Exception {
        StubAdServer server = new StubAdServer("demo-unit");
        AdZonePrinter printer = new AdZonePrinter();
        System.out.println("AdZone request before Start: " + AdZone.Interstitial(activity, "demo-unit", printer));
        Map<String, Object> config = new HashMap<>();
        config.put(AdZoneConfigurations.CUSTOM_SERVER_URL, server.url());
        AdZone.Start(RuntimeEnvironment.getApplication(), printer, config);
        idleUntil(AdZone::isSDKStarted);
        System.out.println("AdZone started: " + AdZone.isSDKStarted() + ", version " + AdZone.getVersion());

        showFullScreen(AdZone.Interstitial(activity, "demo-unit", printer), printer, false);
        showFullScreen(AdZone.Interstitial(activity, "other-unit", printer), printer, false);
        showFullScreen(AdZone.Rewarded(activity, "demo-unit", printer), printer, true);

        AdZoneView banner = new AdZoneView(activity);
        activity.setContentView(banner);
        banner.loadAd("demo-unit", printer);
        WebView web = (WebView) banner.getChildAt(0);
        idleUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        pageLoaded(web);
        banner.showAd();
        for (String url : new String[]{"mraid://expand", "mraid://close", "https://advertiser.example/"}) {
            System.out.println("AdZone page opens " + url);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        }
        System.out.println("AdZone ad server got: " + server.requests);
        server.stop();
    }
}
