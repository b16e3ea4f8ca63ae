/*
 * Shows a draggable floating bubble over other apps, with a drop zone strip along the bottom of
 * the screen; both windows are added to the window manager in onCreate and removed in onDestroy. A
 * touch listener on the bubble moves it during a drag and reveals the drop zone. Releasing over
 * the zone stops the service, and a short tap opens BrowseActivity with the order key stored by
 * onStartCommand. The bubble's position and side live in mLayoutParams and are saved to default
 * shared preferences. snapToEdge pushes the bubble to the left or right edge after each drop and
 * each configuration change, so mLayoutParams must exist before it or the listener runs.
 */
package com.gardezo.taxiplex.drivers.systemalert;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.ScreenMetrics;

public class SystemAlertService extends Service {

    private WindowManager mWindowManager;
    private View mAlertView;
    private View mAlertLayout;
    private View mRemoveView;
    private View mAlertIcon;
    private Vibrator mVibrator;
    private View mRemoveContainer;
    private View mRemoveIcon;
    /**
     * Bubble window parameters; x and y are the bubble's top-left offset, written by dragging and
     * by snapToEdge and persisted under system_alert_x and system_alert_y.
     */
    private WindowManager.LayoutParams mLayoutParams;
    /**
     * Scratch objects reused by getMaxX, onConfigurationChanged and isPointInView, so handling
     * each touch event allocates nothing.
     */
    private Point mScreenSize = new Point();
    private Point mDisplaySize = new Point();
    private Rect mDrawingRect = new Rect();
    private int[] mLocationOnScreen = new int[2];
    /**
     * Pixels subtracted from the display width in getMaxX to get the rightmost allowed x.
     */
    private int mEdgeMargin;
    private SharedPreferences mPrefs;
    /**
     * Order key from the latest start intent, replaced on every start (with null if absent) and
     * forwarded when the bubble is tapped.
     */
    private String mOrderKey;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported.
        return null;
    }

    /**
     * The saved side is used instead of the current x, because x was measured against the old
     * width. With a 195 px margin, a right-snapped bubble at x=885 on a 1080 px display would sit
     * below the midpoint 1072 of a 2340 px display and wrongly snap left.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mWindowManager != null) {
            mWindowManager.getDefaultDisplay().getSize(mDisplaySize);
        }
        snapToEdge(true);
    }

    @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded", "InflateParams"})
    @Override
    public void onCreate() {
        super.onCreate();
        // Either service may be null; each later use of them is guarded.
        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        //all views and models init here
        mAlertView = LayoutInflater.from(this).inflate(R.layout.layout_system_alert, null);
        mAlertLayout = mAlertView.findViewById(R.id.layout_system_alert_rl);
        mAlertIcon = mAlertView.findViewById(R.id.layout_system_alert_iv);
        mRemoveView = LayoutInflater.from(this).inflate(R.layout.layout_system_alert_remove, null);
        mRemoveContainer = mRemoveView.findViewById(R.id.layout_system_alert_remove_fl_button_container);
        mRemoveIcon = mRemoveView.findViewById(R.id.layout_system_alert_remove_iv);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // 65 dp converted to pixels, the right-edge reserve used by getMaxX.
        mEdgeMargin = ScreenMetrics.getInstance(getApplicationContext()).dpToPx(65);

        //alert window parameters init
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so input focus stays with the app underneath. TYPE_APPLICATION_OVERLAY is
        // required for overlays from API 26, and TYPE_PHONE is used before that.
        mLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, matching
        // raw touch coordinates and the 0..maxX range used by snapToEdge.
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mLayoutParams.x = loadX();
        // loadX and loadY fall back to 0 and 100 when nothing is stored.
        mLayoutParams.y = loadY();

        //remove container window parameters init
        WindowManager.LayoutParams removeLayoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // A full-width strip pinned to the bottom of the screen holds the drop zone.
        removeLayoutParams.gravity = Gravity.BOTTOM;

        //visibility
        mRemoveView.setVisibility(View.GONE);
        // The drop zone stays hidden until a drag passes the 15 px threshold.
        mRemoveIcon.setVisibility(View.GONE);

        //adding views to window
        if (mWindowManager != null) {
            // Views are only added when the window manager exists; snapToEdge and the touch
            // handler also tolerate its absence.
            mWindowManager.getDefaultDisplay().getSize(mDisplaySize);
            mWindowManager.addView(mRemoveView, removeLayoutParams);
            mWindowManager.addView(mAlertView, mLayoutParams);
        }
        // Re-snaps the restored x against the current display width, since the saved x may have
        // been measured in another orientation.
        snapToEdge(false);
        //bubble touch listener
        mAlertLayout.setOnTouchListener(new View.OnTouchListener() {

            // Per-gesture state, reset on each ACTION_DOWN.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long touchStartTime;
            // True while the finger was last over the drop zone; decides on release whether the
            // service stops.
            private boolean inRemove;
            // Limits vibration to once per entry into the drop zone; cleared when the finger
            // leaves it.
            private boolean vibrated;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        showAlertIcon();
                        inRemove = false;
                        vibrated = false;
                        // The start time and raw start point feed both the drag delta and the tap
                        // test on release. Returning true keeps the later events of this gesture
                        // coming.
                        touchStartTime = System.currentTimeMillis();
                        initialX = mLayoutParams.x;
                        initialY = mLayoutParams.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP: {
                        if (inRemove) {
                            // Stopping leads to onDestroy, which removes both overlay windows.
                            stopSelf();
                        } else {
                            hideRemoveViews();
                            // The dropped position is saved first; snapToEdge then replaces x with
                            // 0 or maxX and saves it again.
                            saveX(mLayoutParams.x);
                            saveY(mLayoutParams.y);
                            snapToEdge(false);
                            //saving alert position
                            int maxX = getMaxX();
                            // After snapping, x is 0 or maxX, so comparing it with the midpoint
                            // records the side that snapToEdge(true) restores after rotation.
                            if (maxX > 0) {
                                int middleX = maxX / 2;
                                saveIsOnLeft(mLayoutParams.x < middleX);
                            }
                            //check click
                            float moved = (event.getRawX() - initialTouchX);
                            float movedY = (event.getRawY() - initialTouchY);
                            // Counts as a tap only if the finger moved under 15 px on both axes
                            // and was down under 350 ms. A 10 px move in 200 ms opens
                            // BrowseActivity; a 20 px move, or a press of 400 ms, does not.
                            if (Math.abs(moved) < 15 && Math.abs(movedY) < 15 && (System.currentTimeMillis() - touchStartTime) < 350) {
                                openBrowseActivity();
                            }
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // Raw coordinates are screen pixels, the same space as mLayoutParams with
                        // top-left gravity.
                        final int currentX = (int) event.getRawX();
                        final int currentY = (int) event.getRawY();
                        int moveX = Math.round(currentX - initialTouchX);
                        int moveY = Math.round(currentY - initialTouchY);

                        // Movements up to 15 px leave the bubble still, so a tap's jitter neither
                        // moves it nor reveals the drop zone.
                        if (Math.abs(moveX) > 15 || Math.abs(moveY) > 15) {
                            showRemoveView();

                            mLayoutParams.x = initialX + moveX;
                            mLayoutParams.y = initialY + moveY;

                            // The finger position, not the bubble's bounds, is tested against the
                            // drop zone.
                            if (isPointInView(mRemoveContainer, currentX, currentY)) {
                                inRemove = true;
                                if (!vibrated) {
                                    vibrated = true;
                                    vibrate();
                                }
                                // While the finger is over the zone the window is not updated. The
                                // bubble stays at its last position outside the zone even though
                                // mLayoutParams keeps tracking the finger.
                                hideAlertIcon();
                                showRemoveIcon();
                            } else {
                                inRemove = false;
                                vibrated = false;
                                showAlertIcon();
                                hideRemoveIcon();
                                if (mWindowManager != null) {
                                    mWindowManager.updateViewLayout(mAlertView, mLayoutParams);
                                }
                            }
                        }
                        return true;
                    }
                }
                // Other actions, such as ACTION_CANCEL, are not consumed and leave the drop zone's
                // visibility as it is.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both overlay windows must be removed here, because windows added by a service are not
        // removed when it stops.
        if (mWindowManager != null) {
            if (mAlertView != null)
                mWindowManager.removeView(mAlertView);
            if (mRemoveView != null)
                mWindowManager.removeView(mRemoveView);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after killing it. Each start
        // replaces the key, so a start without the extra clears it.
        mOrderKey = intent != null ? intent.getStringExtra("EXTRA_NEW_ORDER_KEY") : null;
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isPointInView(View view, int x, int y) {
        // getDrawingRect gives the view's own coordinates; offsetting by its screen location puts
        // the rectangle in the raw-touch coordinate space.
        view.getDrawingRect(mDrawingRect);
        view.getLocationOnScreen(mLocationOnScreen);
        mDrawingRect.offset(mLocationOnScreen[0], mLocationOnScreen[1]);
        return mDrawingRect.contains(x, y);
    }

    private void openBrowseActivity() {
        // Taps do nothing while MyApplication reports the timer as stopped, and the bubble then
        // stays on screen.
        if (!MyApplication.isTimerStopped()) {
            Intent browseActivityIntent = new Intent(getApplicationContext(), BrowseActivity.class);
            // NEW_TASK is needed to start an activity from a service. CLEAR_TOP with SINGLE_TOP
            // reuses an existing BrowseActivity instead of stacking another one.
            browseActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String key = mOrderKey;
            browseActivityIntent.putExtra("EXTRA_STARTED_FROM_SYSTEM_ALERT", true);
            // A null or empty key is left out, so the activity gets no key extra at all.
            if (key != null && !key.isEmpty()) {
                browseActivityIntent.putExtra("EXTRA_NEW_ORDER_KEY", key);
            }
            startActivity(browseActivityIntent);
            // The bubble is removed as soon as the activity has been asked to open.
            stopSelf();
        }
    }

    /**
     * apply() writes asynchronously, and each of the three save methods commits its own key.
     */
    private void saveIsOnLeft(boolean isOnLeft) {
        if (mPrefs != null) {
            mPrefs.edit().putBoolean("system_alert_is_on_left", isOnLeft).apply();
        }
    }

    private void saveX(int x) {
        if (mPrefs != null) {
            mPrefs.edit().putInt("system_alert_x", x).apply();
        }
    }

    private void saveY(int y) {
        if (mPrefs != null) {
            mPrefs.edit().putInt("system_alert_y", y).apply();
        }
    }

    private void showAlertIcon() {
        if (mAlertIcon != null && mAlertIcon.getVisibility() != View.VISIBLE) {
            mAlertIcon.setVisibility(View.VISIBLE);
        }
    }

    private void showRemoveIcon() {
        if (mRemoveIcon != null && mRemoveIcon.getVisibility() != View.VISIBLE) {
            mRemoveIcon.setVisibility(View.VISIBLE);
        }
    }

    private void showRemoveView() {
        if (mRemoveView != null && mRemoveView.getVisibility() != View.VISIBLE) {
            mRemoveView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only x changes; y is kept. With maxX=885 the midpoint is 442, so x=300 snaps to 0 and x=600
     * snaps to 885. When maxX is 0 or less, nothing is changed or saved.
     */
    private void snapToEdge(boolean isScreenRotated) {
        //get max x draw position
        int maxX = getMaxX();
        if (maxX > 0) {
            float snapX;
            boolean isOnLeft;
            if (isScreenRotated) {
                // After rotation the current x is relative to the old width, so the stored side is
                // used instead.
                isOnLeft = loadIsOnLeft();
            } else {
                int middleX = maxX / 2;
                isOnLeft = mLayoutParams.x < middleX;
            }
            if (isOnLeft) snapX = 0; //left
            else snapX = maxX; //right

            mLayoutParams.x = (int) snapX;
            saveX(mLayoutParams.x);
            if (mWindowManager != null) {
                mWindowManager.updateViewLayout(mAlertView, mLayoutParams);
            }
        }
    }

    private void vibrate() {
        if (mVibrator != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // A 25 ms one-shot vibration; the VibrationEffect form exists from API 26, and the
                // plain duration call is used before that.
                mVibrator.vibrate(VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                mVibrator.vibrate(25);
            }
        }
    }

    private void hideAlertIcon() {
        // INVISIBLE keeps the icon's layout space, unlike the GONE used for the remove icon.
        if (mAlertIcon != null && mAlertIcon.getVisibility() != View.INVISIBLE) {
            mAlertIcon.setVisibility(View.INVISIBLE);
        }
    }

    private void hideRemoveIcon() {
        if (mRemoveIcon != null && mRemoveIcon.getVisibility() != View.GONE) {
            mRemoveIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Called on release away from the drop zone; hides the strip and its icon together.
     */
    private void hideRemoveViews() {
        if (mRemoveView != null && mRemoveView.getVisibility() != View.GONE) {
            mRemoveView.setVisibility(View.GONE);
        }
        if (mRemoveIcon != null && mRemoveIcon.getVisibility() != View.GONE) {
            mRemoveIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a start intent carrying the key under the extra name that onStartCommand reads.
     */
    public static Intent createIntent(Context context, String key) {
        return new Intent(context, SystemAlertService.class)
                .putExtra("EXTRA_NEW_ORDER_KEY", key);
    }

    /**
     * Re-reads the display size on every call so rotation is reflected. Returns 0 without a window
     * manager, which callers treat as a reason to skip snapping and saving the side.
     */
    private int getMaxX() {
        if (mWindowManager != null) {
            mWindowManager.getDefaultDisplay().getSize(mScreenSize);
            return mScreenSize.x - mEdgeMargin;
        }
        return 0;
    }

    /**
     * Defaults to the left side when nothing is stored.
     */
    private boolean loadIsOnLeft() {
        boolean result = true;
        if (mPrefs != null) {
            result = mPrefs.getBoolean("system_alert_is_on_left", true);
        }
        return result;
    }

    private int loadX() {
        int result = 0;
        if (mPrefs != null) {
            result = mPrefs.getInt("system_alert_x", 0);
        }
        return result;
    }

    /**
     * The bubble is first placed 100 px from the top when no y is stored.
     */
    private int loadY() {
        int result = 100;
        if (mPrefs != null) {
            result = mPrefs.getInt("system_alert_y", 100);
        }
        return result;
    }
}
