/*
 * A Runnable queued by ClientSettings.setRichMediaEnabled that stores the flag as "true" or
 * "false" under "postitial-rich-media-enable"; this store entry is the flag's only copy.
 */
package welrenex;

final class SaveRichMediaEnabledTask implements Runnable {

	private ClientSettings settings;
	
	private boolean value;
	
	SaveRichMediaEnabledTask(ClientSettings settings, boolean toSet) {
		this.settings = settings;
		this.value = toSet;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-rich-media-enable", String.valueOf(value));
			
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving property", e);
		}
	}

}
