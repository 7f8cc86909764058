/*
 * Shows one interstitial that LoadedAdRegistry holds under the int extra LOADED_AD. onCreate takes
 * the InterstitialRequest and makes this activity its presenter, and AdEngine then hands the ad to
 * show, which on the UI thread puts the ad's view into a full-screen FrameLayout and reports the
 * impression. The ad's network controller writes "true" states into the ad's property states, and
 * onValueChanged turns them into video events on the request's listener. The ON_DISMISSED state,
 * back and onDestroy all end in dismiss, whose dismissed flag keeps the dismissal reports to one.
 */
package com.welrenex.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welrenex.postitial.AdEngine;
import com.welrenex.postitial.loader.LoadedAd;

import welrenex.AdInstance;
import welrenex.AdMobController;
import welrenex.AdSession;
import welrenex.ConfigObserver;
import welrenex.DefaultAd;
import welrenex.InterstitialRequest;
import welrenex.LoadedAdRegistry;
import welrenex.OpaqueRefreshedAd;
import welrenex.TapjoyAdController;
import welrenex.TapjoyLoadedAd;
import welrenex.ViewableAd;
import welrenex.VungleLoadedAd;
import welrenex.YuMeAd;
import welrenex.YuMeAdController;
import welrenex.YuMeAdHolder;
import welrenex.YuMeAdSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Presents the loaded ad of the request whose LoadedAdRegistry id the int extra LOADED_AD carries:
 * takes the ad from AdEngine, shows its view, reports the impression and the ad's video events,
 * and on close (back, or the ad dismissing itself) reports the dismissal and finishes.
 */
public class InterstitialActivity extends Activity implements ConfigObserver {

	private static final Logger logger = LoggerFactory.getLogger(InterstitialActivity.class);

