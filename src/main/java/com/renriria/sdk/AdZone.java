package com.renriria.sdk;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The AdZone class manages starting the SDK and requesting ads.
 */
public abstract class AdZone {
	/**
	 * Group name under which start-up messages are logged; Start registers it at INFO.
	 */
	public final static String INIT_TAG = "AdZoneSDKInit";


	/**
	 * Keyed by the hash of each request's identifier. Weak references do not keep a request alive,
	 * so collected entries stay as empty slots until removeUnreferencedRequests prunes them.
	 */
	private static SparseArray<WeakReference<AdRequest>> requestMap = new SparseArray<>();
	private static String host = null;
	private static String path = null;
	private static String userAgent = null;

	private static SdkInitializer core = SdkInitializer.getInstance();

	/**
	 * Initializes AdZone SDK
	 *
	 * @param application    Application that created and will handle the SDK
	 * @param callback       The init callback that will be notified on the intialization status
	 * @param configurations Optional SDK configurations
	 */
	public static void Start(@NotNull Application application,
							 @NonNull InitializationListener callback,
							 @Nullable Map<String, Object> configurations) {

		// Registered before the first log line, so this group's level already takes part in
		// filtering the start-up messages below.
		AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel(INIT_TAG, ELogLevel.INFO);
		AdZoneLogger.sharedLogger().info(INIT_TAG, "Initializing AdZone: v" + getVersion());
		AdZoneLogger.sharedLogger().info(INIT_TAG, "Attaching to " + application);
		if (application == null) {
			if (callback != null)
				callback.onFailure(AdZoneError.E_30101);
		} else if (!core.isOnMainThread()) {
			AdZoneLogger.sharedLogger().error(INIT_TAG, AdZoneError.E_30104 + " Attempt to start SDK from a background thread." +
			" Please start SDK on main ui thread");
			if (callback != null)
				callback.onFailure(AdZoneError.E_30104);
		} else {
			// Host, path and user agent are loaded before core.init and before resources are
			// validated, so they are set even when start fails with E_30102.
			loadHostConfig(application.getApplicationContext());
			core.init(application, callback);
			if (!core.validateResources(application.getResources())) {
				if (callback != null)
					callback.onFailure(AdZoneError.E_30102);
			} else {
				// Caller configurations are applied only after resources validate. A failed start
				// leaves the shared configuration as it was.
				AdZoneConfigurations.sharedConfigurations().initializeConfig(configurations);
				AdZoneConfigurations.sharedConfigurations().registerGroupForLogLevel("AdZoneRequestMap", ELogLevel.INFO);
				core.notifyIfReady(callback);
			}
		}
	}

	/**
	 * Creates a rewarded ad request and starts loading it.
	 *
	 * @param context   An activity context that will present the ad request
	 * @param adUnitID  Id for the ad unit, unique id used to return specific ad
	 * @param listener  The update callback, handler for ad request updates
	 */
	public static AdRequest Rewarded(@NotNull Context context,
	                                  @NotNull String adUnitID,
	                                  @Nullable RewardedAdRequestListener listener) {
		RewardedAdRequest request = null;
		// When this is false, no WebView is created and null is returned.
		if (core.canRequestAd(context, listener)) {
			// Prune collected entries before a new request can register.
			removeUnreferencedRequests();
			WebView webAdView = new WebView(context);
			try {
				request = new RewardedAdRequest(webAdView, adUnitID, listener);
			} catch (UnsupportedOperationException e) {
				if (listener != null)
					listener.OnFailed(null, AdZoneError.E_30401);
				return null;
			} catch (Exception ignore) {
			}
			if (request == null) {
				if (listener != null)
					listener.OnFailed(null, AdZoneError.E_30402);
			} else {
				request.requestAd();
			}

		}
		return request;
	}

	/**
	 * Creates an interstitial ad request and starts loading it.
	 *
	 * @param context   An activity context that will present the ad request
	 * @param adUnitID  Id for the ad unit, unique id used to return specific ad
	 * @param listener  The update callback, handler for ad request updates
	 */
	public static AdRequest Interstitial(@NotNull Context context,
	                           @NotNull String adUnitID,
	                           @Nullable AdRequestListener listener) {
		InterstitialAdRequest request = null;
		// Same flow as Rewarded: E_30401 on UnsupportedOperationException, E_30402 when
		// construction otherwise yields nothing.
		if (core.canRequestAd(context, listener)) {
			removeUnreferencedRequests();
			WebView webAdView = new WebView(context);
			try {
				request = new InterstitialAdRequest(webAdView, adUnitID, listener);
			} catch (UnsupportedOperationException e) {
				if (listener != null)
					listener.OnFailed(null, AdZoneError.E_30401);
				return null;
			} catch (Exception ignore) {
			}
			if (request == null) {
				if (listener != null)
					listener.OnFailed(null, AdZoneError.E_30402);
			} else {
				request.requestAd();
			}

		}
		return request;
	}

