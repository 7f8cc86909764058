package welrenex;

final class DelayedStartTask implements Runnable {

	final Mapper<Void,Boolean> callback;
	final AdClient adClient;

	DelayedStartTask(AdClient adClient, Mapper<Void,Boolean> callback) {
		this.adClient = adClient;
		this.callback = callback;
	}

	@Override
	public final void run() {
		// Does nothing unless already started; then it waits 5 s, calls provideNetwork(true),
		// clears started and queues a fresh start.
		if (adClient.started) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				AdClient.log.error("ERROR interrupted", e);
				// On interrupt, the callback gets false and no restart happens.
				if (callback != null) {
					callback.apply(false);
				}
				return;
			}
			
			adClient.provideNetwork(true);
			adClient.started = false;
			adClient.threadPool.execute(new DelayedStartRunner(this));
		}
	}
}
