// Stand-in for the support library's MultiDexApplication (its AAR is not served as a jar); one dex file needs nothing more.
package android.support.multidex;

import android.app.Application;

/**
 * Empty here, unlike the support library's class, whose attachBaseContext installs the secondary
 * dex files.
 */
public class MultiDexApplication extends Application {
}
