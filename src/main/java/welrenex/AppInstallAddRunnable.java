/*
 * On the main looper, points the loader at the provider's single app-install view, detaches it
 * from any earlier layout, binds the new ad and adds it to this ad's layout; recording the view
 * lets dismissal find its media view.
 */
package welrenex;

import android.view.ViewGroup;

class AppInstallAddRunnable implements Runnable { 
    final AppInstallStartCallback startCallback; 
    AppInstallAddRunnable(AppInstallStartCallback startCallback) {
	    this.startCallback = startCallback;
    }

    @Override
    public void run() {
	    startCallback.loader.adView = startCallback.loader.provider.installAdView;
	    if (startCallback.loader.adView.getParent() != null)
	        ((ViewGroup) startCallback.loader.adView.getParent()).removeView(startCallback.loader.adView);
	    startCallback.loader.provider.bindAppInstallAd(startCallback.installAd, startCallback.loader.provider.installAdView);
	    startCallback.layout.addView(startCallback.loader.adView);
    }
}
