/*
 * Test helpers that let the SDK run against a local server and fake ad modules. `useServer` and
 * `stopServer` point the SDK and the JVM-wide HTTP proxy at the server and back again.
 * `resetEngine` clears the engine's static state through reflection, and `engineWithModules` then
 * installs a context whose module lookup comes from a map. `Module` answers load requests from a
 * queue and records each request; `Ad` and `OpaqueAd` record the calls the presenting side makes.
 * `Events` and `BridgeKeepingWebView` record what the SDK reports, for tests to check.
 */
package welrenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welrenex.postitial.AdEngine;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import welrenex.server.WelrenexServer;

/**
 * Ad modules and ads for the tests: an AdContext whose module registry knows the given modules,
 * made the engine's context, and ad modules that fill (or not) and record what they are asked.
 */
public final class AdTestSupport {

    private AdTestSupport() {
    }

    /** What the host hears, in order. */
    public static class Events implements com.welrenex.android.AdEventsListener {
        /**
         * Synchronized because the SDK may report events from worker threads while the test thread
         * reads them.
         */
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public int count(String call) {
            // Counts over a copy; the copy is taken under the list's lock, so a concurrent add
            // can't break the count.
            return Collections.frequency(new ArrayList<String>(calls), call);
        }

        public void adLoaded() { calls.add("loaded"); }
        public void adImpression() { calls.add("impression"); }
        public void adFailedToLoad() { calls.add("failed"); }
        public void videoStarted() { calls.add("video started"); }
        public void videoCompleted(boolean finishedVideo) { calls.add("video completed " + finishedVideo); }
        public void adDismissed() { calls.add("dismissed"); }
    }

