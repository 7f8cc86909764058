package com.welrenex.android.context.module.admob;

import com.google.android.gms.ads.formats.NativeAd;

import welrenex.AdEventCallback;
import welrenex.AdSource;
import welrenex.Mapper;
import welrenex.AdEvent;
import welrenex.EventCallback;
import welrenex.CallbackHolder;
import welrenex.ObservableConfig;
import welrenex.AdInstance;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exposes an AdMob NativeAd as a AdInstance.
 */
public class AdMobRefreshedBannerAd implements AdInstance {

	
	private static final Logger logger = LoggerFactory.getLogger(AdMobRefreshedBannerAd.class);

	private final NativeAd nativeAd;
	private final AdEventCallback listener;
	private final ObservableConfig propertyStates;
	private final AdSource bannerView;
	private final Mapper<Void,AdEvent> impressionCallback;
	private final long loadId;
	private final Map<String,String> extras;
	
	public AdMobRefreshedBannerAd(final long loadId, 
			 final Mapper<Void,AdEvent> impressionCallback,
			 AdSource bannerView,
			 Map<String,String> target,
			 AdEventCallback listener,
			 NativeAd nativeAd)
	{
		this.nativeAd=nativeAd;
		this.listener=listener;
		// Both maps are copies of target, so later changes by the caller have no effect. target
		// must not be null.
		this.propertyStates=new ObservableConfig(new HashMap<String,String>(target));
		this.bannerView=bannerView;
		this.loadId=loadId;
		this.impressionCallback=impressionCallback;
		this.extras=new HashMap<String,String>(target);
	}

	public NativeAd getAd() {
		return nativeAd;
	}

	@Override
	public AdEventCallback getListener()
	{
		return listener;
	}

	@Override
	public CallbackHolder getLoadedParams() {
		// A new CallbackHolder is built on each call. Only onComplete acts, firing the impression
		// callback. Start and error events are ignored.
		return new CallbackHolder(loadId,new EventCallback() {
			
			@Override
			public void onStart(AdEvent params) {
				
			}
			
			@Override
			public void onComplete(AdEvent params) {
				logger.debug("post impresssion");
				impressionCallback.apply(params);
			}
			
			@Override
			public void onError(AdEvent params) {
				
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
	public AdSource adView() {
		return bannerView;
	}

	@Override
	public ObservableConfig getPropertyStates() {
		return propertyStates;
	}
}
