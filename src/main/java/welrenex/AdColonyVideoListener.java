package welrenex;

import com.welrenex.android.AdEventsListener;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;

public class AdColonyVideoListener {
	
	/**
	 * Forwards AdColony callbacks to adContext's executor, so listener code runs there. Completion
	 * reports true when the ad was skipped, not shown or canceled.
	 */
	public AdColonyVideoListener(final AdContext adContext, AdColonyZone zone, final AdEventsListener listener) {
		zone.getRequest().withListener(new AdColonyAdListener() {
			
			@Override
			public void onAdColonyAdAttemptFinished(final AdColonyAd ad) {
				adContext.getExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						listener.videoCompleted(ad.skipped() || ad.notShown() || ad.canceled());
					}
				});
			}
			
			@Override
			public void onAdColonyAdStarted(final AdColonyAd ad) {
				adContext.getExecutor().execute(new Runnable() {
					
					@Override
					public void run() {
						listener.videoStarted();
					}
				});
			}
		});
		
	}

}
