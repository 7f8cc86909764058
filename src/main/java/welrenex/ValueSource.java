package welrenex;

/**
 * Provides the ability to retrieve or create an object from a key/id belonging
 * to the object.
 * 
 * @param <TKey>
 *            The key object type.
 * @param <TValue>
 *            The value object type.
 * 
 */
public interface ValueSource<TKey, TValue> {

	/**
	 * Loads an object associated with the key.
	 * 
	 * @param key
	 *            A key associated with the object.
	 * @return An instance of the object associated with the key.
	 * @throws LoadException
	 *             If the object cannot be loaded.
	 */
	public TValue load(TKey key) throws LoadException;

	/**
	 * Determines wether the value source can load an instance of the object for
	 * the specific key.
	 * 
	 * @param key
	 *            A key associated with the object.
	 * @return <code>true</code> if the value source can load the object for the
	 *         key, <code>false</code> if not.
	 * @throws LoadException
	 *             if this object cannot be loaded.
	 */
	public boolean contains(TKey key) throws LoadException;
}
