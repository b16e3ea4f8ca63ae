package com.gardezo.taxiplex.drivers.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gardezo.taxiplex.drivers.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.ApiServer;
import standin.Dispatcher;

/**
 * The phone the app runs on, inside Robolectric: it starts the API stand-in and the dispatcher
 * stand-in, launches the app as Android would (MyApplication from the manifest, then the launcher
 * activity), creates what the app starts (activities, services), keeps the main looper's clock in
 * step with real time, and acts as the user (tap, type, back, dialog buttons, permissions) and as
 * the phone (GPS fixes). The start (StartRun) and the job tests both drive the app through it.
 */
public class Phone implements AutoCloseable {

    public final Application app;
    public final ApiServer api;
    public Dispatcher dispatcher;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Integer> resultCodes = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Intents the app sent outside itself (dialer, maps, web, installer), newest last. */
    public final List<Intent> external = new ArrayList<>();
    /** Raw sound resources the app played (MediaPlayer.create), oldest first; each clip reports itself as it starts. */
    public final List<Integer> sounds = new java.util.concurrent.CopyOnWriteArrayList<>();
    private int toastsSeen;
    private int externalSeen;
    /** The screen waiting for the answer of the "display over other apps" settings screen it opened, and its intent. */
    private Activity overlayAsker;
    private Intent overlayRequest;
    private ShadowActivity.PermissionsRequest answered;
    private int startId;
    private boolean inBackground;

