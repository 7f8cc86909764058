/*
 * Reports whether the app's own manifest requests a given permission.
 */
package welrenex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PermissionChecker {
    public static boolean hasPermission(Context context, String permission) {
        boolean hasPermission = false;
        try {
            PackageManager pm = context.getPackageManager();
            // Reads the requested permissions of the calling package; this says nothing about
            // whether the user has granted them.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) {
                for (String perm : pi.requestedPermissions) {
                    if (perm.equals(permission)) {
                        hasPermission = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a lookup error, is printed and the method returns false.
            e.printStackTrace();
        }
        return hasPermission;
    }
}
