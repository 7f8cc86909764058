package welrenex;

/**
 * Keeps a reference to the same object so long as you don't set a new one.
 * 
 * @param <Value>
 *            The Value being kept as a reference.
 */
public interface ValueReference<Value> extends ValueSupplier<Value> {
	/**
	 * Replaces the held value, and later get calls return this one.
	 */
	void set(Value value) throws LoadException;
}
