package com.draratix.android.sdk.activity;

/**
 * Handles what the offer page asks the viewer to do.
 */
public class OfferViewerHandler {
}
