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
	private final long timestamp;
	private final Map<String,String> extras;
	
	public AdMobRefreshedBannerAd(final long timestamp, 
			 final Mapper<Void,AdEvent> impressionCallback,
			 AdSource bannerView,
			 Map<String,String> properties,
			 AdEventCallback listener,
			 NativeAd nativeAd)
	{
		this.nativeAd=nativeAd;
		this.listener=listener;
		// Both maps are copies of properties, so later changes by the caller have no effect. properties
		// must not be null.
		this.propertyStates=new ObservableConfig(new HashMap<String,String>(properties));
		this.bannerView=bannerView;
		this.timestamp=timestamp;
		this.impressionCallback=impressionCallback;
		this.extras=new HashMap<String,String>(properties);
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
		return new CallbackHolder(timestamp,new EventCallback() {
			
			@Override
			public void onStart(AdEvent event) {
				
			}
			
			@Override
			public void onComplete(AdEvent event) {
				logger.debug("post impresssion");
				impressionCallback.apply(event);
			}
			
			@Override
			public void onError(AdEvent event) {
				
			}
		});
	}
	
	@Override
	public boolean expires() {
		
		// The ad expires unless properties contained the key NOT_EXPIRING_AD. The key's value does not
		// matter.
		return !extras.containsKey("NOT_EXPIRING_AD");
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
