/*
 * Runs ad requests and delivery for sessions through a single shared instance. loadAd caps callers
 * at 20 requests per ten seconds and queues a LoadInternalTask on a three-thread pool; doLoadAd
 * either presents an ad the session already holds or builds a SessionAdLoader from a client,
 * termination tracker, module loader and merged user data and starts the request. presentIfLoaded
 * consumes the loaded ad and posts a deliver, skip or cancel runnable to callbackThreads.
 * doLoadAd, presentIfLoaded and isAdLoaded synchronize on the engine.
 */
package com.welrenex.postitial;

import com.welrenex.postitial.loader.LoadedAd;

import welrenex.AdLoadResult;
import welrenex.AdClient;
import welrenex.AdCacheListener;
import welrenex.AdContext;
import welrenex.AdInitializer;
import welrenex.SessionAdLoader;
import welrenex.AdModuleLoader;
import welrenex.AdSession;
import welrenex.AdStats;
import welrenex.AdTerminationTracker;
import welrenex.AttemptCallback;
import welrenex.CancelAdRunnable;
import welrenex.ClientFactory;
import welrenex.DeliverAdRunnable;
import welrenex.DeliverLoadedAdRunnable;
import welrenex.EngineCallback;
import welrenex.LoadException;
import welrenex.LoadInternalTask;
import welrenex.LoaderCallback;
import welrenex.ReleaseAdRunnable;
import welrenex.SafeExecutorService;
import welrenex.SkippedAdResult;
import welrenex.WeakAdSession;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdEngine
{

	private final static Logger logger = LoggerFactory.getLogger(AdEngine.class);

	private final AdContext adContext;
	private static AdEngine instance;
	private final SafeExecutorService loadExecutor;
	/**
	 * Each is backed by a one-thread pool, so runnables posted to callbackThreads start one at a
	 * time in submission order.
	 */
	public final static SafeExecutorService shutdownThreads = new SafeExecutorService(Executors.newFixedThreadPool(1));
	public final static SafeExecutorService callbackThreads = new SafeExecutorService(Executors.newFixedThreadPool(1));
	private final ClientFactory clientFactory;

	/**
	 * Each static collection is guarded by its own monitor; requestTimestamps keeps the newest
	 * entry at the front.
	 */
	private static final Map<String, String> globalUserData = new HashMap<String, String>();
	private static final LinkedList<Long> requestTimestamps = new LinkedList<Long>();

	private AdEngine(final AdContext adContext)
	{
		this.adContext = adContext;

		loadExecutor = new SafeExecutorService(Executors.newFixedThreadPool(3));
		clientFactory = new ClientFactory(adContext, loadExecutor);
	}

	public static Logger getLogger()
	{
		return logger;
	}

	public static void runLoadAd(final AdEngine engine, final AdSession session)
	{
		engine.doLoadAd(session);
	}

	private synchronized void doLoadAd(final AdSession adSession)
	{
		logger.debug("calling loadAD");
		
		final SessionAdLoader loader = adSession.getAdLoader();
		
		if (loader != null && loader.hasLoadedAd()) {
			// When an ad is already loaded, only BANNER and INTERSTITIAL sessions are presented;
			// any other event does nothing.
			switch (adSession.getEvent()) {
				case BANNER:
					presentIfLoaded(adSession);
					break;
				case INTERSTITIAL:
					presentIfLoaded(adSession);
					break;
			}
		} else {
			// Each load that reaches this branch creates its own 30-thread pool, shared by the
			// WeakAdSession, the module loader and the session loader.
			final SafeExecutorService adLoaderExec = new SafeExecutorService(Executors.newFixedThreadPool(30));

			final WeakAdSession weakSession = new WeakAdSession(adSession, adLoaderExec);

			try {
				AdInitializer.scheduleIpRefresh();
				AdClient adClient = clientFactory.getAdClient(weakSession.getAppId(), weakSession.getSourceId());
				adClient.resume();

				logger.debug("RESUMING");
				AdTerminationTracker termTracker = new AdTerminationTracker(adClient.getSettings(), adClient.getStore(), loadExecutor);
				AdModuleLoader moduleLoader = new AdModuleLoader(adContext, adClient, adLoaderExec);
				
				HashMap<String,String> userData;
				// Global values are copied under their lock, then session params overwrite them;
				// global {a=1, b=2} with params {b=3} gives {a=1, b=3}.
				synchronized (globalUserData) {
					userData = new HashMap<String, String>(globalUserData);
				}
				Map<String, String> loadUserData = weakSession.getParams();
				logger.debug("userData = " + loadUserData);
				logger.debug("userData.entrySet() = " + loadUserData.entrySet());
				
				for (Map.Entry<String, String> entry : loadUserData.entrySet()) {
					userData.put(entry.getKey(), entry.getValue());
				}
				logger.debug("userData globalUserData = " + userData);
				
				SessionAdLoader sessionLoader = new SessionAdLoader(adContext, adLoaderExec, new EngineCallback(this, adClient, weakSession), adClient.getSettings(), termTracker, moduleLoader, userData);

		
				AttemptCallback callback;

				// BANNER results go to AdCacheListener; every other event goes to LoaderCallback.
				switch (weakSession.getEvent()) {
				case BANNER:
					callback = new AdCacheListener(adContext, termTracker, weakSession, adClient);
					break;
				default:
					callback = new LoaderCallback(this, weakSession);
				}

				// The loader is attached before requesting, so isAdLoaded, presentIfLoaded and
				// cancel can find it while the request runs.
				weakSession.setAdLoader(sessionLoader);

				sessionLoader.requestAd(callback);
				adClient.logRequested(weakSession.getEvent());

			} catch (LoadException e) {
				// A LoadException is only logged, so the session gets no callback from this path.
				logger.error("ERROR", e);
			}
		}

	}
	
	public static void addUserData(String key, String value)
	{
		synchronized (globalUserData) {
			globalUserData.put(key, value);
		}
	}

	public static synchronized AdEngine getInstance(final AdContext context)
	{
		// The context from the first call is kept; contexts passed on later calls are ignored.
		if (instance == null)
		{
			instance = new AdEngine(context);
		}
		return instance;
	}

	public void cancel(final AdSession adSession)
	{
		final SessionAdLoader loader = adSession.getAdLoader();

		if (loader != null){
			// The release runnable is queued before the loader is cancelled; a session without a
			// loader is left untouched.
			callbackThreads.execute(new ReleaseAdRunnable(this, adSession));
			loader.cancel(true);
		}
	}

	public synchronized boolean isAdLoaded(final AdSession adSession)
	{
		final SessionAdLoader loader = adSession.getAdLoader();
		return loader != null && loader.hasLoadedAd();
	}

	public void loadAd(final AdSession adSession)
	{
		// Managing request timestamps to be sure the volume of requests isn't too big
		synchronized (requestTimestamps) {
			final long tenSecondsAgo = System.currentTimeMillis() - 1000 * 10;
			
			// Entries older than ten seconds are dropped from the back, which holds the oldest
			// entries; with 20 requests still inside the window, the 21st gets onNoAd and, being
			// rejected, adds no timestamp.
			while (requestTimestamps.size() > 0 && requestTimestamps.peekLast() < tenSecondsAgo) {
				requestTimestamps.pollLast();
			}
	
			if (requestTimestamps.size() >= 20) {
				adSession.onNoAd();
				
				logger.debug("requestStack Too big " + requestTimestamps.size());	
				return;
			} else {
				requestTimestamps.addFirst(System.currentTimeMillis());
			}
		}
		logger.debug("request check good");		
		
		loadExecutor.execute(new LoadInternalTask(this, adSession));
	}

	public synchronized void presentIfLoaded(final AdSession adSession)
	{
		logger.debug("presenting if loaded");
		final SessionAdLoader loader = adSession.getAdLoader();

		logger.debug("presenting loader " + loader);
		
		if (loader != null && loader.hasLoadedAd())
		{
			logger.debug("presenting loader " + loader.hasLoadedAd());
			
			try
			{
				AdClient adClient = clientFactory.getAdClient(adSession.getAppId(), adSession.getSourceId());
				adClient.resume();
				// consumeAd takes the ad from the loader, and its runtime type picks the runnable:
				// LoadedAd is logged and delivered, SkippedAdResult is delivered as is, anything
				// else cancels.
				final AdLoadResult adload = loader.consumeAd();
				logger.debug("adload: " + adload);
				logger.debug("adloadclass: " + adload.getClass());
				
				
				if (adload instanceof LoadedAd) {
					final LoadedAd loadedAd = (LoadedAd) adload;
					adClient.logListEvent(loadedAd.getTerminationType().getAdTypePriorities(), adSession.getEvent());

					adClient.logImpression(loadedAd.getTerminationType(), loadedAd.getAdType(), adSession.getEvent(), AdStats.getBuildId(), AdStats.getBuildNumber());
					callbackThreads.execute(new DeliverLoadedAdRunnable(this, adSession, loadedAd));
				} else if (adload instanceof SkippedAdResult) {
					callbackThreads.execute(new DeliverAdRunnable(this, adSession, adload));
				} else {
					callbackThreads.execute(new CancelAdRunnable(this, adSession));
				}

				// The client is started after dispatch; any failure in this block is logged and
				// the session gets no callback here.
				adClient.start(null);
				

			} catch(Throwable t){
				logger.error("ERROR: " + t.getMessage(), t);
			}
		}
	}
}
