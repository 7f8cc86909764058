/*
 * Creates one shared ClientErrorController and one OfferController eagerly when the class loads.
 * Every getInstance call returns that same holder, and the private constructor stops any other
 * instance.
 */
package com.draratix.android.sdk;

/**
 * Holds the SDK's shared controllers.
 */
public final class DependencyHolder {
    private static final DependencyHolder INSTANCE = new DependencyHolder();

    public final ClientErrorController clientErrorController = new ClientErrorController();
    public final OfferController offerController = new OfferController();

    private DependencyHolder() {
    }

    public static DependencyHolder getInstance() {
        return INSTANCE;
    }
}
