// Stand-in for the offerwall and video ad SDK of com.tapjoy: connect always succeeds, the placement names it is given (PLACEMENTS) have content, and watching a placement's video earns its currency; listeners hear each step on the main looper; nothing goes over the network.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Tapjoy {

    /** The placement names that have content, with the currency its video earns (0: no video). */
    public static final Map<String, Integer> PLACEMENTS = new ConcurrentHashMap<String, Integer>();
    /** The placements shown, in order. */
    public static final List<String> SHOWN = Collections.synchronizedList(new ArrayList<String>());

    static final String CURRENCY = "coins";

    private static volatile boolean connected;
    private static volatile Activity activity;
    private static volatile int balance;
    private static volatile TJEarnedCurrencyListener earnedCurrencyListener;

    private Tapjoy() {
    }

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags, final TJConnectListener listener) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                connected = true;
                listener.onConnectSuccess();
            }
        });
    }

    public static void setActivity(Activity activity) {
        Tapjoy.activity = activity;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    /**
     * Always answers with the local balance and never calls the failure method, whereas the Tapjoy
     * SDK asks its server and can fail.
     */
    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onGetCurrencyBalanceResponse(CURRENCY, balance);
            }
        });
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    /** The currency the viewer has earned. */
    public static int getBalance() {
        return balance;
    }

    static synchronized void earn(int amount) {
        balance += amount;
        TJEarnedCurrencyListener listener = earnedCurrencyListener;
        if (listener != null) {
            listener.onEarnedCurrency(CURRENCY, amount);
        }
    }

    static void onMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
