/*
 * Callbacks for whether the EULA was found and when it closed.
 */
package io.presage;

/**
 * What an app hears about the EULA requested with AdvertisingManager.setEulaHandler.
 */
public interface IEulaHandler {
    void onEulaFound();

    void onEulaNotFound();

    void onEulaClosed();
}
