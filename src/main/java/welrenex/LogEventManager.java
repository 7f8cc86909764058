/*
 * Builds the persistent event queue and the runner that drains it. Each event is stored under its
 * own key in a file cache whose values pass through Event to JSON string (EventJsonConverter) to
 * bytes (StorageConverter). A second file cache holds the list of queued events, which starts as
 * an empty LinkedList. The synchronized list reference and the event cache together form the
 * CacheBackedQueue that RetryingLogRunner processes, and getRunner exposes that runner.
 */
package welrenex;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogEventManager {


    static final Logger log = LoggerFactory.getLogger(LogEventManager.class);
    final LogEventBatchRunner runner;

    public LogEventManager(final AdContext adContext, final Executor executor, final String apiKey, final RequestRouter client, final ClientSettings settings, final CacheFilePaths cacheFiles)
    {
        File file = CacheFilePaths.resolveFile(cacheFiles.logEventJobCachePath, adContext);
        Pool<Event, String> memory = new Pool<Event, String>(new EventJsonConverter());
        Pool<String, byte[]> disc = new Pool<String, byte[]>(new StorageConverter());

        // Chain order: the memory pool turns an Event into a String first, then the disc pool
        // turns that String into bytes.
        ChainedConverter<Event, String> converter = new ChainedConverter<Event, String>(memory, disc);

        Cache<Long, Event> eventBacker =  AdRenderer.createKeyedFileCache(file, new Pool(new MemoryStore()), new EntryKeyFactory(), converter);

        File listFile = CacheFilePaths.resolveFile(cacheFiles.logEventListCachePath, adContext);
        LongListConverter listConverter = new LongListConverter();
        Cache<String, List<Event>> eventList = AdRenderer.createFileCache(listFile, new Pool(new MemoryStore()), listConverter);

        LinkedListFactory factory = new LinkedListFactory(this);

        // The name is the key under which the list is stored in the eventList cache, so lists
        // saved earlier are only found while the name stays the same.
        CachedValueReference<List<Event> > ref = new CachedValueReference<List<Event> >("postitial-LogEventRunnerQueue", eventList, factory);

        SynchronizedValueReference<List<Event> > queue = new SynchronizedValueReference<List<Event> >(ref);

        CacheBackedQueue eventQueue = new CacheBackedQueue(queue, eventBacker);
        // The same executor is passed both for running batches and for submitting restarts.
        runner = new RetryingLogRunner(this, executor, eventQueue, apiKey, client, settings, adContext, executor);

    }
    public final BatchProcessor<Event> getRunner() {
        return runner;
    }

}
