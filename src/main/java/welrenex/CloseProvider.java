/*
 * Supplies the "close" image through DemoImages.loadImage with the owner's context, never from
 * external storage.
 */
package welrenex;

final class CloseProvider extends AbstractValueSupplier
{
	private DemoImages owner;

	CloseProvider(DemoImages newOwner)
	{
		owner = newOwner;
	}

	@Override
	public final Object get() throws LoadException
	{
		return DemoImages.loadImage(owner.context, "close", false);
	}
}
