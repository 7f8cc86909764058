/*
 * Hands out increasing integers starting at zero, one per get call; synchronization stops
 * concurrent callers receiving the same value.
 */
package welrenex;

final class IdCounter implements ValueSupplier
{
	private int counter;

	private synchronized Integer nextValue()
	{
		return counter++;
	}

	@Override
	public final Object get()
	{
		return nextValue();
	}
}
