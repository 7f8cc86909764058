/*
 * A Runnable queued by ClientSettings.setAssets that writes the captured assets string unchanged
 * under "postitial-assets"; a LoadException from the store is only logged.
 */
package welrenex;

final class SaveAssetsTask implements Runnable {

	private ClientSettings settings;
	
	private String value;
	
	SaveAssetsTask(ClientSettings settings, String toSet) {
		this.settings = settings;
		this.value = toSet;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-assets", value);
			
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving property", e);
		}
	}

}
