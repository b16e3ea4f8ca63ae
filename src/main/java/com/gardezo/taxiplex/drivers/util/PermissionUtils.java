/*
 * Answers permission questions under the Android runtime permission model. It checks whether
 * overlay drawing, background location and a fixed set of seven runtime permissions are granted,
 * whether battery optimizations are ignored, and whether rationale dialogs would be shown. Checks
 * for features the running API level lacks return true, so older devices count as already
 * satisfied. getRequiredPermissions and hasAllRequiredPermissions name the same seven permissions
 * and must be changed together.
 */
package com.gardezo.taxiplex.drivers.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static boolean canDrawOverlays(Context context) {
        // Before API 23 there is no runtime overlay check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    public static String[] getBackgroundLocationPermissions() {
        // ACCESS_BACKGROUND_LOCATION exists only from API 29; below that an empty array is
        // returned, so a request built from it asks for nothing.
        if (Build.VERSION.SDK_INT >= 29) {
            return new String[] {
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        } else {
            return new String[0];
        }
    }

    public static String[] getRequiredPermissions() {
        // This set and order match the checks in hasAllRequiredPermissions.
        return new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            return true;
        }
    }

    public static boolean hasAllRequiredPermissions(Context context) {
        // Every permission is queried even after one fails; the result is true only when all seven
        // are granted.
        boolean isLocationEnabled = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isContactsEnabled = hasPermission(context, Manifest.permission.READ_CONTACTS);
        boolean isWriteContactsEnabled = hasPermission(context, Manifest.permission.WRITE_CONTACTS);
        boolean isCallLogEnabled = hasPermission(context, Manifest.permission.READ_CALL_LOG);
        boolean isCallPhoneEnabled = hasPermission(context, Manifest.permission.CALL_PHONE);
        boolean isStorageEnabled = hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean isPhoneStateEnabled = hasPermission(context, Manifest.permission.READ_PHONE_STATE);

        return  (isLocationEnabled &&
                isContactsEnabled &&
                isWriteContactsEnabled &&
                isCallLogEnabled &&
                isCallPhoneEnabled &&
                isStorageEnabled &&
                isPhoneStateEnabled);
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Activity.POWER_SERVICE);
        // A missing PowerManager and an API level below 23 both count as ignoring optimizations.
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return pm.isIgnoringBatteryOptimizations(context.getPackageName());
        } else {
            return true;
        }
    }

    private static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static boolean shouldShowBackgroundLocationRationale(Activity activity) {
        // Returns true below API 29. From 29 on, it returns the negation of
        // shouldShowRequestPermissionRationale for background location, so true means the system
        // would not show a rationale.
        if (Build.VERSION.SDK_INT < 29) {
            return true;
        } else {
            return !ActivityCompat
                    .shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
    }

    public static boolean noRationaleNeeded(Activity activity) {
        // True only when none of the listed permissions needs a rationale; the && chain stops at
        // the first one that does and returns false.
        return !ActivityCompat
                .shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALL_LOG)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE);
    }

}
