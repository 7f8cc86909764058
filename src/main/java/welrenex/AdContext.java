/*
 * Gathers in one object what the SDK's ad code needs from the host app: the Context, a worker
 * pool, a main-thread handler and a lazily started worker thread, private directories,
 * connectivity callbacks, device facts for ad targeting, and factories for network providers and
 * render engines. The server URL is the only static state, shared by all instances; everything
 * else belongs to one instance, including a random session id fixed at construction. Each network
 * listener maps to the one receiver registered for it, and it must be registered before it is
 * unregistered. Device queries catch their failures and fall back to empty or placeholder answers.
 */
package welrenex;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * What the SDK gets from its host: the Context, the worker pool, the main thread, private
 * directories, network changes and what the device tells about itself; the registry of ad
 * modules; and the base URL of the config, log and ad server.
 */
public class AdContext {

    /**
     * Volatile, so a URL set on one thread is seen by requests built on another; being static, it
     * is shared by every instance.
     */
    private static volatile String serverUrl;

    private final Context context;
    private final ExecutorService executor;
    /**
     * Bound to the main looper, so tasks posted here run on the UI thread.
     */
    private final Handler handler = new MainHandler(Looper.getMainLooper());
    /**
     * Made lazily by getWorker under the instance lock; null until it is first asked for.
     */
    private Handler worker;
    private final Map<Ad, BroadcastReceiver> networkListeners = new HashMap<Ad, BroadcastReceiver>();
    /**
     * A fresh random UUID per instance, so each AdContext reports its own session id.
     */
    private final String sessionId = UUID.randomUUID().toString();

    public AdContext(Context context, ExecutorService executor) {
        this.context = context;
        this.executor = executor;
    }

