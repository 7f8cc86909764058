/*
 * Receives a loaded native content ad and, with no skip rule, wraps it in an
 * AdMobRefreshedBannerAd over a new full-size RelativeLayout. The result is stored in the holder
 * that loadNativeAd waits on. ContentStartCallback fills the layout on start and
 * ContentDismissListener clears it, and both read contentAd and contentAdView from this loader.
 */
package welrenex;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.welrenex.android.context.module.admob.AdMobRefreshedBannerAd;

import java.util.Map;

class ContentAdLoader implements NativeContentAd.OnContentAdLoadedListener {
	/**
	 * Set by ContentAddRunnable when the view is attached; stays null if that never runs.
	 */
	NativeContentAdView contentAdView;
	final AdMobProvider provider; 
	final boolean deferAdd; 
	final Map params; 
	final ValueHolder holder; 
	NativeContentAd contentAd; 
	ContentAdLoader(AdMobProvider provider, boolean deferAdd, Map params, ValueHolder holder) {
		this.provider = provider;
		this.deferAdd = deferAdd;
		this.params = params;
		this.holder = holder;
	}
	@Override
	public void onContentAdLoaded(NativeContentAd nativeContentAd) {
	contentAd = nativeContentAd;
	AdMobProvider.log.debug("Content ad received");

	final RelativeLayout layout = new RelativeLayout(provider.context);

	layout.setLayoutParams(new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT));

	Mapper<Void, AdEvent> startCallback = new ContentStartCallback(this, contentAd,
			layout);

	AdMobRefreshedBannerAd bannerAd = new AdMobRefreshedBannerAd(System
			.currentTimeMillis(), startCallback, new AdPresenter(
			provider.adContext, layout), params,
			new ContentDismissListener(this, layout),
			contentAd);

	// The holder's set wakes the thread waiting in loadNativeAd.
	holder.set(bannerAd);
	}
}
