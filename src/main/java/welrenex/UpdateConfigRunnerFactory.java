package welrenex;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the config runner over a queue whose list and entries are kept in file caches under the
 * configured paths.
 */
public class UpdateConfigRunnerFactory {

    static final Logger log = LoggerFactory.getLogger(UpdateConfigRunnerFactory.class);
    final UpdateConfigRunner updateRunner;

    public UpdateConfigRunnerFactory(AdContext adContext, Executor threadPool, String requestKey,
            RequestRouter configClient, ClientSettings configStore,
            Mapper<Void, Set<AdConfig4>> termsCallback, CacheFilePaths paths) {
        File cacheFile = CacheFilePaths.resolveFile(paths.configJobCachePath, adContext);
        ChainedConverter qVC = new ChainedConverter<>(new Pool<>(new PlaceholderConverter()), new Pool<>(new StorageConverter()));
        Cache resultCache = AdRenderer.createKeyedFileCache(cacheFile,
                new Pool(new MemoryStore()), new EntryKeyFactory(), qVC);
        File queueFile = CacheFilePaths.resolveFile(paths.configListCachePath, adContext);
        LongListConverter adInfoDecoder = new LongListConverter();
        Cache queueCache = AdRenderer.createFileCache(queueFile, new Pool(new MemoryStore()), adInfoDecoder);
        // The queue list is stored under this key; LinkedListProvider supplies new empty lists.
        CachedValueReference call = new CachedValueReference<>(
                "postitial-UpdateConfigRunnerQueue", queueCache, new LinkedListProvider(this));
        SynchronizedValueReference callC = new SynchronizedValueReference<>(call);
        CacheBackedQueue qc = new CacheBackedQueue<>(callC, resultCache);
        // threadPool is passed twice: as the worker executor and as the executor for delayed
        // restarts.
        updateRunner = new PooledUpdateConfigRunner(this, threadPool, qc, requestKey, configClient, configStore, termsCallback, adContext, threadPool);
    }

    public final UpdateConfigRunner getUpdateConfigRunner() {
        return updateRunner;
    }
}