	/**
	 * Set only when the registry held an InterstitialRequest; dismiss checks it for null because
	 * onCreate can finish before it is set.
	 */
	private InterstitialRequest request;
	private FrameLayout content;
	/**
	 * Set by present; while null, dismiss reports nothing and only finishes.
	 */
	private AdInstance ad;
	/**
	 * True once dismiss has reported; later calls, such as onDestroy after onBackPressed, only
	 * finish.
	 */
	private boolean dismissed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra reads as -1, and instanceof is false for null, so a missing or foreign
		// session ends the activity at once.
		AdSession session = LoadedAdRegistry.take(getIntent().getIntExtra("LOADED_AD", -1));
		if (!(session instanceof InterstitialRequest)) {
			logger.error("no request for " + getIntent());
			finish();
			return;
		}
		request = (InterstitialRequest) session;
		// The container exists before the loaded check, so present always has a place for the ad's
		// view.
		content = new FrameLayout(this);
		setContentView(content);
		AdEngine engine = AdEngine.getInstance(request.getAdContext());
		// The request is already set here, so the dismiss in onDestroy still disposes it, though
		// no ad is ever shown.
		if (!engine.isAdLoaded(request)) {
			logger.error("the ad is gone");
			finish();
			return;
		}
		// The presenter must be set before presentIfLoaded, or the engine's hand-over would not
		// reach show.
		request.setPresenter(this);
		engine.presentIfLoaded(request);
	}

	/**
	 * Called by the request when AdEngine hands the ad over, on any thread; null when there is no
	 * ad to show after all (it was skipped or is gone), which closes the activity.
	 */
	public void show(final LoadedAd loadedAd) {
		// The request may call show from any thread, and present touches views, so the work is
		// posted to the UI thread.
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
		// An ad without a view still gets its impression reported; only the view step is skipped.
		Object view = instance.adView() == null ? null : instance.adView().getTarget();
		if (view instanceof View) {
			// Android refuses to add a view that still has a parent, so the ad's view is taken out
			// of its old one first.
			if (((View) view).getParent() instanceof ViewGroup) {
				((ViewGroup) ((View) view).getParent()).removeView((View) view);
			}
			content.addView((View) view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
		// The show is reported to the load's callback, the ad's own listener and the host's
		// listener, in that order.
		instance.getLoadedParams().getCallback().onComplete(request.getEvent());
		instance.getListener().onShown();
		request.getListener().adImpression();
		// The ad's states are watched before the ad gets the activity: its SDK may end it at once.
		instance.getPropertyStates().addObserver(this);
		listen(instance);
		if (instance instanceof OpaqueRefreshedAd) {
			((OpaqueRefreshedAd) instance).attachActivity(this);
		}
	}

	/**
	 * Hands the controller of a network ad a listener that sets the ad's states this activity
	 * watches: its start, its finish or skip, and its close.
	 */
	private void listen(final AdInstance instance) {
		// Each network branch maps its own callback onto the same states, so onValueChanged needs
		// no knowledge of the network.
		if (instance instanceof DefaultAd) {
			((DefaultAd) instance).getController().setListener(new AdMobController.AdEventListener() {
				@Override
				public void onShown() {
					state(instance, "VIDEO_STARTED");
				}

				@Override
				public void onFinished(boolean clickOff) {
					// onFinished(true) means the video was skipped, so done is its negation.
					finished(instance, !clickOff);
				}

				@Override
				public void onClosed() {
					state(instance, "ON_DISMISSED");
				}
			});
		} else if (instance instanceof VungleLoadedAd) {
			((VungleLoadedAd) instance).getController().setListener(new YuMeAdHolder.AdCallback() {
				@Override
				public void onStarted() {
					state(instance, "VIDEO_STARTED");
				}

				@Override
				public void onEnded(boolean finishedFine) {
					// The video's end is recorded before the dismissal, so the host hears
					// videoCompleted before adDismissed.
					finished(instance, finishedFine);
					state(instance, "ON_DISMISSED");
				}
			});
		} else if (instance instanceof TapjoyLoadedAd) {
			((TapjoyLoadedAd) instance).getConnector().setListener(new TapjoyAdController.TapjoyAdListener() {
				@Override
				public void onAdStarted() {
					state(instance, "VIDEO_STARTED");
				}

				@Override
				public void onAdCompleted(boolean notRewarded) {
					// notRewarded true counts as skipped, e.g. onAdCompleted(true) sets
					// VIDEO_SKIPPED.
					finished(instance, !notRewarded);
				}

				@Override
				public void onAdDismissed() {
					state(instance, "ON_DISMISSED");
				}
			});
		} else if (instance instanceof YuMeAd && YuMeAdSource.controller != null) {
			// A YuMe ad gets video events only when the static controller exists; otherwise no
			// state is ever written for it.
			YuMeAdSource.controller.setListener(new YuMeAdController.AdListener() {
				@Override
				public void onStarted() {
					state(instance, "VIDEO_STARTED");
				}

				@Override
				public void onEnded(boolean cancelled) {
					finished(instance, !cancelled);
					state(instance, "ON_DISMISSED");
				}

				@Override
				public void onClicked() {
				}
			});
		}
	}

	/** Sets the ad's state once, though its SDK may report it again. */
	private static void state(AdInstance instance, String key) {
		// Writes only when the key is not already "true", so a repeated SDK callback changes
		// nothing.
		if (!"true".equals(instance.getPropertyStates().getValue(key))) {
			instance.getPropertyStates().putValue(key, "true");
		}
	}

	/** The ad's video ended, played to its end or not; only its first end counts. */
	private static void finished(AdInstance instance, boolean done) {
		// Once either VIDEO_DONE or VIDEO_SKIPPED is "true", later ends are ignored; for example,
		// onEnded(true) and then onEnded(false) leaves only VIDEO_DONE set.
		if (!"true".equals(instance.getPropertyStates().getValue("VIDEO_DONE"))
				&& !"true".equals(instance.getPropertyStates().getValue("VIDEO_SKIPPED"))) {
			state(instance, done ? "VIDEO_DONE" : "VIDEO_SKIPPED");
		}
	}

	/**
	 * The ad's states: its video started, ended or was skipped, or it dismissed itself.
	 */
	@Override
	public void onValueChanged(String key, String newValue, String oldValue) {
		// Only a change to "true" counts; any other value, null included, is ignored.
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
			// This change may come from an SDK thread, and dismiss removes views, so it runs on
			// the UI thread.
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
		// Covers every other way the activity can end; if dismiss already ran, only finish is
		// called again.
		dismiss();
		super.onDestroy();
	}

	private void dismiss() {
		// The request is disposed on every call, also when no ad was shown.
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
		// A house ad's close callback tells its listener of the dismissal itself.
		if (!(ad instanceof ViewableAd)) {
			// The load's callback gets onError with the request's event on each first dismissal,
			// and then the host hears adDismissed.
			ad.getListener().onDismissed();
		}
		ad.getLoadedParams().getCallback().onError(request.getEvent());
		request.getListener().adDismissed();
		finish();
	}
}
