/*
 * Tells whether a response has an ad to show.
 */
package io.presage.callbacks;

/**
 * Whether a response holds an ad to show.
 */
public interface AdResultCallback {
    void onAdAvailable();

    void onAdNotAvailable();
}
