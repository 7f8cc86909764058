package com.renriria.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.view.Surface;

import java.lang.ref.WeakReference;

/**
 * It is a wrapper to handle orientations. It automatically decides the orientations
 * and sets the orientation changes as per the configurations.
 */

class OrientationController {
    /**
     * Held weakly so the controller does not keep a finished activity alive. Every use rechecks it
     * for null.
     */
    @NonNull
    private final WeakReference<Activity> activityRef;
    /**
     * Value to restore on reset. Null means nothing is held. Only the first force sets it, and
     * only a successful reset clears it.
     */
    private Integer savedOrientation = null;

    //This holds the mode - true = Allow, false = Force
    private boolean allowOrientation = true;
    private Orientation forcedOrientation = Orientation.NONE;

    //Skips the manifest check when true
    private boolean ignoreManifest = false;

    /**
     * Constructs the orientation of the Activity at the time of creation.
     *
     * @param activity       the associated activity in which an AdView is hosted
     * @param ignoreManifest to change the orientation, the manifest file correspondingly needs to be
     *                       modified. For debugging, we can ignore it, as this helps to test only the SDK part.
     */
    OrientationController(Activity activity, boolean ignoreManifest) {
        activityRef = new WeakReference<>(activity);
        this.ignoreManifest = ignoreManifest;
    }

    /**
     * Calculates the current orientation of the device.
     *
     * @return an Integer, which can be one of
     * {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}, {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT},
     * {@link ActivityInfo#SCREEN_ORIENTATION_REVERSE_LANDSCAPE}, {@link ActivityInfo#SCREEN_ORIENTATION_REVERSE_PORTRAIT}
     */
    public static int getCurrentOrientation(@NonNull Activity activity) {
        //noinspection ConstantConditions
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Combines the display rotation with the configuration orientation to tell normal from
        // reversed orientations.
        int orientation = activity.getResources().getConfiguration().orientation;
        return computeScreenOrientation(rotation, orientation);
    }

    /**
     * A null orientation is treated as NONE. If the manifest check fails, mode and orientation
     * stay unchanged and false is returned.
     */
    boolean setOrientation(boolean isAllowOrientation, Orientation forcedOrientation) {
        //Compute the mode & desired orientation
        if (forcedOrientation == null) {
            forcedOrientation = Orientation.NONE;
        }

        //Debug
        AdZoneLogger.sharedLogger().debug("AdOrientationController", "Attempt to set Orientation with " +
                "allowOrientation= " + isAllowOrientation + " and " +
                "forcedOrientation= " + forcedOrientation.getName());

        boolean status = false;
        if (isManifestCompatible(forcedOrientation)) {
            allowOrientation = isAllowOrientation;
            this.forcedOrientation = forcedOrientation;
            status = applyOrientation();
        } else {
            AdZoneLogger.sharedLogger().error("AdOrientationController", "Unable to set orientation " +
                    "as requested from Ad creative, check manifest (configChange and setSize)");
        }

        return status;
    }

    boolean resetOrientation() {
        boolean status = false;
        try {
            Activity activity = activityRef.get();
            // With no saved value there is nothing to restore, so false is returned, as on a
            // second reset in a row.
            if (activity != null && savedOrientation != null) {
                activity.setRequestedOrientation(savedOrientation);
                //If a request is made for landscape/portrait and needs to be reseted, allow user to change orientation
                if (savedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                        savedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    // A restored fixed portrait or landscape is swapped for sensor so the user can
                    // rotate again.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                status = true;
                // Cleared so the next force records a fresh original.
                savedOrientation = null;
            }
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdOrientationController", "Unable to reset original orientation, "
                    + e.getMessage());
        }
        return status;
    }

