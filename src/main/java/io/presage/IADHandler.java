/*
 * Callbacks an app implements to hear the availability, loading, display, closing and errors of
 * its ads.
 */
package io.presage;

/**
 * What an app hears about the ads of one AdvertisingManager; every call arrives on the main
 * thread. Error codes: 0 SDK not started or failed request, 2 precache failed, 3 capped, 4 no ad
 * type or an ad unit of another type.
 */
public interface IADHandler {
    void onAdAvailable();

    void onAdNotAvailable();

    void onAdLoaded();

    void onAdClosed();

    void onAdDisplayed();

    void onAdError(int code);
}
