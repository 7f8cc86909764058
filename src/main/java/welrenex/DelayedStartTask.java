package welrenex;

final class DelayedStartTask implements Runnable {

	final Mapper<Void,Boolean> callback;
	final AdClientImpl adClient;

	DelayedStartTask(AdClientImpl adClient, Mapper<Void,Boolean> callback) {
		this.adClient = adClient;
		this.callback = callback;
	}

	@Override
	public final void run() {
		// Does nothing unless already started; then it waits 5 s, marks the client stopping,
		// clears started and queues the shutdown.
		if (adClient.started) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				AdClientImpl.logger.error("ERROR interrupted", e);
				// On interrupt, the callback gets false and no restart happens.
				if (callback != null) {
					callback.apply(false);
				}
				return;
			}
			
			AdClientImpl.setStopping(adClient, true);
			adClient.started = false;
			adClient.threadPool.execute(new DelayedStartRunner(this));
		}
	}
}
