package welrenex;

import android.view.ViewGroup;

class ContentAddRunnable implements Runnable { 
    final ContentStartCallback startCallback; 
    ContentAddRunnable(ContentStartCallback startCallback) {
	    this.startCallback = startCallback;
    }

    @Override
    public void run() {
	    // Records the shared view so the dismiss step can find it; until this runs the field stays
	    // null.
	    startCallback.loader.contentAdView = startCallback.loader.provider.contentAdView;
	    // The provider's single content view is reused, so it must be out of any earlier layout
	    // before addView.
	    if (startCallback.loader.contentAdView.getParent() != null)
	        ((ViewGroup) startCallback.loader.contentAdView.getParent()).removeView(startCallback.loader.contentAdView);
	    startCallback.loader.provider.bindContentAd(startCallback.contentAd, startCallback.loader.contentAdView);
	    startCallback.layout.addView(startCallback.loader.contentAdView);	
    }
}
