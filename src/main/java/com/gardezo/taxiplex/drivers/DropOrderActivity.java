/*
 * Lets a driver pick a reason for dropping an order, confirm it, and then report the order as
 * "Canceled" to the server before closing with a result. onCreate reads the order id, phone number
 * and voice flag from the intent and looks up the order, which decides between two kinds of
 * reasons: reject reasons for voice orders that are not yet active, and cancel reasons for all
 * other orders. A tapped list position is mapped to an enum name kept in dropReason. Confirming
 * goes through retryHandler to cancelOrder, whose worker thread hands the server status to
 * cancelHandler on the main thread; cancelHandler dismisses the progress dialog, sets the result
 * and finishes. The side drawer menu and the message overlay are wired up alongside.
 */
package com.gardezo.taxiplex.drivers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gardezo.taxiplex.drivers.containers.AddressFormatter;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.Utils;

import java.util.Date;

/**
 * The list of reasons for dropping an order
 */
public class DropOrderActivity extends MainActivity implements View.OnClickListener, Refreshable {

    /**
     * Set to this activity in onCreate; used for the confirmation dialog builder, the preferences
     * lookup and the call-log permission check.
     */
    private Context context;
    /**
     * Created on the main thread in onCreate, so its handleMessage runs there; it receives the
     * server status code in arg1 from the cancelOrder worker thread.
     */
    private Handler cancelHandler;
    private Handler retryHandler;
    /**
     * Shown by cancelOrder and dismissed by cancelHandler, by the worker's failure path or by
     * onPause; it is reset to null only when it was still showing.
     */
    private ProgressDialog progressDialog4;

    /**
     * Never null after onCreate: a missing "phoneNo" extra becomes the empty string, so the length
     * check in the item click handler is safe.
     */
    private String phoneNumber = "";

    private String orderId;
    /**
     * Null unless the first reason was chosen and a phone number is known; -1 when
     * findCallDuration found no matching call. It is sent with the status update.
     */
    private Long callDuration = null;
    /**
     * Together with isActiveOrder, this decides whether reject reasons or cancel reasons are
     * listed and how list positions are mapped.
     */
    private boolean isVoiceOrder = false;
    private boolean isActiveOrder = true;
    /**
     * True only when the order's pickup address has both a non-zero price and a non-zero distance.
     */
    private boolean hasCoordinates = false;

    /**
     * Enum name of the last tapped reason; it is read by retryHandler when the driver confirms.
     */
    private String dropReason;

    private HackyDrawerLayout drawerLayout;
    private View sidePanel;

    /**
     * Cancel reason names sent as text to the server; list positions 0 to 4 map to the first five,
     * in declaration order.
     */
    private enum CancelReason {
        NoClient,
        CarBroken,
        BadAddress,
        CanceledByClient,
        TrafficProblems,
        Other
    }

    /**
     * Reject reason names for voice orders that are not active: position 0 maps to a fake order, 1
     * to a bad address or too far depending on hasCoordinates, and 2 to other.
     */
    private enum RejectReason {
        rejectFakeOrder,
        rejectBadAddress,
        rejectTooFar,
        rejectOther
    }

