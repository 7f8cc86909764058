/*
 * Supplies a value on each call, and get can report failure with LoadException.
 */
package welrenex;

public interface ValueSupplier<TValue> {

	public TValue get() throws LoadException;

}
