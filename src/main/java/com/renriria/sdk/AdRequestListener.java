package com.renriria.sdk;

/**
 * Callback interface for listeners of an AdRequest.
 */
public interface AdRequestListener {

    /**
     * This method is invoked when the ad request has loaded its creative and can be shown.
     */
    void OnLoaded(AdRequest adRequest);

    /**
     * This method is invoked when the ad request fails. The request is null when it could not be
     * created.
     * @param errorCode - The error code.
     */
    void OnFailed(AdRequest adRequest, AdZoneError errorCode);

    /**
     *  This method is invoked when call to action in an Ad has been clicked.
     */
    void OnClicked(AdRequest adRequest);

    /**
     *  This method is invoked when the ad expands.
     */
    void OnExpanded(AdRequest adRequest);

    /**
     *  This method is invoked when the ad collapses or its full screen view closes.
     */
    void OnCollapsed(AdRequest adRequest);
}
