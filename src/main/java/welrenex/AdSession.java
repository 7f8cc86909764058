/*
 * Contract for one ad request: it holds its loader, receives loaded, skipped, no-ad and ready
 * outcomes, exposes request details and is disposed.
 */
package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

import java.util.Map;

public interface AdSession
{
	SessionAdLoader getAdLoader();
	
	void onAdSkipped(AdLoadResult skipped);
	
	void setAdLoader(SessionAdLoader loader);
	
	void onAdLoaded(LoadedAd loadedAd);
	
	AdEvent getEvent();
	
	void onNoAd();
	
	String getSourceId();
	
	Map<String, String> getParams();
	
	void dispose();

	String getAppId();

	void onAdReady();
}
