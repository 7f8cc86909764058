/*
 * Supplies the "sound_on_demo" image through DemoImages.loadImage with the owner's context, never
 * from external storage.
 */
package welrenex;

final class SoundOnDemoProvider extends AbstractValueSupplier
{
	private DemoImages owner;

	SoundOnDemoProvider(DemoImages newOwner)
	{
		owner = newOwner;
	}

	@Override
	public final Object get() throws LoadException
	{
		return DemoImages.loadImage(owner.context, "sound_on_demo", false);
	}
}
