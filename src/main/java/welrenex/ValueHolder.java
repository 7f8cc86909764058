/*
 * A plain unsynchronized holder whose get returns null until set is called.
 */
package welrenex;

public class ValueHolder<Value> implements ValueReference<Value> {
	private Value value;

	@Override
	public Value get() {

		return value;
	}

	@Override
	public void set(final Value value) {

		this.value = value;
	}
}
