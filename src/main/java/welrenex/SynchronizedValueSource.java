/*
 * Serializes every load and contains call through a lock on this wrapper before it forwards the
 * call to the wrapped source.
 */
package welrenex;

public final class SynchronizedValueSource<Key, Value> implements
		ValueSource<Key, Value> {
	private final ValueSource<Key, Value> delegate;

	public SynchronizedValueSource(final ValueSource<Key, Value> delegate) {

		this.delegate = delegate;
	}

	@Override
	public final synchronized Value load(final Key key) throws LoadException {

		return delegate.load(key);
	}

	@Override
	public final synchronized boolean contains(final Key key)
			throws LoadException {

		return delegate.contains(key);
	}

}
