/*
 * Supplies the "play_demo" image through DemoImages.loadImage with the owner's context, never from
 * external storage.
 */
package welrenex;

final class PlayDemoProvider extends AbstractValueSupplier
{
	private DemoImages owner;

	PlayDemoProvider(DemoImages newOwner)
	{
		owner = newOwner;
	}

	@Override
	public final Object get() throws LoadException
	{
		return DemoImages.loadImage(owner.context, "play_demo", false);
	}
}
