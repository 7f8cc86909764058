/*
 * Implements one ad client. The constructor wires a persistent key-value store, a request router
 * over two connection sources, a config runner, an event runner and a NetworkProvider held in a
 * synchronized reference. The logging methods turn calls into events queued on the event runner.
 * When event logging is disabled in the settings, they ask for a config refresh or do nothing.
 * Start and resume hand tasks to mainExecutor, while the static shutdown drains both runners. The
 * stopping and started flags are shared between those tasks and shutdown.
 */
package welrenex;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdClientImpl implements AdClient
{
	/**
	 * Set through setStopping and cleared in shutdown's finally block, after the callback has run.
	 */
	boolean stopping;
	final ValueReference<Ad> networkListener;
	final Executor serialExecutor;
	final ClientSettings settings;
	final BatchProcessor<ResultHolder> configRunner;
	final BatchProcessor<Event> eventRunner;

	/**
	 * Read and reset by shutdown's finally block, which calls resume when it is true.
	 */
	boolean started;
	final AdContext adContext;

	final ExecutorService threadPool;
	private final Executor mainExecutor;
	private final Cache<String, Serializable> store;
	private final ValueSource<ConnectionKey, HttpURLConnection> primaryConnections;
	private final ValueSource<ConnectionKey, HttpURLConnection> fallbackConnections;

	private final ValueSupplier<Integer> idCounter;
	private final String clientKey;

	private final RequestRouter requester;

	static final Logger logger = LoggerFactory.getLogger(AdClientImpl.class);

	public AdClientImpl(final AdContext adContext, final Cache<String, Serializable> store, final String clientKey, final ExecutorService threadPool, final String sourceId, final CacheFilePaths paths) throws LoadException
	{
		this.store = store;
		this.clientKey = clientKey;
		this.adContext = adContext;
		serialExecutor = new SerialExecutor(threadPool);
		this.threadPool = threadPool;
		// Start and resume tasks go through this executor rather than straight to the pool.
		mainExecutor = LimitingExecutorServiceFactory.create(this.threadPool, this.threadPool, 1);

		// The literal source id "undefined" is treated as no id, and both connection sources then
		// get an empty id. sourceId must not be null, since equals is called on it.
		if (sourceId.equals("undefined"))
		{
			primaryConnections = new RequestHeaders("");
			fallbackConnections = new RequestParams("");
		}
		else
		{
			primaryConnections = new RequestHeaders(sourceId);
			fallbackConnections = new RequestParams(sourceId);
		}

		// Supplies the sequence number stamped on every logged event, built over the same store
		// that the settings are read from.
		idCounter = new LogEventSequencer(this, store);

		final ConfigResponseHandler configResponseHandler = new ConfigResponseHandler(this);
		final String key = this.adContext.getKey();
		final ConstantStringProvider keyProvider = new ConstantStringProvider(this, key); 

		// Both runners below share this router, which gets both connection sources, the config
		// reply handler and the key provider.
		requester = new ErrorSender(primaryConnections, fallbackConnections, configResponseHandler, keyProvider);

		// Settings must exist before the runners, which take them as an argument. A store read
		// failure here aborts construction with a RuntimeException.
		settings = createSettings(store, threadPool);

		configRunner = new UpdateConfigRunnerFactory(this.adContext, threadPool, clientKey, requester, settings, new TermSetHandler(this), paths).getUpdateConfigRunner();

		eventRunner = new LogEventManager(this.adContext, threadPool, clientKey, requester, settings, paths).getRunner();

		networkListener = new SynchronizedValueReference<Ad>(new NetworkProvider(this, threadPool));

		// A client whose stored settings were never initialized fetches a config at once on the
		// pool instead of waiting for start.
		if (!settings.isInitialized())
		{
			threadPool.execute(new ConfigRequestTask(this));
		}
	}

	/**
	 * Reads each persisted setting as a String and substitutes a default when the key is absent.
	 * The defaults are false for the flags, "0" for config version and device id, 0 for the
	 * counts, a built-in assets location and an empty homeScreens string.
	 */
	private static ClientSettings createSettings(final Cache<String, Serializable> store, final Executor exec) 
	{
		try
		{
			String intialized = (String) store.get("postitial-initialized");
			String configVersion = (String) store.get("postitial-config-version");

			String deviceID = (String) store.get("postitial-device-id");
			String enabled = (String) store.get("postitial-ads-enabled");

			String interval = (String) store.get("postitial-interval");
			String adsPerDay = (String) store.get("postitial-ads-day");

			String eventsDisabled = (String) store.get("postitial-logevent-disabled");
			String assets = (String) store.get("postitial-assets");

			String homeScreens = (String) store.get("postitial-homescreens");
			String kitkatRMEnable = (String) store.get("postitial-rich-media-enable");

			// Boolean.parseBoolean yields true only for "true" in any letter case, so a stored
			// "TRUE" gives true and "yes" or "1" gives false.
			boolean initProp = false;
			if (intialized != null)
			{
				initProp = Boolean.parseBoolean(intialized);
			}
			else
			{
				logger.info("Did not find init Prop defaulting");
			}

			boolean kitkatRMEnableProp = false;
			if (kitkatRMEnable != null)
			{
				kitkatRMEnableProp = Boolean.parseBoolean(kitkatRMEnable);
			}
			else
			{
				logger.info("Did not find kitkatRMEnable Prop defaulting");
			}

			boolean eventsDisabledProp = false;
			if (eventsDisabled != null)
			{
				eventsDisabledProp = Boolean.parseBoolean(eventsDisabled);
			}
			else
			{
				logger.info("Did not find eventsDisabled Prop defaulting");
			}

			String configVersionProp = "0";
			if (configVersion != null)
			{
				configVersionProp = configVersion;
			}
			else
			{
				logger.info("Did not find configVersion Prop defaulting");
			}

			String deviceIDProp = "0";
			if (deviceID != null)
			{
				deviceIDProp = deviceID;
			}
			else
			{
				logger.info("Did not find deviceID Prop defaulting");
			}

			boolean enabledProp = false;
			if (enabled != null)
			{
				enabledProp = Boolean.parseBoolean(enabled);
			}
			else
			{
				logger.info("Did not find enabled Prop defaulting");
			}

			// A stored "30" gives 30. A non-numeric value such as "30s" makes Integer.parseInt
			// throw NumberFormatException, which is not caught below and propagates out of the
			// constructor.
			int intervalProp = 0;
			if (interval != null)
			{
				intervalProp = Integer.parseInt(interval);
			}
			else
			{
				logger.info("Did not find interval Prop defaulting");
			}

			int adsPerDayProp = 0;
			if (adsPerDay != null)
			{
				adsPerDayProp = Integer.parseInt(adsPerDay);
			}
			else
			{
				logger.info("Did not find adsPerDay Prop defaulting");
			}

			// Absent assets and homeScreens keys fall back without the log line the other keys
			// get.
			String assetsProp = "http://assets.example/a/";
			if (assets != null)
			{
				assetsProp = assets;
			}

			String homeScreensProp = "";
			if (homeScreens != null)
			{
				homeScreensProp = homeScreens;
			}

			return new ClientSettings(initProp, configVersionProp, deviceIDProp, store, enabledProp, intervalProp, adsPerDayProp, eventsDisabledProp, assetsProp, exec, homeScreensProp, kitkatRMEnableProp);
		}
		catch (LoadException e)
		{
			// A failing store read becomes an unchecked RuntimeException, so no client is built
			// with partly read settings.
			logger.error("<AdClient><8>, ERROR initializing states:", e);
			throw new RuntimeException("<AdClient><8>, ERROR");
		}
	}

	// Stops the config and event runners, then resumes if a start was requested meanwhile.
	static void shutdown(final AdClientImpl client, final Mapper<Void, Boolean> callback)
	{
		try
		{
			logger.info("do shutting down");
			// The stop task is posted to the context's handler before either runner is drained.
			client.adContext.post(new AdClientStopTask(client.adContext, client.networkListener), client.adContext.getHandler());

			// The runner's workers are started once more so its queue is processed. The loop then
			// polls isBusy every 50 ms until the runner goes idle, and only then is it marked not
			// running.
			client.configRunner.startWorkers(true);
			while (client.configRunner.isBusy())
			{
				try
				{
					Thread.sleep(50L);
				}
				catch (InterruptedException e)
				{
					// The interrupt is logged and the wait goes on. Catching InterruptedException
					// clears the thread's interrupt status, so the loop keeps sleeping.
					logger.error("ERROR:", e);
				}
			}
			client.configRunner.setRunning(false);
			logger.info("update config runner stopped");

			// The event runner is drained only after the config runner is marked not running, so
			// the two are never drained at the same time here.
			client.eventRunner.startWorkers(true);
			while (client.eventRunner.isBusy())
			{
				try
				{
					Thread.sleep(50L);
				}
				catch (InterruptedException e)
				{
					logger.error("ERROR:", e);
				}
			}
			client.eventRunner.setRunning(false);
			logger.info("log event runner stopped");
		}
		finally
		{
			// This block runs even if draining throws. The callback always receives true, and the
			// stopping flag is always cleared before a pending start is replayed.
			if (callback != null)
			{
				callback.apply(true);
			}
			client.stopping = false;
			if (client.started)
			{
				// A start that came in while stopping was skipped; start again now.
				client.started = false;
				client.resume();
			}
		}
	}

	/**
	 * Sets the flag that shutdown later clears. The returned value is always true.
	 */
	static boolean setStopping(final AdClientImpl client, final boolean value)
	{
		client.stopping = true;
		return true;
	}

	// A network change kicks both runners, so what waited for the network goes out.
	final void handleNetworkChange()
	{
		configRunner.startWorkers(true);
		eventRunner.startWorkers(true);
	}

	/**
	 * Posts the start task for networkListener to the context's handler, the counterpart of the
	 * stop task that shutdown posts.
	 */
	static void startProvider(final AdClientImpl client)
	{
		client.adContext.post(new AdClientStartTask(client.adContext, client.networkListener), client.adContext.getHandler());
	}

	@Override
	public final ClientSettings getSettings()
	{
		return settings;
	}

	@Override
	public final void logRequested(final AdEvent event)
	{
		logger.debug("log requested " + clientKey);
		try
		{
			// A null event, or event logging being disabled, turns the call into a config refresh
			// request instead of a logged event.
			if (event == null)
			{
				logger.debug("adding requested 2");
				requestConfigUpdate();
			}
			else if (!settings.isLogEventDisabled())
			{
				logger.debug("adding requested");
				// The event carries the current time, the next number from idCounter and the
				// event's code. Workers are started at once here, while the impression and list
				// paths only enqueue.
				eventRunner.enqueue(new RequestedEvent(System.currentTimeMillis(), idCounter.get().intValue(), EventCodes.toCode(event)));
				eventRunner.startWorkers(true);
			}
			else
			{
				logger.debug("adding requested 3");
				requestConfigUpdate();
			}
		}
		catch (LoadException le)
		{
			// A LoadException from building or queuing the event is rethrown unchecked.
			throw new RuntimeException("<AdClient><10>, This should never happen");
		}
	}

	@Override
	public final void logImpression(final AdConfig4 source, final int adType, final AdEvent event, final String clientVersion, final int partnerIndex)
	{
		try
		{
			if (!settings.isLogEventDisabled())
			{
				logger.debug("adding impression job");
				// source must be non-null, because its id is read into the event. Nothing is
				// queued while event logging is disabled.
				eventRunner.enqueue(new ImpressionEvent(source, EventCodes.toCode(event), System.currentTimeMillis(), idCounter.get().intValue(), adType, partnerIndex, clientVersion, String.valueOf(source.getId())));
			}
		}
		catch (LoadException le)
		{
			throw new RuntimeException("<AdClient><11>, This should never happen");
		}
	}

	@Override
	public final void start(Mapper<Void, Boolean> callback){
		// Only schedules a DelayedStartTask. The callback is handed to that task and is not called
		// here.
		mainExecutor.execute(new DelayedStartTask(this, callback));
	}

	@Override
	public final void logListEvent(final List<Integer> ids, final AdEvent event)
	{
		try
		{
			if (!settings.isLogEventDisabled())
			{
				eventRunner.enqueue(new SuitableEvent(EventCodes.toCode(event), System.currentTimeMillis(), idCounter.get().intValue(), ids));
			}
		}
		catch (LoadException le)
		{
			throw new RuntimeException("<AdClient><11-a>, This should never happen");
		}
	}

	@Override
	public final void requestConfigUpdate()
	{
		
		// Enqueues a new ResultHolder on the config runner without starting its workers.
		configRunner.enqueue(new ResultHolder());
	}

	@Override
	public final void resume()
	{
		logger.debug("doing resume");
		// Unlike start, this schedules a StartTask and passes no callback.
		mainExecutor.execute(new StartTask(this));	
	}

	@Override
	public final Cache<String, Serializable> getStore()
	{
		return store;
	}

}
