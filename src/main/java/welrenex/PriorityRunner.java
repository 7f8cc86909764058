/*
 * run gets the assets base URL and stops if it is missing or empty. For each image not yet on
 * disk, it downloads the base plus the image name into a .part file and then renames that file
 * into place. Because the download goes to .part first, a half-done file never appears under the
 * final name, and the next run's isFile check fetches it again. download copies a URL into any
 * stream and always closes that stream.
 */
package welrenex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the demo images (DemoImages) that are not on disk yet from the assets URL of the client
 * settings, each under its own name, into the folder DemoImages reads.
 */
public class PriorityRunner {

	private static final Logger logger = LoggerFactory.getLogger(PriorityRunner.class);

	static final String[] IMAGES = { "close", "forward_demo", "info_demo", "pause_demo", "play_demo", "rewind_demo",
			"sound_demo", "sound_on_demo" };

	private final AdContext context;
	private final ValueSupplier<String> assetsUrl;

	public PriorityRunner(AdContext context, ValueSupplier<String> assetsUrl) {
		this.context = context;
		this.assetsUrl = assetsUrl;
	}

	/**
	 * An image that fails to come is logged and fetched again by the next run.
	 */
	public void run() {
		try {
			String base = assetsUrl.get();
			if (base == null || base.length() == 0) {
				return;
			}
			// A LoadException anywhere in this block ends the whole run, and images already
			// fetched stay on disk.
			File folder = CacheFilePaths.resolveFile("postitial-configuration/postitial-assets", context);
			folder.mkdirs();
			for (String name : IMAGES) {
				File image = new File(folder, name);
				if (image.isFile()) {
					continue;
				}
				File part = new File(folder, name + ".part");
				try {
					// The name is appended with no separator, so a base of "a/" gives "a/close"
					// and the base needs its own trailing slash.
					download(new FileOutputStream(part), base + name);
					// A failed rename is treated like a failed download, so the .part file is
					// deleted.
					if (!part.renameTo(image)) {
						throw new IOException("could not rename " + part);
					}
				} catch (IOException e) {
					logger.error("could not fetch " + name, e);
					// Removes the partial file so the next run starts that image from scratch.
					part.delete();
				}
			}
		} catch (LoadException e) {
			logger.error("ERROR:", e);
		}
	}

	/**
	 * Copies what the URL gives into the stream and closes it.
	 */
	public static void download(OutputStream out, String url) throws IOException {
		try {
			// The request is sent with an empty header map.
			InputStream in = WebUtil.openStream(new URL(url), new HashMap<String, String>());
			try {
				cn.alletia.nga.shell.StreamUtil.io(in, out);
			} finally {
				in.close();
			}
		} catch (UnauthorizedException e) {
			throw new IOException("unauthorized: " + url, e);
		} finally {
			// The output stream is closed even when opening the URL fails.
			out.close();
		}
	}
}
