/*
 * Extends availability with display, close and reward reports for one shown ad.
 */
package io.presage.callbacks;

/**
 * What AdRenderer reports about the ad it puts into the viewer.
 */
public interface AdRenderCallback extends AdResultCallback {
    void onAdDisplayed();

    void onAdClosed();

    /** The closed ad's ad unit carries a reward. */
    void onAdRewarded();
}
