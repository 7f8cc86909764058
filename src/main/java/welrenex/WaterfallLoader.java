/*
 * Runs an ad waterfall. load() builds one targeting map from device and user data, rolls each
 * config against its percentage chance, and groups the configs that pass by group id. It then
 * loads the groups in ascending id order, running all of a group's loads in parallel, and returns
 * the highest-weighted loaded ad once no pending load could outrank it; it moves to the next group
 * only when every load in the current one has failed. State shared across calls is the seeded
 * random and the cap store, both used under shouldSkip's lock, plus a class-wide lock around
 * PriorityRunner. loadWithRetries is a separate static path that walks a list of ad type codes
 * until one request yields an ad.
 */
package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaterfallLoader {
	
	private static final Logger logger = LoggerFactory.getLogger(WaterfallLoader.class);

	/**
	 * Requests the ad type coded by typeCode, then one more type per entry taken from the front of
	 * typeCodes, until a request returns an AdInstance. The caller's typeCodes list is consumed. A
	 * request that throws counts as a failed try. Returns NoAdResult once typeCodes is empty.
	 */
	public static AdLoadResult loadWithRetries(AdSourceLoader loader, Integer typeCode, 
			AdConfig4 source,
			List<Integer> typeCodes,
			Map<String, String> params) {
		
		// Makes at most typeCodes.size() + 1 tries. For example, typeCode 4 with typeCodes [7, 9]
		// tries 4, then 7, then 9, and returns NoAdResult with the list left empty if none of them
		// yields an AdInstance.
		while (true) {

			try {
				
				// Each try gets its own copy of params, so a request that changes its map cannot
				// affect the next try.
				AdResponse response = loader.loadAd(SchemaParser.adTypeFromCode(typeCode), 
						new HashMap<String, String>(params));

				logger.info("doRefreshCall loaded ad " + response);

				if (response instanceof AdInstance) {
					// The result records the type code that succeeded, which may differ from the
					// one passed in.
					return new LoadedAd((AdInstance) response, source, typeCode); 
				}

				
			} catch (Throwable t) {
				// Because Throwable is caught, even an Error from one type lets the next type be
				// tried.
				t.printStackTrace();
				logger.debug("UNCAUGHT EXCEPTION " + t.getMessage(), t);
			}
			
			// The next entry of typeCodes becomes the ad type code for the next try.
			if (typeCodes.size() > 0) {
				// The int literal selects List.remove(int index), so the first element is taken
				// out rather than an element equal to 0.
				typeCode = typeCodes.remove(0);
				params = new HashMap<String, String>(params);
			} else {
				return new NoAdResult();
			}
			
		}
		
	}

	/**
	 * OR-ing each byte with 0x100 yields three hex digits, and substring drops the leading 1, so
	 * each byte gives exactly two digits. For example, 0x0a gives "10a", which becomes "0a".
	 */
	private static String md5Hex (String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// The 16-byte MD5 digest of the UTF-8 text becomes 32 lowercase hex digits.
		byte[] md5hash = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));

    	StringBuffer md5String = new StringBuffer();
    	for (int i = 0; i < md5hash.length; i++) {
    		// The & operator binds tighter than |, so this is (0xFF & byte) | 0x100. The mask
    		// stops a negative byte from sign-extending: byte -1 gives 0x1ff, which becomes "ff".
    		md5String.append(Integer.toHexString(0xFF & md5hash[i] | 0x100).substring(1,3));
    	}

    	return md5String.toString();
	}
	
	/**
	 * Adds 0x30 to nibbles 0-9 to get '0'-'9', and 0x57 to nibbles 10-15 to get 'a'-'f' (10 + 0x57
	 * = 'a'). For example, 0x3c gives "3c".
	 */
	private static String toHex(final byte[] data) {
	    final StringBuilder r = new StringBuilder();
	    for (final byte b : data) {
	        // high nibble first, then low nibble
	        for (int i = 0, ix = 1; i < 2; ix--, i++) {
	            // Shifting a negative byte sign-extends it, but & 0xf keeps only the chosen
	            // nibble. For example, byte -16 (0xf0) gives nibbles 15 and 0, so "f0".
	            r.append((char)(((b >>> (4 * ix)) & 0xf) + (((b >>> (4 * ix)) & 0xf) <= 9 ? 0x30 : 0x57)));
	        }
	    }
	    return r.toString();
	}

	/**
	 * Shared by shouldSkip, which is synchronized so each draw and its markSkipped call happen
	 * together.
	 */
	private final Random random = new Random(System.currentTimeMillis());
	/**
	 * Supplies the config list that load() reads after PriorityRunner finishes.
	 */
	final ClientSettings settings;
	private final Map<String, String> userData;
	/**
	 * Handed unchanged to every AdLoadTask.
	 */
	private final ValueSource<AdConfig4, ConfigProvider> sources;
	/**
	 * Its state for a config picks that config's chance in shouldSkip, and each skip is recorded
	 * back into it.
	 */
	private final AdTerminationTracker capStore;
    /**
     * Source of every device value in the targeting map; it is also passed to PriorityRunner and
     * to each AdLoadTask.
     */
    private final AdContext deviceInfo;

	public WaterfallLoader(AdContext deviceInfo, LoadRequestListener listener,
			ClientSettings settings, AdTerminationTracker capStore,
            ValueSource<AdConfig4, ConfigProvider> sources,
            Map<String, String> userData) {
		this.userData = userData;
		this.sources = sources;
        this.capStore = capStore;
        this.deviceInfo = deviceInfo;
        this.settings = settings;
	}
	
	// chance is the percentage of loads that go ahead; the rest are skipped
	private synchronized boolean shouldSkip(AdConfig4 config) {
		// The cap state decides which of the config's two chances applies.
		int chance = capStore.getState(config) == StateFlags.STATE_ONE ? 
				config.getFirstPercentage() : config.getSubsequentPercentage();
		
		// Starts as a skip. Only the 100 branch or a winning draw clears it.
		boolean skip = true;
		
		// The 0 and 100 cases draw no number, so the shared random advances only for chances in
		// between.
		if (chance == 0) {
			skip = true;
		} else if (chance == 100) {
			skip = false;
		} else {
			// The draw is 1..99, so any chance of 99 or more never skips. For example, chance 30
			// lets 30 of 99 draws proceed. A negative chance always skips.
			int draw = random.nextInt(99) + 1;
			logger.debug("random " + draw);
			logger.debug("chance " + chance);
			if (draw <= chance) {
				skip = false;
			}
		}
		
		if (skip) {
			// Only skips are recorded here; a config that goes ahead leaves the cap store
			// untouched.
			capStore.markSkipped(config);
		}
		
		return skip;
	}
	
	/**
	 * Builds the targeting map once and runs every config's skip check. Then it loads groups in
	 * ascending id and returns the first ad that wins within a group, or SkippedAdResult when every
	 * config was skipped. Throws when there are no configs.
	 */
	public AdLoadResult load() throws AdLoadException {
		
		// The class lock lets only one PriorityRunner run at a time across all loaders, and it
		// finishes before the config list is read.
		synchronized (WaterfallLoader.class) {
			new PriorityRunner(deviceInfo, new PriorityLoadTask(this)).run();
		}
		
		List<AdConfig4> configs = settings.getNamedTypes();
		
		if (configs.size() == 0) {
			throw new AdLoadException("priority size 0");
		}

		// Times only the IP check and any refresh.
		StopWatch ipTimer = new StopWatch();
		ipTimer.start();
		// The IP is refreshed only when the current one is invalid. The same value then fills both
		// IP keys.
		if (!PublicIpFinder.isValidIp(AdInitializer.getIpAddress())) {
			AdInitializer.refreshIpAddress(true);
		}
		logger.debug("TIMINGLOGS getpublicip: " + ipTimer.getElapsedTime());
		
		// Built once per load, and the same map is given to every AdLoadTask of every group.
		final Map<String, String> effectiveUserData = new HashMap<String, String>();
		logger.debug("1");

		// Read once and reused for the three advertising-id keys below.
		final String advertisingId = deviceInfo.getAdvertisingId();

		logger.debug("3");
		
		// Any throwable while the map is being filled is logged and rethrown, so load() fails
		// before any config is checked. Only the timezone, hash and user-agent steps catch their
		// own errors.
		try {
			
			// Caller entries are prefixed so they cannot collide with the device keys below.
			for (Map.Entry<String, String> entry : userData.entrySet()) {
				// For example, a caller entry age=30 becomes USER_DATA_age=30.
				effectiveUserData.put("USER_DATA_" + entry.getKey(), entry.getValue());
			}
			
			effectiveUserData.put("DEVICE_IP_ADDRESS", AdInitializer.getIpAddress());
			effectiveUserData.put("DEVICE_IP_ADDRESS_SECONDARY", AdInitializer.getIpAddress());
			// A dimension of -1 is sent as an empty string.
			effectiveUserData.put("SCREEN_WIDTH", deviceInfo.getScreenSize()[0] != -1 ? 
					Integer.toString(deviceInfo.getScreenSize()[0]) : "");
			
			effectiveUserData.put("SCREEN_HEIGHT", deviceInfo.getScreenSize()[1] != -1 ? 
					Integer.toString(deviceInfo.getScreenSize()[1]) : "");
			
			effectiveUserData.put("DEVICE_DENSITY", deviceInfo.getDeviceDensity());

			logger.debug("4");
			
			// gps must be non-null. A missing key stores a null value.
			Map<String, String> gps = deviceInfo.getGpsData();		
			effectiveUserData.put("GPS_FOUND", gps.get("GPS_FOUND"));
			effectiveUserData.put("GPS_LAT", gps.get("GPS_LAT"));
			effectiveUserData.put("GPS_LONG", gps.get("GPS_LONG"));
			
			logger.debug("5");
			
			String connection = deviceInfo.getNetworkConnection();

			logger.debug("5");
			effectiveUserData.put("NETWORK_CONNECTION", connection);
			// A null connection throws here and aborts the load through the rethrow below. Any
			// value other than wifi maps to "3".
			effectiveUserData.put("NETWORK_TYPE", connection.equalsIgnoreCase("wifi") ? "2" : "3");
			effectiveUserData.put("CARRIER", deviceInfo.getCarrier());
			effectiveUserData.put("MAX_DL_SPEED", deviceInfo.getMaxDownlinkSpeed());
			logger.debug("6"); 
			effectiveUserData.put("APPLICATION_NAME", deviceInfo.getAppName());
			effectiveUserData.put("IMEI", deviceInfo.getImei());
			
			effectiveUserData.put("UNHASHED_APPLE_IDFA_OR_GOOGLE_ADID", advertisingId);
			effectiveUserData.put("GOOGLE_ID", advertisingId);
			// The default locale's full form, for example "en_US". COUNTRY and LANGUAGE below
			// split the same locale into "US" and "en".
			effectiveUserData.put("LOCALE", Locale.getDefault().toString());
			
			String timezoneString = "";
			
			try {
				// Offset from UTC in milliseconds at this instant, including daylight saving. For
				// example, UTC+2 gives "7200000". It stays empty if the call fails.
				timezoneString = String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			effectiveUserData.put("TIMEZONE", timezoneString);
			
			effectiveUserData.put("COUNTRY", Locale.getDefault().getCountry());
			effectiveUserData.put("LANGUAGE", Locale.getDefault().getLanguage());
			effectiveUserData.put("DEVICE_MAKE", deviceInfo.getDeviceMake());
			effectiveUserData.put("DEVICE_MANUFACTURER", deviceInfo.getDeviceManufacturer());
			effectiveUserData.put("DEVICE_PRODUCT", deviceInfo.getDeviceProduct());
			effectiveUserData.put("DEVICE_MODEL", deviceInfo.getDeviceModel());
			effectiveUserData.put("DEVICE_OS", deviceInfo.getOsName());
			effectiveUserData.put("DEVICE_OSV", deviceInfo.getOsVersion());
			effectiveUserData.put("DEVICE_OSV_NAME", deviceInfo.getOsVersionName());
			effectiveUserData.put("DEVICE_TYPE", deviceInfo.isTablet()?"tablet":"phone");
			effectiveUserData.put("PACKAGE_NAME",deviceInfo.getPackageName());
			effectiveUserData.put("IOS_IDA", advertisingId);
			effectiveUserData.put("IOS_IDV", deviceInfo.getIosVendorId());
			// The cache-buster below draws from a new Random, separate from the shouldSkip field,
			// so that draw needs no lock.
			logger.debug("7");
			// Range is 100 to 1000099.
			effectiveUserData.put("CACHEBUSTER", Integer.toString(new Random().nextInt(1000000)+100));
			
			// A null id throws from the hashing below. The inner catches don't cover that, so the
			// outer catch logs and rethrows it and the load fails.
			String id = deviceInfo.getAndroidId();
			
			effectiveUserData.put("ANDROID_ID", id);
			
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
				// ISO-8859-1 encodes one byte per char, so id.length() covers every byte. The MD5
				// below hashes UTF-8 bytes instead, so ids outside Latin-1 give hashes of
				// different input.
				messageDigest.update(id.getBytes("iso-8859-1"), 0, id.length());
				// SHA-1 gives 20 bytes, so 40 lowercase hex digits. If hashing fails, the key is
				// left out rather than set to an empty value.
				effectiveUserData.put("ANDROID_ID_SHA1", toHex(messageDigest.digest()));
			} catch (NoSuchAlgorithmException e) {
				logger.error("ERROR: ", e);
			} catch (UnsupportedEncodingException e) {
				logger.error("ERROR: ", e);
			}
			
			try {
				// Same rule as for SHA-1: a failed MD5 leaves ANDROID_ID_MD5 absent.
				effectiveUserData.put("ANDROID_ID_MD5", md5Hex(id));
			} catch (NoSuchAlgorithmException e) {
				logger.error("ERROR: ", e);
			} catch (UnsupportedEncodingException e1) {
				logger.error("ERROR: ", e1);
			}

			String encodedUserAgent = "";
			String userAgentAlt = "";
			String encodedDeviceModel = "";
			String userAgent = "";
			UserAgentEncoder encoder = new UserAgentEncoder();
			new UserAgentParser();
			
			try {
				userAgent = deviceInfo.getUserAgent();
				// A null user agent is sent as an empty string. If encoding fails, only the three
				// derived values are blanked.
				if (null == userAgent) {
					userAgent = "";
				}
				encodedUserAgent = encoder.encode(userAgent);
				userAgentAlt = UserAgentParser.parse(userAgent);
				logger.debug("USERAGENT = " + encodedUserAgent);
				encodedDeviceModel = encoder.encode(deviceInfo.getRawDeviceModel());
			} catch (LoadException e) {
				logger.error("ERROR:", e);
				encodedUserAgent = "";
				userAgentAlt = "";
				encodedDeviceModel = "";
			}

			effectiveUserData.put("DEVICE_MODEL_ENCODED", encodedDeviceModel);
			effectiveUserData.put("ENCODED_USER_AGENT", encodedUserAgent);
			effectiveUserData.put("ENCODED_USER_AGENT_ALT", userAgentAlt);
			// Holds the raw user agent, or "" if there was none, even when encoding failed.
			effectiveUserData.put("USER_AGENT", userAgent);
		} catch (Throwable exc) {
			logger.error("ERROR", exc);
			throw exc;
		}

		
		// Maps each group id to the configs that passed the skip check. For example, A and C in
		// group 2 and B in group 1 give {1: [B], 2: [A, C]}.
		Map<Integer, Set<AdConfig4>> priorityMap = new HashMap<Integer, Set<AdConfig4>>();
		
		for (AdConfig4 config : configs) {

			logger.debug("determining group " + config.getGroupId() + " " + config.getGroupWeight());

			// Configs are checked in list order. A skipped config is left out of the load, and
			// the configs after it are still checked.
			if (shouldSkip(config)) {
				logger.debug("skipping " + config.getParams());
				continue;
			}

			Set<AdConfig4> set = priorityMap.get(config.getGroupId());
			
			if (set == null) {
				set = new HashSet<AdConfig4>();
				priorityMap.put(config.getGroupId(), set);
			}
			
			set.add(config);
			
		}
		
		// Only a load whose every config was skipped is skipped itself.
		if (priorityMap.isEmpty()) {
			return new SkippedAdResult();
		}
		
		// For example, groups {2, 1} run as 1, then 2.
		List<Integer> groups = new ArrayList<Integer>(priorityMap.keySet());
		// Lower group ids are tried first.
		Collections.sort(groups);
		// The label lets the polling loop abandon a failed group and go straight to the next one.
		groupLoop:
		for (Integer groupId : groups) {
			
			logger.debug("jordan, running group " + groupId);

			Set<AdConfig4> group = priorityMap.get(groupId);
			
			Map<AdConfig4, AdLoadTask> tasks = new HashMap<AdConfig4, AdLoadTask>();

			// One thread per config so every load in the group runs at once. Each group holds at
			// least one config.
			ExecutorService pool = new SafeExecutorService(Executors.newFixedThreadPool(group.size()));

			new StopWatch().start();

			try {

				for (AdConfig4 config : group) {
					// The loop below treats a null result() as still pending, a NoAdResult as
					// failed and anything else as loaded.
					tasks.put(config, 
							new AdLoadTask(deviceInfo, config, sources, effectiveUserData, pool));
				}
				
				// Poll until the best loaded ad outranks every load still pending,
				// or move on to the next group once every load has failed.
				while (true) {

					try {
						// Results are polled every 10 ms.
						Thread.sleep(10);	
					} catch (InterruptedException e) {
						logger.warn("Interrupted, thread probably shut down", e);
						// The finally block still cancels this group's loads.
						return new NoAdResult();
					}

					// allFailed stays true only while every result is NoAdResult. pendingRank is the
					// highest rank still pending, and bestLoaded is the best-ranked loaded config.
					// For example, a loaded rank 5 keeps waiting while a rank 7 is pending.
					boolean allFailed = true;
					
					int pendingRank = Integer.MIN_VALUE;
					
					AdConfig4 bestLoaded = null;
					
					for (AdConfig4 config : group) {
						
						AdLoadResult result = tasks.get(config).result();
						
						if (allFailed && result != null && 
								result instanceof NoAdResult) {
							// Any pending or loaded result clears allFailed, so results
							// [NoAdResult, null] keep the loop polling. The group fails only once
							// every task has finished with NoAdResult.
							allFailed = true;
						} else {
							allFailed = false;
						}
						
						// The strict < keeps the first of several equal weights, in the set's
						// iteration order, as bestLoaded.
						if (result == null && config.getGroupWeight() > pendingRank) {
							pendingRank = config.getGroupWeight();
						} else if (result != null && !(result instanceof NoAdResult) 
								&& (bestLoaded == null || bestLoaded.getGroupWeight() < config.getGroupWeight())) {
							bestLoaded = config;
						}
						
					}

					if (allFailed) {
						// Runs the finally block first, so the failed group's pool is gone before
						// the next group starts.
						continue groupLoop;
					} else if (bestLoaded != null && bestLoaded.getGroupWeight() >= pendingRank) {
						// The >= lets a tie with a pending load win: a loaded 7 with a pending 7
						// returns. With nothing pending, pendingRank stays MIN_VALUE and any
						// loaded ad returns. Java evaluates this result before the finally block
						// runs, so cancelling the tasks there doesn't change what is returned.
						return tasks.get(bestLoaded).result();
					}
					
				}
				
			} finally {
				
				// Interrupts loads still running so no group's threads outlive it.
				for (AdLoadTask task : tasks.values()) {
					task.cancel();
				}

				// Each group gets its own pool and discards it.
				pool.shutdownNow();

			}
			
		}
		
		// Reached when every group failed.
		return new NoAdResult();
		
	}
	
}
