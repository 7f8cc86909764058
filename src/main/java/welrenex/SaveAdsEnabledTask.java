/*
 * A Runnable queued by ClientSettings.setAdsEnabled that stores the captured flag as the text
 * "true" or "false" under "postitial-ads-enabled", logging any LoadException.
 */
package welrenex;

final class SaveAdsEnabledTask implements Runnable {
	
	private ClientSettings settings;
	private boolean value;
	
	SaveAdsEnabledTask(ClientSettings settings, boolean toSet) {
		this.settings = settings;
		this.value = toSet;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-ads-enabled", String.valueOf(value));
			
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving property", e);
		}
	}

}
