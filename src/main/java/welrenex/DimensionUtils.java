/*
 * Converts density-independent pixels to pixels using the device's display metrics.
 */
package welrenex;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Utilities for converting dimensions.
 * 
 */
public class DimensionUtils {

	public static int dipToPixels(Resources res, int dip) {
	    // The cast truncates, so 3 dip at density 1.5 gives 4.5, returned as 4.
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
	                                           dip, res.getDisplayMetrics());
	    
	}
}
