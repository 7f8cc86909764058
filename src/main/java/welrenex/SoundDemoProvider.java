/*
 * Supplies the "sound_demo" image through DemoImages.loadImage with the owner's context, never
 * from external storage.
 */
package welrenex;

final class SoundDemoProvider extends AbstractValueSupplier
{
	private DemoImages owner;

	SoundDemoProvider(DemoImages newOwner)
	{
		owner = newOwner;
	}

	@Override
	public final Object get() throws LoadException
	{
		return DemoImages.loadImage(owner.context, "sound_demo", false);
	}
}
