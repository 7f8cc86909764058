package com.renriria.sdk;

import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Process-wide singleton. Values set here survive later Start calls until clear() or
 * clearServerParams() is called.
 */
public class AdZoneConfigurations {

	public static final String SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE =
	        "optimization.shouldPauseWebViewTimersOnAdClose";

	public static final String GLOBAL_LOG_LEVEL = "logging.globalLogLevel";

	/**
	 * Gets the Singleton  AdZoneConfiguration object
	 */
	public static AdZoneConfigurations sharedConfigurations() {
		return instance;
	}

	public final static String CUSTOM_SERVER_URL = "server.url";
	public final static String DEFAULT_SERVER_URL = "https://adserver" +
	                                                ".example/ad_server";
	private static final AdZoneConfigurations instance = new AdZoneConfigurations();
	private boolean pauseWebViewTimers = false;
	/**
	 * Created lazily. It stays null until the first registration and goes back to null on clear().
	 */
	private HashMap<String, Handler.Callback> callbacks;
	private HashMap<String, ELogLevel> groupLogLevels;
	private ELogLevel globalLogLevel = ELogLevel.WARNING;

	private Map<String, String> customServerParams;

	/**
	 * Constructs a new  AdZoneConfigurations object.
	 */
	private AdZoneConfigurations() {
		this.customServerParams = new HashMap<>();
	}

	/**
	 * Determines if the Webview Timers need to be paused when an expanded ad closes.
	 */
	public boolean needToPauseWebviewTimersOnAdClose() {
		return pauseWebViewTimers;
	}

	/**
	 * Gets whether AdZone should log messages, and, if so, at which level.
	 */
	public ELogLevel getGlobalLogLevel() {
		return globalLogLevel;
	}

	/**
	 * Gets registered callbacks for a specified key name.
	 *
	 * @param keyName String with which callback can by register/accessed.
	 */
	public Handler.Callback getRegisteredCallback(String keyName) {
		if (callbacks != null && !TextUtils.isEmpty(keyName)) {
			// Keys are lowercased on both register and lookup, so lookups ignore case.
			// "privateCallbacks.consoleLogCallback" is stored as
			// "privatecallbacks.consolelogcallback".
			return (callbacks.get(keyName.toLowerCase()));
		}
		return null;
	}

	/**
	 * Registers a callback for a specified key name.
	 *
	 * @param keyName  String with which callback can by register/accessed.
	 * @param callback Instance of the callback
	 */
	public boolean registerCallback(String keyName, Object callback) {
		boolean result = false;
		// Values that are not a Handler.Callback are ignored and return false. An existing key is
		// overwritten.
		if (!TextUtils.isEmpty(keyName) && callback != null && callback instanceof Handler.Callback) {
			if (callbacks == null) {
				callbacks = new HashMap<>();
			}
			callbacks.put(keyName.toLowerCase(), (Handler.Callback) callback);
			result = true;
		}
		return result;
	}

	/**
	 * Returns the log level (or null if none) for the specified group.
	 *
	 * @param groupName Lowercased string with which log level can by register/accessed.
	 * @return ELogLevel level (or null if not available) for the specified group.
	 */
	public ELogLevel getRegisteredGroupLogLevel(String groupName) {
		if (groupLogLevels != null && !TextUtils.isEmpty(groupName)) {
			return (groupLogLevels.get(groupName.toLowerCase()));
		}
		return null;
	}

	/***
	 Return server configuration params
	 */

	public Map<String, String> getCustomServerParams() {
		// Returns the live map, not a copy, so a caller's changes affect getServerUrl.
		return customServerParams;
	}

	/***
	 Return server url
	 */

	public String getServerUrl(){
		// Only a missing or null entry falls back to the default. An empty string is returned as
		// it is.
		return customServerParams.get(CUSTOM_SERVER_URL) == null ? DEFAULT_SERVER_URL :
		        customServerParams.get(CUSTOM_SERVER_URL);
	}

