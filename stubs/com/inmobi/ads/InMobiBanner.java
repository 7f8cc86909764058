// Stand-in for the com.inmobi SDK's banner view: a load (or requestAd) fills it when the SDK was started and its placement id has an ad (InMobiSdk.FILLED_PLACEMENTS), on the main looper.
package com.inmobi.ads;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class InMobiBanner extends FrameLayout {

    private final long placementId;
    private final Map<String, String> extras = new HashMap<String, String>();
    private BannerAdListener listener;

    public InMobiBanner(Activity activity, long placementId) {
        super(activity);
        this.placementId = placementId;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras.putAll(extras);
    }

    /** The extras the host sent with its loads. */
    public Map<String, String> getExtras() {
        return extras;
    }

    public void setListener(BannerAdListener listener) {
        this.listener = listener;
    }

    /** A banner shows the ad it loaded; it loads no other by itself. */
    public void setEnableAutoRefresh(boolean autoRefresh) {
    }

    /** The banner takes the size in dp. */
    public void setBannerSize(int width, int height) {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(Math.round(width * density), Math.round(height * density)));
    }

    /**
     * The outcome is fixed at call time from InMobiSdk's account id and FILLED_PLACEMENTS; no ad
     * content is fetched or drawn into the banner.
     */
    public void load() {
        final InMobiAdRequestStatus status = InMobiAdRequestStatus.forLoad(placementId);
        InMobiAdRequestStatus.onMainThread(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_ERROR) {
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                } else {
                    listener.onAdLoadFailed(InMobiBanner.this, status);
                }
            }
        });
    }

    /** Loads a banner of the request's placement and size; the listener gets it, or null with the failure. */
    public static void requestAd(final Activity activity, final InMobiAdRequest request, final BannerAdRequestListener listener) {
        final InMobiAdRequestStatus status = InMobiAdRequestStatus.forLoad(request.placementId);
        InMobiAdRequestStatus.onMainThread(new Runnable() {
            @Override
            public void run() {
                if (status.getStatusCode() != InMobiAdRequestStatus.StatusCode.NO_ERROR) {
                    listener.onAdRequestCompleted(status, null);
                    return;
                }
                InMobiBanner banner = new InMobiBanner(activity, request.placementId);
                banner.setBannerSize(request.width, request.height);
                listener.onAdRequestCompleted(status, banner);
            }
        });
    }

    public interface BannerAdRequestListener {
        void onAdRequestCompleted(InMobiAdRequestStatus status, InMobiBanner banner);
    }

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner banner);

        void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status);

        void onAdDisplayed(InMobiBanner banner);

        void onAdDismissed(InMobiBanner banner);

        void onAdInteraction(InMobiBanner banner, Map<Object, Object> params);

        void onUserLeftApplication(InMobiBanner banner);

        void onAdRewardActionCompleted(InMobiBanner banner, Map<Object, Object> rewards);
    }
}
