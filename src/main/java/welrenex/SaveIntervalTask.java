/*
 * A Runnable queued by ClientSettings.setInterval that writes the captured interval as decimal
 * text under "postitial-interval", so 30 is stored as "30"; a LoadException is only logged.
 */
package welrenex;

final class SaveIntervalTask implements Runnable {
	
	private ClientSettings settings;
	private int value;
	
	SaveIntervalTask(ClientSettings settings, int toSet) {
		this.settings = settings;
		this.value = toSet;
	}

	@Override
	public final void run() {

		try {
			settings.store.put("postitial-interval", String.valueOf(value));
			
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving property", e);
		}
		
	}

}
