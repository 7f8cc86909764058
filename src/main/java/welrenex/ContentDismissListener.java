/*
 * Forwards dismissal of a content ad to the AdContext executor, where ContentDismissRunnable
 * clears the layout and destroys the ad; showing needs no action.
 */
package welrenex;

import android.util.Log;
import android.widget.RelativeLayout;

class ContentDismissListener implements AdEventCallback {
	final ContentAdLoader loader;
	final RelativeLayout layout;
	ContentDismissListener(ContentAdLoader loader, RelativeLayout layout) {
		this.loader = loader;
		this.layout = layout;
	}
	@Override
	public void onShown() {

	}

	@Override
	public void onDismissed() {
		Log.d("AdMobDebug", "dismissed 3");
		loader.provider.adContext.getExecutor().execute(new ContentDismissRunnable(this));
	}
}
