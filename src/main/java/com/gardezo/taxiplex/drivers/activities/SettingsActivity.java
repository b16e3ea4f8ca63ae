/*
 * Driver settings screen that loads stored preferences into its controls and saves the edited
 * values back. The screen is also a navigation-drawer host whose entries hand off to MainActivity
 * methods. onCreate binds the views, sets up the drawer and then calls loadValues, which fills the
 * fields from the default SharedPreferences and builds one checkbox row for each installed
 * navigation app. Tapping save runs saveValues, which commits the preferences, shows a progress
 * dialog and starts an UpdateDriverTask with this activity as its argument. onTick, the
 * TickListener callback, dismisses that dialog and finishes the screen. All state is shared
 * through view fields and the default preferences, so loadValues needs initializeViews to have run
 * first.
 */
package com.gardezo.taxiplex.drivers.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MainActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.ScreenMetrics;
import com.gardezo.taxiplex.drivers.TripStatus;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.flags.AppFlags;
import com.gardezo.taxiplex.drivers.tasks.TickListener;
import com.gardezo.taxiplex.drivers.tasks.UpdateDriverTask;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.Utils;

import java.util.Arrays;
import java.util.List;

/**
 * Receives clicks, checkbox changes and the TickListener callback itself, so all three routes
 * dispatch inside this class.
 */
