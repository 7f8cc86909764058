/*
 * Shares the offer-inventory flags between threads through volatile fields that only code in this
 * package can set. Each request for new offers is logged with its reason, and the reason is
 * appended to a copy-on-write list.
 */
package com.draratix.android.sdk;

import com.draratix.android.sdk.utility.DraraTixLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the state of the offer inventory that the cache consults, and takes the requests for new
 * offers (their reasons are kept in offerRequests).
 */
public class OfferController {
    /** Set once the host has asked whether an ad can be shown. */
    volatile boolean canShowAdInitiated;
    volatile boolean offerAvailable;
    /** Time in milliseconds until which the offer inventory is valid. */
    volatile long inventoryValidUntil;
    public final List<String> offerRequests = new CopyOnWriteArrayList<>();

    public boolean isCanShowAdInitiated() {
        return canShowAdInitiated;
    }

    public boolean isOfferAvailable() {
        return offerAvailable;
    }

    public boolean cacheInventoryTimeValid() {
        // The comparison is strict: with inventoryValidUntil at 5000, a clock of 4999 is valid and
        // 5000 is not. The default of 0 keeps the inventory invalid until a time is set.
        return System.currentTimeMillis() < inventoryValidUntil;
    }

    public void requestOffers(String reason) {
        DraraTixLog.d("Requesting offers: " + reason);
        offerRequests.add(reason);
    }
}