	/**
	 * Returns a string version of the build number.
	 */
	public static String getVersion() {
		return FMSDKUtils.getVersion();
	}

	/**
	 * Returns a string version of the JS SDK build number.
	 */
	public static String getJSVersionString() {
		return FractionalHandler.getSdkVersion();
	}

	/**
	 * @return true if the sdk is initialized
	 */
	public static boolean isSDKStarted() {
		return core.isReady();
	}

	/* non public API should be below */

	static AdRequest createExpandableRequest(WebView webAdView,
	                               String adUnitID,
	                               AdRequestListener listener) {
		AdRequest request = null;
		// A null view reports E_30400 and never reaches canRequestAd.
		if (webAdView == null) {
			AdZoneLogger.sharedLogger().error("AdZone", AdZoneError.E_30400.toString() + " Empty Webview");
			if (listener != null)
				listener.OnFailed(null, AdZoneError.E_30400);
		} else {
			removeUnreferencedRequests();
			if (core.canRequestAd(webAdView.getContext(), listener)) {
				try {
					request = new ExpandableAdRequest(webAdView, adUnitID, listener);
				} catch (UnsupportedOperationException e) {
					if (listener != null)
						listener.OnFailed(null, AdZoneError.E_30401);
					return null;
				} catch (Exception ignore) {
				}
				if (request == null) {
					if (listener != null)
						listener.OnFailed(null, AdZoneError.E_30402);
				} else {
					request.requestAd();
				}
			}
		}
		return request;
	}

	/**
	 * Synchronized on the class, together with findRequest and unregisterRequest.
	 */
	static synchronized void registerRequest(@NonNull AdRequest request) {
		if (request == null)
			return;
		String identifier = request.getIdentifier();
		AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Adding request: " + identifier);
		requestMap.put(identifier.hashCode(), new WeakReference<>(request));
		AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Request map count: " + requestMap.size());
	}

	static synchronized AdRequest findRequest(@NonNull String identifier) {
		if (identifier == null)
			return null;
		// Returns null both for an unknown identifier and for a request that has already been
		// collected.
		WeakReference<AdRequest> reference = requestMap.get(identifier.hashCode());
		return reference == null ? null : reference.get();
	}

	static synchronized void unregisterRequest(@NonNull AdRequest request) {
		if (request == null)
			return;
		AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Removing request: " +
				request.getIdentifier().toString());
		requestMap.remove(request.getIdentifier().hashCode());
		AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Request map count: " + requestMap.size());
	}

	static void loadHostConfig(@NonNull Context context) {
		if (context == null)
			return;
		// Runs only while host is empty, so later calls keep the first values. Path is loaded only
		// together with host.
		if (TextUtils.isEmpty(host)) {
			host =  context.getResources().getString(R.string.adZoneHost);
			path =  context.getResources().getString(R.string.adZonePath);
			if (userAgent == null) {
				// A throwaway WebView is created only to read the default user agent, once per
				// process.
				userAgent = new WebView(context).getSettings().getUserAgentString();
			}
		}
	}

	static String getHost() {
		return host;
	}

	static String getPath() {
		return path;
	}

	static String getUserAgent() {
		return userAgent;
	}

	static void removeUnreferencedRequests() {
		// Keys are gathered first and removed afterwards. Removing inside the index loop would
		// shift later entries down and skip them.
		ArrayList<Integer> keysListToRemove = new ArrayList<>();
		for (int i = 0; i < requestMap.size(); i++) {
			int key = requestMap.keyAt(i);
			WeakReference<AdRequest> reference = requestMap.valueAt(i);
			if (reference == null || reference.get() == null)
				keysListToRemove.add(key);
		}
		for (int keyToRemove : keysListToRemove) {
			AdZoneLogger.sharedLogger().info("AdZoneRequestMap", "Removing unreferenced request");
			requestMap.remove(keyToRemove);
		}
	}
}
