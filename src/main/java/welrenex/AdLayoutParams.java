/*
 * Wraps a ViewGroup.LayoutParams as an AdLayout, which ViewGroupAttacher unwraps.
 */
package welrenex;

import android.view.ViewGroup;

public class AdLayoutParams implements AdLayout {
	
	
	private ViewGroup.LayoutParams params;

	public ViewGroup.LayoutParams getLayoutParams() {
		return params;
	}

}
