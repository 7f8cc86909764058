/*
 * Adds to AdInstance a single call that hands the ad the Activity that is to present it.
 */
package welrenex;

import android.app.Activity;

/**
 * An ad that another SDK shows in its own screen: the presenting activity is handed to it, and it
 * stays in recents and in the history while it shows.
 */
public interface OpaqueRefreshedAd extends AdInstance {

	void attachActivity(Activity activity);
}
