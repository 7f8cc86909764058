/*
 * Holds one image supplier per demo control, each bound to this instance, plus the static loader
 * they all call with the shared context. loadImage picks a directory, makes sure it exists, then
 * asks the context to load the named file, turning any failure into a LoadException.
 */
package welrenex;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DemoImages
{
	private static final Logger log = LoggerFactory.getLogger(DemoImages.class);

	public final ValueSupplier<Image> infoDemo = new InfoDemoProvider(this);
	public final ValueSupplier<Image> close = new CloseProvider(this);
	public final ValueSupplier<Image> soundDemo = new SoundDemoProvider(this);
	public final ValueSupplier<Image> rewindDemo = new RewindDemoProvider(this);
	public final ValueSupplier<Image> pauseDemo = new PauseDemoProvider(this);
	public final ValueSupplier<Image> forwardDemo = new ForwardDemoProvider(this);
	public final ValueSupplier<Image> soundOnDemo = new SoundOnDemoProvider(this);
	public final ValueSupplier<Image> playDemo = new PlayDemoProvider(this);

	final AdContext context;
	
	public DemoImages(AdContext context)
	{
		this.context = context;
	}

	static Image loadImage(AdContext context, String imageName, boolean fromExternalSDCard) throws LoadException
	{
		File path;

		// External storage is used only when the caller asks for it and the context reports it
		// enabled; otherwise the cached assets directory is used.
		if((context.isExternalStorageEnabled()) && (fromExternalSDCard))
		{
			path = new File(context.getExternalDirectory().getPath() + "/postitial/images");
		}
		else
		{
			path = CacheFilePaths.resolveFile("postitial-configuration/postitial-assets", context);
		}

		// isDirectory is checked first because mkdirs returns false for a directory that already
		// exists.
		if (!path.isDirectory() && !path.mkdirs())
		{
			throw new LoadException("could not create path: " + path.getPath());
		}

		final File theImagePath = new File(path, imageName);

		// These checks only feed debug logs; an exception here is logged and loading continues.
		try {
			log.debug("can canRead: " + theImagePath.canRead());
			log.debug("can canWrite: " + theImagePath.canWrite());
			log.debug("can canExecute: " + theImagePath.canExecute());
		} catch (Exception e) {
			log.error("Exception file: " + e);
		}
        Image theImage = context
				.loadImage(theImagePath);

		if (theImage == null)
		{
			throw new LoadException("Could not load image: " + imageName);
		}

		return theImage;
	}
}
