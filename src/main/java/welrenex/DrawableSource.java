/*
 * Wraps a BitmapDrawable as an Image and returns it unchanged from getBitmap.
 */
package welrenex;

import android.graphics.drawable.BitmapDrawable;

public class DrawableSource implements Image {
	
	private final BitmapDrawable bitmap;

	public DrawableSource(BitmapDrawable bitmap) {
		this.bitmap = bitmap;
	}
	
	public BitmapDrawable getBitmap() {
		return bitmap;
	}

}
