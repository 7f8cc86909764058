/*
 * Supplies the "pause_demo" image through DemoImages.loadImage with the owner's context, never
 * from external storage.
 */
package welrenex;

final class PauseDemoProvider extends AbstractValueSupplier
{
	private DemoImages owner;

	PauseDemoProvider(DemoImages newOwner)
	{
		owner = newOwner;
	}

	@Override
	public final Object get() throws LoadException
	{
		return DemoImages.loadImage(owner.context, "pause_demo", false);
	}
}
