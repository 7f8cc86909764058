/*
 * Keeps at most one ad loading (pendingAd) and one being shown (shownAd) for a default ad unit,
 * all under the manager's lock. loadInterstitial creates a pending ad only if none exists;
 * showInterstitial moves a loaded one to shownAd and presents it, so the next load starts fresh.
 * Attach and detach calls reach the pending ad through a single-thread executor in submission
 * order.
 */
package com.welrenex.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import welrenex.SerialExecutor;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WelreNexInterstitialAdManager {

	
	private final Context appContext;
	/**
	 * One worker thread, so the pending ad's onAttached and onDetached run one at a time and
	 * outside the manager's lock.
	 */
	private final Executor executor = new SerialExecutor(Executors.newSingleThreadExecutor());
	private final AdEventsListener listener;
	private final String adUnitId;
	private Activity activity;
	private WelreNexInterstitialAd pendingAd;
	private WelreNexInterstitialAd shownAd;
	
	public WelreNexInterstitialAdManager(Context context, String adUnitId, AdEventsListener listener) {

		this.appContext = context.getApplicationContext();
		this.adUnitId = adUnitId;
		this.listener = listener;
	}
	
	public synchronized void onAttached(final Activity activity) {
		this.activity = activity;

		Log.d("SEAN", "manager 6");

		final WelreNexInterstitialAd pending = pendingAd;
		if (pending != null) {
			executor.execute(new Runnable() {
				public void run() {
					Log.d("SEAN", "manager 7");
					pending.onAttached(activity);
				}
			});
		}
	}

	public synchronized void onDetached() {
		
		Log.d("SEAN", "manager 5 ");
		
		this.activity = null;

		final WelreNexInterstitialAd pending = pendingAd;
		// Dropping the pending ad here means the next loadInterstitial builds a new one; shownAd
		// is not detached.
		pendingAd = null;

		if (pending != null) {
			executor.execute(new Runnable() {
				public void run() {
					Log.d("SEAN", "manager 8 ");

					pending.onDetached();
				}
			});
		}
	}

	public synchronized void loadInterstitial() {
		loadInterstitial(null);
	}

	/**
	 * A null adUnitId falls back to the constructor's. A call while an ad is pending does nothing,
	 * even with a different unit id.
	 */
	public synchronized void loadInterstitial(String adUnitId) {
		adUnitId = adUnitId == null ? this.adUnitId : adUnitId;

		Log.d("SEAN", "manager 3 ");

		if (pendingAd == null) {
			
			Log.d("SEAN", "manager 4 ");
			
			AdEventsListener wrapper = new AdEventsListener() {

				@Override
				public void adLoaded() {
					listener.adLoaded();
				}

				@Override
				public void adImpression() {
					listener.adImpression();
				}

				@Override
				public void adFailedToLoad() {
					// A failed ad is dropped and detached so a later load can start over; the
					// outer listener is called after the lock is released.
					synchronized (WelreNexInterstitialAdManager.this) {

						final WelreNexInterstitialAd pending = pendingAd;
						pendingAd = null;
						if (pending != null) {
							executor.execute(new Runnable() {
								public void run() {
									pending.onDetached();
								}
							});
						}
					}

					listener.adFailedToLoad();
				}


				@Override
				public void videoStarted() {
					listener.videoStarted();
				}

				@Override
				public void videoCompleted(boolean finishedWatching) {
					listener.videoCompleted(finishedWatching);
				}

				@Override
				public void adDismissed() {
					listener.adDismissed();
				}
				
			};

			shownAd = null;
			// The current activity, possibly null, is passed in; later onAttached calls reach this
			// ad through the executor.
			pendingAd = new WelreNexInterstitialAd(appContext, adUnitId, wrapper,
					activity);
		}
	}

	public synchronized void showInterstitial() {
		
		Log.d("SEAN", "manager 1 ");
		
		// Nothing happens unless the pending ad has finished loading.
		if (pendingAd != null && pendingAd.isAdLoaded()) {
			
			Log.d("SEAN", "manager 2 ");
			
			shownAd = pendingAd;
			pendingAd = null;
			shownAd.presentIfLoaded();
		}
	}
}
