package com.renriria.sdk;

/**
 * Callback interface for listeners of AdZoneView
 */
public interface AdZoneViewListener {

    /**
     *  This method is invoked when an Ad has been loaded.
     */
    void OnLoaded(AdZoneView adView);

    /**
     * This method is invoked when generic Ad fetching API errors out.
     * Error description can be retrieved from {@code AdZoneError}.
     * @param errorCode - The error code.
     */
    void OnFailed(AdZoneView adView, AdZoneError errorCode);

    /**
     *  This method is invoked when call to action in an Ad has been clicked.
     */
    void OnClicked(AdZoneView adView);

    /**
     *  This method is invoked when user expands a banner creative.
     */
    void OnExpanded(AdZoneView adView);

    /**
     *  This method is invoked when user collapses an expanded banner creative.
     */
    void OnCollapsed(AdZoneView adView);
}
