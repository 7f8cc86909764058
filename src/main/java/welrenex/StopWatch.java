package welrenex;

/**
 * This is a simple class that can be used to calculate the time it takes
 * functions to run down to milliseconds.
 * 
 */
public class StopWatch {

	private long startTime;
	private long stopTime;

	/**
	 * Default constructor
	 * 
	 */
	public StopWatch() {
		reset();
	}

	/**
	 * Starts the watch
	 * 
	 */
	public void start() {

		// A start time of -1 marks a reset watch, and any positive time means it was already
		// started.
		if (startTime > 0)
			throw new IllegalStateException(
					"<StopWatch><1>You have already started the StopWatch!");

		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns the StopWatch back to its creation state.
	 *
	 */
	public void reset() {
		
		startTime = -1;
		stopTime = -1;
	}

	/**
	 * Gets the elapsed time in milliseconds
	 * 
	 * @return The elapsed time in milliseconds
	 */
	public long getElapsedTime() {

		if (startTime < 0) {
			throw new IllegalStateException(
					"<StopWatch><3>You must start the StopWatch to get a time!");
		}

		// A negative stop time means the watch is still running, so elapsed time is measured
		// against now.
		if (stopTime < 0)
			return System.currentTimeMillis() - startTime;
		else
			return stopTime - startTime;
	}
}