    /**
     * Updates the unread messages badge on the side panel
     */
    private void updateMessagesBadge() {
        // Both views are null-checked so that a layout without the badge views is simply skipped.
        RelativeLayout unreadCountRL = findViewById(R.id.rl_nd_messages_unread_count);
        TextView unreadCountTV = findViewById(R.id.tv_nd_messages_unread_count);
        if (unreadCountRL != null && unreadCountTV != null) {
            int unreadCount = MyApplication.getInstance().getUnreadMessageCount();
            if (unreadCount > 0) {
                StringBuilder sb = new StringBuilder();
                // Two-digit counts are capped for display: for example, 12 unread shows "9+",
                // while 5 shows "5".
                if (unreadCount > 9) {
                    sb.append("9+");
                } else {
                    sb.append(unreadCount);
                }
                unreadCountTV.setText(sb.toString());
                unreadCountRL.setVisibility(View.VISIBLE);
            } else {
                // A count of zero or less hides the whole badge.
                unreadCountRL.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes the menu item if it's open
     *
     * @return TRUE if the menu was open
     */
    private boolean closeDrawerIfOpen() {
        // Depends on setupMenuListeners having assigned drawerLayout and sidePanel. The boolean
        // lets the back key consume the press only when a drawer was actually closed.
        if (drawerLayout.isDrawerOpen(sidePanel)) {
            drawerLayout.closeDrawer(sidePanel);
            return true;
        }
        return false;
    }

    /**
     * Shows the progress dialog and cancels the order in a separate thread
     *
     * @param cancelReason - reason of canceling the order
     */
    private void cancelOrder(final String cancelReason) {
        try {
            // The dialog is skipped once the activity is finishing, and any failure to show it is
            // ignored, so the cancellation still proceeds.
            if (! isFinishing()) {
                progressDialog4 = ProgressDialog.show(this, "", getResources().getString(R.string.progress_message), true);
            }
        } catch (Exception ignored) {
        }
        // The network call runs off the main thread; the outcome is handed back through
        // cancelHandler because only the main thread may update the UI.
        new Thread() {
            @Override
            public void run() {
                try {

                    ApiClient2 ac = new ApiClient2(getApp());
                    // The order id is read again from the intent extra rather than from the
                    // orderId field. callDuration may be null here.
                    int success = ac.postOrderStatusUpdate(getIntent().getStringExtra("orderID"), "Canceled", 0, cancelReason, null, callDuration, DropOrderActivity.this);

                    Message msg;
                    msg = new Message();
                    // Server status code; cancelHandler treats 0 and 3 as success.
                    msg.arg1 = success;
                    cancelHandler.sendMessage(msg);
                }
                catch ( Exception e3 ) {
                    // If the request throws, the dialog is dismissed from this worker thread and a
                    // toast is shown, but the activity is not finished, so the driver stays on the
                    // reason list.
                    if ( progressDialog4 != null ) {
                        try { //get rid of that anoying progress dialog
                            if ( progressDialog4.isShowing() ) {
                                progressDialog4.dismiss();
                                progressDialog4 = null;
                            }
                        } catch (Exception e2) {
                            if (Flags.DEBUG) {
                                e3.printStackTrace();
                            }
                            if (Flags.TRUE) {
                                FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 10");
                                FirebaseCrashlytics.getInstance().recordException(e2);
                            }
                        }
                    }
                    // A failure to show the toast is swallowed so that the thread ends quietly.
                    try {
                        Utils.showToast(getApplicationContext(), getResources().getString(R.string.cancel_failed));
                    }
                    catch ( Exception e) {}
                }
            }
        }.start();
    }

    /**
     * Adds the touch listeners onto the dev menu items
     */
    private void setupMenuListeners() {
        // These two fields must be set before closeDrawerIfOpen or onKeyDown run; onCreate calls
        // this method at its end.
        drawerLayout = findViewById(R.id.dl_nd);
        sidePanel = findViewById(R.id.sv_nd);
        ((RelativeLayout)findViewById(R.id.rl_nd_message)).setOnClickListener(this);

        //messages here
        RelativeLayout rl = findViewById(R.id.rl_nd_messages);
        rl.setOnClickListener(this);
        View v = findViewById(R.id.v_nd_messages);
        // The messages and information entries and their separators are made visible here
        // explicitly.
        rl.setVisibility(View.VISIBLE);
        v.setVisibility(View.VISIBLE);
        // Fills the badge once at creation; onResume refreshes it again.
        updateMessagesBadge();

        ((RelativeLayout)findViewById(R.id.rl_nd_settings)).setOnClickListener(this);

        //information here
        rl = findViewById(R.id.rl_nd_information);
        rl.setOnClickListener(this);
        rl.setVisibility(View.VISIBLE);
        findViewById(R.id.v_nd_information).setVisibility(View.VISIBLE);
        ((RelativeLayout)findViewById(R.id.rl_nd_collegues)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.rl_nd_status)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.rl_nd_quit)).setOnClickListener(this);
    }

    /**
     * Sets the drawer width to 30% of the screen width, but not less than 240dp
     */
    private void sizeDrawerWidth() {
        try {
            int sw = getResources().getDisplayMetrics().widthPixels;
            // Width is 30% of the screen, with a floor of 240dp. For example, a 1280px screen
            // gives 384px, which is used if 240dp is 360px at density 1.5; an 800px screen gives
            // 240px, so the 360px floor wins.
            int lw = (int) (sw * 0.3);
            int mw = ScreenMetrics.getInstance(this).dpToPx(240);
            lw = (lw > mw) ? lw : mw;
            // The cast assumes the drawer's parent is a FrameLayout; any exception leaves the
            // width defined in the layout.
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
            p.width = lw;
            findViewById(R.id.ll_nd).setLayoutParams(p);
        } catch ( Exception e) {}
    }

    /**
     * Sets the references to the message view members
     */
    private void setupMessageView() {
        // These view fields are inherited from the superclass, which uses them to show and hide
        // the message overlay.
        messageLayout = findViewById(R.id.rl_v_m);
        messageScroll = findViewById(R.id.sv_v_m);
        messageTitle = findViewById(R.id.tv_v_m_title);
        messageBody = findViewById(R.id.tv_v_m_message);
        // A mask of -1 sets every bit, turning on every kind of auto link in the message body.
        messageBody.setAutoLinkMask( -1 );
        try {
            messageBody.setMovementMethod(new TextLinkMovementMethod());
        } catch ( Exception e ) {}
        // Tapping the footer is routed through onClick to onClickViewMessageConfirm.
        messageFooter = findViewById(R.id.tv_v_m_confirm);
        messageFooter.setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved locale before any resources are loaded for this
        // activity.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    public void refresh() {
        refreshAppMessages();
    }

    /**
     * Catches the click events from side dev menu, so they can be attached to the specific dev menu actions
     *
     * @param v - view
     */
    @Override
    public void onClick(View v) {
        // Each drawer entry closes the drawer before opening its target; ids not listed here are
        // ignored.
        int viewId = v.getId();
        switch (viewId) {
            case R.id.tv_v_m_confirm:
                onClickViewMessageConfirm();
                break;
            case R.id.rl_nd_message:
                closeDrawerIfOpen();
                openMessageActivity();
                break;
            case R.id.rl_nd_messages:
                closeDrawerIfOpen();
                openMessagesActivity();
                break;
            case R.id.rl_nd_settings:
                closeDrawerIfOpen();
                openSettingsActivity();
                break;
            case R.id.rl_nd_information:
                closeDrawerIfOpen();
                openInformationActivity();
                break;
            case R.id.rl_nd_collegues:
                closeDrawerIfOpen();
                openDriversMap();
                break;
            case R.id.rl_nd_status:
                closeDrawerIfOpen();
                toggleAvailability();
                break;
            case  R.id.rl_nd_quit:
                closeDrawerIfOpen();
                showQuitDialog();
                break;
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setCurrentActivity(this);
        // The screen is locked to landscape, in either direction following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.drop);

        OrderHolder orderHolder = null;

        context = this;
        phoneNumber = getIntent().getStringExtra("phoneNo");
        if (phoneNumber == null) {
            phoneNumber = "";
        }
        orderId = getIntent().getStringExtra("orderID");
        isVoiceOrder = getIntent().getBooleanExtra("isVoiceOrder", false);

        // The lookup happens only for a non-empty id; otherwise orderHolder stays null, which
        // makes isActiveOrder and hasCoordinates false.
        if (orderId != null && !orderId.isEmpty()) {
            orderHolder = getApp().getOrderToShow(orderId);
        }

        if (orderHolder != null) {
            AddressFormatter aF = orderHolder.getFromAddress();
            if (aF != null) {
                double price = aF.getPrice();
                double distance = aF.getDistance();
                // Both values must be non-zero. For example, a price of 5.0 with a distance of 0
                // leaves hasCoordinates false, so the without-coordinates list is shown and
                // position 1 maps to rejectTooFar.
                if (price != 0 && distance != 0) {
                    hasCoordinates = true;
                }
            }
        }

        cancelHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if ( progressDialog4 != null ) {
                    try { //get rid of that anoying progress dialog
                        if ( progressDialog4.isShowing() ) {
                            progressDialog4.dismiss();
                            progressDialog4 = null;
                        }
                    } catch (Exception e2) {
                        if (Flags.DEBUG) {
                            e2.printStackTrace();
                        }
                        if (Flags.TRUE) {
                            FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 11");
                            FirebaseCrashlytics.getInstance().recordException(e2);
                        }
                    }
                }
                // Statuses 0 and 3 count as success. Any other status shows a failure toast, and
                // finish still runs without setResult, so the caller gets the default cancelled
                // result.
                if (msg.arg1 == 0 || msg.arg1 == 3) {//order canceled - successfully closed
                    // Returns the same intent that started the activity, so the caller can read
                    // back its extras such as orderID.
                    Intent returnIntent = getIntent();
                    setResult(RESULT_OK,returnIntent);
                    if (Flags.TRUE) {
                        FirebaseCrashlytics.getInstance().log("Order canceled");
                    }
                    FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("Order_canceled",null);
                } else {
                    try {
                        Utils.showToast(getApplicationContext(), getResources().getString(R.string.cancel_failed));
                    }
                    catch ( Exception e) {}
                }
                finish();
            }
        };

        retryHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                    // Does nothing if no reason has been chosen yet. The message queue runs
                    // cancelOrder after the dialog button callback has returned.
                    if (dropReason != null) {
                        cancelOrder(dropReason);
                    }
            }
        };

        ListView reasonList = findViewById(R.id.reasonList);
        TripStatus tripStatus = orderHolder != null ? orderHolder.getSessionRef() : null;
        // An order counts as active only in the Pickup, Waiting or Destination states; a missing
        // order or status counts as not active.
        isActiveOrder = tripStatus != null && (tripStatus == TripStatus.Pickup || tripStatus == TripStatus.Waiting || tripStatus == TripStatus.Destination);
        // There are three possible lists: voice and not active with coordinates, voice and not
        // active without coordinates, and drop_reason_array for every other case.
        String[] reasons = isVoiceOrder && !isActiveOrder ?
                (hasCoordinates ? getResources().getStringArray(R.array.drop_voice_reason_array_with_coords) : getResources().getStringArray(R.array.drop_voice_reason_array_without_coords)) :
                getResources().getStringArray(R.array.drop_reason_array);

        reasonList.setAdapter(new ArrayAdapter<>(this, R.layout.drop_item, reasons));
        reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AlertDialog.Builder dropReasonLayout = new AlertDialog.Builder(context);
                String msg = getResources().getString(R.string.confirm_drop).toString();
                // The mapping must stay in step with the order of items in the string arrays
                // chosen above.
                switch (position) {
                    case 0:
                        dropReason = isVoiceOrder && !isActiveOrder ? RejectReason.rejectFakeOrder.toString() : CancelReason.NoClient.toString();
                        break;
                    case 1:
                        if (isVoiceOrder && !isActiveOrder) {
                            dropReason = hasCoordinates ? RejectReason.rejectBadAddress.toString() : RejectReason.rejectTooFar.toString();
                        } else {
                            dropReason = CancelReason.CarBroken.toString();
                        }
                    break;
                case 2:
                    dropReason = isVoiceOrder && !isActiveOrder ? RejectReason.rejectOther.toString() : CancelReason.BadAddress.toString();
                    break;
                case 3:
                        dropReason = CancelReason.CanceledByClient.toString();
                        break;
                    case 4:
                        dropReason = CancelReason.TrafficProblems.toString();
                        break;
                }
                // Reset on each tap so that a duration from an earlier selection is never sent
                // with a different reason.
                callDuration = null;
                // The call log is checked only for the first reason, and only when a phone number
                // is known.
                if (phoneNumber.length() != 0 && position == 0) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // "LT" is the default region used to parse call-log numbers when no country
                    // code is stored.
                    String countryIs = prefs.getString("CountryCode", "LT");
                    callDuration = findCallDuration(phoneNumber, countryIs);
                    // -1 means no matching call in the last 10 minutes, a missing permission or a
                    // failed query. The prompt is then replaced by the block confirmation, with %1
                    // set to the phone number.
                    if (callDuration == -1) {
                        msg = getResources().getString(R.string.confirm_block).toString().replace("%1", phoneNumber);
                    }
                }
                // The dialog cannot be dismissed by tapping outside it. Yes posts to retryHandler,
                // while No just closes the dialog and leaves the list open.
                dropReasonLayout.setMessage(msg).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.yes_caption).toString(),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        retryHandler.sendEmptyMessage(0);
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.no_caption).toString(),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                try {
                    AlertDialog alertDialogCancelTrip = dropReasonLayout.create();
                    // The buttons are restyled in onShow, once the dialog has been shown and its
                    // buttons are available.
                    alertDialogCancelTrip.setOnShowListener( new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {
                            int dialogButtonHeightMin = getResources().getDimensionPixelSize( R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT );
                            int dialogButtonWidthMin = getResources().getDimensionPixelSize( R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH );
                            Button button = alertDialogCancelTrip.getButton( AlertDialog.BUTTON_POSITIVE );
                            // Both buttons get 26sp text and the minimum sizes from the dimension
                            // resources.
                            button.setTextSize(  TypedValue.COMPLEX_UNIT_SP, 26f );
                            button.setMinHeight( dialogButtonHeightMin  );
                            button.setMinWidth( dialogButtonWidthMin );
                            button = alertDialogCancelTrip.getButton( AlertDialog.BUTTON_NEGATIVE );
                            button.setTextSize(  TypedValue.COMPLEX_UNIT_SP, 26f );
                            button.setMinHeight( dialogButtonHeightMin );
                            button.setMinWidth( dialogButtonWidthMin );
                        }
                    });
                    alertDialogCancelTrip.show();
                }
                catch ( Exception e ) {}
            }
        });

        // Setup order matters: setupMenuListeners assigns the drawer fields that the key handling
        // and the click handlers use.
        setupMessageView();
        setupMenuListeners();
        sizeDrawerWidth();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open drawer, then dismisses a visible message; otherwise it falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeDrawerIfOpen()) {
                return true;
            }
            if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
                onClickViewMessageConfirm();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the drawer and is always consumed.
            if (!drawerLayout.isDrawerOpen(sidePanel)) {
                drawerLayout.openDrawer(sidePanel);
            } else {
                drawerLayout.closeDrawer(sidePanel);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared while paused and set again in onResume.
        getApp().mainActivityClass = null;
        // Dismissed here so the dialog does not outlive the visible activity; cancelHandler copes
        // with the field being null.
        if (progressDialog4 != null) {
            try {
                if ( progressDialog4.isShowing() ) {
                    progressDialog4.dismiss();
                    progressDialog4 = null;
                }
            } catch (Exception e) {
                if (Flags.DEBUG) {
                    e.printStackTrace();
                }
                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 12");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getApp().mainActivityClass = this.getClass();
        updateMessagesBadge();
        // Passes this screen's tag to the superclass crash handling.
        handleCrash("DroporderActivity");
    }

    /**
     * Returns the duration, in seconds as the call log stores it, of the newest call in the last
     * 10 minutes whose number matches phoneNumber; -1 otherwise.
     */
    public long findCallDuration(String phoneNumber,String countryIs) {

        // Only digits are kept, so "+1 (555) 010-2030" becomes "15550102030".
        String  phNumberView = phoneNumber.replaceAll("[^\\d]", "");

        // 10 minutes × 60 s × 1000 ms = 600000 ms before now.
        long dateAdjustedToNow = new Date().getTime() - 10 * 60 * 1000; //Get current time, go 10 mins back
        int phoneCallPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
        // Without the READ_CALL_LOG permission, the method returns -1 without querying.
        if ( phoneCallPermission == PackageManager.PERMISSION_GRANTED ) {
            Cursor cursor = null;
            try {
                // Sorted newest first, so the first match is the most recent call.
                cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI,
                        new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION},
                        CallLog.Calls.DATE + ">=?",
                        new String[]{String.valueOf(dateAdjustedToNow)}, CallLog.Calls.DATE + " DESC");

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String phNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        // A raw match succeeds only when the log stores the number in the same
                        // digits-only form.
                        if (phNumberView.equals(phNumber)) {
                            //matching numbers
                            return cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        }

                        // Create a Phone Number
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        try {
                            Phonenumber.PhoneNumber mobile;
                            mobile = phoneUtil.parse(phNumber, countryIs);

                            if (phNumberView.equals(String.valueOf(mobile.getCountryCode()) + String.valueOf(mobile.getNationalNumber()))) {
                                return cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
                            }
                        } catch (NumberParseException e) {
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // The cursor is closed on every path, including the early returns.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return -1;
    }

}
