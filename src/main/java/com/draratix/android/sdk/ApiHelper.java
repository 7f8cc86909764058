package com.draratix.android.sdk;

/**
 * Builds the SDK's calls to the ad server for the offer page.
 */
public class ApiHelper {
}
