/*
 * A Runnable queued by ClientSettings.setNamedTypes that turns the list into JSON and stores it
 * under the same key that the ClientSettings constructor reads back. A LoadException is logged,
 * and then the old JSON stays.
 */
package welrenex;

import java.util.List;

final class SaveNamedTypesTask implements Runnable {
	
	private ClientSettings settings;
	private List types;
	
	SaveNamedTypesTask(ClientSettings settings, List toSet) {
		this.settings = settings;
		this.types = toSet;
	}

	@Override
	public final void run() {
		try {
			settings.store.put("ad-client-state-machine-named-types", JobJsonConverter.toJson(types));
			AdClientImpl.logger.debug("SAVED NAMED TYPES SUCCESS");
		} catch (LoadException e) {
			AdClientImpl.logger.error("ERROR saving propery", e);
		}
	}

}
