/*
 * Cleans up after an app-install ad is dismissed. It empties the ad's layout, restores any music
 * volume muted by bindAppInstallAd, drops the media view's drawing cache and destroys the native
 * ad.
 */
package welrenex;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.google.android.gms.ads.formats.MediaView;
import com.welrenex.android_lib.R;

class AppInstallDismissRunnable implements Runnable { 
    final AppInstallDismissListener dismissListener; 
    AppInstallDismissRunnable(AppInstallDismissListener dismissListener) {
    	this.dismissListener = dismissListener;
    }
    
    @Override
    public void run() {
	    dismissListener.layout.removeAllViews();
	    AdMobProvider provider = dismissListener.loader.provider;
	    if (provider.mutedMusicVolume >= 0) {
	        ((AudioManager) provider.context.getSystemService(Context.AUDIO_SERVICE))
	                .setStreamVolume(AudioManager.STREAM_MUSIC, provider.mutedMusicVolume, 0);
	        // Resetting to -1 lets the next video ad save the volume current at that time instead
	        // of this one.
	        provider.mutedMusicVolume = -1;
	    }
	    // adView is still null if the start callback never attached the view, for example when
	    // deferAdd is set.
	    if(dismissListener.loader.adView != null) {
	        MediaView mediaView = dismissListener.loader.adView.findViewById(R.id.appinstall_media);
	        if(mediaView != null)
	            mediaView.destroyDrawingCache();
        }

	    if(dismissListener.loader.installAd != null)
	    dismissListener.loader.installAd.destroy();
	    Log.d("AdMobDebug", "dismissed 2");
    }
}
