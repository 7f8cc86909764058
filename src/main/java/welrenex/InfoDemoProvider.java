/*
 * Supplies the "info_demo" image through DemoImages.loadImage, reading from external storage when
 * the context has it enabled.
 */
package welrenex;

final class InfoDemoProvider extends AbstractValueSupplier
{
	private DemoImages owner;

	InfoDemoProvider(DemoImages newOwner)
	{
		owner = newOwner;
	}

	@Override
	public final Object get() throws LoadException
	{
		return DemoImages.loadImage(owner.context, "info_demo", true);
    }
}
