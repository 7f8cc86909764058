/*
 * Holds the ad client's settings in memory and persists each change to a string-keyed Cache
 * through small save tasks. Each setter updates its field under the object lock, then queues a
 * task on the wrapped executor. Readers therefore see a new value at once, while the store write
 * happens later and its failures are only logged. Named configs live in a map keyed by the decimal
 * form of their id, and the constructor restores them from the JSON that the named-types task
 * writes.
 */
package welrenex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public final class ClientSettings  {
	
	private final Executor executor;
		
	/**
	 * Keyed by String.valueOf(getId()); for id 42 the key is "42", which is the form getNamedType
	 * expects.
	 */
	private final Map<String, AdConfig4> namedTypes = new HashMap<String, AdConfig4>();
	
	private final JobJsonConverter typeCodec = new JobJsonConverter();
	
	private volatile String deviceId;
	
	private volatile boolean adsEnabled;
	
	private volatile boolean initialized;
	
	private volatile String configVersion;
	
	private volatile boolean logEventDisabled;
		
	final Cache<String, Serializable> store;
	
	private volatile int interval;
	
	private volatile String assets;
	
	private volatile String homescreens;
	
	private volatile int adsDay;
	
	public ClientSettings(boolean initialized, String configVersion, String deviceId, Cache<String, Serializable> store, 
			boolean adsEnabled, int interval, int adsDay, boolean logEventDisabled, String assets, Executor executor, String homescreens, boolean richMediaEnabled) {
		// Every persistence task goes through this one wrapper around the supplied executor, never
		// through the executor directly.
		this.executor = new SerialExecutor(executor);
		this.logEventDisabled = logEventDisabled;
		this.interval = interval;
		this.adsDay = adsDay;
		this.adsEnabled = adsEnabled;
		this.deviceId = deviceId;
		this.initialized = initialized;
		this.configVersion = configVersion;
		this.store = store;
		this.assets = assets;
		this.homescreens = homescreens;
		
		try {
			// restore the named types persisted as JSON
			Serializable jsonMap = store.get("ad-client-state-machine-named-types");
			
			AdClientImpl.logger.debug("gotten types " + jsonMap);
			// A missing entry or a non-String value leaves the map empty and leaves initialized as
			// passed in.
			if (jsonMap instanceof String) {
				List<AdConfig4> values = JobJsonConverter.fromJson((String) jsonMap);
				
				for (int i=0;i<values.size();i++) {	
					AdConfig4 tr = values.get(i);
					namedTypes.put(String.valueOf(tr.getId()), tr);
				}
			}
			
		} catch (Throwable e) {
			// Any failure while restoring forces initialized to false, whatever the argument said,
			// so the client reads as not yet initialised.
			AdClientImpl.logger.error("<AdClient><9>, ERROR mapping termination type:", e);
			this.initialized = false;
		}
	}
	
	/**
	 * The HashSet drops values that are equal under AdConfig4's equals, so getNamedTypes can
	 * return fewer entries than the map holds.
	 */
	private synchronized Set<AdConfig4> typeSet() {
		return new HashSet<AdConfig4>(namedTypes.values());
	}
	
	public final synchronized List<AdConfig4> getNamedTypes() {
		ArrayList<AdConfig4> ret = new ArrayList<AdConfig4>(typeSet());
		// The list is sorted by ascending priority: priorities 3, 1, 2 come back as 1, 2, 3.
		Collections.sort(ret, new TerminationTypeOrderComparator(this));
		
		return new ArrayList<AdConfig4>(ret);
	}
	
	public final synchronized int getInterval() {
		return interval;
	}
	
	public final synchronized String getAssets() {
		return assets;
	}
	
	public final synchronized int getAdsDay() {
		return adsDay;
	}
	
	public final synchronized boolean isLogEventDisabled() {
		return logEventDisabled;
	}
	
	public final synchronized void setInterval(int interval) {
		this.interval = interval;
		executor.execute(new SaveIntervalTask(this, interval));
		
	}
	
	public final synchronized void setAssets(String assets) {
		this.assets = assets;
		executor.execute(new SaveAssetsTask(this, assets));
	}
	
	public final synchronized void setNamedTypes(Collection<AdConfig4> toSet) {
		// This replaces the whole map. If two inputs share an id, the later one wins in memory,
		// while the saved list still holds both.
		namedTypes.clear();
		List<AdConfig4> types = new ArrayList<AdConfig4>(toSet);
		
		for (int i=0;i<types.size();i++) {
			AdConfig4 type = types.get(i);
			namedTypes.put(String.valueOf(type.getId()), type);
		}

		// The task gets its own list built from the input, so later changes to the caller's
		// collection do not alter what is saved.
		executor.execute(new SaveNamedTypesTask(this, types));
	}
	
	public final synchronized void markInitialized(boolean toSet) {
		this.initialized = true;
		executor.execute(new SaveInitializedTask(this, true));
	}
	
	public final synchronized void setAdsDay(int adsDay) {
		this.adsDay = adsDay;
		executor.execute(new SaveAdsDayTask(this, adsDay));
	}
	
	public final synchronized void setAdsEnabled(boolean shouldBe) {
		this.adsEnabled = shouldBe;
		executor.execute(new SaveAdsEnabledTask(this, shouldBe));
	}
	
	public final synchronized void setDeviceId(String toSet) {
		this.deviceId = toSet;
		executor.execute(new SaveDeviceIdTask(this, toSet));
	}
	
	public final synchronized boolean isInitialized() {
		return initialized;
	}
	
	public final synchronized String getDeviceId() {
		return deviceId;
	}
	
	public final synchronized void setConfigVersion(String configVersion) {
		this.configVersion = configVersion;
		executor.execute(new SaveConfigVersionTask(this, configVersion));
	}
	
	public final synchronized void setLogEventDisabled(boolean logEventDisabled) {
		this.logEventDisabled = logEventDisabled;
		executor.execute(new SaveLogEventDisabledTask(this, logEventDisabled));
	}
	
	/**
	 * A name that matches no key gives null.
	 */
	public final synchronized AdConfig4 getNamedType(String name) {
		return namedTypes.get(name);
	}
	
	public final synchronized String getConfigVersion() {
		return configVersion;
	}
	
	/**
	 * No field keeps this flag in memory; it is only written to the store.
	 */
	public final synchronized void setRichMediaEnabled(boolean enabled) {
		executor.execute(new SaveRichMediaEnabledTask(this, enabled));
	}
	
	public final synchronized boolean isAdsEnabled() {
		return adsEnabled;
	}
	
	public final synchronized void setHomescreens(String homescreens) {
		this.homescreens = homescreens;
		executor.execute(new SaveHomescreensTask(this, homescreens));
	}
	
}
