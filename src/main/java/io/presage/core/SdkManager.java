/*
 * A lazily created singleton that holds the settings Properties and the WebServices. init reads
 * the asset, chooses the base URL and builds WebServices. If the read fails, init logs the error
 * and leaves every field as it was. The int getters parse named keys and give 0 for a missing one,
 * so they are usable, if meaningless, before init.
 */
package io.presage.core;

import android.content.Context;

import io.presage.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The SDK's start and settings. A host calls SdkManager.getInstance().init(context) once; the
 * settings come from the asset presage/sdk.properties, and the system property presage.base_url,
 * when set, points the web services at another server.
 */
public class SdkManager {
    private static final String TAG = SdkManager.class.getSimpleName();
    private static final String SETTINGS = "presage/sdk.properties";

    /**
     * Guarded by the lock of the synchronized getInstance.
     */
    private static SdkManager instance;

    /**
     * Volatile so getters on other threads see the Properties that init swaps in; it starts empty,
     * so every setting is 0 before init.
     */
    private volatile Properties settings = new Properties();
    private volatile WebServices webServices;
    private volatile boolean initialized;

    public static synchronized SdkManager getInstance() {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        // Loaded into a fresh object, so a failed read never leaves partly loaded settings in
        // place.
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open(SETTINGS);
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.error(TAG, "cannot read " + SETTINGS, e);
            // Returns before initialized is set, so a first failed init keeps isInitialized false
            // and getWebServices null.
            return;
        }
        settings = properties;
        // The system property wins over the base_url setting.
        String baseUrl = System.getProperty("presage.base_url", settings.getProperty("base_url"));
        // The application context keeps WebServices from holding the caller's activity.
        webServices = new WebServices(context.getApplicationContext(), baseUrl);
        // Written after webServices, so a thread that reads initialized as true through the
        // volatile also sees webServices.
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Null until init. */
    public WebServices getWebServices() {
        return webServices;
    }

    /** Seconds. */
    public int getTimeout() {
        return setting("timeout");
    }

    /** Seconds. */
    public int getLoadCappingPeriod() {
        return setting("load_capping_period");
    }

    public int getLoadCappingCount() {
        return setting("load_capping_count");
    }

    /** Seconds. */
    public int getShowCappingPeriod() {
        return setting("show_capping_period");
    }

    public int getShowCappingCount() {
        return setting("show_capping_count");
    }

    public int getAdsToPrecache() {
        return setting("ads_to_precache");
    }

    public int getMaxAdsToPrecache() {
        return setting("max_ads_to_precache");
    }

    /** Seconds. */
    public int getAdSyncInterval() {
        return setting("ad_sync_interval");
    }

    /** 0 before init. */
    private int setting(String key) {
        // A missing key reads as "0". trim accepts padding, so "30 " gives 30, while a non-numeric
        // value throws NumberFormatException.
        return Integer.parseInt(settings.getProperty(key, "0").trim());
    }
}
