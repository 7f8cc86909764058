/*
 * Maps rising ids, starting at 1, to sessions, with every access under the class lock. take
 * removes the entry, so each id yields its session at most once and a second take returns null.
 */
package welrenex;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands a loaded request to the activity that presents it: an Intent carries only the int id.
 */
public final class LoadedAdRegistry {

	private static final Map<Integer, AdSession> sessions = new HashMap<Integer, AdSession>();
	private static int lastId;

	private LoadedAdRegistry() {
	}

	public static synchronized int register(AdSession session) {
		// An entry stays until it is taken, so a session whose id is never taken stays referenced
		// here.
		sessions.put(++lastId, session);
		return lastId;
	}

	/**
	 * The request registered under that id, taken out of the registry; null for an unknown id.
	 */
	public static synchronized AdSession take(int id) {
		return sessions.remove(id);
	}
}
