/*
 * Hands out log-event sequence numbers, counting up from the value stored in the cache. Each new
 * value is written back to the cache as a task on the client's serial executor.
 */
package welrenex;

final class LogEventSequencer extends AbstractValueSupplier {

	final Cache sequenceStore;
	private int sequence;
	private AdClientImpl adClient;

	LogEventSequencer(AdClientImpl adClient, Cache sequenceStore) throws LoadException {
		this.adClient = adClient;
		this.sequenceStore = sequenceStore;
		try {
			String seq = (String) sequenceStore.get("postitial-logevent-sequence");
			if (seq != null) {
				sequence = Integer.parseInt(seq);
			} else {
				sequence = 0;
			}
		} catch (LoadException ex) {
			sequence = 0;
			sequenceStore.put("postitial-logevent-sequence", String.valueOf(sequence));
		}
	}

	/**
	 * Synchronized so that concurrent callers each get a distinct number. For example, a stored
	 * "41" makes the first call return 42 and queue a write of 42.
	 */
	private synchronized Integer nextSequence() {
		sequence += 1;
		adClient.serialExecutor.execute(new SequencePersister(this, sequence));
		return sequence;
	}

	@Override
	public Object get() {
		return nextSequence();
	}
}
