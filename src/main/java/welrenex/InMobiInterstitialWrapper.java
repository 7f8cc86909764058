/*
 * Wraps one InMobiInterstitial and tracks its state through listener callbacks. load creates the
 * interstitial once with an activity and loads it on the main looper; the success and failure
 * callbacks set the fields that isReady and hasFailed report; show displays the loaded ad. The
 * activity passed to show is kept as pending. It is finished either when the ad reports it is
 * displayed or 1500 ms later, whichever comes first. Lifecycle events go to a replaceable
 * AdStateListener that ignores them until one is set.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMobiInterstitialWrapper {
    private final static Logger log = LoggerFactory.getLogger(InMobiInterstitialWrapper.class);

    /**
     * Created by the first load call with a non-null activity and never replaced, so later load
     * calls do nothing.
     */
    private InMobiInterstitial interstitial;
    private final Context context;
    private final String placementId, accountId;
    /**
     * Set only by the success callback. isReady reports whether it is set, and show does nothing
     * without it.
     */
    private InMobiInterstitial loadedInterstitial;
    /**
     * Set by the failure callback and never reset, so a failed wrapper stays failed. The holder
     * replaces the wrapper for a new attempt.
     */
    private boolean loadFailed;

    public InMobiInterstitialWrapper(Context context, String accountId, String placementId) {
        this.context = context;
        this.placementId = placementId;
        this.accountId = accountId;
    }

    public void load(Activity activity) {
        Handler mainHandler = new Handler(android.os.Looper.getMainLooper());
        // A null activity leaves the wrapper unloaded, so a later call with an activity can still
        // start it.
        if (activity == null) {
            return;
        }

        if (interstitial == null) {
            log.debug("inmobi configure " + accountId + " " + placementId);
            // placementId must parse as a long. Otherwise this throws to the caller before
            // anything is created or loaded.
            interstitial = new InMobiInterstitial(activity, Long.parseLong(placementId), new InMobiInterstitial.InterstitialAdListener2() {
                @Override
                public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                    loadFailed = true;
                }

                @Override
                public void onAdReceived(InMobiInterstitial inMobiInterstitial) {

                }

                @Override
                public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                    loadedInterstitial = inMobiInterstitial;
                }

                @Override
                public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> objectObjectMap) {
                    // A reward completion reports an interaction with completed set to true; a
                    // plain interaction in onAdInteraction reports false.
                    InterstitialHolder.AdStateListener current = listener;
                    if (current != null) {
                        current.onInteraction(true);
                    }
                }

                @Override
                public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {

                }

                @Override
                public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {

                }

                @Override
                public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                    // Takes the pending activity and clears the field, so the delayed task in show
                    // finds nothing to finish. The finish itself is posted to the main looper.
                    final Activity pending = pendingActivity;
                    pendingActivity = null;
                    InterstitialHolder.AdStateListener current = listener;
                    if (current != null) {
                        current.onShown();
                    }
                    if (pending != null) {
                        new MainHandler(android.os.Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                pending.finish();
                            }
                        });
                    }
                }

                @Override
                public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> objectObjectMap) {
                    InterstitialHolder.AdStateListener current = listener;
                    if (current != null) {
                        current.onInteraction(false);
                    }
                }

                @Override
                public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                    InterstitialHolder.AdStateListener current = listener;
                    if (current != null) {
                        current.onDismissed();
                    }
                }

                @Override
                public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {

                }
            });
            Map<String, String> extras = new HashMap<>();
            extras.put("tp", "c_welrenex");
            extras.put("tp-ver", String.valueOf(AdStats.getVersion()));
            interstitial.setExtras(extras);
            // Only the load call is posted to the main looper; the interstitial is constructed on
            // the calling thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    interstitial.load();
                }
            });
        }
    }

    public void dismiss() {
        release();
    }

    private void release() {

    }

    /**
     * True once the SDK has reported a successful load. It stays true after show, since
     * loadedInterstitial is not cleared.
     */
    public boolean isReady() {
        return loadedInterstitial != null;
    }

    public void setListener(InterstitialHolder.AdStateListener adStateListener) {
        listener = adStateListener;
    }


    /**
     * Starts as a listener that ignores every event. The callbacks' null checks matter only if
     * setListener is given null.
     */
    private InterstitialHolder.AdStateListener listener = new InterstitialHolder.AdStateListener() {

        @Override
        public void onInteraction(boolean completed) {
        }

        @Override
        public void onShown() {
        }

        @Override
        public void onDismissed() {
        }
    };
    private Activity pendingActivity = null;

    public void show(final Activity activity) {
        // Without a successful load nothing happens: the ad is not shown and the activity is not
        // finished.
        if (loadedInterstitial != null) {
            log.debug("Showing ad 3");
            // Whichever of onAdDisplayed or the delayed task below runs first finishes this
            // activity and clears the field.
            pendingActivity = activity;
            MainHandler handler = new MainHandler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadedInterstitial.show();
                }
            });
            // Finish the launching activity if the ad has not done so already
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity current = pendingActivity;
                    pendingActivity = null;
                    if (current != null) {
                        current.finish();
                    }
                }
            }, 1500);
        }
    }

    /**
     * Reflects only the load-failed callback; a failure to display does not count.
     */
    public boolean hasFailed() {
        return loadFailed;
    }
}
