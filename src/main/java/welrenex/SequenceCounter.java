/*
 * Hands out Integer ids 0, 1, 2 and on; nextId is synchronized so concurrent calls never share a
 * value.
 */
package welrenex;

final class SequenceCounter implements ValueSupplier {
	private int nextValue = 0;

	private synchronized Integer nextId() {
		return Integer.valueOf(this.nextValue++);
	}

	public final Object get() {
		return nextId();
	}
}
