package com.renriria.sdk;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 *  A singleton wrapper class to the Android logger, that performs filtering and delegatinging.
 */
public class AdZoneLogger {

	private static final AdZoneLogger instance = new AdZoneLogger();

	/**
	 * Gets the shared AdZoneLogger object.
	 */
	public static AdZoneLogger sharedLogger() {
		return instance;
	}

	private AdZoneLogger() {
	}
	//region Debug logging

	/**
	 * Logs a debug message to the debug stream, if allowed.
	 * @param group   Group or tag name under which to log the message.
	 * @param message Debug message to be logged.
	 */
	public void debug(String group, String message) {
		String debugMessage = formatMessage(ELogLevel.DEBUG, group, message);
		// formatMessage returns null when the message is filtered out, so the callback and the
		// Android log are skipped together.
		if (!TextUtils.isEmpty(debugMessage)) {
			notifyConsoleCallback(ELogLevel.DEBUG.toString(), debugMessage);
			// Debug output always uses the tag "AdZone". The other levels use the group as the
			// tag.
			Log.d("AdZone", debugMessage);
		}
	}

	/**
	 * Logs a informational message to the information stream, if allowed.
	 * @param group   Group or tag name under which to log the message.
	 * @param message Information message to be logged.
	 */
	public void info(String group, String message) {
		String infoMessage = formatMessage(ELogLevel.INFO, group, message);
		if (!TextUtils.isEmpty(infoMessage)) {
			notifyConsoleCallback(ELogLevel.INFO.toString(), infoMessage);
			Log.i(group, infoMessage);
		}
	}

	/**
	 * Logs an error message to the error stream, if allowed.
	 * @param group   Group or tag name under which to log the message.
	 * @param message Error message to be logged.
	 */
	public void error(String group, String message) {
		String errorMessage = formatMessage(ELogLevel.ERROR, group, message);
		if (!TextUtils.isEmpty(errorMessage)) {
			notifyConsoleCallback(ELogLevel.ERROR.toString(), errorMessage);
			Log.e(group, errorMessage);
		}
	}

	/**
	 * Logs a warning message to the warning stream, if allowed.
	 * @param group   Group or tag name under which to log the message.
	 * @param message Warning message to be logged.
	 */
	public void warning(String group, String message) {
		String warnMessage = formatMessage(ELogLevel.WARNING, group, message);
		if (!TextUtils.isEmpty(warnMessage)) {
			notifyConsoleCallback(ELogLevel.WARNING.toString(), warnMessage);
			Log.w(group, warnMessage);
		}
	}

	/**
	 * Logs a log message to the verbose stream, if allowed.
	 * @param group   Group or tag name under which to log the message.
	 * @param message Log message to be logged.
	 */
	public void log(String group, String message) {
		String logMessage = formatMessage(ELogLevel.LOG, group, message);
		if (!TextUtils.isEmpty(logMessage)) {
			notifyConsoleCallback(ELogLevel.LOG.toString(), logMessage);
			Log.v(group, logMessage);
		}
	}

	/**
	 * Checks that both strings are non-empty.
	 *
	 * @return True if both strings are non-empty.
	 */
	boolean hasGroupAndMessage(String message, String group) {
		// Both values are checked the same way, so argument order does not matter.
		return !TextUtils.isEmpty(message) && !TextUtils.isEmpty(group);
	}

	/** Calculates if a log message should be sent to Android's logging subsystem.
	 *
	 * @param group The name of the current group emitting the log.
	 * @return The actual string to emit to the Android logging subsystem.
	 */
	String formatMessage(ELogLevel toBeLoggedAt, String group, String message) {
		String formattedMessage = null;
		if (hasGroupAndMessage(group, message) && toBeLoggedAt != null) {
			ELogLevel effectiveGroupLevel = resolveLevel(group);
			// A message passes when its level's int value is at most the effective level's int
			// value.
			if (toBeLoggedAt.getIntValue() <= effectiveGroupLevel.getIntValue()) {
				// Produces "[<level> - <group>] <message>".
				formattedMessage =  String.format("[%s - %s] %s", toBeLoggedAt.toString(), group, message);
			}
		}
		return formattedMessage;
	}

	/**
	 * Calculates if a log message should be sent to Android's logging subsystem.
	 *
	 * @param group The name of the current group emitting the log.
	 * @return The level to emit to the Android logging subsystem.
	 */
	ELogLevel resolveLevel(String group) {
		ELogLevel globalLevel =
		        AdZoneConfigurations.sharedConfigurations().getGlobalLogLevel();
		ELogLevel groupLevel =
		        AdZoneConfigurations.sharedConfigurations().getRegisteredGroupLogLevel(group);
		// A group level can only raise the threshold above the global level, never lower it.
		if (groupLevel != null && groupLevel.getIntValue() > globalLevel.getIntValue()) {
			return groupLevel;
		}
		return globalLevel;
	}

	/**
	 * Notifies the registered callback for the console log events ("privateCallbacks
	 * .consoleLogCallback"), if available.
	 *
	 * @param level   The log level of the message.
	 * @param message The formatted log message.
	 */
	void notifyConsoleCallback(String level, String message) {
		if (hasGroupAndMessage(level, message)) {
			Handler.Callback consoleCallback =
			        AdZoneConfigurations.sharedConfigurations().getRegisteredCallback("privateCallbacks.consoleLogCallback");
			if (consoleCallback != null) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("level", level);
				data.put("message", message);
				Message msg = new Message();
				msg.obj = data;
				// Runs synchronously on the thread that logged. msg.obj holds a map with "level"
				// and "message" keys.
				consoleCallback.handleMessage(msg);
			}
		}
	}

	//endregion
}
