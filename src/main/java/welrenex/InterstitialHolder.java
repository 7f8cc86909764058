/*
 * Owns at most one interstitial wrapper at a time and keeps the activity used to load it. The
 * loader calls destroy, load and setActivity in that order, then polls isInterstitialReady and
 * hasFailed. Every method that touches the wrapper holds the holder's monitor. Showing hands the
 * ad to the wrapper and then clears it, so the next load creates a fresh wrapper.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterstitialHolder {


    public interface AdStateListener {
        public void onInteraction(boolean completed);

        public void onShown();

        public void onDismissed();
    }

    private final static Logger log = LoggerFactory.getLogger(InterstitialHolder.class);
    private final Context context;
    private InMobiInterstitialWrapper interstitial;
    private Activity activity;

    private final String placementId, accountId;


    private boolean stopped;


    public InMobiInterstitialWrapper getInterstitial() {
        synchronized (this) {
            return interstitial;
        }
    }

    public synchronized boolean hasFailed() {
        return interstitial != null ? interstitial.hasFailed() : false;
    }

    public InterstitialHolder(Context context, String accountId, String placementId) {
        this.context = context;
        this.accountId = accountId;
        this.placementId = placementId;
    }

    public void load() {
        synchronized (this) {
            // Does nothing while a wrapper exists. With no activity stored yet, the wrapper is
            // created but its SDK load waits for setActivity.
            if (interstitial == null) {
                if (stopped) {
                    return;
                }
                interstitial = new InMobiInterstitialWrapper(context, accountId, placementId);
                if (activity != null) {
                    interstitial.load(activity);
                }
            }
        }
    }

    public synchronized void destroy() {
        if (interstitial != null) {
            interstitial.dismiss();
            interstitial = null;
        }
    }

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
        if (interstitial != null) {
            interstitial.load(activity);
        }
    }

    public synchronized boolean isInterstitialReady() {
        return interstitial != null ? interstitial.isReady() : false;
    }

    /**
     * The wrapper is cleared even if it had not loaded and show did nothing, so
     * isInterstitialReady reports false until the next load.
     */
    public synchronized void showInterstitial(Activity activity) {
        if (interstitial != null) {
            interstitial.show(activity);
            interstitial = null;
        }
    }

}
