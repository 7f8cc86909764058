package com.draratix.android.sdk.utility;

/**
 * The JavaScript bridge object an offer page talks to.
 */
public class OfferJSInterface {
}
