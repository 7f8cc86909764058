/*
 * Records nanoTime stamps: the static start() sets a pair shared by all instances, while reset()
 * sets each instance's own pair.
 */
package welrenex;

public class VideoCallbacks {
	
	private static long globalStart = 0;
	private static long globalLast = 0;
	
	private long start = 0;
	private long last = 0;
	
	public static void start() {
		globalStart = System.nanoTime();
		globalLast = globalStart;
	}
	
	public void reset() {
		start = System.nanoTime();
		last = start;
	}

}
