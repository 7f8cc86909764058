/*
 * A Runnable queued by ClientSettings.markInitialized that stores the captured flag as "true" or
 * "false" under "postitial-initialized", logging any LoadException.
 */
package welrenex;

final class SaveInitializedTask implements Runnable {
	
	private ClientSettings settings;
	private boolean value;
	
	SaveInitializedTask(ClientSettings settings, boolean toSet) {
		this.settings = settings;
		this.value = toSet;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-initialized", String.valueOf(value));
			
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving property", e);
		}
	}

}
