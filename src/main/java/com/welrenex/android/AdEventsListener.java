/*
 * Callbacks a host implements to follow one interstitial through load or failure, impression,
 * video start and end, and dismissal.
 */
package com.welrenex.android;

/**
 * What a host app hears about an interstitial. WelreNexInterstitialAd calls each on the main
 * thread, at most once.
 */
public interface AdEventsListener
{
	void adLoaded();

	void adImpression();

	void adFailedToLoad();

	void videoStarted();

	/**
	 * @param finishedVideo true when the video played to its end (or was left after it started),
	 *            false when it was skipped
	 */
	void videoCompleted(boolean finishedVideo);

	void adDismissed();
}
