/*
 * Full-screen landscape ad slideshow over a fare display. onCreate loads numbered image files from
 * app storage into adUrls, shows the one at the saved index, and starts showNextAd, which posts a
 * Runnable that shows the next image and schedules the one after it. A touch, a message to
 * handler, or any loading error ends the chain and finishes the activity, recording NoAdsDate or
 * AdsDate in the default preferences. The fare text is computed once in onCreate and then
 * refreshed by "taxometer_update" broadcasts while resumed. A side drawer and a message panel come
 * from MainActivity.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;

public class AdActivity extends MainActivity implements View.OnClickListener {

    private ImageView adImageView;
    private TextView taxometerText;
    private boolean flashInstalled;
    private Handler handler;

    private SharedPreferences.Editor prefsEditor;

    /**
     * Filled by loadAdFiles in index order; adIndex selects the image shown and is saved as
     * "currentURL" in onPause.
     */
    private LinkedList<String> adUrls = new LinkedList<String>();
    private int adIndex = 0;

    private BroadcastReceiver taxometerReceiver;

    /**
     * Counts how many times adIndex wrapped back to 0, i.e. complete passes over the list.
     */
    private int cycleCount = 0;

    private HackyDrawerLayout drawerLayout;
    private View sideMenuView;

    /**
     * Always the most recently posted step of the ad chain; handler, the touch listener and
     * onDestroy remove it to stop the chain.
     */
    private Runnable timeoutRunnable = null;
    /**
     * Cached minimum fare read from "fee_m", used when the rate gives no minimum price.
     */
    private Double fallbackFee = null;

    /**
     * Returns true only when the package manager resolves the named package; NameNotFoundException
     * means it is not installed and yields false.
     */
    private boolean isFlashPlayerInstalled() {
        try {
            ApplicationInfo info = getPackageManager()
                    .getApplicationInfo("com.adobe.flashplayer", 0);
            if (info != null)
                return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    private void updateUnreadBadge(){
        RelativeLayout badge = (RelativeLayout) findViewById(R.id.rl_nd_messages_unread_count);
        TextView badgeText = (TextView) findViewById(R.id.tv_nd_messages_unread_count);
        // Views may be absent from the current layout, in which case nothing changes.
        if(badge != null && badgeText != null){

            int count = MyApplication.getInstance().getUnreadMessageCount();
            // Counts above 9 show "9+" (e.g. 12 → "9+", 3 → "3"); zero or less hides the badge.
            if(count > 0){
                StringBuilder badgeLabel = new StringBuilder();
                if(count > 9){
                    badgeLabel.append("9+");
                }else{
                    badgeLabel.append(count);
                }
                badgeText.setText(badgeLabel.toString());
                badge.setVisibility(View.VISIBLE);
            }else{
                badge.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Returns whether it actually closed the drawer, so callers such as onKeyDown can consume the
     * event.
     */
    private boolean closeDrawerIfOpen(){
        if(drawerLayout.isDrawerOpen(sideMenuView)){
            drawerLayout.closeDrawer(sideMenuView);
            return true;
        }
        return false;
    }

    /**
     * Create a timer task which will fire an event after a specified delay.
     * The task uses the {@link #handler} to fire the event if necessary.
     */
    private void showNextAd() {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        // The duration is read before adIndex advances, so it is the display time of the image now
        // on screen, in seconds, defaulting to 10.
        int duration = prefs.getInt("ads" + adIndex, 10);

        adIndex++;
        // With three images and adIndex 2, the index becomes 3, equals the size, and wraps to 0
        // while cycleCount rises to 1.
        if (adIndex == adUrls.size()) {
            adIndex = 0;
            cycleCount++;
        }

        // After more than 20 full passes while the trip is at Destination, uptime is restarted and
        // the activity is closed.
        if (cycleCount > 20 && getApp().getCurrentOrderState() == TripStatus.Destination) {
            getApp().restartUptime();
            scheduleFinish();
            Log.e("Forced", "Touch");
        }

        // Probe the current index; an empty list throws here
        try {
            adUrls.get(adIndex);
        } catch (Exception ex) {
            ex.printStackTrace();
            // With an empty list adIndex becomes 1 (never equal to size 0), get throws and the
            // index resets to 0; the Runnable below then fails on get(0) and finishes. An index
            // restored from preferences beyond the list is also reset here.
            if (adIndex != 0) {
                adIndex = 0;
            } else {
                scheduleFinish();
            }
        }

        // Each run shows the image at adIndex scaled to the screen and calls showNextAd again, so
        // exactly one step of the chain is pending at a time and timeoutRunnable is replaced on
        // every step.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    RequestCreator request = Picasso.with(getApplicationContext())
                            .load(adUrls.get(adIndex));
                    request.resize(ScreenMetrics.getInstance(getApplicationContext())
                            .getWidth(), ScreenMetrics
                            .getInstance(getApplicationContext()).getHeight());
                    request.centerInside();
                    request.into(adImageView);
                    showNextAd();
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed load resets AdsDate to 0 before the activity is closed.
                    prefsEditor.putLong("AdsDate", 0);
                    prefsEditor.commit();
                    scheduleFinish();
                }
            }
        };
        // Seconds to milliseconds, e.g. a duration of 10 posts the step 10000 ms later.
        handler.postDelayed(timeoutRunnable, duration * 1000);
    }

    /**
     * Probes files named 0, 1, 2, … and stops at the first missing one, so a gap ends the list
     * (0.png, 1.png, 3.png loads only two). Results are appended to adUrls without clearing it.
     */
    private void loadAdFiles() {

        boolean adFileExists = true;

        int index = 0;

        while (adFileExists) {

            File adFile = null;
            // Low storage reads from the app's external directory, falling back to the external
            // storage root if that lookup throws; otherwise the internal files directory is used.
            if (MyApplication.isStorageLow()) {

                File appCacheDir = Environment.getExternalStorageDirectory();
                try {
                    appCacheDir = MyApplication.getAppExternalDir(this);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The extension depends on flashInstalled, so that field must be set before this
                // method runs: .swf when installed, .png otherwise.
                if (flashInstalled)
                    adFile = new File(appCacheDir, Integer.toString(index) + ".swf");
                else
                    adFile = new File(appCacheDir,
                            Integer.toString(index) + ".png");

            } else {

                File appCacheDir = getFilesDir();

                if (flashInstalled)
                    adFile = new File(appCacheDir, Integer.toString(index) + ".swf");
                else
                    adFile = new File(appCacheDir,
                            Integer.toString(index) + ".png");

            }

            adFileExists = adFile.exists();

            if (adFileExists) {
                try {
                    // Stored as a file URL string so the same list can be handed to Picasso's
                    // load.
                    adUrls.add(adFile.toURL().toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }

            index++;
        }

    }

    /**
     * drawerLayout and sideMenuView are assigned here and later used unguarded by onKeyDown and
     * closeDrawerIfOpen.
     */
    private void setupMenuItems() {
        drawerLayout = (HackyDrawerLayout) findViewById(R.id.dl_nd);
        sideMenuView = (View) findViewById(R.id.sv_nd);

        RelativeLayout rl_message = (RelativeLayout) this.findViewById(R.id.rl_nd_message);
        rl_message.setOnClickListener(this);

        RelativeLayout rl_messages = (RelativeLayout) this.findViewById(R.id.rl_nd_messages);
        rl_messages.setOnClickListener(this);
        View sep_messages = (View) this.findViewById(R.id.v_nd_messages);

        // The messages and information rows, with their separators, are forced visible regardless
        // of their layout default.
        rl_messages.setVisibility(View.VISIBLE);
        sep_messages.setVisibility(View.VISIBLE);

        updateUnreadBadge();

        RelativeLayout rl_settings = (RelativeLayout) this.findViewById(R.id.rl_nd_settings);
        rl_settings.setOnClickListener(this);

        RelativeLayout rl_information = (RelativeLayout) this.findViewById(R.id.rl_nd_information);
        rl_information.setOnClickListener(this);
        rl_information.setVisibility(View.VISIBLE);
        View sep_information = (View) this.findViewById(R.id.v_nd_information);
        sep_information.setVisibility(View.VISIBLE);


        RelativeLayout rl_collegues = (RelativeLayout) this.findViewById(R.id.rl_nd_collegues);
        rl_collegues.setOnClickListener(this);

        RelativeLayout rl_status = (RelativeLayout) this.findViewById(R.id.rl_nd_status);
        rl_status.setOnClickListener(this);

        RelativeLayout rl_quit = (RelativeLayout) this.findViewById(R.id.rl_nd_quit);
        rl_quit.setOnClickListener(this);

    }

    /**
     * Drawer width is 30% of the screen but at least 240dp, e.g. 1280 px wide gives 384 px, raised
     * to 480 px when 240dp is 480 px. Any exception leaves the layout width unchanged.
     */
    private void sizeSideMenu() {
        try {

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenWidth = metrics.widthPixels;

            int primaryWidth = (int) (0.3 * screenWidth);

            int minWidth = ScreenMetrics.getInstance(this).dpToPx(240);

            if (primaryWidth <= minWidth) {
                primaryWidth = minWidth;
            }

            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) this.findViewById(R.id.ll_nd)
                    .getLayoutParams();
            p.width = primaryWidth;
            this.findViewById(R.id.ll_nd).setLayoutParams(p);
        } catch (Exception ignored) {

        }
    }

    private void setupMessageViews() {
        // These message-panel fields are declared in MainActivity, which shows and confirms the
        // panel.
        this.messageLayout = (RelativeLayout) findViewById(R.id.rl_v_m);
        this.messageScroll = (ScrollView) findViewById(R.id.sv_v_m);
        this.messageTitle = (TextView) findViewById(R.id.tv_v_m_title);

        this.messageBody = (TextView) findViewById(R.id.tv_v_m_message);
        // -1 sets every bit of the auto-link mask.
        this.messageBody.setAutoLinkMask(-1);
        try {
            this.messageBody.setMovementMethod(new TextLinkMovementMethod());
        } catch (Exception ignored) {
        }

        this.messageFooter = (TextView) findViewById(R.id.tv_v_m_confirm);
        this.messageFooter.setOnClickListener(this);
    }

    /**
     * Asks the handler to close the activity, or finishes directly if that fails.
     */
    private void scheduleFinish() {
        try {
            // handler is still null when the ad-loading catch in onCreate runs, so this send
            // throws there and finish() is called directly.
            handler.sendEmptyMessage(0);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void logWrongState() {
        // Records a time 15 seconds ahead under "NoAdsDate", the same value the touch listener
        // writes, then closes the activity.
        prefsEditor.putLong("NoAdsDate", System.currentTimeMillis() + 15 * 1000);
        prefsEditor.commit();
        scheduleFinish();
        Log.e("Right", "Right one");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }


    @Override
    public void onClick(View v) {
        // Drawer entries close the drawer before opening their target; the message confirm button
        // does not touch the drawer.
        switch (v.getId()) {
            case R.id.rl_nd_message:
                closeDrawerIfOpen();
                this.openMessageActivity();
                break;
            case R.id.rl_nd_messages:
                closeDrawerIfOpen();
                this.openMessagesActivity();
                break;
            case R.id.rl_nd_settings:
                closeDrawerIfOpen();
                this.openSettingsActivity();
                break;
            case R.id.rl_nd_status:
                closeDrawerIfOpen();
                this.toggleAvailability();
                break;
            case R.id.rl_nd_quit:
                closeDrawerIfOpen();
                this.showQuitDialog();
                break;
            case R.id.rl_nd_collegues:
                closeDrawerIfOpen();
                this.openDriversMap();
                break;
            case R.id.rl_nd_information:
                closeDrawerIfOpen();
                this.openInformationActivity();
                break;
            case R.id.tv_v_m_confirm:
                onClickViewMessageConfirm();
                break;
            default:
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The current activity is registered before the superclass onCreate runs.
        super.setCurrentActivity(this);
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.ads);
        taxometerReceiver = null;

        // Cleared again in onPause, so it names this class only while the activity is in the
        // foreground.
        getApp().mainActivityClass = AdActivity.class;

        try {
            adImageView = (ImageView) findViewById(R.id.imageview);

            taxometerText = (TextView) findViewById(R.id.taxometer);
            taxometerText.setTypeface(FontHolder.getInstance(this).getTypeface());

            SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);

            // The fare text is shown only when this preference is 1 and the trip is at
            // Destination; otherwise it keeps its space but is invisible.
            boolean showTax = prefs.getInt("meterCheckboxInt", 0) == 1;

            // Resumes the slideshow at the index saved by onPause.
            adIndex = prefs.getInt("currentURL", 0);

            if (getApp().getCurrentOrderState() == TripStatus.Destination && showTax) {
                taxometerText.setVisibility(View.VISIBLE);
            } else {
                taxometerText.setVisibility(View.INVISIBLE);
            }

            // The decimal separator is fixed to '.', whatever the locale, e.g. 12.5 → "12.50".
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('.');
            DecimalFormat formatter = new DecimalFormat("0.00", symbols);

            if (taxometerText != null) {
                try {
                    if (fallbackFee == null) {
                        // The fee is stored as the raw long bits of a double and read back once,
                        // then cached in fallbackFee.
                        fallbackFee = Double.longBitsToDouble(prefs.getLong("fee_m", 0));
                    }
                    double baseFee = fallbackFee;
                    double currentSum;
                    // Play Services availability selects which calculation object supplies both
                    // the minimum price and the current sum.
                    if (getApp().isPlayServicesAvailable()) {
                        if (getApp().getCurrentGpCalculations().getRate() != null) {
                            if (getApp().getCurrentGpCalculations().getRate().getPriceMin() != null) {
                                baseFee = getApp().getCurrentGpCalculations().getRate().getPriceMin();
                            }
                        }
                        currentSum = getApp().getCurrentGpCalculations().calculatePrice(false, false);
                    } else {
                        if (getApp().getCurrentNoGpCalculations().getRate() != null) {
                            if (getApp().getCurrentNoGpCalculations().getRate().getPriceMin() != null) {
                                baseFee = getApp().getCurrentNoGpCalculations().getRate().getPriceMin();
                            }
                        }
                        currentSum = getApp().getCurrentNoGpCalculations().calculatePrice(false, false);
                    }

                    // The shown fare never drops below the minimum, e.g. a sum of 3.20 with a
                    // minimum of 5.00 shows "5.00  " followed by the rate name.
                    if (currentSum < baseFee) {
                        currentSum = baseFee;
                    }
                    StringBuilder fareLabel = new StringBuilder();
                    fareLabel.append(formatter.format(currentSum));
                    fareLabel.append("  ");
                    if (getApp().getSelectedRate() != null && getApp().getSelectedRate().getName() != null) {
                        fareLabel.append(getApp().getSelectedRate().getName());
                    } else {
                        fareLabel.append("");
                    }
                    taxometerText.setText(fareLabel.toString());
                    taxometerText.invalidate();
                } catch (Exception e) {
                }
            }

            // Any exception earlier in this block skips this assignment; showNextAd creates its
            // own editor later.
            prefsEditor = prefs.edit();

        } catch (Exception e) {
        }

        // Must run before loadAdFiles, which picks file extensions from it.
        flashInstalled = isFlashPlayerInstalled();

        try {

            loadAdFiles();

            // The first image is shown immediately; an empty list or an out-of-range restored
            // index throws and is handled in the catch below.
            RequestCreator request = Picasso.with(this).load(adUrls.get(adIndex));
            request.resize(ScreenMetrics.getInstance(this).getWidth(), ScreenMetrics
                    .getInstance(this).getHeight());
            request.centerInside();
            request.into(adImageView);

        } catch (Exception e) {
            e.printStackTrace();
            prefsEditor.putLong("AdsDate", 0);
            prefsEditor.commit();
            scheduleFinish();
        }

        // Handler that cancels the pending ad switch and closes the activity
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Removing the pending step stops the ad chain before the activity finishes.
                if (timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                }
                finish();
                super.handleMessage(msg);
            }
        };


        // Called only once handler exists, because it posts to handler.
        showNextAd();

        // Trigger finish on touch
        View.OnTouchListener interruptor = new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                if (timeoutRunnable != null) {
                    handler.removeCallbacks(timeoutRunnable);
                }
                // Touching the ad stops the chain and records a time 15 seconds ahead under
                // "NoAdsDate" before finishing.
                prefsEditor.putLong("NoAdsDate", System.currentTimeMillis()
                        + 15 * 1000);
                prefsEditor.commit();
                AdActivity.this.finish();
                return true;
            }
        };

        try {
            adImageView.setOnTouchListener(interruptor);
        } catch (Exception e) {

        }


        // These three setups run after the slideshow has started; the drawer fields they assign
        // are needed by onKeyDown.
        setupMessageViews();

        setupMenuItems();

        sizeSideMenu();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open drawer, then confirms a visible message panel; only if neither
        // applies does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeDrawerIfOpen()) {
                return true;
            }

            RelativeLayout infoLayout = (this.messageLayout);

            if (infoLayout != null && infoLayout.getVisibility() == View.VISIBLE) {
                onClickViewMessageConfirm();
                return true;
            }
        }else if(keyCode == KeyEvent.KEYCODE_MENU){
            // Menu toggles the drawer and always consumes the key.
            if(!drawerLayout.isDrawerOpen(sideMenuView)){
                drawerLayout.openDrawer(sideMenuView);
            }else{
                drawerLayout.closeDrawer(sideMenuView);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();

        getApp().mainActivityClass = null;

        // Saves the position so the next onCreate restarts at the same image.
        prefsEditor.putInt("currentURL", adIndex);
        prefsEditor.commit();
        // The receiver registered in onResume is released here, so each resume creates and
        // registers a fresh one.
        if (taxometerReceiver != null)
            try {
                unregisterReceiver(taxometerReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    @Override
    public void onDestroy() {
        // Stops the ad chain so no further ad loads after the activity is gone.
        if (handler != null && timeoutRunnable != null) {
            // Without this, a pending step would keep loading images and rescheduling after the
            // activity is gone.
            handler.removeCallbacks(timeoutRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("taxometer_update");
        taxometerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("taxometer_update")) {
                    Log.e("Ads taxometer update", "up");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    DecimalFormat formatter = new DecimalFormat("0.00", symbols);
                    if (taxometerText != null)
                        try {
                            String orderId = null;
                            if ((intent.getExtras() != null) && intent.getExtras().containsKey("orderId")) {
                                orderId = intent.getStringExtra("orderId");
                            }
                            // Updates apply only when the broadcast has no orderId or it matches
                            // the current order; a missing "payTotal" shows 0.00.
                            if (orderId == null || orderId.equals(MyApplication.getInstance().getCurrentOrderKey())) {
                                StringBuilder fareLabel = new StringBuilder();
                                fareLabel.append(formatter.format(intent.getDoubleExtra("payTotal", 0.0)));
                                fareLabel.append("  ");
                                if (getApp().getSelectedRate() != null && getApp().getSelectedRate().getName() != null) {
                                    fareLabel.append(getApp().getSelectedRate().getName());
                                } else {
                                    fareLabel.append("");
                                }
                                taxometerText.setText(fareLabel.toString());
                                taxometerText.invalidate();
                            }
                        } catch (Exception e) {
                            try {
                                // On any failure the fare text is cleared rather than left stale.
                                taxometerText.setText("");
                            } catch (Exception E) {

                            }
                        }
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this, taxometerReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        updateUnreadBadge();
        // The badge is refreshed on every resume because the count may change while the activity
        // is paused.
        handleCrash("AdActivity");

    }

}
