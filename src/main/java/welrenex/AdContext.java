package welrenex;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * What the SDK gets from its host: the Context, the worker pool, the main thread, private
 * directories and network changes; and the base URL of the config and log server.
 */
public class AdContext {

    private static volatile String serverUrl;

    private final Context context;
    private final ExecutorService executor;
    private final Handler handler = new MainHandler(Looper.getMainLooper());
    private final Map<Ad, BroadcastReceiver> networkListeners = new HashMap<Ad, BroadcastReceiver>();

    public AdContext(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Sets the base URL (ending in "/") of the config and log server; the host sets it before the
     * first ad request.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * The base URL of the config and log server, or null when none is set.
     */
    public static String getServerUrl() {
        return serverUrl;
    }

    public Context getContext() {
        return context;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * The id the client sends with its requests: the device's Android id.
     */
    public String getKey() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public void post(Runnable task, Handler handler) {
        handler.post(task);
    }

    /**
     * A handler on the main thread.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * The app's private directory of that name, made if missing.
     */
    public File getDir(String name) {
        return context.getDir(name, Context.MODE_PRIVATE);
    }

    /**
     * True while the worker pool takes tasks.
     */
    public boolean isActive() {
        return !executor.isShutdown();
    }

    /**
     * Tells the listener of each connectivity change, with whether a network is there.
     */
    public synchronized void registerNetworkListener(final Ad listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                listener.onNetworkChanged(new NetworkChecker(c).apply(null));
            }
        };
        networkListeners.put(listener, receiver);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * @throws IllegalArgumentException when the listener is not registered
     */
    public synchronized void unregisterNetworkListener(Ad listener) {
        BroadcastReceiver receiver = networkListeners.remove(listener);
        if (receiver == null) {
            throw new IllegalArgumentException("Network listener not registered: " + listener);
        }
        context.unregisterReceiver(receiver);
    }

    // The render engines. None is built in yet: each factory reports that it has no engine.

    public AdEngine2 createWebviewEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("webview");
    }

    public AdEngine2 createVideoEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("video");
    }

    public AdEngine2 createMraidEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("mraid");
    }

    public AdEngine2 createVastEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("vast");
    }

    public AdEngine2 createImageEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("image");
    }

    public AdEngine2 createCustomVideoEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("custom video");
    }

    public AdEngine2 createEngineForType1(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("type 1");
    }

    public AdEngine2 createEngineForType2(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("type 2");
    }

    public AdEngine2 createEngineForType3(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("type 3");
    }

    public AdEngine2 createEngineForType5(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("type 5");
    }

    private static AdException noEngine(String type) {
        return new AdException("No " + type + " render engine");
    }
}