    private boolean applyOrientation() {
        boolean status = false;
        Activity activity = activityRef.get();
        if (activity == null) {
            AdZoneLogger.sharedLogger().debug("AdOrientationController", "Cannot apply Orientation on " +
                    "destroyed activity ");
            return status;
        }
        // There are three cases. An explicit orientation is forced. Without one, allow restores
        // the original. Without one, force locks whatever the screen shows now.
        if ((forcedOrientation != null) && forcedOrientation.getCode() != (Orientation.NONE.getCode())) {
            //Orientation is known, so force it
            status = forceOrientation(forcedOrientation.getCode());
        } else if (allowOrientation) { // allowOrientation == YES
            //Allow & orientation is NOT known so use default
            status = resetOrientation();
        } else {
            //Force & orientation is NOT known so we need to find the current one
            int current;
            try {
                // If the current orientation cannot be read, portrait is locked instead.
                current = OrientationController.getCurrentOrientation(activity);
            } catch (Exception e) {
                AdZoneLogger.sharedLogger().error("AdOrientationController", "Failed to get current " +
                        "Orientation " + e.getMessage());
                //Default it to portrait
                current = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            status = forceOrientation(current);
        }
        return status;
    }

    private boolean forceOrientation(int codedOrientation) {
        boolean status = false;
        Activity activity = activityRef.get();
        if (activity == null) {
            return status;
        }
        AdZoneLogger.sharedLogger().debug("AdOrientationController", "Attempt to force Orientation " +
                codedOrientation);
        try {
            // Only the first force records the original, so forcing twice in a row still restores
            // the value from before any force.
            if (savedOrientation == null) {
                savedOrientation = activity.getRequestedOrientation();
            }
            activity.setRequestedOrientation(codedOrientation);
            status = true;
        } catch (Exception e) {
            AdZoneLogger.sharedLogger().error("AdOrientationController", "Unable to force orientation " +
                    "as requested from Ad creative ");
        }
        return status;
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    boolean isManifestCompatible(Orientation forcedOrientation) {
        // NONE, null or ignoreManifest all pass without a lookup. A missing activity or an
        // unreadable activity entry fails.
        boolean status = false;

        //No checks for allow/dont care
        if (forcedOrientation != null &&
                (forcedOrientation.getCode() != (Orientation.NONE.getCode())) && !ignoreManifest) {
            //Get the activity that was passed in init
            ActivityInfo info;
            try {
                Activity activity = activityRef.get();
                if (activity != null) {
                    PackageManager pm = activity.getPackageManager();
                    info = pm.getActivityInfo(new ComponentName(activity, activity.getClass()), 0);
                } else {
                    return status;
                }
            } catch (PackageManager.NameNotFoundException e) {
                //If we cannot get the info, we cannot verify the manifest.
                return status;
            }

            // An unspecified declared orientation needs both the orientation and screenSize
            // configChanges flags. Otherwise the declared orientation must equal the request, so
            // declared landscape rejects a portrait request.
            int declaredOrientation = info.screenOrientation;
            //If the declared orientation of the activity is unspecified, we need to check config change attributes
            if (declaredOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                /*
                If activity has configChanges for "screenSize" and "orientation",
                we are good else not.
                 */
                status = FMSDKUtils.bitMaskHasFlag(info.configChanges, ActivityInfo.CONFIG_ORIENTATION) &&
                        FMSDKUtils.bitMaskHasFlag(info.configChanges, ActivityInfo.CONFIG_SCREEN_SIZE);
            } else {
                //If not unspecified, the declared orientation has to match the requested orientation
                status = declaredOrientation == forcedOrientation.getCode();
            }
        } else { // No lock request
            status = true;
        }

        return status;
    }


    /**
     * Converts the Rotation & Orientation value into Code that can be set to the activity
     *
     * @param rotation    which can be one of {@link Surface#ROTATION_0}, {@link Surface#ROTATION_180}, {@link Surface#ROTATION_270},
     *                    {@link Surface#ROTATION_90}
     * @param orientation which can be on of {@link Configuration#ORIENTATION_LANDSCAPE}, {@link Configuration#ORIENTATION_PORTRAIT}
     * @return an Integer, which can be one of
     * {@link ActivityInfo#SCREEN_ORIENTATION_LANDSCAPE}, {@link ActivityInfo#SCREEN_ORIENTATION_PORTRAIT},
     * {@link ActivityInfo#SCREEN_ORIENTATION_REVERSE_LANDSCAPE}, {@link ActivityInfo#SCREEN_ORIENTATION_REVERSE_PORTRAIT}
     */
    static int computeScreenOrientation(int rotation, int orientation) {
        // Examples: landscape with ROTATION_270 gives REVERSE_LANDSCAPE, and portrait with
        // ROTATION_0 gives PORTRAIT.
        int codedOrientation;
        // determine our orientation based on rotation
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                switch (rotation) {
                    // In portrait, rotations 90 and 180 map to reverse portrait, and 0 and 270 map
                    // to portrait.
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_180:
                        codedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    default:
                        codedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                switch (rotation) {
                    // In landscape, rotations 0 and 90 map to landscape, and 180 and 270 map to
                    // reverse landscape.
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        codedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    default:
                        codedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                }
                break;
            // Any other configuration value falls back to portrait.
            default:
                AdZoneLogger.sharedLogger().debug("AdOrientationController", "Failed to get screen " +
                        "orientation, applying default orientation : portrait.");
                codedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                break;
        }
        return codedOrientation;
    }

    /**
     * Null unless a force is waiting to be reset.
     */
    Integer getSavedOrientation() {
        return savedOrientation;
    }
}
