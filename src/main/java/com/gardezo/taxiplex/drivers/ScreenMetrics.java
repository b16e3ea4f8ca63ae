/*
 * A process-wide singleton that gives screen width, height and dp-to-pixel conversion, using the
 * window manager and display density captured on first use. Only the context passed to the first
 * getInstance call is read; later contexts are ignored.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class ScreenMetrics {
    private static ScreenMetrics instance;
    private WindowManager windowManager;
    private float density;

    private ScreenMetrics(Context context) {
        initDisplay(context);
    }

    public synchronized static ScreenMetrics getInstance(Context context) {
        if (instance == null)
            instance = new ScreenMetrics(context);

        return instance;
    }

    private void initDisplay(Context context) {
        try {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            display.getMetrics(metrics);
            density = metrics.density;
        }
        catch(Exception e) {
            // A density of 0 marks a failed lookup and makes dpToPx return 0.
            density = 0.0f;
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 3 dp at density 1.5 gives 4.5 +
     * 0.5 = 5.
     */
    public int dpToPx(int dp) {
        if (density != 0.0f) {
            return (int)((dp*density) + 0.5f);
        }

      return 0;
    }

    /**
     * Returns 0 when the window manager was never obtained. Newer APIs read the size through a
     * Point, older ones through the deprecated getter.
     */
    public int getHeight() {
        int height = 0;

        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)  {
                Point screenSize = new Point();
                display.getSize(screenSize);
                height = screenSize.y;
            }
            else {
                height = display.getHeight();
            }
        }

        return height;
    }

    /**
     * Works the same way as getHeight, for the horizontal size.
     */
    public int getWidth() {
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)  {
                Point screenSize = new Point();
                display.getSize(screenSize);
                return screenSize.x;
            }
            else {
                return display.getWidth();
            }
        }

        return 0;
    }
}
