/*
 * Wraps one Google Mobile Ads interstitial or rewarded video for a single ad unit. load() picks
 * the format from the ADMOB_AD_TYPE extra, builds the ad, and registers callbacks that set the
 * loaded and failed flags and turn SDK events into AdEventListener calls. It then requests an ad
 * on the main thread. show() displays whichever ad exists on the activity's UI thread, and
 * dispose() tears down a rewarded video.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import welrenex.AdMobController.AdEventListener;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdMobLoader {

	private static final Logger log = LoggerFactory
			.getLogger(AdMobLoader.class);
	private InterstitialAd interstitial;
	private RewardedVideoAd rewardedVideo;
	private boolean loaded;
	private boolean failed;
	/**
	 * Starts as a no-op listener, so the SDK callbacks have something to call before setListener
	 * replaces it.
	 */
	private AdEventListener listener = new AdEventListener() {

		@Override
		public void onFinished(boolean clickedOff) {
		}

		@Override
		public void onShown() {
		}

		@Override
		public void onClosed() {
		}
	};
	private final String adUnitId;
	private final Map<String, String> extras;
	private final boolean testMode;
	private final Context context;

	public AdMobLoader(Context context, String adUnitId, boolean testMode,
			Map<String, String> extras) {
		super();
		this.extras = extras;
		this.testMode = testMode;
		this.context = context;
		this.adUnitId = adUnitId;
	}

	/**
	 * Loading starts only once: it needs an activity and an ad unit id, and no ad may exist yet.
	 * Any other call resumes an existing rewarded video with its activity, or pauses it for a null
	 * activity, on the main thread.
	 */
	public void load(final Activity activity) {
		Handler mainHandler = new MainHandler(Looper.getMainLooper());
		if (activity != null && adUnitId != null && interstitial == null
				&& rewardedVideo == null) {

			// Exact, case-sensitive match: only "REWARDED" selects the rewarded video, and any
			// other value or a missing key builds an interstitial.
			final String adType = extras.get("ADMOB_AD_TYPE");

			if ("REWARDED".equals(adType)) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {

						// This runs on the main thread, so rewardedVideo is assigned only when the
						// runnable executes, not when load() returns.
						rewardedVideo = MobileAds
								.getRewardedVideoAdInstance(activity
										.getApplicationContext());
						rewardedVideo.resume(activity);
						// The listener is attached before requestRewardedAd(), so the load and
						// failure callbacks reach the loaded and failed flags.
						rewardedVideo
								.setRewardedVideoAdListener(new RewardedVideoAdListener() {

									@Override
									public void onRewardedVideoAdLoaded() {
										loaded = true;
									}

									@Override
									public void onRewardedVideoAdOpened() {
										// Each callback reads the listener field once into a
										// local, so a setListener call between the null check and
										// the call cannot swap it.
										AdEventListener list = listener;

										if (list != null) {
											list.onShown();
										}
									}

									@Override
									public void onRewardedVideoStarted() {
										AdEventListener list = listener;
										if (list != null) {
											list.onShown();
										}
									}

									// Closing maps to onFinished(true) then onClosed(), and a
									// reward maps to onFinished(false). A fully watched video
									// therefore delivers onFinished(false) on the reward, then
									// onFinished(true) and onClosed() when it is closed.
									@Override
									public void onRewardedVideoAdClosed() {
										AdEventListener list = listener;
										if (list != null) {
											list.onFinished(true);
											list.onClosed();
										}
									}

									@Override
									public void onRewarded(RewardItem reward) {
										AdEventListener list = listener;
										if (list != null) {
											list.onFinished(false);
										}
									}

									@Override
									public void onRewardedVideoAdLeftApplication() {
										AdEventListener list = listener;
										if (list != null) {
											list.onFinished(true);
											list.onClosed();
										}

									}

									@Override
									public void onRewardedVideoAdFailedToLoad(
											int errorCode) {
										failed = true;
									}
								});
						requestRewardedAd();

					}
				});
			} else {

				// The interstitial is created and configured synchronously here; only its ad
				// request is posted to the main thread.
				interstitial = new InterstitialAd(
						activity.getApplicationContext());
				interstitial.setAdUnitId(adUnitId);

				// This rewarded-style listener maps events to the same AdEventListener calls as
				// the rewarded branch. Its load and failure callbacks leave the flags alone,
				// because the AdListener below sets them.
				interstitial
						.setRewardedVideoAdListener(new RewardedVideoAdListener() {

							@Override
							public void onRewardedVideoAdLoaded() {

							}

							@Override
							public void onRewardedVideoAdOpened() {
								AdEventListener list = listener;
								if (list != null) {
									list.onShown();
								}
							}

							@Override
							public void onRewardedVideoStarted() {
								AdEventListener list = listener;
								if (list != null) {
									list.onShown();
								}
							}

							@Override
							public void onRewardedVideoAdClosed() {
								AdEventListener list = listener;
								if (list != null) {
									list.onFinished(true);
									list.onClosed();
								}
							}

							@Override
							public void onRewarded(RewardItem reward) {

								AdEventListener list = listener;
								if (list != null) {
									list.onFinished(false);
								}
							}

							@Override
							public void onRewardedVideoAdLeftApplication() {
								AdEventListener list = listener;
								if (list != null) {
									list.onFinished(true);
									list.onClosed();
								}
							}

							@Override
							public void onRewardedVideoAdFailedToLoad(int errorCode) {
							}
						});
				// Standard interstitial callbacks. Loaded and failed set the flags read by
				// isLoaded() and hasFailed(), open reports onShown(), and close or leaving the app
				// reports onFinished(true) then onClosed().
				interstitial.setAdListener(new AdListener() {

					@Override
					public void onAdClosed() {
						AdEventListener list = listener;

						if (list != null) {
							list.onFinished(true);
							list.onClosed();
						}

					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						loaded = true;
					}

					@Override
					public void onAdOpened() {
						super.onAdOpened();
						AdEventListener list = listener;
						if (list != null) {
							list.onShown();
						}
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						super.onAdFailedToLoad(errorCode);

						failed = true;

					}

					@Override
					public void onAdLeftApplication() {
						super.onAdLeftApplication();
						AdEventListener list = listener;
						if (list != null) {
							list.onFinished(true);
							list.onClosed();
						}
					}
				});
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						requestInterstitial();
					}
				});

			}
		}else if (rewardedVideo!=null){

			// Calls that match neither branch do nothing. Examples are a call made after an
			// interstitial is already built, or one with a null activity before any ad exists.
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (activity != null) {
						rewardedVideo.resume(activity);
					} else {
						rewardedVideo.pause(context);
					}
				}
			});
			
		}
	}

	/**
	 * Returns the lowercase hex MD5 of the string's default-charset bytes, 32 characters long, or
	 * an empty string if the MD5 algorithm is unavailable.
	 */
	public final static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte into 0..255, so -1 becomes 255 and
				// prints as "ff". A byte 0x0A prints as "a" and the loop pads it to "0a", so every
				// byte gives two digits.
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
		}
		return "";
	}

	private void requestInterstitial() {
		AdRequest.Builder request = new AdRequest.Builder();

		// The same four AdMobProvider helpers feed both request builders, so the interstitial and
		// rewarded requests carry the same extras-based settings.
		AdMobProvider.addBirthday(request, extras);
		AdMobProvider.addGender(request, extras);
		AdMobProvider.addFamilyFlag(request, extras);
		AdMobProvider.addLocation(context, request, extras);

		if (testMode) {
			// In test mode the device is registered as a test device by its ANDROID_ID, hashed
			// with md5() and upper-cased.
			request.addTestDevice(md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase());

		}

		interstitial.loadAd(request.build());

	}

	private void requestRewardedAd() {
		AdRequest.Builder request = new AdRequest.Builder();

		AdMobProvider.addBirthday(request, extras);

		AdMobProvider.addGender(request, extras);
		AdMobProvider.addFamilyFlag(request, extras);

		AdMobProvider.addLocation(context, request, extras);

		// Only the rewarded request gets this extra bundle, keyed to the AdMobAdapter class.
		Bundle networkExtras = new Bundle();
		networkExtras.putBoolean("_noRefresh", true);
		request.addNetworkExtrasBundle(AdMobAdapter.class, networkExtras);
		if (testMode) {
			request.addTestDevice(md5(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).toUpperCase());
		}

		rewardedVideo.loadAd(adUnitId, request.build());

	}

	public void dispose() {
		destroyRewardedAd();
	}

	/**
	 * Only the rewarded video is torn down here, on the main thread through MainHandler; if none
	 * exists, nothing is posted.
	 */
	private void destroyRewardedAd() {
		if (rewardedVideo != null) {
			Handler mainHandler = new MainHandler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {

				@Override
				public void run() {

					rewardedVideo.destroy(context);
				}
			});

		}
	}
	public boolean isLoaded() {
		return loaded;
	}
	public boolean hasFailed() {
		return failed;
	}
	public void setListener(AdEventListener listener) {
		this.listener = listener;

	}
	/**
	 * Requires a non-null activity whenever an ad exists, because the show call runs on that
	 * activity's UI thread. With no ad this does nothing.
	 */
	public void show(Activity activity) {
		if (interstitial != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					interstitial.show();
				}
			});
		} else if (rewardedVideo != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					rewardedVideo.show();
				}
			});
		}
	}

	

}
