/*
 * Ad source loader that reads its settings from a semicolon-separated parameter string and returns
 * an EmptyAdUnit on every path. It also keeps a static registry of weakly held ActivityAware
 * listeners and pushes each activity change to them through notifyActivity, which
 * AvocarrotFactory.setActivity calls.
 */
package welrenex;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvocarrotAdProvider implements AdSourceLoader {

	private static final Logger log = LoggerFactory
			.getLogger(AvocarrotAdProvider.class);
	private final PromiseProvider config;
	/**
	 * Weak references let an ActivityAware be garbage-collected without unregistering, and
	 * notifyActivity prunes the cleared ones. The set is shared by every caller, so iterate or
	 * modify it only while holding its monitor, as notifyActivity does.
	 */
	public static Set<WeakReference<ActivityAware>> listeners = new HashSet<WeakReference<ActivityAware>>();
	private static Activity currentActivity;
	private static final Object lock = new Object();
	private final Context context;
	private final AdContext adContext;

	public AvocarrotAdProvider(Context context, AdContext adContext,
			PromiseProvider config) {
		this.config = config;
		this.context = context;
		this.adContext = adContext;
	}

	/**
	 * Takes three locks in a fixed order: the class, then lock, then the listeners set. Other code
	 * that locks these should keep the same order to avoid deadlock.
	 */
	public synchronized static void notifyActivity(Activity activity) {
		synchronized (lock) {
			currentActivity = activity;
			synchronized (listeners) {
				// Cleared references are collected first and removed after the loop, because
				// removing from a HashSet during for-each iteration throws
				// ConcurrentModificationException.
				Set<WeakReference<ActivityAware>> remove = new HashSet<WeakReference<ActivityAware>>();
				for (WeakReference<ActivityAware> aware : listeners) {
					ActivityAware me = aware.get();
					if (me == null) {
						remove.add(aware);
					} else {
						if (activity != null && me != null) {
							me.setActivity(activity);
						} else {
							log.debug("YuMe activity null");
							if (me != null) {
								me.clearActivity();
							}
						}
					}
				}

				listeners.removeAll(remove);

			}
		}
	}

	/**
	 * Splits "k1=v1;k2=v2" into a map. Entries without '=' are skipped, "a=b=c" maps a to "b=c",
	 * "a=" maps a to "", and a later duplicate key wins.
	 */
	private static Map<String, String> parseParams(String params) {
		log.info("parsing params " + params);
		Map<String, String> properties = new HashMap<String, String>();
		for (String entry : params.split(";")) {
			if (entry.contains("=")) {
				String[] pair = entry.split("=", 2);
				String key = pair[0];
				String value = pair[1];
				properties.put(key, value);
				log.debug("key = " + key);
				log.debug("value = " + value);
			}
		}

		return properties;
	}

	@Override
	public AdResponse loadAd(AdType type, Map<String, String> properties) {

		try {
			// Any exception from reading the config, splitting a null parameter string or parsing
			// the version number is caught below and ends in the empty ad.
			Map<String, String> params = parseParams(config.getPromise().get().getParams());

			String appId = params.get("AVOCARROT_APP_ID");
			boolean testMode = false;

			if (params.get("TEST_MODE") != null
					&& (params.get("TEST_MODE").equalsIgnoreCase("true"))) {
				testMode = true;
			}
			boolean useRichMedia = false;
			if (params.get("USE_WIDE") != null
					&& params.get("USE_WIDE").equalsIgnoreCase("true")) {
				useRichMedia = true;
			}

			String skipLessThan = params.get("SKIP_VERSIONS_LESS_THAN");

			if (skipLessThan == null) {
				// Default minimum SDK level. With no SKIP_VERSIONS_LESS_THAN, a device on SDK 14
				// gets an empty ad because 14 < 15, while SDK 15 continues.
				skipLessThan = "15";
			}

			boolean bannerAllowed = false;

			String allowBannerStr = params.get("BANNER_MODE");
			if (allowBannerStr != null) {
				bannerAllowed = Boolean.parseBoolean(allowBannerStr);
			}
			boolean nativeAllowed = false;

			String nativeString = params.get("NATIVE_MODE");
			if (nativeString != null) {
				nativeAllowed = Boolean.parseBoolean(nativeString);
			}

			// A non-numeric value makes parseInt throw NumberFormatException, which the catch
			// turns into the same empty ad.
			if ((Build.VERSION.SDK_INT < Integer.parseInt(skipLessThan))) {
				return new EmptyAdUnit() {
				};
			}

			if (appId == null) {
				log.debug("no APP_ID " + appId);
				return new EmptyAdUnit() {
				};
			}

			// every ad type currently ends with an empty ad
			switch (type) {
			case VIDEO:
			case VIDEO_TABLET:
			case STATIC_INTERSTITIAL:
				if (nativeAllowed) {
					return new EmptyAdUnit() {
					};
				}
				break;
			case STATIC_BANNER:
				break;
			case STATIC_MED_RECT:
				return new EmptyAdUnit() {
				};
			default:
				break;
			}
		} catch (Throwable e) {
			log.error("failed to load admob ad " + e.getLocalizedMessage());
			log.error("ERROR: " + e.getMessage(), e);
		}
		return new EmptyAdUnit() {
		};
	}

}
