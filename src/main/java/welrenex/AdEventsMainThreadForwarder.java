/*
 * Relays ad lifecycle callbacks to a weakly held listener by posting each one to a MainHandler
 * built on the main Looper. Each event has its own flag, so it is forwarded at most once. Loaded
 * and failed-to-load exclude each other, and whichever arrives first wins. The listener is fetched
 * from the weak reference when an event arrives; a null reference is skipped, and an exception
 * thrown by the listener is logged rather than propagated. Dismissal is forwarded only after an
 * impression, and if a video started, dismissal also produces a completed video callback.
 */
package welrenex;

import android.os.Looper;

import com.welrenex.android.AdEventsListener;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdEventsMainThreadForwarder implements AdEventsListener {
    public static final Logger log = LoggerFactory.getLogger(AdEventsMainThreadForwarder.class);
    /**
     * Held weakly so this forwarder does not keep the listener reachable; once it is collected,
     * later events are dropped without notice.
     */
    private final WeakReference<AdEventsListener> listenerRef;
    private final MainHandler mainHandler;
    /**
     * Each flag is set on the calling thread before posting, so a repeat call is dropped even if
     * the earlier runnable has not run yet.
     */
    private boolean loadedDispatched;
    private boolean impressionDispatched;
    private boolean failedDispatched;

    private boolean videoStartedDispatched;
    private boolean videoCompletedDispatched;

    public AdEventsMainThreadForwarder(AdEventsListener listener) {
        listenerRef = new WeakReference<AdEventsListener>(listener);
        mainHandler = new MainHandler(Looper.getMainLooper());
    }

    @Override
    public void adLoaded() {
        // The listener is read before the flag check and captured by the runnable, so the listener
        // seen at call time gets the event, not one looked up when the runnable runs.
        final AdEventsListener listener = listenerRef.get();
        // A failure already forwarded blocks a later loaded event, and adFailedToLoad applies the
        // reverse check.
        if (loadedDispatched||failedDispatched) {
            return;
        }
        log.debug("ad loaded ad event callback");
        loadedDispatched = true;

        mainHandler.post(new Runnable() {
            public void run() {
                log.debug("ad loaded ad event callback on post "+listener);
                // Catching Throwable keeps a listener exception from escaping run() on the
                // handler's thread.
                try {
                    if (listener != null) {
                        log.debug("ad loaded ad event callback on post2");
                        listener.adLoaded();
                    }
                } catch (Throwable e) {
                    log.error("ERROR", e);
                }
            }
        });
    }

    @Override
    public void adImpression() {
        final AdEventsListener listener = listenerRef.get();
        if (impressionDispatched) {
            return;
        }
        log.debug("ad impression ad event callback");
        impressionDispatched = true;

        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (listener != null) {
                        listener.adImpression();
                    }
                } catch (Throwable e) {
                    log.error("ERROR", e);
                }
            }
        });
    }

    @Override
    public void adFailedToLoad() {
        final AdEventsListener listener = listenerRef.get();
        if (failedDispatched||loadedDispatched) {
            return;
        }
        log.debug("ad failed ad event callback");
        failedDispatched = true;

        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (listener != null) {
                        listener.adFailedToLoad();
                    }
                } catch (Throwable e) {
                    log.error("ERROR", e);
                }
            }
        });
    }

    @Override
    public void videoStarted() {
        final AdEventsListener listener = listenerRef.get();
        if (videoStartedDispatched) {
            return;
        }
        log.debug("ad started ad event callback");
        videoStartedDispatched = true;

        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (listener != null) {
                        listener.videoStarted();
                    }
                } catch (Throwable e) {
                    log.error("ERROR", e);
                }
            }
        });
    }

    @Override
    public void videoCompleted(final boolean completed) {
        final AdEventsListener listener = listenerRef.get();
        if (videoCompletedDispatched) {
            return;
        }
        log.debug("ad video comlete ad event callback "+completed+" "+listener);
        videoCompletedDispatched = true;

        mainHandler.post(new Runnable() {
            public void run() {
                log.debug("posted ad video comlete ad event callback " + completed+" "+listener);
                try {
                    if (listener != null) {
                        listener.videoCompleted(completed);
                    }
                } catch (Throwable e) {
                    log.error("ERROR", e);
                }
            }
        });
    }

    @Override
    public void adDismissed() {
        log.debug("ad dismissed fired. ad event callback");
        final AdEventsListener listener = listenerRef.get();
        // Dismissal has no flag of its own, so every call after an impression posts another
        // adDismissed.
        if (impressionDispatched) {
            mainHandler.post(new Runnable() {
                public void run() {
                    try {
                        if (listener != null) {
                            listener.adDismissed();
                        }
                    } catch (Throwable e) {
                        log.error("ERROR", e);
                    }
                }
            });
        }
        // Calling back into videoCompleted(true) lets its own flag apply: if completion was
        // already forwarded nothing happens, otherwise a completed event is posted one message
        // later.
        if (videoStartedDispatched) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    videoCompleted(true);
                }
            });
        }
    }
}