    public Phone() throws IOException {
        app = RuntimeEnvironment.getApplication();
        api = ApiServer.start(0);
        System.setProperty("drivers.api.url", api.baseUrl());
        if (brokerRunning()) {
            try {
                dispatcher = new Dispatcher("127.0.0.1", "eTaxi");
            } catch (Exception e) {
                throw new IOException("the dispatcher stand-in could not reach the broker", e);
            }
        }
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo clip = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(500, 0);
            clip.scheduleEventAtOffset(1, (player, shadow) -> sounds.add(shadow.getSourceResId()));
            return clip;
        });
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    public static boolean brokerRunning() {
        try (Socket socket = new Socket("127.0.0.1", 5672)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Taps the launcher icon. */
    public Phone launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, LoginActivity.class));
        open(intent, null, -1);
        settle();
        return this;
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Lets the main looper and the app's background threads run for this long. */
    public void waitSeconds(double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            step(50);
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until the given screen is open (in front, or under one it opened), at most the given seconds. */
    public boolean waitFor(Class<? extends Activity> screen, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!isOpen(screen) && System.currentTimeMillis() < end) {
            step(50);
        }
        settle();
        return isOpen(screen);
    }

    /** Waits until the condition holds, at most the given seconds; whether it holds. */
    public boolean waitUntil(java.util.function.BooleanSupplier condition, double seconds) {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step(50);
        }
        return condition.getAsBoolean();
    }

    public boolean isOpen(Class<? extends Activity> screen) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get().getClass() == screen) {
                return true;
            }
        }
        return false;
    }

    /** Runs what is due now, and what the app started, until nothing more happens at once. */
    public void settle() {
        for (int i = 0; i < 20 && lifecycle(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void step(long millis) {
        long before = System.currentTimeMillis();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - before));
        settle();
    }

    /** Creates started activities and services, finishes finished ones; true when anything changed. */
    private boolean lifecycle() {
        boolean changed = false;
        // What was started since the last look, each by the screen in front then (so an intent a
        // screen starts after another one keeps its caller when the first opens in front of it).
        List<Intent> startedNow = new ArrayList<>();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            startedNow.add(next);
        }
        Activity caller = front();
        for (Intent started : startedNow) {
            changed = true;
            int requestCode = -1;
            if (caller != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(caller).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent == started) {
                    shadowOf(caller).getNextStartedActivityForResult();
                    requestCode = forResult.requestCode;
                }
            }
            open(started, caller, requestCode);
        }
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            changed = true;
            startService(service);
        }
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            changed = true;
            stopService(service.getComponent() == null ? null : service.getComponent().getClassName());
        }
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                changed = true;
                stopService(entry.getKey().getName());
            }
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing()) {
                changed = true;
                boolean wasFront = i == stack.size() - 1;
                ActivityController<? extends Activity> controller = stack.remove(i);
                if (wasFront) {
                    controller.pause();
                }
                controller.stop().destroy();
                Integer requestCode = resultCodes.remove(activity);
                if (wasFront && !stack.isEmpty()) {
                    Activity below = front();
                    if (requestCode != null && requestCode >= 0) {
                        shadowOf(below).receiveResult(new Intent().setComponent(new ComponentName(app, activity.getClass())),
                                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
                }
            }
        }
        return changed;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void open(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> screen = classOf(intent, Activity.class);
        if (screen == null) {
            external.add(intent);
            if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction()) && caller != null && requestCode >= 0) {
                overlayAsker = caller;
                overlayRequest = intent;
            }
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            finishAbove(-1);
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == screen) {
                    finishAbove(i);
                    ActivityController<? extends Activity> existing = stack.get(stack.size() - 1);
                    existing.newIntent(intent).restart().resume();
                    inBackground = false;
                    return;
                }
            }
        }
        if (!stack.isEmpty() && !inBackground) {
            stack.get(stack.size() - 1).pause().stop();
        }
        inBackground = false;
        ActivityController controller = Robolectric.buildActivity(screen, intent).setup();
        stack.add(controller);
        if (requestCode >= 0) {
            resultCodes.put((Activity) controller.get(), requestCode);
        }
    }

    private void finishAbove(int index) {
        while (stack.size() > index + 1) {
            ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
            (inBackground ? top : top.pause().stop()).destroy();
            inBackground = false;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void startService(Intent intent) {
        Class<? extends Service> type = classOf(intent, Service.class);
        if (type == null) {
            external.add(intent);
            return;
        }
        ServiceController controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        runningServices();
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** What ActivityManager.getRunningServices tells the app: the services created here. */
    private void runningServices() {
        List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> type : services.keySet()) {
            android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, type.getName());
            info.started = true;
            running.add(info);
        }
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private void stopService(String className) {
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (entry.getKey().getName().equals(className)) {
                services.remove(entry.getKey()).destroy();
            }
        }
        runningServices();
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> classOf(Intent intent, Class<T> kind) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            return null;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName(), true, app.getClassLoader());
            return kind.isAssignableFrom(type) ? (Class<? extends T>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    // ---- the user ----

    /** The view with this id name in the showing dialog, else in the front screen. */
    public View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = dialog();
        View found = null;
        if (id != 0 && dialog != null && dialog.getWindow() != null) {
            found = dialog.getWindow().getDecorView().findViewById(id);
        }
        if (found == null && id != 0 && front() != null) {
            found = front().findViewById(id);
        }
        if (found == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + (front() == null ? "no screen" : front().getClass().getSimpleName()));
        }
        return found;
    }

    public void tap(String idName) {
        view(idName).performClick();
        settle();
    }

    /** Taps the row at this position of a list (ListView and other AdapterViews). */
    public void tapItem(String idName, int position) {
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view(idName);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Taps the shown view with exactly this text, or the row holding it (buttons without an id, list rows), in the showing dialog first. */
    public void tapText(String text) {
        Dialog dialog = dialog();
        View found = dialog != null && dialog.getWindow() != null ? withText(dialog.getWindow().getDecorView(), text) : null;
        if (found == null && front() != null) {
            found = withText(front().getWindow().getDecorView(), text);
        }
        while (found != null && !found.isClickable() && found.getParent() instanceof View) {
            if (found.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) found.getParent();
                int position = list.getPositionForView(found);
                list.performItemClick(found, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            found = (View) found.getParent();
        }
        if (found == null) {
            throw new IllegalArgumentException("no view showing " + text);
        }
        found.performClick();
        settle();
    }

    private static View withText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
        settle();
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.cancel();
        } else if (front() != null) {
            front().onBackPressed();
        }
        settle();
    }

    /** Types into the showing dialog's own text field (one made in code, without an id). */
    public void typeInDialog(String text) {
        List<View> fields = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(0)).setText(text);
        settle();
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The dialog showing now, if any. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button of the showing dialog: positive, negative, neutral, or the item at an index. */
    public void choose(String button) {
        Dialog dialog = dialog();
        if (!(dialog instanceof AlertDialog)) {
            throw new IllegalStateException("no dialog with buttons is showing");
        }
        AlertDialog alert = (AlertDialog) dialog;
        switch (button) {
            case "positive":
                alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            case "negative":
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            case "neutral":
                alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                break;
            default:
                shadowOf(alert).clickOnItem(Integer.parseInt(button));
        }
        settle();
    }

    /**
     * Answers the "display over other apps" settings screen the app opened, as the user there would
     * (the app then gets its result, RESULT_CANCELED as Android returns it); else the front screen's
     * last permission request: all granted, or all refused.
     */
    public void answerPermissions(boolean grant) {
        if (overlayRequest != null) {
            Activity asker = overlayAsker;
            Intent request = overlayRequest;
            overlayAsker = null;
            overlayRequest = null;
            if (grant) {
                allowDrawingOverApps();
            }
            if (!asker.isFinishing() && !asker.isDestroyed()) {
                shadowOf(asker).receiveResult(request, Activity.RESULT_CANCELED, null);
            }
            settle();
            return;
        }
        Activity activity = front();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            throw new IllegalStateException("no permission request");
        }
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        for (String permission : request.requestedPermissions) {
            // as on Android, after a refusal the app is told to explain before it asks again
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, !grant);
        }
        java.util.Arrays.fill(results, grant ? 0 : -1);
        answered = request;
        try {
            // as Android does when it hands the answer back: the screen may ask again
            java.lang.reflect.Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            pending.setAccessible(true);
            pending.setBoolean(activity, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Types the credentials on the login screen, taps login and allows what it asks for. */
    public void logIn(String username, String password) {
        type("txt_username", username);
        type("txt_password", password);
        tap("login_button");
        while (front() != null && shadowOf(front()).getLastRequestedPermission() != null
                && shadowOf(front()).getLastRequestedPermission() != answered) {
            answerPermissions(true);
        }
    }

    /** Grants these permissions up front, as a user who allowed them at install. */
    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** Another app or the system starts a screen of the app with this intent. */
    public void start(Intent intent) {
        open(intent, front(), -1);
        settle();
    }

    /** The app the front screen last asked for a result (camera, file picker) answers it. */
    public void answer(int resultCode, Intent data) {
        shadowOf(front()).receiveResult(external.get(external.size() - 1), resultCode, data);
        settle();
    }

    /** The user allows the app to draw over other apps (Settings, "display over other apps"). */
    public void allowDrawingOverApps() {
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
    }

    // ---- the phone ----

    /** A GPS fix at this place, moving at this speed (m/s). */
    public void gps(double latitude, double longitude, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        settle();
    }

    /** An app with this package name and label is installed on the phone. */
    public void install(String packageName, String label) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * An uncaught exception reaches the app's handler on the main thread; the process exit it asks
     * for ends the screens and services instead of the test, and the launcher icon is tapped again.
     */
    @SuppressWarnings("removal")
    public void crash(Throwable error) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
        } catch (SecurityException exited) {
            // the process ended here
        } finally {
            System.setSecurityManager(before);
        }
        finishAbove(-1);
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            stopService(type.getName());
        }
        launch();
    }

    /** Presses Home: the front screen is paused and stopped, the app goes to the background. */
    public void home() {
        if (front() != null && !inBackground) {
            stack.get(stack.size() - 1).pause().stop();
            inBackground = true;
        }
        waitSeconds(1);
    }

    /** The notifications the app shows now, each with its tag and id. */
    public android.service.notification.StatusBarNotification[] notifications() {
        return ((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /** Brings the app back from the background: its front screen starts and resumes again. */
    public void returnToApp() {
        if (front() != null && inBackground) {
            inBackground = false;
            stack.get(stack.size() - 1).restart().resume().topActivityResumed(true);
        }
        settle();
    }

    /** Taps a notification: its content intent is sent, as the notification shade does. */
    public void tapNotification(android.app.Notification notification) throws android.app.PendingIntent.CanceledException {
        notification.contentIntent.send();
        settle();
    }

    /** The root views of every window shown: screens, dialogs and views the app draws over other apps. */
    public List<View> windows() {
        return ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** The view with this id name in any window (e.g. one drawn over other apps), or null. */
    public View windowView(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        for (View window : windows()) {
            if (id != 0 && window.findViewById(id) != null) {
                return window.findViewById(id);
            }
        }
        return null;
    }

    /** Touches a view and moves the finger to the centre of another (a tap when it is the same view), then lifts it. */
    public void drag(View from, View to) {
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationOnScreen(a);
        float x = a[0] + from.getWidth() / 2f;
        float y = a[1] + from.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        from.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 3 && from != to; i++) {
            settle();
            to.getLocationOnScreen(b);
            from.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_MOVE,
                    b[0] + to.getWidth() / 2f, b[1] + to.getHeight() / 2f, 0));
        }
        to.getLocationOnScreen(b);
        from.dispatchTouchEvent(android.view.MotionEvent.obtain(down, SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP,
                from == to ? x : b[0] + to.getWidth() / 2f, from == to ? y : b[1] + to.getHeight() / 2f, 0));
        settle();
    }

    /** The front screen drawn into a PNG file (needs native graphics). */
    public void screenshot(String file) throws IOException {
        View root = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            View top = dialog.getWindow().getDecorView();
            Canvas canvas = new Canvas(bitmap);
            canvas.translate(Math.max(0, (root.getWidth() - top.getWidth()) / 2f), Math.max(0, (root.getHeight() - top.getHeight()) / 2f));
            top.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The front screen's class, the texts shown on it, the dialog's and the toasts since last asked. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("screen: ").append(front() == null ? "none" : front().getClass().getName()).append('\n');
        if (front() != null) {
            texts(front().getWindow().getDecorView(), out, "  ");
        }
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            out.append("dialog:\n");
            if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
                android.widget.ListAdapter items = ((AlertDialog) dialog).getListView().getAdapter();
                if (items != null) {
                    for (int i = 0; i < items.getCount(); i++) {
                        out.append("  item ").append(i).append(": ").append(items.getItem(i)).append('\n');
                    }
                }
            }
            texts(dialog.getWindow().getDecorView(), out, "  ");
        }
        ShadowActivity.PermissionsRequest request = front() == null ? null : shadowOf(front()).getLastRequestedPermission();
        if (request != null && request != answered) {
            out.append("asks permissions: ").append(String.join(", ", request.requestedPermissions)).append('\n');
        }
        if (overlayRequest != null) {
            out.append("asks: display over other apps\n");
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            out.append("toast: ").append(i == toasts.size() - 1 ? ShadowToast.getTextOfLatestToast() : textOf(toasts.get(i))).append('\n');
        }
        toastsSeen = toasts.size();
        for (int i = Math.min(externalSeen, external.size()); i < external.size(); i++) {
            Intent intent = external.get(i);
            out.append("opens: ").append(intent.getAction() == null ? intent.getComponent() : intent.getAction())
                    .append(intent.getData() == null ? "" : " " + intent.getDataString())
                    .append(intent.getType() == null ? "" : " " + intent.getType()).append('\n');
        }
        externalSeen = external.size();
        return out.toString();
    }

    private static String textOf(Toast toast) {
        return toast.getView() == null ? "(toast)" : toast.getView().toString();
    }

    /** Every shown text on the screen, each with its view's id name. */
    public List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        StringBuilder out = new StringBuilder();
        if (front() != null) {
            texts(front().getWindow().getDecorView(), out, "");
        }
        for (String line : out.toString().split("\n")) {
            if (!line.isEmpty()) {
                texts.add(line);
            }
        }
        return texts;
    }

    private void texts(View view, StringBuilder out, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String name = view.getId() > 0 ? idName(view.getId()) : "";
            TextView text = (TextView) view;
            String shown = text.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod
                    ? text.getText().toString().replaceAll(".", "*") : text.getText().toString().replace('\n', ' ');
            out.append(indent).append(name.isEmpty() ? "" : "[" + name + "] ").append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out, indent);
            }
        }
    }

    private String idName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "";
        }
    }

    @Override
    public void close() throws Exception {
        // The app's process ends with the phone: its broker link, a thread that outlives the
        // service object, stops as it would (else it reconnects and holds the driver's queue).
        com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew.stopRabbitService();
        finishAbove(-1);
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            stopService(type.getName());
        }
        if (dispatcher != null) {
            dispatcher.close();
        }
        api.stop();
    }
}
