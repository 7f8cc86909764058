/*
 * Timer task whose each run calls AdInitializer.refreshIpAddress with true.
 */
package welrenex;

import java.util.TimerTask;

final class AdRefreshTimerTask extends TimerTask {
	public final void run() {
		AdInitializer.refreshIpAddress(true);
	}
}
