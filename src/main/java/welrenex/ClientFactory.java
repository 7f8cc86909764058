/*
 * Returns one AdClient per app id and source id pair. A client is reused from a static cache of
 * weak references while it is still reachable; otherwise a new one is built over a layered
 * file-backed store. A freshly built client whose settings are uninitialized is asked for a config
 * update before it is cached.
 */
package welrenex;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientFactory
{
	private static final Logger logger = LoggerFactory.getLogger(ClientFactory.class);
	private static final Map<String, WeakReference<AdClient>> clientCache = new HashMap<>();
	private final ExecutorService executor;
	private final AdContext adContext;

	public ClientFactory(final AdContext adContext, final ExecutorService executor)
	{
		this.executor = executor;
		this.adContext = adContext;
	}

	public final AdClient getAdClient(final String appId, final String sourceId) throws LoadException
	{
		// The client cache is shared by every factory, so the lookup and the put hold its lock.
		synchronized (clientCache)
		{
			// Example: appId "a" and sourceId "b" give the key a~~!!DELIMITER!!~~b, which also
			// goes to CacheFilePaths and becomes the client's own key.
			final String clientKey = appId + "~~!!DELIMITER!!~~" + sourceId;

			logger.info("adclient key " + clientKey);

			final WeakReference<AdClient> ref = clientCache.get(clientKey);
			if (ref != null)
			{
				final AdClient result = ref.get();
				// A collected client leaves a cleared reference behind. The lookup then falls
				// through, and the put below replaces the stale entry.
				if (result != null)
				{
					logger.info("found existing adClient for " + clientKey);
					return result;
				}
			}

			final CacheFilePaths paths = new CacheFilePaths(clientKey);
			File baseDir = CacheFilePaths.resolveFile(paths.baseDir, adContext);
			logger.info("ad client base dir " + baseDir.getAbsolutePath()); 

			final File dataDir = new File(baseDir, "data");
			final File tmpDir = new File(baseDir, "temp");
			// The layers are DiskStorage over the data and temp directories, wrapped by a
			// CachingStore with a pooled MemoryStore, then by a CachingStore with a Serializer,
			// then by a SynchronizedCache.
			final DiskStorage disk = new DiskStorage(dataDir, tmpDir);
			final CachingStore memCacheInterim = new CachingStore<>(disk, new Pool<>(new MemoryStore()));
			final CachingStore memCache = new CachingStore<>(memCacheInterim, new Serializer<>());
			final SynchronizedCache store = new SynchronizedCache<>(memCache);

			final AdClient result = new AdClientImpl(adContext, store, appId, executor, sourceId, paths);
			if (!result.getSettings().isInitialized())
			{
				result.requestConfigUpdate();
			}
			clientCache.put(clientKey, new WeakReference<>(result));
			return result;
		}
	}

}
