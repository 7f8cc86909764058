/*
 * Forwards dismissal of an app-install ad to the AdContext executor, where
 * AppInstallDismissRunnable clears the layout and destroys the ad; showing needs no action.
 */
package welrenex;

import android.util.Log;
import android.widget.RelativeLayout;

class AppInstallDismissListener implements AdEventCallback {
	final AppInstallAdLoader loader;
	final RelativeLayout layout;
	AppInstallDismissListener(AppInstallAdLoader loader, RelativeLayout layout){
		this.loader = loader;
		this.layout = layout;
	}

	@Override
	public void onShown() {
	}

	@Override
	public void onDismissed() {
		Log.d("AdMobDebug", "dismissed 1");
		loader.provider.adContext.getExecutor().execute(new AppInstallDismissRunnable(this));
	}
}
