/*
 * Static helpers for UI and packages: a yes/no decision computed from two status codes and
 * keyboard visibility, a package-installed check, a delayed soft-keyboard request, and a toast
 * that is skipped for finishing or destroyed activities. Debug messages go to Log.e only when
 * Flags.DEBUG is set.
 */
package com.gardezo.taxiplex.drivers.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.gardezo.taxiplex.drivers.Flags;

public class Utils {
    public static boolean shouldShowWithKeyboard(int statusCode, int status, boolean isKeyboardShown) {
        // statusCode only sets the default, which any status outside 5 to 11 keeps; for example,
        // status 3 with statusCode 4 gives false. Statuses 5 to 11 override it whatever statusCode
        // is.
        boolean res = (statusCode != 4);
        switch (status) {
            case 7:
                res = !isKeyboardShown;
                break;
            case 8:
                res = !isKeyboardShown;
                break;
            case 6:
                res = false;
                break;
            case 11:
                res = !isKeyboardShown;
                break;
            case 5:
                res = true;
                break;
            case 9:
                res = true;
                break;
            case 10:
                res = true;
                break;
        }
        log("getShouldShowWithKeyboard() returns=" + res);
        return res;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // getPackageInfo throws NameNotFoundException for an absent package, which is
                // caught and becomes false; a null PackageManager also gives false.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private static void log(String text){
        if (Flags.DEBUG && text != null){
            Log.e("Utils", "" + text);
        }
    }

    public static void showKeyboard(final Context context, final View view){
        if (context == null || view == null){
            return;
        }
        Runnable showTask = new Runnable(){
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null){
                    imm.showSoftInput(view, 0);
                }
            }
        };
        // The keyboard request runs 50 ms later on the view's message queue, not during this call.
        view.postDelayed(showTask, 50);
    }

    public static void showToast(final Context context, String message){
        if (context == null) return;

        if (context instanceof Activity) {
            Activity activity = (Activity)context;

            if (activity.isFinishing()) {
                return;
            }

            // isDestroyed exists only from API 17, so below that only the finishing check applies.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (activity.isDestroyed()){
                    return;
                }
            }
        }

        // Any exception from creating or showing the toast is swallowed, so a failed toast never
        // reaches the caller.
        try{
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }
}
