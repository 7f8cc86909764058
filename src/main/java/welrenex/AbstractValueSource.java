package welrenex;

/**
 * Default implementation of <code>ValueSource.contains</code>
 * 
 * @param <TKey>
 *            The key object type.
 * @param <TValue>
 *            The value object type.
 * @see welrenex.ValueSource
 */
public abstract class AbstractValueSource<TKey, TValue> implements
		ValueSource<TKey, TValue> {

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public boolean contains(TKey key) throws LoadException {

		// This costs a full load, and a key whose value loads as null counts as absent.
		return load(key) != null;
	}
}
