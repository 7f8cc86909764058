/*
 * A Runnable queued by ClientSettings.setDeviceId that stores the id under "postitial-device-id".
 * String.valueOf turns a null id into the text "null", and a LoadException is only logged.
 */
package welrenex;

final class SaveDeviceIdTask implements Runnable {
	
	private ClientSettings settings;
	private String value;
	
	SaveDeviceIdTask(ClientSettings settings, String toSet) {
		this.settings = settings;
		this.value = toSet;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-device-id", String.valueOf(value));
			
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving property", e);
		}

	}

}
