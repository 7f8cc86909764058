/*
 * ValueReference whose get always returns true and whose set ignores its argument.
 */
package welrenex;

final class AlwaysTrueSupplier implements ValueReference {
	public final Object get() {
		return Boolean.valueOf(true);
	}

	public final void set(Object val) {
	}
}
