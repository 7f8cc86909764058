/*
 * Writes one sequence number, fixed when the task was made, under the log-event sequence key. If
 * the store fails, the failure is logged and the number is not written.
 */
package welrenex;

final class SequencePersister implements Runnable {

	private LogEventSequencer owner;
	private int sequence;

	SequencePersister(LogEventSequencer logEventSequencer, int seq) {
		this.owner = logEventSequencer;
		this.sequence = seq;
	}

	@Override
	public void run() {
		try {
			owner.sequenceStore.put("postitial-logevent-sequence", String.valueOf(sequence));
		} catch (LoadException ex) {
			AdClientImpl.logger.error("ERROR", ex);
		}
	}
}
