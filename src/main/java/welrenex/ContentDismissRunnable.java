/*
 * Cleans up a dismissed content ad: empties its layout, drops the shared view's drawing cache and
 * destroys the native ad.
 */
package welrenex;

import android.util.Log;

class ContentDismissRunnable implements Runnable { 
    final ContentDismissListener dismissListener; 
    ContentDismissRunnable(ContentDismissListener dismissListener) {
    	this.dismissListener = dismissListener;
    }
    
    @Override
    public void run() {
		dismissListener.layout.removeAllViews();
		// contentAdView is null when the view was never added, for example with deferAdd set.
		if(dismissListener.loader.contentAdView != null)
			dismissListener.loader.contentAdView.destroyDrawingCache();
		if(dismissListener.loader.contentAd != null)
			dismissListener.loader.contentAd.destroy();
		Log.d("AdMobDebug", "dismissed 4");
    }
}
