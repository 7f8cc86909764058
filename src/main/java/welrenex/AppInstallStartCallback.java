/*
 * Start callback for an app-install ad. Unless the loader defers adding, it posts
 * AppInstallAddRunnable to the main looper so that view binding and adding run on the main thread;
 * it always returns null.
 */
package welrenex;

import android.os.Looper;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.formats.NativeAppInstallAd;

class AppInstallStartCallback implements Mapper<Void, AdEvent>{
	final NativeAppInstallAd installAd;
	final RelativeLayout layout;
	final AppInstallAdLoader loader;
	
	AppInstallStartCallback(AppInstallAdLoader loader, NativeAppInstallAd installAd,
			RelativeLayout layout) {
		this.loader = loader;
		this.installAd = installAd;
		this.layout = layout;
	}

	@Override
	public Void apply(AdEvent ev) { 
		if(!loader.deferAdd){
			new MainHandler(Looper.getMainLooper()).post(new AppInstallAddRunnable(this));
		}
		return null;
	}
}
