/*
 * Has a single method, which returns the image as a BitmapDrawable for Android views.
 */
package welrenex;

import android.graphics.drawable.BitmapDrawable;

/**
 * An image read from the SDK's files.
 */
public interface Image {

	BitmapDrawable getBitmap();
}
