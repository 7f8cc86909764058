/*
 * Pairs an Android View with an AdContext as an AdSource; getTarget returns that view, and
 * ViewGroupAttacher adds it to its container.
 */
package welrenex;

import android.view.View;

public class AdPresenter implements AdSource {
	
	private final AdContext adContext;
	
	public AdPresenter(AdContext adContext, View view) {
		this.adContext = adContext;
		this.view = view;
	}

	private final View view;
	
	public View getView() {
		return view;
	}

	@Override
	public Object getTarget() {
		return getView();
	}

}
