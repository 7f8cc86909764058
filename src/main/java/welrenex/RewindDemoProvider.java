/*
 * Supplies the "rewind_demo" image through DemoImages.loadImage with the owner's context, never
 * from external storage.
 */
package welrenex;

final class RewindDemoProvider extends AbstractValueSupplier
{
	private DemoImages owner;

	RewindDemoProvider(DemoImages newOwner)
	{
		owner = newOwner;
	}

	@Override
	public final Object get() throws LoadException
	{
		return DemoImages.loadImage(owner.context, "rewind_demo", false);
	}
}
