/*
 * Runs one load attempt, taking its delay in seconds from the head of a shared list. It first
 * polls every 100 ms until the settings are initialized. If ads are disabled, it gives up through
 * fallbackHandler, stores a NoAdResult and fires the callback. Otherwise it sleeps for the delay
 * and loads. A loaded or skipped result is stored and completes the attempt; any other result
 * starts a new attempt with the rest of the list. An empty list stores NoAdResult. Each store of
 * loadedAd is made under the loader's lock.
 */
package welrenex;

import com.welrenex.postitial.loader.LoadedAd;

import java.util.List;

final class AdLoadAttemptRunnable implements Runnable {
	
	final AttemptCallback callback;
	private List attempts;
	private SessionAdLoader loader;

	AdLoadAttemptRunnable(SessionAdLoader loader, List attempts, AttemptCallback callback) {
		this.loader = loader;
		this.attempts = attempts;
		this.callback = callback;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		
		if (attempts.size() > 0) {
			
			// Removing the head shrinks the shared list, so retries end. For example, [0, 5] loads
			// at once, retries after 5 s, then the third run finds the list empty.
			int delay = (Integer) attempts.remove(0);
			try {
				
				new StopWatch().start();

				while (!loader.settings.isInitialized()) {
					Thread.sleep(100);
				}

				if (!loader.settings.isAdsEnabled()) {
					
					loader.fallbackHandler.onGiveUp();
					
					final AdLoadResult loadedAd = new NoAdResult();
					
					synchronized (loader) {
						loader.loadedAd = loadedAd;	
					}						
					
					loader.loaderExecutor.execute(new RetryTask(this));
					
				} else {
					
					if (delay > 0) {
						Thread.sleep(delay * 1000);
						
					}
					
					AdLoadResult loadedAd = loader.performLoad();
					SessionAdLoader.logger.debug("loadAttempt " + loadedAd);
					
					if (loadedAd instanceof LoadedAd || loadedAd instanceof SkippedAdResult) {

						if (loadedAd instanceof LoadedAd) {
							
							AdConfig4 term = ((LoadedAd) loadedAd).getTerminationType();
							
							if (((LoadedAd) loadedAd).getRefreshedAd().expires()) {
								// The refresh interval is in seconds; for example, 30 becomes
								// 30000 ms before expiry is scheduled.
								SessionAdLoader.scheduleExpiry(loader, term.getRefreshInterval() * 1000, callback);
							}
							
						}
						
						synchronized (loader) {
                            loader.loadedAd = loadedAd;
                        }

						loader.loaderExecutor.execute(new CompleteLoadedTask(this));
						
					} else {

						loader.startLoad(attempts, callback);
						
					}

				}

				
				
			} catch (InterruptedException e) {
				// An interrupt while waiting or sleeping is only logged; no result is stored and
				// the callback is not called.
				SessionAdLoader.logger.error("ERROR:", e);
			}
			
		} else {
			
			final AdLoadResult loadedAd = new NoAdResult();
			
			synchronized (loader) {
				loader.loadedAd = loadedAd;
			}						
			
			loader.loaderExecutor.execute(new NoAttemptsTask(this));
			
		}
		
	}

}
