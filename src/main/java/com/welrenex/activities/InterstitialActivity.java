package com.welrenex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

import welrenex.AdInstance;
import welrenex.AdSession;
import welrenex.ConfigObserver;
import welrenex.InterstitialRequest;
import welrenex.LoadedAdRegistry;
import welrenex.OpaqueRefreshedAd;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presents the loaded ad of the request whose LoadedAdRegistry id the int extra LOADED_AD carries:
 * takes the ad from AdEngine, shows its view, reports the impression and the ad's video events,
 * and on close (back, or the ad dismissing itself) reports the dismissal and finishes.
 */
public class InterstitialActivity extends Activity implements ConfigObserver {

	private static final Logger logger = LoggerFactory.getLogger(InterstitialActivity.class);

	private InterstitialRequest request;
	private FrameLayout content;
	private AdInstance ad;
	private boolean dismissed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdSession session = LoadedAdRegistry.take(getIntent().getIntExtra("LOADED_AD", -1));
		if (!(session instanceof InterstitialRequest)) {
			logger.error("no request for " + getIntent());
			finish();
			return;
		}
		request = (InterstitialRequest) session;
		content = new FrameLayout(this);
		setContentView(content);
		AdEngine engine = AdEngine.getInstance(request.getAdContext());
		if (!engine.isAdLoaded(request)) {
			logger.error("the ad is gone");
			finish();
			return;
		}
		request.setPresenter(this);
		engine.presentIfLoaded(request);
	}

	/**
	 * Called by the request when AdEngine hands the ad over, on any thread; null when there is no
	 * ad to show after all (it was skipped or is gone), which closes the activity.
	 */
	public void show(final LoadedAd loadedAd) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadedAd == null) {
					dismiss();
				} else if (!isFinishing()) {
					present(loadedAd.getRefreshedAd());
				}
			}
		});
	}

	private void present(AdInstance instance) {
		ad = instance;
		Object view = instance.adView() == null ? null : instance.adView().getTarget();
		if (view instanceof View) {
			if (((View) view).getParent() instanceof ViewGroup) {
				((ViewGroup) ((View) view).getParent()).removeView((View) view);
			}
			content.addView((View) view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
		if (instance instanceof OpaqueRefreshedAd) {
			((OpaqueRefreshedAd) instance).attachActivity(this);
		}
		instance.getLoadedParams().getCallback().onComplete(request.getEvent());
		instance.getListener().onShown();
		request.getListener().adImpression();
		instance.getPropertyStates().addObserver(this);
	}

	/**
	 * The ad's states: its video started, ended or was skipped, or it dismissed itself.
	 */
	@Override
	public void onValueChanged(String key, String newValue, String oldValue) {
		if (!"true".equals(newValue)) {
			return;
		}
		if (key.equals("VIDEO_STARTED")) {
			request.getListener().videoStarted();
		} else if (key.equals("VIDEO_DONE")) {
			request.getListener().videoCompleted(true);
		} else if (key.equals("VIDEO_SKIPPED")) {
			request.getListener().videoCompleted(false);
		} else if (key.equals("ON_DISMISSED")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismiss();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		dismiss();
	}

	@Override
	protected void onDestroy() {
		dismiss();
		super.onDestroy();
	}

	private void dismiss() {
		if (request != null) {
			request.dispose();
		}
		if (ad == null || dismissed) {
			finish();
			return;
		}
		dismissed = true;
		// The ad's view leaves first, so the ad may clean it up from any thread.
		content.removeAllViews();
		ad.getListener().onDismissed();
		ad.getLoadedParams().getCallback().onError(request.getEvent());
		request.getListener().adDismissed();
		finish();
	}
}
