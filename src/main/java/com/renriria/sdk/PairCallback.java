package com.renriria.sdk;

/**
 * A functional interface for accepting two arguments
 * @param <T> {@link #accept(Object, Object)} first parameter
 * @param <U> {@link #accept(Object, Object)} second parameter
 */
interface PairCallback<T, U> {
    /**
     * Receives both values in a single call. Results can flow only through side effects.
     */
    void accept(T t, U u);
}
