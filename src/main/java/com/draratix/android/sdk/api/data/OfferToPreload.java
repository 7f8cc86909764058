/*
 * A plain holder for one entry of the ad server's preload list, with public mutable fields and no
 * validation; callers read and set the fields directly.
 */
package com.draratix.android.sdk.api.data;

/**
 * One entry of the ad server's preload list: which offer, what to do with its video (directive:
 * cache, retain, refresh or remove) and where its VAST tag is.
 */
public class OfferToPreload {
    public String id;
    public String directive;
    public String vastTagUrl;
    public boolean reportCachedAssets;
    public boolean relayForOffersAvailable;
    public boolean relayForCatalogFrame;
}
