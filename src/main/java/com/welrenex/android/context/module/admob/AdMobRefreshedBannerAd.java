package com.welrenex.android.context.module.admob;

import com.google.android.gms.ads.formats.NativeAd;

import welrenex.AdStateListener;
import welrenex.AdViewContainer;
import welrenex.Callback;
import welrenex.EventParams;
import welrenex.LifecycleCallbacks;
import welrenex.LoadedParams;
import welrenex.PropertyStates;
import welrenex.RefreshedAd;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes an AdMob NativeAd as a RefreshedAd.
 */
public class AdMobRefreshedBannerAd implements RefreshedAd {

	
	private static final Logger logger = LoggerFactory.getLogger(AdMobRefreshedBannerAd.class);

	private final NativeAd nativeAd;
	private final AdStateListener listener;
	private final PropertyStates propertyStates;
	private final AdViewContainer bannerView;
	private final Callback<Void,EventParams> impressionCallback;
	private final long loadId;
	private final Map<String,String> extras;
	
	public AdMobRefreshedBannerAd(final long loadId, 
			 final Callback<Void,EventParams> impressionCallback,
			 AdViewContainer bannerView,
			 Map<String,String> target,
			 AdStateListener listener,
			 NativeAd nativeAd)
	{
		this.nativeAd=nativeAd;
		this.listener=listener;
		// Both maps are copies of target, so later changes by the caller have no effect. target
		// must not be null.
		this.propertyStates=new PropertyStates(new HashMap<String,String>(target));
		this.bannerView=bannerView;
		this.loadId=loadId;
		this.impressionCallback=impressionCallback;
		this.extras=new HashMap<String,String>(target);
	}

	public NativeAd getAd() {
		return nativeAd;
	}

	@Override
	public AdStateListener getListener()
	{
		return listener;
	}

	@Override
	public LoadedParams getLoadedParams() {
		// A new LoadedParams is built on each call. Only onComplete acts, firing the impression
		// callback. Start and error events are ignored.
		return new LoadedParams(loadId,new LifecycleCallbacks() {
			
			@Override
			public void onStart(EventParams params) {
				
			}
			
			@Override
			public void onComplete(EventParams params) {
				logger.debug("post impresssion");
				impressionCallback.apply(params);
			}
			
			@Override
			public void onError(EventParams params) {
				
			}
		});
	}
	
	@Override
	public boolean expires() {
		
		// The ad expires unless target contained the key NOT_EXPIRING_AD. The key's value does not
		// matter.
		final boolean expires = !extras.containsKey("NOT_EXPIRING_AD");
		
		return expires;
	}
	
	@Override
	public AdViewContainer adView() {
		return bannerView;
	}

	@Override
	public PropertyStates getPropertyStates() {
		return propertyStates;
	}
}
