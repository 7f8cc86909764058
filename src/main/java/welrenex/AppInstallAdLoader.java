/*
 * Receives a loaded native app-install ad from the AdLoader built in loadNativeAd and stores one
 * result in the shared holder, whose set wakes the waiting load. When SKIP_VIDEO is "true" in any
 * case and the ad has video, the ad is destroyed and an AppInstallSkipResult is stored. Otherwise
 * the ad is wrapped in an AdMobRefreshedBannerAd whose presenter shows a new full-size
 * RelativeLayout. AppInstallStartCallback later fills that layout and AppInstallDismissListener
 * clears it, and both read this loader's fields.
 */
package welrenex;

import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.welrenex.android.context.module.admob.AdMobRefreshedBannerAd;

import java.util.Map;

class AppInstallAdLoader implements NativeAppInstallAd.OnAppInstallAdLoadedListener{
	NativeAdView adView;
	final AdMobProvider provider;
	final Map params;
	final ValueHolder holder;
	final boolean deferAdd;
	NativeAppInstallAd installAd;

	AppInstallAdLoader(AdMobProvider provider, Map params,
			ValueHolder holder, boolean deferAdd) {
		this.provider = provider;
		this.params = params;
		this.holder = holder;
		this.deferAdd = deferAdd;
	}

	@Override
	public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
		installAd = appInstallAd;
		String skipAppVideo = (String) params.get("SKIP_VIDEO");
		if ("true".equalsIgnoreCase(skipAppVideo)
				&& appInstallAd.getVideoController().hasVideoContent()) {
			appInstallAd.destroy();
			holder.set(new AppInstallSkipResult(this));
		} else {
			final RelativeLayout layout = new RelativeLayout(
					provider.context);

			layout.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			Mapper<Void, AdEvent> startCallback = new AppInstallStartCallback(this, appInstallAd,
					layout);

			AdMobRefreshedBannerAd bannerAd = new AdMobRefreshedBannerAd(System
					.currentTimeMillis(), startCallback, new AdPresenter(
					provider.adContext, layout), params,
					new AppInstallDismissListener(this, layout),
					appInstallAd);

			holder.set(bannerAd);
		}
	}
}