	/**
	 * Registers the specified group to a log level.
	 *
	 * @param groupName Lowercased string that will register a log level. String with which log
	 *                  level can by register/accessed.
	 * @param logLevel  Log level type to set for the specified group.
	 * @return A bool value indicating if this group and log level registration was successful.
	 */
	public boolean registerGroupForLogLevel(String groupName, ELogLevel logLevel) {
		boolean result = false;
		if (!TextUtils.isEmpty(groupName) && logLevel != null) {
			if (groupLogLevels == null) {
				groupLogLevels = new HashMap<>();
			}
			// Lowercased here, matching the lookup in getRegisteredGroupLogLevel.
			groupLogLevels.put(groupName.toLowerCase(), logLevel);
			result = true;
		}
		return result;
	}

	/***
	 Populates customServerParams with params retrieved by parsing a Map for relevant
	 *  configurations.
	 * @param configWithServerParams  Map containing relevant parsable attributes.
	 */

	public void setCustomServerParams(@Nullable Map<String, Object> configWithServerParams) {

		if (configWithServerParams != null && !configWithServerParams.isEmpty()) {
			Object serverURL = configWithServerParams.get(CUSTOM_SERVER_URL);
			// Only String values are taken. Other types are ignored and any earlier URL is kept.
			// An absent key never removes a previous URL.
			if (serverURL != null && serverURL instanceof String) {
				customServerParams.put(CUSTOM_SERVER_URL, String.valueOf(serverURL));
				AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZoneConfigurations " +
				                                                          "server.url:" +
				                                                          serverURL);
			}
		}
	}

	/**
	 * Clears all custom configurations, restoring the sdk to its default settings.
	 */
	public void clear() {
		callbacks = null;
		groupLogLevels = null;
		pauseWebViewTimers = false;
		globalLogLevel = ELogLevel.WARNING;
		clearServerParams();
	}

	/**
	 * Clears customServerParams
	 */
	public void clearServerParams() {
		customServerParams.clear();
	}

	/**
	 * Parses and validates the dictionary object to force a set of configurations that are relevant
	 * to the SDK.
	 *
	 * @param configurations Map containing relevant parsable attributes.
	 */

	public void initializeConfig(@Nullable Map<String, Object> configurations)
	{
		// Each key is applied on its own. A missing or wrongly typed value keeps the current
		// setting, and a null map changes nothing.
		if (configurations != null) {

			Object value = configurations.get(SHOULD_PAUSE_WEBVIEWTIMERS_ON_ADCLOSE);
			applyPauseWebViewTimers(value);

			value = configurations.get(GLOBAL_LOG_LEVEL);
			setGlobalLogLevel(value);

			setCustomServerParams(configurations);

			value = configurations.get("privateCallbacks.consoleLogCallback");
			registerCallback("privateCallbacks.consoleLogCallback", value);
		}
	}

	/**
	 * Set pause webviewtimers attribute.
	 *
	 * @param pause boolean to enable or disable pause timers.
	 */
	private void applyPauseWebViewTimers(Object pause) {
		// Only a Boolean instance counts. A string such as "true" is ignored.
		if (pause != null && pause instanceof Boolean) {
			pauseWebViewTimers = ((Boolean) pause).booleanValue();
		}
		// Logs the resulting value whether or not it changed.
		AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZone configuration for optimization.shouldPauseWebViewTimersOnAdClose set to " + pauseWebViewTimers);
	}

	/**
	 * Set global log level.
	 *
	 * @param logLevel Level of logs to be printed.
	 */
	public void setGlobalLogLevel(Object logLevel) {
		// The value must already be an ELogLevel instance. Names or numbers are ignored.
		if (logLevel != null && logLevel instanceof ELogLevel) {
			globalLogLevel = (ELogLevel) logLevel;
		}
		AdZoneLogger.sharedLogger().debug("AdZoneConfigurations", "AdZone configuration for logging.globalLogLevel set to " + globalLogLevel.toString());
	}
}
