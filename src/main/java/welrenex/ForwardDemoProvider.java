/*
 * Supplies the "forward_demo" image through DemoImages.loadImage with the owner's context, never
 * from external storage.
 */
package welrenex;

final class ForwardDemoProvider extends AbstractValueSupplier
{
	private DemoImages owner;

	ForwardDemoProvider(DemoImages newOwner)
	{
		owner = newOwner;
	}

	@Override
	public final Object get() throws LoadException
	{
		return DemoImages.loadImage(owner.context, "forward_demo", false);
	}
}
