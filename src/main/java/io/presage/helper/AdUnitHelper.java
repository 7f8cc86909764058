package io.presage.helper;

/**
 * The app's handle on an ad unit, handed to AdvertisingManager and kept with its renderer.
 */
public class AdUnitHelper {
}
