/*
 * A Runnable queued by ClientSettings.setConfigVersion that writes the captured version string
 * unchanged under "postitial-config-version"; a LoadException from the store is logged and
 * dropped.
 */
package welrenex;

final class SaveConfigVersionTask implements Runnable {
	
	private ClientSettings settings;
	private String value;
	
	SaveConfigVersionTask(ClientSettings settings, String toSet) {
		this.settings = settings;
		this.value = toSet;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-config-version", value);
			
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving property", e);
		}
	}

}
