package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

import java.util.Map;

public interface AdSession
{
	AdErrorListener getErrorListener();
	
	void setEventListener(AdSessionListener listener);
	
	void setErrorListener(AdErrorListener errorListener);
	
	void onAdLoaded(LoadedAd loadedAd);
	
	AdEvent getEvent();
	
	void pause();
	
	String getAdId();
	
	Map<String, String> getParams();
	
	void dispose();

	String getAdType();
}
