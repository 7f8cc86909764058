package welrenex;

/**
 * A reference which is always tagged synchronized.
 * 
 * @param <T>
 *            The value held as a reference.
 */
public class SynchronizedValueReference<T> implements ValueReference<T> {

	/**
	 * get and set lock this wrapper, not the delegate, so callers using the delegate directly are
	 * not serialized.
	 */
	private final ValueReference<T> delegate;

	public SynchronizedValueReference(final ValueReference<T> delegate) {

		this.delegate = delegate;
	}

	@Override
	public synchronized T get() throws LoadException {
		return delegate.get();
	}

	@Override
	public synchronized void set(T value) throws LoadException {
		delegate.set(value);
	}

}
