/*
 * Passes listeners to AdActivity, which is started by intent and cannot receive objects directly.
 * show stores the listener in a static map under a fresh id and sends the url and id as extras.
 * AdActivity looks the listener up by id, and closed removes it and calls onClosed.
 */
package io.presage.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows a page in an AdActivity and tells its listener when it is displayed and closed.
 */
public class AdViewer {
    static final String EXTRA_URL = "io.presage.ads.URL";
    static final String EXTRA_ID = "io.presage.ads.ID";

    /**
     * Concurrent because show may run on any thread while AdActivity reads and removes on the main
     * thread. An entry leaves only through closed.
     */
    private static final Map<Integer, Listener> LISTENERS = new ConcurrentHashMap<Integer, Listener>();
    /**
     * Ids start at 1, so AdActivity's missing-extra default of 0 never matches one.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public interface Listener {
        void onDisplayed();

        void onClosed();
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    AdViewer(Context context) {
        this.context = context;
    }

    /** Starts the activity from the main thread; context may be the application. */
    public void show(String url, Listener listener) {
        int id = NEXT_ID.getAndIncrement();
        LISTENERS.put(id, listener);
        final Intent intent = new Intent(context, AdActivity.class)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id and listener are registered before the start is posted, so the activity always
        // finds them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
    }

    static Listener listener(int id) {
        return LISTENERS.get(id);
    }

    static void closed(int id) {
        Listener listener = LISTENERS.remove(id);
        if (listener != null) {
            listener.onClosed();
        }
    }
}
