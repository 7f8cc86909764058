/*
 * A Runnable queued by ClientSettings.setLogEventDisabled that stores the captured flag as "true"
 * or "false" under "postitial-logevent-disabled"; a LoadException from the store is logged and
 * dropped.
 */
package welrenex;

final class SaveLogEventDisabledTask implements Runnable {
	
	private ClientSettings settings;
	private boolean value;
	
	SaveLogEventDisabledTask(ClientSettings settings, boolean toSet) {
		this.settings = settings;
		this.value = toSet;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-logevent-disabled", String.valueOf(value));
			
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving property", e);
		}
	}

}