public class SettingsActivity extends MainActivity implements View.OnClickListener, TickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "SettingsActivity";

    private EditText phoneNumberEdit;
    private EditText privatePhoneNumberEdit;
    private EditText tuvDateEdit;
    private LinearLayout creditCardRow;
    private CheckBox creditCardCheckBox;
    private TextView creditCardHintText;
    private LinearLayout showAdsRow;
    private CheckBox showAdsCheckBox;
    private View showAdsDivider;
    private LinearLayout showMeterRow;
    private CheckBox showMeterCheckBox;
    private View showMeterDivider;
    private LinearLayout openNewOrderRow;
    private CheckBox openNewOrderCheckBox;
    private LinearLayout receivePeakInformationRow;
    private LinearLayout receivePeakPushRow;
    private LinearLayout receivePeakSmsRow;
    private CheckBox receivePeakPushCheckBox;
    private CheckBox receivePeakSmsCheckBox;
    private TextView noNavigationAppsText;
    private LinearLayout navigationAppsLayout;
    private View navigationAppsDivider;
    private LinearLayout navigationAppsNotAllLayout;
    /**
     * Holds the progress dialog opened by saveValues until onTick or onPause dismisses it and sets
     * it to null.
     */
    private Dialog progressDialog6;

    // navigation drawer variables
    private HackyDrawerLayout navigationDrawer;
    private View navigationDrawerScroll;

    /**
     * Writes to the error log level only when Flags.DEBUG is on; a null message is dropped instead
     * of reaching Log.
     */
    private void logDebug(String message) {
        if (Flags.DEBUG && message != null) {
            Log.e(TAG, message);
        }
    }

    /**
     * Shows the unread-message badge in the drawer only when the count from MyApplication is
     * positive. Counts above nine are capped, so 12 shows "9+" and 3 shows "3". If either badge
     * view is missing from the current layout, nothing is changed.
     */
    private void updateUnreadMessagesBadge() {
        RelativeLayout unreadMessagesLayout = (RelativeLayout) findViewById(R.id.rl_nd_messages_unread_count);
        TextView unreadMessagesText = (TextView) findViewById(R.id.tv_nd_messages_unread_count);
        if (unreadMessagesLayout != null && unreadMessagesText != null) {
            int count = MyApplication.getInstance().getUnreadMessageCount();
            unreadMessagesLayout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            if (count > 0) {
                StringBuilder countStringBuilder = new StringBuilder();
                if (count > 9) {
                    countStringBuilder.append("9+");
                } else {
                    countStringBuilder.append(count);
                }
                unreadMessagesText.setText(countStringBuilder.toString());
            }
        }
    }

    /**
     * Returns true only when the drawer was open and has now been told to close, which lets
     * onKeyDown use the back press without passing it on.
     */
    private boolean closeNavigationDrawer() {
        if (navigationDrawer.isDrawerOpen(navigationDrawerScroll)) {
            navigationDrawer.closeDrawer(navigationDrawerScroll);
            return true;                                        // navigation drawer was open
        }
        return false;
    }

    /**
     * Binds the drawer and its scroll view, which later drawer calls need, and routes every drawer
     * entry to onClick. The messages and information entries and their dividers are forced visible
     * here, whatever the layout says.
     */
    private void initializeNavigationDrawer() {
        logDebug("initializeNavigationDrawer()");
        navigationDrawer = (HackyDrawerLayout) findViewById(R.id.dl_nd);
        navigationDrawerScroll = findViewById(R.id.sv_nd);
        RelativeLayout messageLayout = (RelativeLayout) findViewById(R.id.rl_nd_message);
        messageLayout.setOnClickListener(this);
        RelativeLayout messagesLayout = (RelativeLayout) findViewById(R.id.rl_nd_messages);
        messagesLayout.setOnClickListener(this);
        View messagesDivider = findViewById(R.id.v_nd_messages);
        messagesLayout.setVisibility(View.VISIBLE);
        messagesDivider.setVisibility(View.VISIBLE);
        updateUnreadMessagesBadge();
        RelativeLayout settingsLayout = (RelativeLayout) findViewById(R.id.rl_nd_settings);
        settingsLayout.setOnClickListener(this);
        RelativeLayout infoLayout = (RelativeLayout) findViewById(R.id.rl_nd_information);
        infoLayout.setOnClickListener(this);
        infoLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.v_nd_information).setVisibility(View.VISIBLE);
        RelativeLayout collegesLayout = (RelativeLayout) findViewById(R.id.rl_nd_collegues);
        collegesLayout.setOnClickListener(this);
        RelativeLayout statusLayout = (RelativeLayout) findViewById(R.id.rl_nd_status);
        statusLayout.setOnClickListener(this);
        RelativeLayout exitLayout = (RelativeLayout) findViewById(R.id.rl_nd_quit);
        exitLayout.setOnClickListener(this);
    }

    /**
     * Sizes the drawer panel to 30% of the screen width, but never below 240 dp. For example, on a
     * 1280 px wide screen the share is 384 px, so if 240 dp converts to 480 px the drawer gets
     * 480.
     */
    private void initializeNavigationDrawerParams() {
        logDebug("initializeNavigationDrawerParams()");
        int screenWidth;
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            screenWidth = displayMetrics.widthPixels;
        } catch (Exception e) {
            return;
        }
        //
        int drawerWidth = (int) (((double) screenWidth) * (0.3));   // 30% экрана
        //
        FrameLayout.LayoutParams params = null;
        // Any failure while changing the layout params is swallowed, so the drawer keeps the width
        // from the layout.
        try {
            int minWidth = ScreenMetrics.getInstance(this).dpToPx(240); // 240 dp
            params = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
            params.width = (drawerWidth < minWidth) ? minWidth : drawerWidth;
            findViewById(R.id.ll_nd).setLayoutParams(params);
        } catch (Exception e) {}
    }

    /**
     * Looks up every settings control once and stores it in fields; loadValues, saveValues and the
     * click handlers depend on these fields being set first.
     */
    private void initializeViews() {
        logDebug("initializeViews()");
        //
        Button closeButton = (Button) findViewById(R.id.b_a_settings_bottom_ts_close);
        closeButton.setOnClickListener(this);
        Button saveButton = (Button) findViewById(R.id.b_a_settings_bottom_ts_save);
        saveButton.setOnClickListener(this);
        //
        showAdsRow = (LinearLayout) findViewById(R.id.ll_a_settings_show_ads);
        showAdsRow.setOnClickListener(this);
        showAdsDivider = findViewById(R.id.v_a_settings_show_ads);
        showAdsCheckBox = (CheckBox) findViewById(R.id.cb_a_settings_show_ads);
        //
        creditCardRow = (LinearLayout) findViewById(R.id.ll_a_settings_cc);
        creditCardRow.setOnClickListener(this);
        creditCardCheckBox = (CheckBox) findViewById(R.id.cb_a_settings_cc);
        creditCardHintText = (TextView) findViewById(R.id.tv_a_settings_cc_cant_enable);
        //
        showMeterRow = (LinearLayout) findViewById(R.id.ll_a_settings_show_meter);
        showMeterRow.setOnClickListener(this);
        showMeterDivider = findViewById(R.id.v_a_settings_show_meter);
        showMeterCheckBox = (CheckBox) findViewById(R.id.cb_a_settings_show_meter);
        //
        openNewOrderRow = (LinearLayout) findViewById(R.id.ll_a_settings_open_new_order_automatically);
        openNewOrderRow.setOnClickListener(this);
        openNewOrderCheckBox = (CheckBox) findViewById(R.id.cb_a_settings_open_new_order_automatically);
        //
        receivePeakInformationRow = (LinearLayout) findViewById(R.id.ll_a_settings_receive_peak_information);
        //
        receivePeakPushRow = (LinearLayout) findViewById(R.id.ll_a_settings_receive_peak_push);
        receivePeakPushRow.setOnClickListener(this);
        receivePeakSmsRow = (LinearLayout) findViewById(R.id.ll_a_settings_receive_peak_sms);
        receivePeakSmsRow.setOnClickListener(this);
        receivePeakPushCheckBox = (CheckBox) findViewById(R.id.cb_a_settings_receive_peak_push);
        receivePeakSmsCheckBox = (CheckBox) findViewById(R.id.cb_a_settings_receive_peak_sms);
        //
        phoneNumberEdit = (EditText) findViewById(R.id.et_a_settings_phone_number);
        privatePhoneNumberEdit = (EditText) findViewById(R.id.et_a_settings_private_phone_number);
        tuvDateEdit = (EditText) findViewById(R.id.et_a_settings_tuv_date);
        //
        messageLayout = (RelativeLayout) findViewById(R.id.rl_v_m);
        messageScroll = (ScrollView) findViewById(R.id.sv_v_m);
        messageTitle = (TextView) findViewById(R.id.tv_v_m_title);
        messageBody = (TextView) findViewById(R.id.tv_v_m_message);
        messageBody.setAutoLinkMask(-1);                    // все типы ссылок
        // The link movement method lets links in the message body be tapped; if it cannot be
        // installed, the message still shows without clickable links.
        try {
            messageBody.setMovementMethod(new TextLinkMovementMethod());
        } catch (Exception e) {}

        //
        messageFooter = (TextView) findViewById(R.id.tv_v_m_confirm);
        messageFooter.setOnClickListener(this);
        //
        noNavigationAppsText = (TextView) findViewById(R.id.tv_a_settings_no_navigation_apps);
        navigationAppsLayout = (LinearLayout) findViewById(R.id.ll_a_settings_navigation_apps);
        navigationAppsDivider = findViewById(R.id.v_a_settings_navigation_apps);
        navigationAppsNotAllLayout = (LinearLayout) findViewById(R.id.ll_a_settings_navigation_apps_not_all);
    }

    /**
     * Copies stored preferences into the controls and decides which optional rows are visible. It
     * then rebuilds the list of navigation apps from two parallel resource arrays, one of package
     * names and one of display names.
     */
    private void loadValues() {
        logDebug("loadValues()");
        //
        // preferences related
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String phoneNumber = prefs.getString("phoneNumber", "");
        String phoneNumberPrivate = prefs.getString("phoneNumberPrivate", "");
        boolean creditCard = prefs.getBoolean("creditCard", false);
        String TUV = prefs.getString("TUVDate", "");
        boolean agreedToShowAd = prefs.getBoolean("adCheckbox", false);
        int showAds = prefs.getInt("showAds", 1);
        boolean agreedToUseMeter = (prefs.getInt("meterCheckboxInt", 0) == 1);
        int showMeter = prefs.getInt("ShowMeter", 0);
        //
        if (phoneNumber.length() > 0) {
            phoneNumberEdit.setText(phoneNumber);
        } else {
            phoneNumberEdit.setText("");
        }
        if (phoneNumberPrivate.length() > 0) {
            privatePhoneNumberEdit.setText(phoneNumberPrivate);
        } else {
            privatePhoneNumberEdit.setText("");
        }
        if (TUV.length() > 0) {
            tuvDateEdit.setText(TUV);
        } else {
            tuvDateEdit.setText("");
        }
        showAdsCheckBox.setChecked(agreedToShowAd);
        // The showAds mode decides whether the driver may choose. With 0 ads are off and with 1
        // they are on, and both hide the row. With 2 the row is shown and the stored adCheckbox
        // value is used. Any other value leaves the visibility from the layout.
        switch (showAds) {
            case 0  :                                           // реклама выключена, флажок скрыт
                showAdsRow.setVisibility(View.GONE);
                showAdsDivider.setVisibility(View.GONE);
                showAdsCheckBox.setChecked(false);
                break;
            case 1  :                                           // реклама включена, флажок скрыт
                showAdsRow.setVisibility(View.GONE);
                showAdsDivider.setVisibility(View.GONE);
                showAdsCheckBox.setChecked(true);
                break;
            case 2  :                                           // показать флажок
                showAdsRow.setVisibility(View.VISIBLE);
                showAdsDivider.setVisibility(View.VISIBLE);
                showAdsCheckBox.setChecked(agreedToShowAd);     // запомнить позицию флажка
                break;
            default :
                break;
        }
        // The credit card checkbox is enabled only when the stored creditCard flag is true, and
        // the row background marks whether it is active. While the flag is false, tapping the row
        // opens an info page instead of toggling the box, as handled in onClick.
        creditCardCheckBox.setChecked(creditCard);
        creditCardCheckBox.setEnabled(creditCard);
        if (creditCard) {
            // setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable with the same drawable.
            if (Build.VERSION.SDK_INT < 16) {
                creditCardRow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_nd));
            } else {
                creditCardRow.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_nd));
            }
        } else {
            if (Build.VERSION.SDK_INT < 16) {
                creditCardRow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.bg_nd_disabled));
            } else {
                creditCardRow.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_nd_disabled));
            }
        }
        showMeterCheckBox.setChecked(agreedToUseMeter);
        // The ShowMeter mode works like showAds. Modes 0 and 4 force the meter off and mode 1
        // forces it on, with the row hidden in all three. Modes 2 and 3 show the row and keep the
        // meterCheckboxInt value set just above. Any other value changes neither.
        switch (showMeter) {
            case 0  :                                           // счётчик выключен, флажок скрыт
                showMeterRow.setVisibility(View.GONE);
                showMeterDivider.setVisibility(View.GONE);
                showMeterCheckBox.setChecked(false);
                break;
            case 1  :                                           // счётчик включён, флажок скрыт
                showMeterRow.setVisibility(View.GONE);
                showMeterDivider.setVisibility(View.GONE);
                showMeterCheckBox.setChecked(true);
                break;
            case 2  :                                           // показать флажок
            case 3  :
                showMeterRow.setVisibility(View.VISIBLE);
                showMeterDivider.setVisibility(View.VISIBLE);
                break;
            case 4  :                                           // счётчик выключен, флажок скрыт
                showMeterRow.setVisibility(View.GONE);
                showMeterDivider.setVisibility(View.GONE);
                showMeterCheckBox.setChecked(false);
                break;
            default :
                break;
        }
        //
        openNewOrderCheckBox.setChecked(prefs.getBoolean("OpenNewOrderAutomatically", true));
        //
        receivePeakInformationRow.setVisibility(View.GONE);
        //
        try {
            // Both arrays must be the same length and not empty, because index i in one matches
            // index i in the other. Otherwise the "no navigation apps" notice is shown instead of
            // a list.
            String[] navigationAppsPackages = getResources().getStringArray(R.array.navigationAppsPackages);
            List<String> navigationAppsPackagesList = Arrays.asList(navigationAppsPackages);
            String[] navigationAppsNames = getResources().getStringArray(R.array.navigationAppsNames);
            List<String> navigationAppsNamesList = Arrays.asList(navigationAppsNames);
            //
            if (navigationAppsPackagesList.size() != navigationAppsNamesList.size() || navigationAppsPackagesList.size() == 0 || navigationAppsNamesList.size() == 0) {
                // array size not the same or any array size is 0
                noNavigationAppsText.setVisibility(View.VISIBLE);
                navigationAppsDivider.setVisibility(View.VISIBLE);
                navigationAppsLayout.setVisibility(View.GONE);
                navigationAppsNotAllLayout.setVisibility(View.GONE);
            } else {
                LayoutInflater layoutInflater = getLayoutInflater();
                // The container is emptied first, so calling loadValues again rebuilds the rows
                // instead of adding duplicates.
                navigationAppsLayout.removeAllViews();
                int allInstalledApps = 0;
                boolean atLeastOneAppInstalled = false;
                for (int i = 0; i < navigationAppsPackagesList.size(); i++) {
                    if (Utils.isPackageInstalled(this, navigationAppsPackagesList.get(i))) {
                        allInstalledApps++;
                        atLeastOneAppInstalled = true;
                        View rowView = layoutInflater.inflate(R.layout.row_installed_navigation_app, navigationAppsLayout, false);
                        LinearLayout rowLayout = (LinearLayout) rowView.findViewById(R.id.ll_r_installed_navigation_app);
                        // Both the row and its checkbox carry the index into the full resource
                        // arrays, not the position in the list. For example, with three packages
                        // where only the first and third are installed, the two rows get tags 0
                        // and 2.
                        rowLayout.setTag(i);
                        rowLayout.setOnClickListener(this);
                        CheckBox rowCheckBox = (CheckBox) rowView.findViewById(R.id.cb_r_installed_navigation_app);
                        rowCheckBox.setChecked(false);
                        rowCheckBox.setTag(i);
                        rowCheckBox.setOnCheckedChangeListener(this);
                        ((TextView) rowView.findViewById(R.id.tv_r_installed_navigation_app_name)).setText(navigationAppsNamesList.get(i));
                        navigationAppsLayout.addView(rowView);
                    }
                }
                // Checks only the row whose tag equals the saved selected_navigation_app_tag,
                // which defaults to 0. If the saved app is no longer installed, no row ends up
                // checked. Errors on a single row are ignored, so one bad row does not stop the
                // others.
                int appsCount = navigationAppsLayout.getChildCount();
                if (appsCount > 0) {
                    int selectedApp = PreferenceManager.getDefaultSharedPreferences(this).getInt("selected_navigation_app_tag", 0);
                    for (int i = 0; i < appsCount; i++) {
                        View row = navigationAppsLayout.getChildAt(i);
                        if (row != null) {
                            try {
                                CheckBox rowCheckBox = (CheckBox) row.findViewById(R.id.cb_r_installed_navigation_app);
                                // The listener is detached while the box is set in code, so
                                // onCheckedChanged does not treat the change as a user choice and
                                // uncheck other rows.
                                rowCheckBox.setOnCheckedChangeListener(null);
                                rowCheckBox.setChecked((((int) row.getTag()) == selectedApp));
                                rowCheckBox.setOnCheckedChangeListener(this);
                            } catch (Exception e) {}
                        }
                    }
                }
                //
                if (atLeastOneAppInstalled) {
                    noNavigationAppsText.setVisibility(View.GONE);
                    navigationAppsDivider.setVisibility(View.GONE);
                    navigationAppsLayout.setVisibility(View.VISIBLE);
                    // When fewer apps are installed than the arrays list, for example 2 of 3, a
                    // notice says that not all supported apps are present.
                    if (navigationAppsPackagesList.size() != allInstalledApps) {
                        navigationAppsNotAllLayout.setVisibility(View.VISIBLE);
                    } else {
                        navigationAppsNotAllLayout.setVisibility(View.GONE);
                    }
                } else {
                    noNavigationAppsText.setVisibility(View.VISIBLE);
                    navigationAppsDivider.setVisibility(View.VISIBLE);
                    navigationAppsLayout.setVisibility(View.GONE);
                    navigationAppsNotAllLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any failure while reading the arrays or building rows falls back to the same "no
            // navigation apps" state as when the arrays are empty.
            if (Flags.DEBUG) e.printStackTrace();
            noNavigationAppsText.setVisibility(View.VISIBLE);
            navigationAppsDivider.setVisibility(View.VISIBLE);
            navigationAppsLayout.setVisibility(View.GONE);
            navigationAppsNotAllLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the edited settings with a synchronous commit, shows a progress dialog and starts
     * UpdateDriverTask. The screen stays open until onTick finishes it.
     */
    @SuppressLint("CommitPrefEdits")
    private void saveValues() {
        logDebug("saveValues()");
        //
        // save values
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        int showAds = prefs.getInt("showAds", 1);
        // adCheckbox is stored only in mode 2, the one mode where the driver could see and change
        // the box.
        if (showAds == 2) {
            editor.putBoolean("adCheckbox", showAdsCheckBox.isChecked());
        }
        //
        if (getApp().getCurrentOrderState() != TripStatus.Destination) {
            int showMeter = prefs.getInt("ShowMeter", 0);
            if (showMeter == 2 || showMeter == 3) {
                editor.putInt("meterCheckboxInt", (showMeterCheckBox.isChecked() ? 1 : 0));
            }
        }
        //
        editor.putBoolean("OpenNewOrderAutomatically", openNewOrderCheckBox.isChecked());
        //
        editor.putString("phoneNumber", phoneNumberEdit.getText().toString().trim());
        // Both phone numbers are trimmed before they are stored, so surrounding spaces never reach
        // the preferences or the task below.
        editor.putString("phoneNumberPrivate", privatePhoneNumberEdit.getText().toString().trim());
        //
        boolean selectedNavigationApp = false;
        // Saves the tag of the first checked row, which is the index into the resource arrays. If
        // the tag cannot be read as an int, 0 is stored.
        int appsCount = navigationAppsLayout.getChildCount();
        if (appsCount > 0) {
            for (int i = 0; i < appsCount; i++) {
                View row = navigationAppsLayout.getChildAt(i);
                if (row != null) {
                    CheckBox rowCheckBox = (CheckBox) row.findViewById(R.id.cb_r_installed_navigation_app);
                    if (rowCheckBox.isChecked()) {
                        try {
                            editor.putInt("selected_navigation_app_tag", ((int) rowCheckBox.getTag()));
                        } catch (Exception e) {
                            editor.putInt("selected_navigation_app_tag", 0);
                        }
                        selectedNavigationApp = true;
                        break;
                    }
                }
            }
        }
        // With no checked row, for example when no navigation app is installed, the selection is
        // reset to index 0.
        if (!selectedNavigationApp) {
            editor.putInt("selected_navigation_app_tag", 0);
        }
        //
        editor.putBoolean("creditCard", creditCardCheckBox.isChecked());
        //
        editor.commit();
        // The commit above finishes before the task's values are read back from prefs, so the
        // phone numbers and credit card flag just entered are the ones sent. The dialog is not
        // shown when the activity is already finishing.
        try {
            if (!SettingsActivity.this.isFinishing()) {
                String progressText = getResources().getString(R.string.progress_message);
                progressDialog6 = ProgressDialog.show(SettingsActivity.this, "", progressText, true);
            }
        } catch (Exception e) {
            if (AppFlags.enabled) e.printStackTrace();
        }
        // The activity passes itself to the task; onTick is the TickListener method that later
        // dismisses the dialog and closes the screen.
        UpdateDriverTask updateDriverTask = new UpdateDriverTask(this);
        //
        updateDriverTask.setCallId(prefs.getString("callID", ""));
        updateDriverTask.setCarColor(prefs.getString("carColor", ""));
        updateDriverTask.setCarDate(prefs.getString("carDate", ""));
        updateDriverTask.setCarMark(prefs.getString("carMark", ""));
        updateDriverTask.setCarModel(prefs.getString("carModel", ""));
        updateDriverTask.setCarRegId(prefs.getString("regID", ""));
        updateDriverTask.setPassengers(prefs.getString("passengers", ""));
        updateDriverTask.setIsAvailable(prefs.getBoolean("isAvailable", true));
        updateDriverTask.setDriverName(prefs.getString("driverName", ""));
        updateDriverTask.setDriverSurname(prefs.getString("driverSurname", ""));
        updateDriverTask.setPhoneNumber(prefs.getString("phoneNumber", ""));
        updateDriverTask.setPhoneNumberPrivate(prefs.getString("phoneNumberPrivate", ""));
        updateDriverTask.setCC(prefs.getBoolean("creditCard", false));
        //
        updateDriverTask.execute();
    }

    /**
     * Wraps the base context with the saved locale before the activity uses it, so resources and
     * strings on this screen load in the stored language.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
    }

    /**
     * Dismisses the save progress dialog and closes the screen; nothing happens when the activity
     * is already finishing.
     */
    @Override
    public void onTick() {
        logDebug("onUpdateDriverTaskPostExecute()");
        //
        // dismiss progressDialog6
        if (!isFinishing()) {
            // The dialog is set to null only after a successful dismiss while it is showing.
            if (progressDialog6 != null) {
                try {
                    if (progressDialog6.isShowing()) {
                        progressDialog6.dismiss();
                        progressDialog6 = null;
                    }
                } catch (Exception e) {
                    if (Flags.DEBUG) e.printStackTrace();
                    // A dismiss failure is logged and reported to Crashlytics but does not stop
                    // finish() from running.
                    if (Flags.TRUE) {
                        FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 33");
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            //
            finish();
        }
    }

    /**
     * Makes the navigation app checkboxes act as a single choice. Checking one unchecks every row
     * with a different tag, and trying to uncheck the selected one checks it again. Any exception
     * is swallowed, so a row without an int tag is skipped.
     */
    @Override
    public void onCheckedChanged(CompoundButton c, boolean checked) {
        try {
            if (c.getId() == R.id.cb_r_installed_navigation_app) {
                if (checked) {
                    // The tag is the array index set in loadValues and is compared with each row's
                    // tag, not with its position in the list.
                    int clickedItemTag = (int) c.getTag();
                    int items = navigationAppsLayout.getChildCount();
                    if (items > 0) {
                        for (int i = 0; i < items; i++) {
                            View row = navigationAppsLayout.getChildAt(i);
                            if (row != null) {
                                try {
                                    int rowTag = (int) row.getTag();
                                    if (rowTag != clickedItemTag) {
                                        CheckBox rowCheckBox = (CheckBox) row.findViewById(R.id.cb_r_installed_navigation_app);
                                        // The listener is removed during the change in code, so
                                        // unchecking a row does not call this method again for
                                        // that row.
                                        rowCheckBox.setOnCheckedChangeListener(null);
                                        rowCheckBox.setChecked(false);
                                        rowCheckBox.setOnCheckedChangeListener(this);
                                    }
                                } catch (Exception e) {}
                            }
                        }
                    }
                } else {
                    // the selected navigation app cannot be unchecked
                    c.setOnCheckedChangeListener(null);
                    // Setting the box back to checked keeps exactly one app selected after the
                    // user taps the current choice.
                    c.setChecked(true);
                    c.setOnCheckedChangeListener(this);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Dispatches clicks by view id: settings rows toggle their checkbox, the bottom buttons save
     * or close, and drawer entries close the drawer and then call the matching parent navigation
     * method.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_a_settings_cc:
                // While the stored creditCard flag is false, the row opens an external info page
                // instead of toggling, and the box stays disabled as set in loadValues.
                if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("creditCard", false)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://taxi-service.example/informacija/atsiskaitymas-mokejimo-kortelemis/")));
                    } catch (Exception e) {
                        // If no app can open the link, a hint explaining why card payment cannot
                        // be turned on is shown instead.
                        creditCardHintText.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                // Once the stored flag is true, a row tap toggles the box, and saveValues then
                // stores the new value.
                creditCardCheckBox.setChecked(!creditCardCheckBox.isChecked());
                break;
            case R.id.ll_a_settings_show_ads:
                showAdsCheckBox.setChecked(!showAdsCheckBox.isChecked());
                break;
            case R.id.ll_a_settings_show_meter:
                showMeterCheckBox.setChecked(!showMeterCheckBox.isChecked());
                break;
            case R.id.ll_a_settings_open_new_order_automatically:
                openNewOrderCheckBox.setChecked(!openNewOrderCheckBox.isChecked());
                break;
            case R.id.ll_a_settings_receive_peak_push:
                receivePeakPushCheckBox.setChecked(!receivePeakPushCheckBox.isChecked());
                break;
            case R.id.ll_a_settings_receive_peak_sms:
                receivePeakSmsCheckBox.setChecked(!receivePeakSmsCheckBox.isChecked());
                break;
            // A tap on a navigation app row selects it by tag and sets every checkbox in code with
            // the listener detached, leaving only the tapped row checked.
            case R.id.ll_r_installed_navigation_app:
                int clickedItemTag = (int) v.getTag();
                int items = navigationAppsLayout.getChildCount();
                if (items > 0) {
                    for (int i = 0; i < items; i++) {
                        View row = navigationAppsLayout.getChildAt(i);
                        if (row != null) {
                            try {
                                CheckBox rowCheckBox = (CheckBox) row.findViewById(R.id.cb_r_installed_navigation_app);
                                rowCheckBox.setOnCheckedChangeListener(null);
                                rowCheckBox.setChecked((((int) row.getTag()) == clickedItemTag));
                                rowCheckBox.setOnCheckedChangeListener(this);
                            } catch (Exception e) {}
                        }
                    }
                }
                break;
            //
            case R.id.tv_v_m_confirm:
                // Confirms and handles the inherited message overlay that initializeViews wired to
                // this footer.
                onClickViewMessageConfirm();
                break;
            //
            case R.id.b_a_settings_bottom_ts_close:
                finish();
                break;
            //
            case R.id.b_a_settings_bottom_ts_save:
                // Saving does not finish the screen here; it stays open until onTick runs.
                saveValues();
                break;
            //
            case R.id.rl_nd_collegues:
                // Each drawer entry closes the drawer before it opens another screen or dialog, so
                // the drawer is not left open when the user comes back.
                closeNavigationDrawer();
                openDriversMap();
                break;
            //
            case R.id.rl_nd_information:
                closeNavigationDrawer();
                openInformationActivity();
                break;
            //
            case R.id.rl_nd_message:
                closeNavigationDrawer();
                openMessageActivity();
                break;
            //
            case R.id.rl_nd_messages:
                closeNavigationDrawer();
                openMessagesActivity();
                break;
            //
            case R.id.rl_nd_quit:
                closeNavigationDrawer();
                showQuitDialog();
                break;
            //
            case R.id.rl_nd_settings:
                closeNavigationDrawer();
                openSettingsActivity();
                break;
            //
            case R.id.rl_nd_status:
                closeNavigationDrawer();
                toggleAvailability();
                break;
            //
            default:
                break;
        }
    }

    /**
     * The order matters: setContentView must come before any findViewById, and loadValues must
     * follow initializeViews, because it writes into the view fields bound there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setCurrentActivity(this);
        if (Build.VERSION.SDK_INT >= 9) {
            // Sensor landscape is only available from API 9, so older devices keep the default
            // orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        setContentView(R.layout.activity_settings);
        //
        initializeViews();
        initializeNavigationDrawer();              // navigation drawer
        initializeNavigationDrawerParams();        // navigation drawer params
        // Values are loaded last, once the drawer and views exist, so the controls show stored
        // preferences when the screen first appears.
        loadValues();
    }

    /**
     * Back closes an open drawer first, then dismisses a visible message overlay, and only
     * otherwise goes to the default handling. Menu toggles the drawer and is always used here.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true here uses the back press, so the activity is not closed while the
            // drawer is only being hidden.
            if (closeNavigationDrawer()) return true;
            //
            if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
                // A visible message overlay is confirmed as if its footer had been tapped, instead
                // of leaving the screen.
                onClickViewMessageConfirm();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // navigationDrawer is bound in initializeNavigationDrawer during onCreate, before any
            // key event arrives.
            if (!navigationDrawer.isDrawerOpen(navigationDrawerScroll)) {          // закрыт navigationDrawer
                navigationDrawer.openDrawer(navigationDrawerScroll);
            } else {                                                            // открыт navigationDrawer
                navigationDrawer.closeDrawer(navigationDrawerScroll);
            }
            return true;
        }
        //
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the app-wide record of the foreground activity class and dismisses any save progress
     * dialog, so it is not left attached while the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Set to null here and back to this class in onResume, so the application object sees this
        // screen as current only while it is resumed.
        getApp().mainActivityClass = null;
        if (progressDialog6 != null) {
            try {
                if (progressDialog6.isShowing()) {
                    progressDialog6.dismiss();
                    progressDialog6 = null;
                }
            } catch (Exception e) {
                if (Flags.DEBUG) e.printStackTrace();
                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 32");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * Records this class as the current activity, refreshes the unread badge, since messages may
     * have arrived while paused, and passes the tag to the inherited handleCrash.
     */
    @Override
    public void onResume() {
        super.onResume();
        getApp().mainActivityClass = this.getClass();
        //
        updateUnreadMessagesBadge();
        handleCrash(TAG);
    }
}
