/*
 * A Runnable queued by ClientSettings.setHomescreens that writes the captured homescreens string
 * unchanged under "postitial-homescreens"; a LoadException from the store is logged and dropped.
 */
package welrenex;

final class SaveHomescreensTask implements Runnable {
	
	private ClientSettings settings;
	
	private String value;
	
	SaveHomescreensTask(ClientSettings settings, String toSet) {
		this.settings = settings;
		this.value = toSet;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("postitial-homescreens", value);
			
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving property", e);
		}
	}

}