    /** Waits up to 10 s for the condition, running the main looper's work in between. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The 10 s deadline is checked only after a failed check of the condition, so a condition
        // that holds late still passes.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks posted to the main looper; without this, work the SDK posts to the
            // main thread would never run under Robolectric and the condition could never become
            // true.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // A short pause between polls so background threads can make progress.
            Thread.sleep(20);
        }
    }

    /** The first view of that type in the tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Depth-first, children in order, so the first match in that order wins; for a view that
        // is not a `ViewGroup`, the loop ends at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // Null when no view in the subtree has the type.
        return null;
    }

    /**
     * Points the SDK at the stand-in server: its URL, and the public IP lookups, which go to it as
     * the HTTP proxy.
     */
    public static void useServer(WelrenexServer server) {
        AdContext.setServerUrl(server.url());
        // JVM-wide system properties: every default-proxied HTTP connection in the process goes to
        // the local server until `stopServer` clears them.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    /** Stops the stand-in server; public IP lookups go direct again. */
    public static void stopServer(WelrenexServer server) {
        // The proxy is cleared before the server stops, so no request is sent to a port that has
        // closed.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * Forgets the engine (its context, recent loads, global user data and ad clients), as a new
     * process would: the threads of its ad clients stop, so none sends to a later test's server.
     */
    public static void resetEngine() throws Exception {
        // Reflects on private statics, so a renamed field fails with `NoSuchFieldException` rather
        // than going unnoticed.
        Field instance = AdEngine.class.getDeclaredField("instance");
        Field clients = AdEngine.class.getDeclaredField("loadExecutor");
        clients.setAccessible(true);
        instance.setAccessible(true);
        // The executor is shut down while the instance can still be reached; the loop below sets
        // `instance` to null, after which the executor could no longer be found.
        if (instance.get(null) != null) {
            ((ExecutorService) clients.get(instance.get(null))).shutdownNow();
        }
        for (Field field : new Field[] { instance, AdEngine.class.getDeclaredField("requestTimestamps"),
                AdEngine.class.getDeclaredField("globalUserData"), ClientFactory.class.getDeclaredField("clientCache") }) {
            field.setAccessible(true);
            Object value = field.get(null);
            // Collections and maps are emptied in place, so the field keeps its object; any other
            // value, including the instance, is set to null.
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else {
                field.set(null, null);
            }
        }
    }

    /** A fresh engine whose context registers the given modules by name. */
    public static AdContext engineWithModules(Context context, final Map<String, AdSourceLoader> modules) throws Exception {
        resetEngine();
        // Its own pool of 10 threads, wrapped in `SafeExecutorService`, separate from any pool the
        // test owns.
        AdContext adContext = new AdContext(context, new SafeExecutorService(Executors.newFixedThreadPool(10))) {
            @Override
            public ConfigProvider createProvider(String moduleName, PromiseProvider config,
                    java.util.concurrent.ExecutorService executor) {
                final AdSourceLoader module = modules.get(moduleName);
                // An unknown module name gives a null provider, as if no such module existed.
                return module == null ? null : new ConfigProvider() {
                    @Override
                    public AdSourceLoader getLoader() {
                        return module;
                    }
                };
            }
        };
        // Runs after `resetEngine`, so the engine's instance is obtained with this context instead
        // of one left from an earlier test.
        AdEngine.getInstance(adContext);
        return adContext;
    }

    /** An ad module: answers each request with the next of its answers (the last one repeats). */
    public static final class Module implements AdSourceLoader {
        /**
         * The ad types and parameters of every request, recorded before the delay, so a request
         * counts even if it is interrupted.
         */
        public final List<AdType> types = Collections.synchronizedList(new ArrayList<AdType>());
        public final List<Map<String, String>> params = Collections.synchronizedList(new ArrayList<Map<String, String>>());
        private final List<AdResponse> answers;
        private final long delayMillis;

        /**
         * At least one answer is required: with none, `loadAd` throws from `answers.get(0)`.
         */
        public Module(long delayMillis, AdResponse... answers) {
            this.delayMillis = delayMillis;
            this.answers = new ArrayList<AdResponse>(java.util.Arrays.asList(answers));
        }

        public static Module fills(AdResponse ad) {
            return new Module(0, ad);
        }

        public static Module empty() {
            return new Module(0, new EmptyAdUnit() {
            });
        }

        @Override
        public AdResponse loadAd(AdType request, Map<String, String> params) {
            types.add(request);
            this.params.add(params);
            if (delayMillis > 0) {
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    // An interrupt, such as from `shutdownNow`, ends the request with no answer.
                    return null;
                }
            }
            // Several sources may call the same module at once; the lock makes each remove-or-peek
            // atomic. With answers [empty, ad], the first call removes empty and every later call
            // gets ad.
            synchronized (answers) {
                return answers.size() > 1 ? answers.remove(0) : answers.get(0);
            }
        }
    }

    /** A loaded ad with a view; it records the calls the presenting side makes. */
    public static class Ad implements AdInstance {
        public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Starts empty; `onError` of the loaded params writes `ON_DISMISSED` into it.
         */
        public final ObservableConfig states = new ObservableConfig(new HashMap<String, String>());
        public final View view;
        private final boolean expires;

        public Ad(Context context, boolean expires) {
            view = new View(context);
            this.expires = expires;
        }

        @Override
        public AdSource adView() {
            // A new wrapper on each call, always around the same view.
            return new AdSource() {
                @Override
                public Object getTarget() {
                    return view;
                }
            };
        }

        @Override
        public CallbackHolder getLoadedParams() {
            // Each call stamps the current time and returns new callbacks that append to `calls`.
            return new CallbackHolder(System.currentTimeMillis(), new EventCallback() {
                @Override
                public void onStart(AdEvent adEvent) {
                    calls.add("start " + adEvent);
                }

                @Override
                public void onComplete(AdEvent adEvent) {
                    calls.add("impression " + adEvent);
                }

                @Override
                public void onError(AdEvent adEvent) {
                    calls.add("closed " + adEvent);
                    // Marks the ad dismissed in its states in addition to recording the call.
                    states.putValue("ON_DISMISSED", "true");
                }
            });
        }

        @Override
        public ObservableConfig getPropertyStates() {
            return states;
        }

        @Override
        public boolean expires() {
            return expires;
        }

        @Override
        public AdEventCallback getListener() {
            return new AdEventCallback() {
                @Override
                public void onShown() {
                    calls.add("shown");
                }

                @Override
                public void onDismissed() {
                    calls.add("dismissed");
                }
            };
        }
    }

    /** An ad another SDK shows: it is handed the presenting activity. */
    public static final class OpaqueAd extends Ad implements OpaqueRefreshedAd {
        /**
         * Volatile because the presenting side sets it on its own thread while the test thread
         * reads it.
         */
        public volatile android.app.Activity activity;

        public OpaqueAd(Context context) {
            super(context, false);
        }

        @Override
        public void attachActivity(android.app.Activity activity) {
            this.activity = activity;
        }
    }

    /** Robolectric's WebView, keeping the JavaScript bridges the SDK registers so a test can call them as the page would. */
    @Implements(WebView.class)
    public static class BridgeKeepingWebView extends ShadowWebView {
        /**
         * Static and never cleared here, so each test that uses this shadow clears it first.
         */
        public static final List<Object> bridges = Collections.synchronizedList(new ArrayList<Object>());

        @Implementation
        @Override
        protected void addJavascriptInterface(Object object, String name) {
            // Registers with Robolectric as usual, then keeps the object so a test can call the
            // bridge itself.
            super.addJavascriptInterface(object, name);
            bridges.add(object);
        }
    }
}