    /**
     * Sets the base URL (ending in "/") of the config, log and ad server; the host sets it before the
     * first ad request.
     */
    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * The base URL of the config, log and ad server, or null when none is set.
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
        // A null Android id becomes an empty string, so callers always get a non-null key.
        return id == null ? "" : id;
    }

    /**
     * The id of this run of the SDK, which its error reports carry.
     */
    public String getSessionId() {
        return sessionId;
    }

    public void post(Runnable task, Handler handler) {
        // Posts to the handler passed in, not to the main-thread field, so the task runs on
        // whatever thread that handler serves.
        handler.post(task);
    }

    /**
     * A handler on the main thread.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Runs tasks on the worker pool, at once or after a delay.
     */
    public DelayedTaskRunner getTaskRunner() {
        // Returns a new runner on each call, sharing this context's pool and main handler.
        return new DelayedTaskRunner(executor, handler);
    }

    /**
     * A new place to put an ad's view into: the attacher's target is an empty container.
     */
    public AdAttacher getAdViewSource() {
        // Each call builds a new RelativeLayout, so attachers never share a container.
        return new ViewGroupAttacher(this, new RelativeLayout(context));
    }

    /**
     * A handler on a worker thread of its own, made on first use.
     */
    public synchronized Handler getWorker() {
        // The method is synchronized, so concurrent first calls start only one thread.
        if (worker == null) {
            HandlerThread thread = new HandlerThread("AdContext worker");
            // A daemon thread does not by itself keep the runtime from exiting.
            thread.setDaemon(true);
            thread.start();
            // The same handler class as the main handler, bound here to the worker thread's
            // looper, so posted tasks run off the main thread.
            worker = new MainHandler(thread.getLooper());
        }
        return worker;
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
        // False once shutdown has been called, even while the pool is still finishing queued
        // tasks.
        return !executor.isShutdown();
    }

    /**
     * Tells the listener of each connectivity change, with whether a network is there.
     */
    public synchronized void registerNetworkListener(final Ad listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Registered receivers run on the main thread; the connected state comes from a
                // NetworkChecker built on the broadcast's Context, not from the intent's extras.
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
        // remove both finds and drops the entry, so a second unregister of the same listener
        // throws.
        BroadcastReceiver receiver = networkListeners.remove(listener);
        if (receiver == null) {
            throw new IllegalArgumentException("Network listener not registered: " + listener);
        }
        context.unregisterReceiver(receiver);
    }

    /**
     * Sets up the module registry; called before any provider is created, and again by each
     * module loader. The modules are fixed, so there is nothing to set up.
     */
    public void init() {
    }

    /**
     * The provider of the ad module of that name (a source's MODULE parameter), or null when no
     * module of that name is registered (the caller then uses the house-ad provider).
     */
    public ConfigProvider createProvider(String moduleName, PromiseProvider config, ExecutorService executor) {
        // Comparing from the constant side keeps a null module name from throwing; null and
        // unknown names fall through to return null.
        if ("admob".equals(moduleName)) {
            return new NetworkAdFactory(this, config, executor);
        } else if ("inmobi".equals(moduleName)) {
            return new AdProviderFactory(this, config, executor);
        } else if ("vungle".equals(moduleName)) {
            return new VungleAdProvider(this, config, executor);
        } else if ("tapjoy".equals(moduleName)) {
            // No factory class serves this name: an anonymous provider hands out this one loader
            // on every getLoader call, and the executor argument is not passed to it.
            final TapjoyAdLoader loader = new TapjoyAdLoader(context, this, config);
            return new ConfigProvider() {
                @Override
                public AdSourceLoader getLoader() {
                    return loader;
                }
            };
        } else if ("yume".equals(moduleName)) {
            return new YuMeAdSourceFactory(this, config, executor);
        } else if ("yume-factory".equals(moduleName)) {
            return new YuMeFactory(this, config, executor);
        } else if ("avocarrot".equals(moduleName)) {
            return new AvocarrotFactory(this, config, executor);
        }
        return null;
    }

    // What the device tells about itself, for the targeting of an ad request. None of these
    // throws: an answer the device does not give is empty.

    public String getAdvertisingId() {
        try {
            // Any exception, including the one thrown when this is called on the main thread,
            // gives an empty id.
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            return "";
        }
    }

    public String getAndroidId() {
        // Same value as getKey, so a missing id is empty here too.
        return getKey();
    }

    public String getAppName() {
        // String.valueOf turns the label CharSequence into a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getCarrier() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service and a null operator name both give an empty string.
        String carrier = telephony == null ? null : telephony.getNetworkOperatorName();
        return carrier == null ? "" : carrier;
    }

    /**
     * The IMEI, which only apps with the phone-state permission may read.
     */
    public String getImei() {
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Newer Android releases throw SecurityException here for ordinary apps even with the
            // permission, which also ends in an empty string.
            String imei = telephony == null ? null : telephony.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Android has no vendor id.
     */
    public String getIosVendorId() {
        return "";
    }

    public String getDeviceDensity() {
        return String.valueOf(context.getResources().getDisplayMetrics().density);
    }

    /**
     * Width and height in pixels; -1 for a size the device does not give.
     */
    public int[] getScreenSize() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A zero or negative size becomes -1; metrics of 1080 by 0 give {1080, -1}.
        return new int[] { metrics.widthPixels > 0 ? metrics.widthPixels : -1,
                metrics.heightPixels > 0 ? metrics.heightPixels : -1 };
    }

    public boolean isTablet() {
        // The mask keeps only the screen size class, so large and xlarge screens both count as
        // tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the device has a WebView to run rich-media ads in.
     */
    public boolean isRichMediaEnabled() {
        // Checks only the system feature flag; no WebView is created.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WEBVIEW);
    }

    public String getDeviceMake() {
        return Build.BRAND;
    }

    public String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The device's own code name.
     */
    public String getRawDeviceModel() {
        return Build.DEVICE;
    }

    public String getDeviceProduct() {
        return Build.PRODUCT;
    }

    public String getOsName() {
        return "android";
    }

    /**
     * The API level.
     */
    public String getOsVersion() {
        // The API level as text, e.g. "33"; getOsVersionName gives the release name instead.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getOsVersionName() {
        return Build.VERSION.RELEASE;
    }

    public String getUserAgent() {
        try {
            // Any RuntimeException falls back to the http.agent system property, which may be
            // null.
            return WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            return System.getProperty("http.agent");
        }
    }

    /**
     * "wifi", "mobile" and so on, or "none" without a network.
     */
    public String getNetworkConnection() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // Type names such as "WIFI" are lowercased with Locale.US, so the result does not depend
        // on the device language, e.g. "wifi".
        return info == null || info.getTypeName() == null ? "none" : info.getTypeName().toLowerCase(Locale.US);
    }

    /**
     * The downlink bandwidth of the active network in kbit/s, or empty when unknown.
     */
    public String getMaxDownlinkSpeed() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork exists only from API 23, so older devices, like a missing service or
        // missing capabilities, give an empty value.
        NetworkCapabilities capabilities = connectivity == null || Build.VERSION.SDK_INT < 23 ? null
                : connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return capabilities == null ? "" : String.valueOf(capabilities.getLinkDownstreamBandwidthKbps());
    }

    /**
     * GPS_FOUND ("true" or "false"), GPS_LAT and GPS_LONG (empty when not found) from the last known
     * location, which only apps with a location permission may read.
     */
    public Map<String, String> getGpsData() {
        Location location = null;
        try {
            LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // The GPS fix is tried first; the network location is the fallback when GPS gives
            // nothing or the fine permission is missing.
            if (locations != null && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                location = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (location == null && locations != null && hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                location = locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            // A permission refused at the call itself surfaces as SecurityException and counts as
            // no location.
            location = null;
        }
        Map<String, String> gps = new HashMap<String, String>();
        // All values are strings: a fix at 48.85, 2.35 gives GPS_FOUND "true", GPS_LAT "48.85" and
        // GPS_LONG "2.35".
        gps.put("GPS_FOUND", String.valueOf(location != null));
        gps.put("GPS_LAT", location == null ? "" : String.valueOf(location.getLatitude()));
        gps.put("GPS_LONG", location == null ? "" : String.valueOf(location.getLongitude()));
        return gps;
    }

    private boolean hasPermission(String permission) {
        // checkCallingOrSelfPermission grants when either the calling process or this app holds
        // the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when shared storage is mounted and the app may write to it.
     */
    public boolean isExternalStorageEnabled() {
        // MEDIA_MOUNTED excludes read-only storage, so storage mounted read-only does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public File getExternalDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * The image in that file, or null when there is none.
     */
    public Image loadImage(File file) {
        // decodeFile returns null for a missing or undecodable file instead of throwing, which
        // gives a null Image.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        return bitmap == null ? null : new DrawableSource(new BitmapDrawable(context.getResources(), bitmap));
    }

    // The render engines. A factory whose engine is not built in reports that it has none.

    public RenderEngine createWebviewEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        // Each built-in factory makes a new engine per call from the app Context, this context,
        // the given properties and listener, and the worker pool.
        return new WebViewAd(getContext(), this, properties, listener, getExecutor());
    }

    public RenderEngine createVideoEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        return new VideoAdController(getContext(), this, properties, listener, getExecutor());
    }

    public RenderEngine createMraidEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        return new MraidController(getContext(), this, properties, listener, getExecutor());
    }

    public RenderEngine createVastEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        return new VastVideoAd(getContext(), this, properties, listener, getExecutor());
    }

    public RenderEngine createImageEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        return new AdImageView(getContext(), this, properties, listener, getExecutor());
    }

    public RenderEngine createCustomVideoEngine(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        return new VideoAdCache(getContext(), this, properties, listener, getExecutor());
    }

    public RenderEngine createEngineForType1(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        // The numbered types always throw AdException, so a source of these types never gets an
        // engine.
        throw noEngine("type 1");
    }

    public RenderEngine createEngineForType2(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("type 2");
    }

    public RenderEngine createEngineForType3(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("type 3");
    }

    public RenderEngine createEngineForType5(AdContext adContext, Map<String, String> properties, AdEventListener listener) throws AdException {
        throw noEngine("type 5");
    }

    private static AdException noEngine(String type) {
        // The message names the type, e.g. "No type 3 render engine".
        return new AdException("No " + type + " render engine");
    }
}
