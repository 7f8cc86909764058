/*
 * Turns an ad type request into a loaded ad by way of a remote schema. loadAd reads config params
 * from the config promise and expands CV_RANGE_ keys into per-build SCHEMA_ keys. It then checks
 * the device kind against the allowed ad type sets, picks this build's schema id and loads that
 * schema through a cache shared by the whole process. Finally it builds a HighlanderLoader and
 * returns a ViewableAd whose load is posted to the environment handler. Each early exit returns
 * its own empty result type instead of throwing, and the static schema cache and flag are shared
 * by every instance.
 */
package welrenex;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighlanderProvider implements AdSourceLoader {
    /**
     * Package-visible so VideoEventListener can post to its handler.
     */
    final AdContext adEnvironment;
    private final String buildId;
    private final int buildPi;
    private final ExecutorService executor;
    private final PromiseProvider configProvider;
    /**
     * Built once, under the class lock, by the first constructor to run; every later instance
     * reuses it.
     */
    private static ValueSource<String, Map<AdType, AdSchema>> schemaCache;

    static final Logger logger = LoggerFactory
            .getLogger(HighlanderProvider.class);

    /**
     * Checked by loadAd for phones unless the config contains IGNORE_TABLET_CONDITION.
     */
    private static Set<AdType> phoneAdTypes = Collections
            .synchronizedSet(new HashSet<AdType>());
    private static Set<AdType> tabletAdTypes = Collections
            .synchronizedSet(new HashSet<AdType>());
    /**
     * Process-wide flag that loadAd sets or clears from config keys on each call.
     */
    public static boolean yumeDisabled = false;

    static {

        // The phone set holds VIDEO, while the tablet set holds VIDEO_TABLET and the TABLET_
        // interstitial types in its place.
        phoneAdTypes.add(AdType.VIDEO);
        phoneAdTypes.add(AdType.RICH_MEDIA_GENERIC);

        phoneAdTypes.add(AdType.STATIC_MED_RECT);
        phoneAdTypes.add(AdType.RICH_MEDIA_BANNER);
        phoneAdTypes.add(AdType.RICH_MEDIA_MED_RECT);
        phoneAdTypes.add(AdType.STATIC_BANNER);
        phoneAdTypes.add(AdType.STATIC_INTERSTITIAL);
        phoneAdTypes.add(AdType.RICH_MEDIA_INTERSTITIAL);
        phoneAdTypes.add(AdType.STATIC_INTERSTITIAL_LANDSCAPE);
        phoneAdTypes.add(AdType.RICH_MEDIA_INTERSTITIAL_LANDSCAPE);


        tabletAdTypes.add(AdType.STATIC_LEADERBOARD);
        tabletAdTypes.add(AdType.STATIC_SKYSCRAPER);
        tabletAdTypes.add(AdType.RICH_MEDIA_LEADERBOARD);
        tabletAdTypes.add(AdType.RICH_MEDIA_SKYSCRAPER);
        tabletAdTypes.add(AdType.RICH_MEDIA_GENERIC);
        tabletAdTypes.add(AdType.STATIC_MED_RECT);
        tabletAdTypes.add(AdType.RICH_MEDIA_BANNER);
        tabletAdTypes.add(AdType.RICH_MEDIA_MED_RECT);
        tabletAdTypes.add(AdType.STATIC_BANNER);


        tabletAdTypes.add(AdType.TABLET_STATIC_INTERSTITIAL_LANDSCAPE);
        tabletAdTypes.add(AdType.TABLET_STATIC_INTERSTITIAL);
        tabletAdTypes.add(AdType.TABLET_RICH_MEDIA_INTERSTITIAL);
        tabletAdTypes.add(AdType.TABLET_RICH_MEDIA_INTERSTITIAL_LANDSCAPE);

        // These four repeat earlier additions, and adding an existing element leaves a set
        // unchanged.
        tabletAdTypes.add(AdType.STATIC_LEADERBOARD);
        tabletAdTypes.add(AdType.STATIC_SKYSCRAPER);
        tabletAdTypes.add(AdType.RICH_MEDIA_LEADERBOARD);
        tabletAdTypes.add(AdType.RICH_MEDIA_SKYSCRAPER);

        tabletAdTypes.add(AdType.VIDEO_TABLET);
    }

    /**
     * Parses "k1=v1;k2=v2" into a map. Segments without '=' are skipped, a repeated key keeps its
     * last value, and a value runs to the segment's end. For example, "A=1;B;C=3=4;D=" gives
     * {A=1, C=3=4, D=}. A null argument throws.
     */
    public static Map<String, String> parseParams(String text) {
        logger.info("parsing params " + text);



        Map<String, String> params = new HashMap<String, String>();
        for (String pair : text.split(";")) {
            if (pair.contains("=")) {
                String[] keyValue = pair.split("=", 2);
                String key = keyValue[0];
                String value = keyValue[1];
                params.put(key, value);
                logger.debug("key = " + key);
                logger.debug("value = " + value);
            }
        }
        return params;
    }

    /**
     * Stores the arguments and, if no instance has done so yet, builds the shared schema cache.
     */
    public HighlanderProvider(AdContext adEnvironment,
            PromiseProvider configProvider, String buildId, int buildPi,
            ExecutorService executor) {
        super();
        this.executor = executor;
        this.adEnvironment = adEnvironment;
        this.configProvider = configProvider;
        this.buildId = buildId;
        this.buildPi = buildPi;

        // Holding the class lock makes the null check and the assignment one step, so constructors
        // that run at the same time build the cache only once.
        synchronized (HighlanderProvider.class) {
            if (schemaCache == null) {
                List<CachingStore<String, String>> localStores = new ArrayList<CachingStore<String, String>>();
                // Cache files sit under the environment's imd-cache directory, in
                // schema_cache_new/data and schema_cache_new/temp.
                File dataCache = adEnvironment.getDir("imd-cache");
                // This local File shares its name with the static field, so the field is written
                // below through the class name.
                File schemaCache = new File(dataCache,
                        "schema_cache_new");
                File cacheData = new File(schemaCache, "data");
                File cacheTemp = new File(schemaCache, "temp");
                DiskStorage inFile = new DiskStorage(cacheData, cacheTemp);

                SynchronizedCache<String, String> inFileCache = new SynchronizedCache<String, String>(
                        inFile);


                DiskLimitedStore inLowMem = new DiskLimitedStore(
                        cacheData, inFileCache, 1000000L);

                SynchronizedCache<String, String> inLowMemCache = new SynchronizedCache<String, String>(
                        inLowMem);

                MemoryStore memImpl = new MemoryStore();
                Pool<String, String> mem = new Pool<String, String>(memImpl);

                CachingStore<String, String> inMemCache = new CachingStore<String, String>(
                        inLowMemCache, mem);

                // The in-memory tier wraps a HashMapStore with a 500000 limit.
                HashMapStore holder = new HashMapStore();
                MemoryCache<String, String> inMem2 = new MemoryCache<String, String>(
                        holder, 500000);

                Serializer<String> memorySerializer = new Serializer<String>();
                CachingStore<String, String> looseCache = new CachingStore<String, String>(
                        inMem2, memorySerializer);

                Serializer<String> diskSerializer = new Serializer<String>();
                CachingStore<String, String> binaryCacheLowDisk = new CachingStore<String, String>(
                        inMemCache, diskSerializer);

                
                // The in-memory tier is listed before the disk-backed tier in the tiered store.
                localStores.add(looseCache);
                localStores.add(binaryCacheLowDisk);
                TieredStore<String, String> cachingStaticStore = new TieredStore<String, String>(
                        localStores, true);

                SchemaLoader schemaLoader = new SchemaLoader();

                MemoryCache<String, Map<AdType, AdSchema>> loaderCache = new MemoryCache<String, Map<AdType, AdSchema>>();

                // Combines the schema loader, the tiered string store and a memory cache of parsed
                // schema maps into the value source kept in the static field.
                CachedLoader<String, Map<AdType, AdSchema>> cachedLoader = new CachedLoader<String, Map<AdType, AdSchema>>(
                        schemaLoader, cachingStaticStore, loaderCache);
                HighlanderProvider.schemaCache = new SynchronizedValueSource<String, Map<AdType, AdSchema>>(
                        cachedLoader);
            }
        }

        new SerialExecutor(executor);
    }

    /**
     * Never throws the checked exceptions it handles: a LoadException outside the schema load, or
     * an AdException from the loader, is logged and ends in RefreshFailedResult. Runtime
     * exceptions from parsing malformed config keys are not caught here.
     */
    @Override
    public AdResponse loadAd(AdType adType, Map<String, String> params) {
        logger.debug("Attempting refresh for " + adType);
        try {
            // The config promise's value is cast to AdConfig4, and its params string is parsed
            // afresh on every call.
            Map<String, String> configParams = parseParams(((AdConfig4) configProvider.getPromise().get())
                    .getParams());
            Map<String, String> additionalSchemas = new HashMap<String, String>();
            for (Map.Entry<String, String> schema : configParams.entrySet()) {

                String key = schema.getKey();
                String schemaId = schema.getValue();
                // Example: CV_RANGE_100_103=s7 puts SCHEMA_100 through SCHEMA_103, all mapped to
                // s7. If begin exceeds end, nothing is added, and for overlapping ranges the
                // winner depends on HashMap iteration order.
                if (key.startsWith("CV_RANGE_")) {
                    int begin = Integer.parseInt(key.replace("CV_RANGE_", "")
                            .split("_")[0]);
                    int end = Integer.parseInt(key.replace("CV_RANGE_", "")
                            .split("_")[1]);
                    for (int i = begin; i <= end; i++) {
                        additionalSchemas.put("SCHEMA_" + i, schemaId);
                    }
                }
            }

            // Expanded keys go into a separate map first, because putting into configParams while
            // iterating its entrySet would throw ConcurrentModificationException. They only fill
            // gaps, so an explicit SCHEMA_n in the config wins over a range.
            for (Map.Entry<String, String> schema : additionalSchemas.entrySet()) {
                String key = schema.getKey();
                String schemaId = schema.getValue();
                if (!configParams.containsKey(key)) {
                    configParams.put(key, schemaId);
                }
            }

            if ("true".equals(configParams.get("DISABLE_YUME"))) {
                yumeDisabled = true;
            }

            // The enable key is checked after the disable key, so it wins when both are "true".
            // When neither is "true", the flag keeps its value from earlier calls.
            if ("true".equals(configParams.get("ENABLE_YUME"))) {
                yumeDisabled = false;
            }

            boolean isTablet = adEnvironment.isTablet();
            // Only the key's presence counts, whatever its value. It skips just the type set
            // checks, and TABLET_ONLY and PHONE_ONLY below still apply, so a phone asking for
            // VIDEO_TABLET gets PhoneTypeDisallowedResult unless the key is present.
            if (!configParams.containsKey("IGNORE_TABLET_CONDITION")) {
                if (!isTablet && !phoneAdTypes.contains(adType)) {
                    return new PhoneTypeDisallowedResult(this);
                }

                if (isTablet && !tabletAdTypes.contains(adType)) {
                    return new TabletTypeDisallowedResult(this);
                }
            }

            // Presence alone decides, so TABLET_ONLY=false still blocks phones.
            if (!isTablet && configParams.containsKey("TABLET_ONLY")) {
                return new TabletOnlyResult(this);
            }

            if (isTablet && configParams.containsKey("PHONE_ONLY")) {
                return new PhoneOnlyResult(this);
            }

            // Removed before configParams is merged into allParams, so the loader never receives this key.
            configParams.remove("DEVICE_IP_ADDRESS");
            final String schemaId;

            // A SCHEMA_ key for this build, set directly or filled from a CV_RANGE_ expansion,
            // wins over DEFAULT_SCHEMA. A range only matches when buildId is the plain decimal
            // form of a number in it, such as 101.
            if (configParams.containsKey("SCHEMA_" + buildId)) {
                schemaId = configParams.get("SCHEMA_" + buildId);
            } else {
                schemaId = configParams.get("DEFAULT_SCHEMA");
            }
            logger.debug("highlander provider loadAd " + schemaId);

            if (schemaId == null) {

                logger.info("schema null, can't load ad");
                return new MissingSchemaResult(this);
            }

            final String actualSchemaId;
            // Example: "x!!!abc!!!42" splits into x, abc and 42, and abc becomes the schema id to
            // load. A value with fewer than three parts throws ArrayIndexOutOfBoundsException.
            if (schemaId.contains("!!!")) {
                String[] split = schemaId.split("!!!");
                String cv = split[1];
                String pi = split[2];
                actualSchemaId = cv;
                Integer.parseInt(pi);
            } else {
                actualSchemaId = schemaId;
            }

            final Map<AdType, AdSchema> schema;

            try {

                // A LoadException from the cache becomes SchemaLoadFailedResult, and a null map
                // becomes NullSchemaResult, so the code below always has a schema.
                schema = schemaCache.load(actualSchemaId);
            } catch (LoadException e) {
                logger.error("Couldn't load schema ", e);
                return new SchemaLoadFailedResult(this);
            }
            if (schema == null) {
                logger.error("Couldn't load schema, null from loader");
                return new NullSchemaResult(this);
            }

            // Merge order is caller params, then BUILD_CV and BUILD_PI, then config params, so a
            // config key replaces both of the others; for example, a BUILD_CV key in the config
            // replaces buildId.
            Map<String, String> allParams = new HashMap<String, String>(params);

            allParams.put("BUILD_CV", buildId);
            allParams.put("BUILD_PI", String.valueOf(buildPi));
            allParams.putAll(configParams);
            logger.debug("creating highlander");

            // Starts empty when handed to HighlanderCallback and is filled with the ViewableAd
            // once that exists.
            final ValueHolder<ViewableAd> adHolder = new ValueHolder<ViewableAd>();

            try {
                final HighlanderLoader loader = new HighlanderLoader(
                        adEnvironment, schema, allParams, executor,
                        new HighlanderCallback(this, adHolder));
                logger.debug("loading");
                // Any non-null BUNK value, from the caller or the config, skips the load, although
                // the loader has already been built.
                if (allParams.get("BUNK")==null) {
                    AdResult result = loader.loadAd(adType);
                    // These promo params seed both the ViewableAd's params and its property
                    // states.
                    Map<String, String> promos = result.getParams();

                    try {

                        AdAttacher attacher = adEnvironment
                                .getAdViewSource();

                        StartCallback callback = new StartCallback(this,
                                result);

                        // Stamped with the current time as its load time, with the attacher also
                        // serving as the ad's view source.
                        ViewableAd ad = new ViewableAd(
                                System.currentTimeMillis(), callback,
                                attacher, promos);
                        adHolder.set(ad);

                        SolicitListener listener = new VideoEventListener(this,
                                ad, attacher, promos);

                        // The load runs later on the environment handler, so loadAd returns the ad
                        // before it has loaded, and a load failure there is only logged.
                        adEnvironment
                                .getHandler().post(new AdLoadRunnable(this, result, listener));

                        return ad;
                    } catch (Throwable e) {
                        logger.error("ERROR:", e);
                        return new LoadErrorResult(this);
                    }
                } else {
                    logger.info("#############################################BUNK#############################################");
                    return new BunkResult(this);
                }

            } catch (AdException e) {
                logger.error("HighlanderException: ", e);
            }
        } catch (LoadException e) {
            logger.error("ERROR:", e);
        }
           
        // Reached only after a logged AdException or LoadException.
        return new RefreshFailedResult(this);
    }
}
