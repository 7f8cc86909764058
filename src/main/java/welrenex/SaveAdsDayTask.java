/*
 * A Runnable queued by ClientSettings.setAdsDay that writes the captured count as decimal text
 * under "postitial-ads-day"; a LoadException from the store is logged and dropped.
 */
package welrenex;

final class SaveAdsDayTask implements Runnable {
	
	private ClientSettings settings;
	private int value;
	
	SaveAdsDayTask(ClientSettings settings, int toSet) {
		this.settings = settings;
		this.value = toSet;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-ads-day", String.valueOf(value));
			
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving property", e);
		}
	}

}
