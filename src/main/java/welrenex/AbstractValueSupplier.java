/*
 * Declares no members of its own, so each subclass must supply get from ValueSupplier.
 */
package welrenex;

public abstract class AbstractValueSupplier<Value> implements
		ValueSupplier<Value> {

}
