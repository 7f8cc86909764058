/*
 * Builds the config update runner on a queue that persists to two file caches. One caches queued
 * results by key, the other caches the list of queued entries, and a CacheBackedQueue joins the
 * two. The same thread pool serves both for the runner's work and for running its restarts.
 */
package welrenex;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateConfigRunnerFactory {

    static final Logger log = LoggerFactory.getLogger(UpdateConfigRunnerFactory.class);
    final UpdateConfigRunner updateRunner;

    public UpdateConfigRunnerFactory(AdContext adContext, Executor threadPool, String requestKey,
            RequestRouter configClient, ClientSettings configStore,
            Mapper<Void, Set<AdConfig4>> termsCallback, CacheFilePaths paths) {
        File cacheFile = CacheFilePaths.resolveFile(paths.configJobCachePath, adContext);
        ChainedConverter converter = new ChainedConverter<>(new Pool<>(new PlaceholderConverter()), new Pool<>(new StorageConverter()));
        Cache resultCache = AdRenderer.createKeyedFileCache(cacheFile,
                new Pool(new MemoryStore()), new EntryKeyFactory(), converter);
        File queueFile = CacheFilePaths.resolveFile(paths.configListCachePath, adContext);
        LongListConverter listConverter = new LongListConverter();
        Cache queueCache = AdRenderer.createFileCache(queueFile, new Pool(new MemoryStore()), listConverter);
        CachedValueReference ref = new CachedValueReference<>(
                "postitial-UpdateConfigRunnerQueue", queueCache, new LinkedListProvider(this));
        SynchronizedValueReference syncRef = new SynchronizedValueReference<>(ref);
        CacheBackedQueue queue = new CacheBackedQueue<>(syncRef, resultCache);
        // this is passed before updateRunner is assigned. Restarters read updateRunner through it,
        // so the field must be set before any restart runs.
        updateRunner = new PooledUpdateConfigRunner(this, threadPool, queue, requestKey, configClient, configStore, termsCallback, adContext, threadPool);
    }

    public final UpdateConfigRunner getUpdateConfigRunner() {
        return updateRunner;
    }
}
