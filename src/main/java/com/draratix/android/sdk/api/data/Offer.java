package com.draratix.android.sdk.api.data;

/**
 * An offer the ad server sent, as shown in the offer page.
 */
public class Offer {
}
