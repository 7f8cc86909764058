package welrenex;

/**
 * Provides a value which increments on every call to <code>get</code>
 * 
 */
public final class CounterSupplier implements ValueSupplier<Object> {

	private long counter;

	@Override
	public final Object get() {

		// Returns the value before incrementing, boxed as Long: 0, then 1, then 2.
		return counter++;
	}

}
