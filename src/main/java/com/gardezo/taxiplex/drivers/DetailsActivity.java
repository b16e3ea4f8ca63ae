/*
 * Shows the details of one order from the app's collection of orders waiting to be shown, and lets
 * the driver page through them, play an attached voice recording, accept or reject. The displayed
 * order is tracked in the orderId field; showOrder, the paging controls, the broadcast runnables
 * and the accept handlers all read or rewrite it. Accepting runs through confirmAccept and
 * acceptOrder, which either post a "Delayed" status on a worker thread whose result reaches
 * acceptHandler, hand off to acceptOrderWithTime whose result reaches acceptWithTimeHandler, or
 * open CustomInputActivity. onCreate must build acceptWithTimeHandler and bind the views before
 * onResume draws the order; onResume sets up the other handlers, the receiver and the voice
 * listener, and onPause removes them.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.extensions.ObservableScrollView;
import com.gardezo.taxiplex.drivers.extensions.ScrollViewListener;
import com.gardezo.taxiplex.drivers.reservations.ReservedOrderDatabase;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.Utils;
import com.gardezo.taxiplex.drivers.voice.VoiceDownloadState;
import com.gardezo.taxiplex.drivers.voice.VoiceFilesManager;
import com.gardezo.taxiplex.drivers.voice.VoiceStateListener;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class DetailsActivity extends MainActivity implements
    GestureDetector.OnGestureListener, ScrollViewListener, View.OnClickListener, VoiceStateListener, Refreshable {

    /**
     * Id of the order on screen. showOrder, swipes, the prev/next buttons and
     * acceptWithTimeHandler (from msg.obj) all overwrite it, and every accept, reject and voice
     * action reads it.
     */
    private String orderId;
    /**
     * Id the voice listener was registered under in onResume. It is kept apart from orderId
     * because paging changes orderId before onPause runs.
     */
    private String listenerOrderId;
    /**
     * Order key from the last refresh or timeout broadcast. The two runnables compare it with
     * orderId to decide whether the change concerns the order on screen.
     */
    private String refreshKey;
    /**
     * Receiver created and registered in onResume and unregistered in onPause. onCreate sets it to
     * null, so onPause skips unregistering if onResume never ran.
     */
    private BroadcastReceiver orderReceiver2;
    /**
     * Progress dialog shown while an accept request runs. Each dismissal path sets it to null only
     * after dismissing a dialog that was showing.
     */
    private ProgressDialog progressDialog3;
    /**
     * Set when the first layout pass finds more than 50 px still to scroll and disables accept.
     * onScrollChanged then watches for the end, re-enables accept and clears the flag.
     */
    private boolean atBottom = false;
    /**
     * Copied from the broadcast extra "is_in_to_show"; with more than one order waiting,
     * refreshRunnable2 shakes the order counter only when it is true.
     */
    private boolean isInToShow;
    private Button acceptWithTimeButton;
    private Button acceptButton;
    private Button dropButton;
    private Button makeActiveButton;
    /**
     * Main-thread handler made in onResume; the broadcast receiver posts refreshRunnable2 and
     * timeoutRunnable through it.
     */
    private Handler refreshHandler2;
    private Runnable refreshRunnable2;
    private Runnable timeoutRunnable;
    /**
     * Receives the result code of the "Delayed" status post from acceptOrder's worker thread. It
     * is created in onResume, so it exists only after the first resume.
     */
    protected Handler acceptHandler;
    /**
     * Receives the result code of the "Arriving"/"DelayedArriving" post from acceptOrderWithTime;
     * built once in onCreate.
     */
    private Handler acceptWithTimeHandler;
    /**
     * Fed every touch event in dispatchTouchEvent, so horizontal swipes anywhere on the screen
     * reach onFling.
     */
    private GestureDetector gestureDetector;


    private Button voiceOrderButton;
    private Button voiceOrderStopButton;
    private FrameLayout voiceOrderFrame;
    private FrameLayout voiceOrderStopFrame;
    private ImageView voicePlayImage;
    private ImageView voiceReplayImage;

    private HackyDrawerLayout drawerLayout;
    private View sideView;

    /**
     * Guard that lets acceptOrderWithTime start only one request at a time. acceptWithTimeHandler
     * and the no-order branch reset it to false.
     */
    private AtomicBoolean acceptInProgress = new AtomicBoolean(false);

    /**
     * Snapshot of orderId taken when the reject dialog opens, so the Yes action works on that
     * order even if orderId has changed by the time it is pressed.
     */
    private String rejectOrderId;

    /**
     * One player reused for every order's recording; playVoice resets it before each new source
     * and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Asks for confirmation before rejecting. Yes cancels the order's voice download, removes the
     * order and moves to another one or closes the activity when none remain.
     */
    private void showRejectDialog() {
        rejectOrderId = orderId;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.reject_message))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.yes_caption), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The download is cancelled before any check, so it stops even when the
                        // order has already left the collection.
                        VoiceFilesManager.Companion.getInstance().cancelDownload(rejectOrderId);
                        // The order may already be gone, for example after a timeout broadcast.
                        // Then nothing is removed, and the first remaining key is shown, or the
                        // activity finishes if the collection is empty.
                        if (getApp().getOrderToShow(rejectOrderId) == null) {
                            if (getApp().getOrdersToShowCount() == 0) {
                                finish();
                            } else {
                                Set<String> keys = getApp().getOrdersToShowMap().keySet();
                                ArrayList<String> keyList = new ArrayList<String>(keys);
                                showOrder(keyList.get(0));
                            }
                        } else {
                            // The neighbour is looked up before the removal, while the rejected id
                            // is still in the map to start from.
                            String nextOrder = getApp().getPreviousOrderInMap(rejectOrderId, getApp().getOrdersToShowMap());

                            getApp().removeOrderFromAll(rejectOrderId);
                            getApp().removeOrderToShow(rejectOrderId);

                            // After removing the last order the count is zero and the activity
                            // closes instead of showing a key that no longer exists.
                            if (getApp().getOrdersToShowCount() == 0) {
                                finish();
                            } else {
                                showOrder(nextOrder);
                            }
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.no_caption), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // No only dismisses the dialog. Errors during dismissal go to the
                            // debug log and Crashlytics instead of crashing.
                            if (((AlertDialog) dialog).isShowing()) {
                                dialog.dismiss();
                            }
                        } catch (Exception er) {
                            if (Flags.DEBUG) {
                                er.printStackTrace();
                            }
                            if (Flags.TRUE) {
                                FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 43");
                                FirebaseCrashlytics.getInstance().recordException(er);
                            }
                        }
                    }
                });

        try {
            AlertDialog alert = builder.create();
            // Dialog buttons exist only once the dialog is shown, so their size is set in the show
            // listener: 26 sp text and minimum sizes from the dimension resources.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {

                    int minHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
                    int minWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);

                    Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    button.setMinHeight(minHeight);
                    button.setMinWidth(minWidth);

                    button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    button.setMinHeight(minHeight);
                    button.setMinWidth(minWidth);
                }
            });

            // Showing a dialog on a finishing activity can fail, so it is skipped then; any
            // exception from create or show is swallowed.
            if (!isFinishing()) {
                alert.show();
            }
        } catch (Exception er) {
        }
    }

    @Override
    public void refresh() {
        // Refreshable callback; reloads the inherited message overlay content.
        refreshAppMessages();
    }

    /**
     * Shows the unread message count on the drawer badge, capped as text. For example, 3 shows "3"
     * and 12 shows "9+"; zero or less hides the badge. It does nothing if the badge views are not
     * in the layout.
     */
    private void updateUnreadBadge() {
        RelativeLayout countLayout = (RelativeLayout) findViewById(R.id.rl_nd_messages_unread_count);
        TextView countView = (TextView) findViewById(R.id.tv_nd_messages_unread_count);
        if (countLayout != null && countView != null) {
            int unreadMessages = MyApplication.getInstance().getUnreadMessageCount();
            if (unreadMessages > 0) {
                int visibility = View.VISIBLE;
                StringBuilder builder = new StringBuilder();
                if (unreadMessages > 9) {
                    builder.append("9+");
                } else {
                    builder.append(unreadMessages);
                }
                countView.setText(builder.toString());
                countLayout.setVisibility(visibility);
            } else {
                int visibility = View.GONE;
                countLayout.setVisibility(visibility);
            }
        }
    }

    /**
     * Returns true only when it actually closed the drawer, which lets the back key be consumed in
     * that case.
     */
    private boolean closeDrawer() {
        if (drawerLayout.isDrawerOpen(sideView)) {
            drawerLayout.closeDrawer(sideView);
            return true;
        }
        return false;
    }

    /**
     * Pixels of content still below the viewport: the bottom of the last child minus (viewport
     * height + scrollY). For example, a child bottom of 2000, height 800 and scrollY 1150 gives
     * 50; zero or less means the end is visible.
     */
    private int getRemainingScroll() {
        ScrollView sv = (ScrollView) findViewById(R.id.osv_u_details);
        int diffInt = sv.getChildAt(sv.getChildCount() - 1).getBottom() - (sv.getHeight() + sv.getScrollY());
        if (Flags.DEBUG) {
            Log.e("Diff child count", "" + sv.getChildCount());
            Log.e("Diff", "" + diffInt);
        }
        return diffInt;
    }


    /**
     * Handles results of acceptOrderWithTime. arg1 is the server result code, arg2 the minutes and
     * obj the order key. Every path ends by clearing acceptInProgress and finishing the activity.
     */
    @SuppressLint("HandlerLeak")
    private void createAcceptHandler() {
        // Created in onCreate on the main thread, so handleMessage runs on the UI thread and may
        // touch views and show toasts.
        acceptWithTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Resources res;
                if (Flags.DEBUG) {
                    Log.e("On Accept handler", "Start");
                }

                try {
                    // The key captured when the request started replaces orderId, so the result
                    // applies to that order even if the driver paged away meanwhile.
                    if (msg.obj instanceof String) {
                        orderId = (String) msg.obj;
                    }
                    // Looked up in pendingOrders only; it may be null, which is why cases 1 and 2
                    // check it.
                    final OrderHolder order = getApp().pendingOrders.get(orderId);

                    switch (msg.arg1) {
                        case 0:
                            if (Flags.DEBUG) {
                                Log.e("On Accept handler", "Ok");
                            }

                            // Code 0: arg2 holds the minutes the driver accepted with, and
                            // onAcceptOk uses them as the order's timeout.
                            onAcceptOk(msg.arg2);

                            break;

                        case 1:
                            // Code 1 (request failed or threw): the confirmed flag set before the
                            // request is cleared again, and a failure toast is shown.
                            if (order != null) {
                                order.setConfirmed(false);
                            }
                            if (Flags.DEBUG) {
                                Log.e("On Accept handler", "failed");
                            }
                            String details = getApp().getStatusMessage();
                            if (Flags.DEBUG) {
                                Log.e("On Accept handler", "Error details " + details);
                            }
                            res = getResources();
                            Utils.showToast(DetailsActivity.this, res.getString(R.string.order_failed_error));
                            break;

                        case 2:
                            if (Flags.DEBUG) {
                                Log.e("On Accept handler", "Forbiden");
                            }
                            // Code 2 also clears the confirmed flag, but shows the
                            // insufficient-condition message.
                            if (order != null) {
                                order.setConfirmed(false);
                            }
                            res = getResources();
                            Utils.showToast(DetailsActivity.this, res.getString(R.string.order_insufficient_error));
                            break;

                        case 3:
                            if (Flags.DEBUG) {
                                Log.e("On Accept handler", "Gone");
                            }
                            // Code 3 drops the order from both the all-orders and to-show
                            // collections before showing the taken message.
                            getApp().removeOrderFromAll(orderId);
                            getApp().removeOrderToShow(orderId);
                            res = getResources();
                            Utils.showToast(DetailsActivity.this, res.getString(R.string.order_taken_error));

                            break;
                    }
                } catch (Exception er) {

                }
                if (Flags.DEBUG) {
                    Log.e("On Accept handler", "finish");
                }
                // Cleared before finishing so a later accept in a new instance is not blocked by a
                // stale flag.
                acceptInProgress.set(false);
                finish();
            }
        };
    }

    /**
     * Wires every drawer row to onClick. The messages and information rows and their separators
     * are forced visible here.
     */
    private void setupMenuClicks() {
        drawerLayout = (HackyDrawerLayout) findViewById(R.id.dl_nd);
        sideView = findViewById(R.id.sv_nd);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_nd_message);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) findViewById(R.id.rl_nd_messages);
        layout.setOnClickListener(this);
        View view = findViewById(R.id.v_nd_messages);
        layout.setVisibility(View.VISIBLE);
        view.setVisibility(View.VISIBLE);

        layout = (RelativeLayout) findViewById(R.id.rl_nd_settings);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) findViewById(R.id.rl_nd_information);
        layout.setOnClickListener(this);
        layout.setVisibility(View.VISIBLE);
        findViewById(R.id.v_nd_information).setVisibility(View.VISIBLE);

        layout = (RelativeLayout) findViewById(R.id.rl_nd_collegues);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) findViewById(R.id.rl_nd_status);
        layout.setOnClickListener(this);

        layout = (RelativeLayout) findViewById(R.id.rl_nd_quit);
        layout.setOnClickListener(this);
    }

    private void logDebug(String message) {
        if (Flags.DEBUG) {
            if (message != null) {
                Log.e("DetailsActivity", message);
            }
        }
    }

    /**
     * Sets the drawer to 30% of the screen width but never narrower than 240 dp. For example, a
     * 1280 px wide screen gives 384 px; if 240 dp converts to 480 px, 480 px is used instead. Any
     * failure leaves the layout width unchanged.
     */
    private void adjustDrawerWidth() {
        int screenWidth;
        try {
            screenWidth = getResources().getDisplayMetrics().widthPixels;
        } catch (Exception er) {
            return;
        }
        int drawerWidth = (int) (screenWidth * 0.30);
        try {
            // minimalus plotis = 240dp
            int minimalWidth = ScreenMetrics.getInstance(DetailsActivity.this).dpToPx(240);
            if (drawerWidth <= minimalWidth) {
                drawerWidth = minimalWidth;
            }
            // The width is written through the existing layout params, which must be FrameLayout
            // params for the cast to succeed.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
            params.width = drawerWidth;
            findViewById(R.id.ll_nd).setLayoutParams(params);
        } catch (Exception er) {

        }
    }

    /**
     * Looks up the action buttons and voice controls, and the message overlay fields inherited
     * from MainActivity. It must run before showOrder, which uses the voice frames and buttons.
     */
    private void bindViews() {
        acceptWithTimeButton = (Button) findViewById(R.id.b_u_details_accept_with_time);
        acceptButton = (Button) findViewById(R.id.b_u_details_accept);
        dropButton = (Button) findViewById(R.id.b_u_details_drop);
        makeActiveButton = (Button) findViewById(R.id.b_u_details_make_active);
        voiceOrderButton = (Button) findViewById(R.id.b_u_details_voice_order);
        voiceOrderButton.setOnClickListener(this);
        voiceOrderStopButton = (Button) findViewById(R.id.b_u_details_voice_order_stop);
        voiceOrderStopButton.setOnClickListener(this);
        voiceOrderFrame = (FrameLayout) findViewById(R.id.fl_u_details_voice_order);
        voiceOrderStopFrame = (FrameLayout) findViewById(R.id.fl_u_details_voice_order_stop);
        voicePlayImage = (ImageView) findViewById(R.id.iv_u_details_voice_order_play);
        voiceReplayImage = (ImageView) findViewById(R.id.iv_u_details_voice_order_replay);


        messageLayout = (RelativeLayout) findViewById(R.id.rl_v_m);
        messageScroll = (ScrollView) findViewById(R.id.sv_v_m);
        messageTitle = (TextView) findViewById(R.id.tv_v_m_title);
        messageBody = (TextView) findViewById(R.id.tv_v_m_message);
        // A mask of -1 sets every bit, so every link type Linkify knows is turned into a link in
        // the message body.
        messageBody.setAutoLinkMask(-1);
        try {
            messageBody.setMovementMethod(new TextLinkMovementMethod());
        } catch (Exception er) {
        }
        // Tapping the footer goes through onClick to onClickViewMessageConfirm, the same action
        // the back key uses while the overlay is visible.
        messageFooter = (TextView) findViewById(R.id.tv_v_m_confirm);
        messageFooter.setOnClickListener(this);

    }

    /**
     * False when there is no player, so callers can use it before anything has played.
     */
    private boolean isVoicePlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * A reservation order (non-null reservation date) always needs a Yes/No confirmation that
     * names its time; any other order, or a missing one, goes straight to acceptOrder, which
     * handles the missing case.
     */
    private void confirmAccept(boolean isPredictive, Integer eta) {
        OrderHolder order = getApp().getOrderToShow(orderId);
        if (order != null) {
            if (order.getReservationDate() != null) {
                // atidejim uzsakom visuomet rodom dialog'a
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    // The message resource holds a "%1" marker, which is replaced with the order's
                    // reservation time text.
                    builder.setMessage(getResources().getString(R.string.confirm_delayed)
                            .replace("%1", order.getReservationTimeText())).setCancelable(false)
                            .setPositiveButton(getResources().getString(R.string.yes_caption),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Yes continues with the same predictive flag and ETA
                                            // the caller chose; No only closes the dialog.
                                            acceptOrder(isPredictive, eta);

                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.no_caption),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                    AlertDialog alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface arg0) {

                            int minHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
                            int minWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);

                            Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                            button.setMinHeight(minHeight);
                            button.setMinWidth(minWidth);

                            button = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                            button.setMinHeight(minHeight);
                            button.setMinWidth(minWidth);

                        }
                    });
                    alert.show();
                } catch (Exception er) {
                    er.printStackTrace();
                }
            } else {
                acceptOrder(isPredictive, eta);
            }
        } else {
            acceptOrder(isPredictive, eta);
        }
    }

    /**
     * Decides how to accept the shown order. Reservations post "Delayed" on a worker thread and
     * leave the activity open for acceptHandler. Predictive orders with an ETA go to
     * acceptOrderWithTime. Other orders open CustomInputActivity. The activity finishes on every
     * path except the worker-thread, order-limit, ETA and timed-out-with-others paths.
     */
    private void acceptOrder(boolean isPredictive, Integer eta) {
        // When the stored "isAvailable" preference is false, a message with arg1 0 is sent to the
        // inherited statusHandler before accepting.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isAvailable", true)) {
            Message msg = new Message();
            msg.arg1 = 0;

            statusHandler.sendMessage(msg);
        }

        final OrderHolder order = getApp().getOrderToShow(orderId);

        if (order != null) {
            try {
                // A non-zero reservation lead time marks a delayed order, which the server gets as
                // status "Delayed" with 0 minutes.
                if (order.getReservationLeadMillis() != 0) {
                    if (!isFinishing()) {
                        // The dialog stays up until acceptHandler dismisses it when the result
                        // arrives.
                        progressDialog3 = ProgressDialog.show(this, "",
                                getResources().getString(R.string.progress_message), true);
                    }
                    final OrderHolder orderForThread = getApp().getOrderToShow(orderId);

                    new Thread() {
                        public void run() {
                            try {
                                ApiClient2 api = new ApiClient2(getApp());

                                if (orderForThread != null) {
                                    // The order is marked confirmed before the request, so it
                                    // already counts as confirmed while the post is in flight.
                                    orderForThread.setConfirmed(true);

                                    int postResult = api.postOrderStatusUpdate(orderForThread.getOrderId(), "Delayed", 0, "", null, null, DetailsActivity.this);

                                    Message msg = new Message();
                                    msg.arg1 = postResult;

                                    // The post result reaches the handler. If the thread throws,
                                    // the exception is reported and code 1 is sent instead.
                                    acceptHandler.sendMessage(msg);
                                }

                            } catch (Exception er) {
                                if (Flags.TRUE) {
                                    FirebaseCrashlytics.getInstance().log("onAcceptOrder Thread exception");
                                    FirebaseCrashlytics.getInstance().recordException(er);
                                }
                                Message msg = new Message();
                                msg.arg1 = 1;
                                // Any exception on the thread becomes result code 1, so the
                                // handler still dismisses the dialog and shows the failure toast.
                                acceptHandler.sendMessage(msg);
                            }
                        }
                    }.start();

                    // The activity is left open here; acceptHandler decides whether to show
                    // another order or finish.
                    return;
                }
            } catch (Exception er) {
                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("onAcceptOrder exception");
                    FirebaseCrashlytics.getInstance().recordException(er);
                }
                er.printStackTrace();
                // A failure while starting the reservation path shows the extended taken message
                // and then falls through to the ordinary checks below.
                try {
                    Utils.showToast(DetailsActivity.this, getResources().getString(R.string.order_taken_error_extended));
                } catch (Exception erro) {
                }
            }

        }

        if (Flags.DEBUG) {
            Log.e("Order count", getApp().getActiveOrdersCount() + " ");
        }

        // With exactly two active orders the accept is refused with a toast and the activity stays
        // open on the same order.
        if (getApp().getActiveOrdersCount() == 2) {
            try {
                Utils.showToast(this, getString(R.string.order_limit));
            } catch (Exception er) {
            }

            return;
        }

        // A null order means it left the collection before the tap. If others remain, the first
        // key is shown and the activity stays; otherwise execution reaches finish below.
        if (order == null) {
            try {
                Utils.showToast(this, getString(R.string.order_timeout));
            } catch (Exception er) {
            }
            if (getApp().getOrdersToShowCount() != 0) {
                Set<String> keys = getApp().getOrdersToShowMap().keySet();
                ArrayList<String> keyList = new ArrayList<String>(keys);
                showOrder(keyList.get(0));
                return;
            }
        } else {
            // acceptOrderWithTime finishes the activity itself once its request returns, so the
            // method returns here instead of reaching finish.
            if (isPredictive && eta != null) {
                acceptOrderWithTime(eta);
                return;
            }

            // A non-predictive accept passes the order id to CustomInputActivity with input_type
            // 0, and this activity then closes.
            Intent intent = new Intent(getBaseContext(), CustomInputActivity.class);
            intent.putExtra("input_type", 0);
            intent.putExtra("order", orderId);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Runs after a successful timed accept. It moves the order from pending to active, sets its
     * timeout to the accepted minutes, attaches an OrderTimer and sets its trip status to Pickup.
     * Errors are only reported to Crashlytics.
     */
    private void onAcceptOk(int eta) {
        try {
            if (Flags.DEBUG) {
                Log.e("On accept", "start");
            }

            OrderHolder order2 = getApp().pendingOrders.get(orderId);
            if (order2 != null) {
                // The reminder timer is cancelled only when activatePendingOrder returns true for
                // this order.
                boolean isCurr = getApp().activatePendingOrder(orderId, true);
                if (isCurr) {
                    if (order2.getReminderTimer() != null) {
                        order2.getReminderTimer().cancel();

                    }

                }

            }

            getApp().activateOrder(orderId);

            OrderHolder order = null;
            // With at most one active order the timer goes on the current order; with more it goes
            // on the next order, which need not be the one just accepted.
            if (getApp().getActiveOrdersCount() <= 1) {
                order = getApp().getCurrentOrder();
            } else {
                order = getApp().getNextOrder();
            }


            getApp().setOrderTimeout(eta, order.getOrderId());

            // The timer starts from the stored progress for that order and uses a period argument
            // of 1L.
            OrderTimer timer = new OrderTimer(getApp().getOrderProgress(order.getOrderId()), 1L, this, order.getOrderId());
            order.setProfile(timer);
            order.setSessionRef(TripStatus.Pickup);


        } catch (Exception er) {
            if (Flags.TRUE) {
                FirebaseCrashlytics.getInstance().log("timeout ar cancel on accept");
                FirebaseCrashlytics.getInstance().recordException(er);
            }
        }
    }


    /**
     * Plays a recording only the first time for an order, so paging back to an order already heard
     * does not replay it automatically.
     */
    private void playVoiceIfNotPlayed(final String orderId) {
        logDebug("playVoiceFileIfNotAlreadyPlayed() orderId=" + orderId);
        if (!VoiceFilesManager.Companion.getInstance().isFlagged(orderId)) {
            playVoice(orderId);
        }
    }

    /**
     * Does nothing until the recording is downloaded. When idle it loads the file and starts it;
     * when already playing it rewinds to the start. The play/replay icons and stop frame then
     * reflect whether playback started.
     */
    private void playVoice(final String orderId) {
        logDebug("playVoiceFileIfNotPlaying() orderId=" + orderId);
        Uri uri = VoiceFilesManager.Companion.getInstance().getDownloadedFileUri(orderId);
        if (uri != null) {
            boolean started = true;
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                try {
                    // MediaPlayer must be reset before setDataSource can be called on a player
                    // that was used before.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(getApplicationContext(), uri);
                    // prepare() loads the file synchronously, so start() below can be called
                    // straight away.
                    mediaPlayer.prepare();
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            // first full playback marks the order as played and reveals its details
                            if (!VoiceFilesManager.Companion.getInstance().isFlagged(orderId)) {
                                VoiceFilesManager.Companion.getInstance().setFlag(orderId);
                                showOrder(orderId);
                            }
                            // Starting again from the completed state replays from the beginning,
                            // so the recording loops until stopVoice removes this listener.
                            boolean restarted = true;
                            try {
                                mp.start();
                            } catch (Exception ignored) {
                                restarted = false;
                            }
                            if (restarted) {
                                voicePlayImage.setVisibility(View.GONE);
                                voiceReplayImage.setVisibility(View.VISIBLE);
                                voiceOrderStopFrame.setVisibility(View.VISIBLE);
                            } else {
                                voicePlayImage.setVisibility(View.VISIBLE);
                                voiceReplayImage.setVisibility(View.GONE);
                                voiceOrderStopFrame.setVisibility(View.GONE);
                            }
                        }
                    });
                    mediaPlayer.start();
                } catch (Exception er) {
                    started = false;
                    if (Flags.DEBUG) {
                        er.printStackTrace();
                    }
                    if (Flags.TRUE) {
                        FirebaseCrashlytics.getInstance().log("playVoiceFileIfNotPlaying() error starting");
                        FirebaseCrashlytics.getInstance().recordException(er);
                    }
                }
            } else {
                try {
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
                } catch (Exception er) {
                    started = false;
                    if (Flags.DEBUG) {
                        er.printStackTrace();
                    }
                    if (Flags.TRUE) {
                        FirebaseCrashlytics.getInstance().log("playVoiceFileIfNotPlaying() error restarting");
                        FirebaseCrashlytics.getInstance().recordException(er);
                    }
                }
            }
            // On failure the play icon returns and the stop frame hides, so the driver can try
            // again.
            if (started) {
                voicePlayImage.setVisibility(View.GONE);
                voiceReplayImage.setVisibility(View.VISIBLE);
                voiceOrderStopFrame.setVisibility(View.VISIBLE);
            } else {
                voicePlayImage.setVisibility(View.VISIBLE);
                voiceReplayImage.setVisibility(View.GONE);
                voiceOrderStopFrame.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills every section of the details screen for the given order and stores its id as orderId,
     * even when the order is missing, in which case nothing is redrawn. Ends by laying out the
     * buttons and updating the counter.
     */
    private void showOrder(String orderId) {
        this.orderId = orderId;
        final OrderHolder order = getApp().getOrderToShow(orderId);
        if (order != null) {
            try {
                boolean hasVoice = order.hasVoiceUrl();
                // Auto-accepted orders with a recording not yet heard to the end hide the pickup,
                // destination and comment sections. The completion listener flags the recording
                // and calls this method again to reveal them.
                boolean autoAcceptPending = order.isAutoAccepted()
                        && !VoiceFilesManager.Companion.getInstance().isFlagged(order.getOrderId());
                boolean collapseDetails = hasVoice && autoAcceptPending;
                // --- pickup address ---
                RelativeLayout pickupAddressTitleLayout = (RelativeLayout) findViewById(R.id.rl_u_details_pickup);
                View pickupAddressTitleView = findViewById(R.id.v_u_details_pickup);
                if (collapseDetails) {
                    pickupAddressTitleLayout.setVisibility(View.GONE);
                    pickupAddressTitleView.setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.tv_u_details_pickup)).setText(order.getFromAddress().getAddress());
                    // --- distance ---
                    TextView t = (TextView) findViewById(R.id.tv_u_details_pickup_directions_distance);
                    String distanceLabel = order.getDistanceLabel();
                    try {
                        // Removes brackets and "r=" from the distance label, so "[r=3.2 km]"
                        // becomes "3.2 km". A null label throws inside this try, stays null and
                        // the distance view is hidden.
                        distanceLabel = distanceLabel.replaceAll("\\[", "").replaceAll("\\]", "")
                                .replaceAll("r=", "");
                    } catch (Exception er) {
                        if (Flags.DEBUG) {
                            er.printStackTrace();
                        }
                    }

                    if (distanceLabel != null && distanceLabel.length() > 0) {
                        t.setText(distanceLabel);
                        t.setVisibility(View.VISIBLE);
                    } else {
                        t.setVisibility(View.GONE);
                    }
                    pickupAddressTitleLayout.setVisibility(View.VISIBLE);
                    pickupAddressTitleView.setVisibility(View.VISIBLE);
                }

                // --- reservation time ---
                TextView reservedTitle = (TextView) findViewById(R.id.tv_u_details_reserved_title);
                View reservedView2 = findViewById(R.id.v_u_details_reserved_title);
                LinearLayout reservedLayout = (LinearLayout) findViewById(R.id.ll_u_details_reserved);
                View reservedView = findViewById(R.id.v_u_details_reserved);
                // A zero lead time means the order is not a reservation and the whole reservation
                // block is hidden.
                if (order.getReservationLeadMillis() == 0) {
                    reservedTitle.setVisibility(View.GONE);
                    reservedView2.setVisibility(View.GONE);
                    reservedLayout.setVisibility(View.GONE);
                    reservedView.setVisibility(View.GONE);
                } else {
                    reservedTitle.setVisibility(View.VISIBLE);
                    reservedView2.setVisibility(View.VISIBLE);
                    reservedLayout.setVisibility(View.VISIBLE);
                    reservedView.setVisibility(View.VISIBLE);
                    String result = null;
                    String timePart = null;
                    TextView leftView = (TextView) findViewById(R.id.tv_u_details_reserved_date);
                    TextView rightView = (TextView) findViewById(R.id.tv_u_details_reserved_time);
                    try {
                        // The reservation text is split on spaces: the first token goes to the
                        // left view and the second to the right. With no space the index error is
                        // caught, the whole text goes left and the right view hides; tokens after
                        // the second are dropped.
                        String[] timeText = order.getReservationTimeText().split(" ");
                        result = timeText[0];
                        timePart = timeText[1];
                    } catch (Exception er) {
                    }
                    if (result != null && timePart != null) {
                        leftView.setText(result);
                        rightView.setText(timePart);
                        rightView.setVisibility(View.VISIBLE);
                    } else {
                        leftView.setText(order.getReservationTimeText());
                        rightView.setVisibility(View.GONE);
                    }
                }

                // --- voice order ---
                TextView voiceCaption = (TextView) findViewById(R.id.tv_u_details_voice_order_title);
                View voiceCaption2 = findViewById(R.id.v_u_details_voice_order_title);
                LinearLayout voiceContainer = (LinearLayout) findViewById(R.id.ll_u_details_voice_order);
                View voiceContainer2 = findViewById(R.id.v_u_details_voice_order);
                TextView voiceMessage = (TextView) findViewById(R.id.tv_u_details_voice_order);
                if (hasVoice) {
                    voiceCaption.setVisibility(View.VISIBLE);
                    voiceCaption2.setVisibility(View.VISIBLE);
                    // Only DOWNLOADING (shows its label) and DOWNLOADED (shows the play button)
                    // keep the voice block visible; any other state hides it while the title
                    // stays.
                    VoiceDownloadState voiceStatus = order.getVoiceStatus();
                    if (voiceStatus == VoiceDownloadState.DOWNLOADING) {
                        voiceMessage.setText(voiceStatus.getLabel(this));
                        voiceMessage.setVisibility(View.VISIBLE);
                        voiceOrderFrame.setVisibility(View.GONE);
                        voiceOrderStopFrame.setVisibility(View.GONE);
                        voiceContainer.setVisibility(View.VISIBLE);
                        voiceContainer2.setVisibility(View.VISIBLE);
                    } else if (voiceStatus == VoiceDownloadState.DOWNLOADED) {
                        voiceMessage.setVisibility(View.GONE);
                        voiceOrderFrame.setVisibility(View.VISIBLE);
                        if (isVoicePlaying()) {
                            voiceOrderStopFrame.setVisibility(View.VISIBLE);
                        } else {
                            voiceOrderStopFrame.setVisibility(View.GONE);
                        }
                        voiceContainer.setVisibility(View.VISIBLE);
                        voiceContainer2.setVisibility(View.VISIBLE);
                    } else {
                        voiceMessage.setVisibility(View.GONE);
                        voiceOrderFrame.setVisibility(View.GONE);
                        voiceOrderStopFrame.setVisibility(View.GONE);
                        voiceContainer.setVisibility(View.GONE);
                        voiceContainer2.setVisibility(View.GONE);
                    }
                } else {
                    voiceCaption.setVisibility(View.GONE);
                    voiceCaption2.setVisibility(View.GONE);
                    voiceMessage.setVisibility(View.GONE);
                    voiceOrderFrame.setVisibility(View.GONE);
                    voiceOrderStopFrame.setVisibility(View.GONE);
                    voiceContainer.setVisibility(View.GONE);
                    voiceContainer2.setVisibility(View.GONE);
                }


                // --- destination ---
                TextView destinationTitle = (TextView) findViewById(R.id.tv_u_details_destination);
                LinearLayout destinationLayout = (LinearLayout) findViewById(R.id.ll_u_details_destination);
                View destinationView = findViewById(R.id.v_u_details_destination);
                if (collapseDetails) {
                    destinationLayout.setVisibility(View.GONE);
                    destinationView.setVisibility(View.GONE);
                } else {
                    try {
                        // The destination is shown only when its address is longer than one
                        // character. A null destination throws inside the try and leaves these
                        // views as they were for the previous order.
                        if (order.getDestinationAddress().getAddress().length() > 1) {
                            destinationTitle.setText(order.getDestinationAddress().getAddress());
                            destinationLayout.setVisibility(View.VISIBLE);
                            destinationView.setVisibility(View.VISIBLE);
                        } else {
                            destinationLayout.setVisibility(View.GONE);
                            destinationView.setVisibility(View.GONE);
                        }
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                }


                // --- phone ---
                LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.ll_u_details_details_phone);
                TextView phoneText = (TextView) findViewById(R.id.tv_u_details_details_phone);
                // The phone row appears only for a non-empty phone.
                if (!order.getPhone().equals("")) {
                    phoneText.setText(order.getPhone());
                    phoneLayout.setVisibility(View.VISIBLE);
                } else {
                    phoneLayout.setVisibility(View.GONE);
                }

                // --- comments ---
                LinearLayout tvComment = (LinearLayout) findViewById(R.id.ll_u_details_details_comments);
                TextView commentsText = (TextView) findViewById(R.id.tv_u_details_details_comments);
                String comment = "";
                if (order.getComment() != null) {
                    comment = order.getComment().trim();
                }
                String replaceFrom = "";
                if (order.getNotes() != null) {
                    replaceFrom = order.getNotes().trim();
                }
                // Notes are put before the comment, separated by a space. For example, notes "Gate
                // 4" and comment "Call on arrival" give "Gate 4 Call on arrival".
                if (replaceFrom.length() > 0) {
                    comment = replaceFrom + " " + comment;
                }

                try {
                    // The caption is drawn white and everything after it, including the separating
                    // space, in the yellow colour; if the span fails the plain text is used.
                    Spannable WordtoSpan = new SpannableString(getResources().getString(R.string.commentsCaption) + " " + comment);
                    WordtoSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
                            getResources().getString(R.string.commentsCaption).length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    WordtoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.eTaksiYellow)), getResources()
                                    .getString(R.string.commentsCaption).length(), WordtoSpan.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    commentsText.setText(WordtoSpan);
                } catch (Exception er) {
                    commentsText.setText(getResources().getString(R.string.commentsCaption) + " " + comment);
                }

                // The text is set even when the row is hidden, so the phone and comment views
                // always hold this order's values.
                if (collapseDetails || comment.equals("")) {
                    tvComment.setVisibility(View.GONE);
                } else {
                    tvComment.setVisibility(View.VISIBLE);
                }

                final View view = findViewById(R.id.osv_u_details);
                ViewTreeObserver vto2 = view.getViewTreeObserver();
                // Waits for layout so the scroll view's content height is known, then decides
                // whether accept must wait until the details are scrolled through.
                vto2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        TextView cc = (TextView) findViewById(R.id.tv_u_details_details_comments);
                        int croppedWidth = cc.getWidth();
                        int croppedHeight = cc.getHeight();

                        Rect croppedRect = new Rect(0, 0, croppedWidth, croppedHeight);
                        Rect visibleRect = new Rect(croppedRect);
                        ((ScrollView) findViewById(R.id.osv_u_details)).getChildVisibleRect(cc,
                                visibleRect, null);

                        Button b = (Button) findViewById(R.id.b_u_details_accept);
                        int diffInt = getRemainingScroll();
                        // accept stays disabled until the details are scrolled to the end
                        if (diffInt < 50) {
                            if (order.isNearPickup()) {
                                setAcceptButtonState(2);
                            } else {
                                setAcceptButtonState(1);
                            }
                        } else {
                            setAcceptButtonState(0);
                            atBottom = true;
                        }

                        // Removed after the first call so later layout passes cannot undo the
                        // state onScrollChanged sets.
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // Hiding and re-showing the button makes it lay out again with its new
                        // text.
                        b.setVisibility(View.GONE);
                        b.setVisibility(View.VISIBLE);

                    }
                });
                // Sets a provisional state at once; the layout listener may replace it once sizes
                // are known.
                if (order.isNearPickup()) {
                    setAcceptButtonState(2);
                } else {
                    setAcceptButtonState(1);
                }

                // --- layout order buttons
                layoutButtons(order.getEtaMinutes(), order.isPredictive(), autoAcceptPending);

                // ---- order count
                updateOrdersCount();

            } catch (NullPointerException er) {
                // A null order field outside the inner try blocks, such as a missing phone, ends
                // the activity instead of leaving a half-filled screen.
                er.printStackTrace();
                finish();
            }
        }
    }

    /**
     * 0 disables accept with the disabled caption, 1 enables it with the accept caption, and 2
     * disables it with the wait caption. Any other value only re-lays out the button.
     */
    private void setAcceptButtonState(int state) {

        Button b = (Button) findViewById(R.id.b_u_details_accept);

        switch (state) {
            case 0:
                b.setEnabled(false);
                b.setText(getResources().getString(R.string.disabled_caption));
                break;

            case 1:
                b.setEnabled(true);
                b.setText(getApplicationContext().getResources().getString(R.string.accept_caption));
                break;

            case 2:

                b.setEnabled(false);
                b.setText(getResources().getString(R.string.wait_caption));

                break;
        }
        b.setVisibility(View.GONE);
        b.setVisibility(View.VISIBLE);
    }

    /**
     * The completion listener is cleared first so a finished or stopped playback cannot be
     * restarted by it. The icons are reset even when there is no player.
     */
    private void stopVoice() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setOnCompletionListener(null);
                mediaPlayer.stop();
            } catch (Exception er) {
                if (Flags.DEBUG) {
                    er.printStackTrace();
                }
                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("stopVoiceFilePlaying() error stopping");
                    FirebaseCrashlytics.getInstance().recordException(er);
                }
            }
        }
        voicePlayImage.setVisibility(View.VISIBLE);
        voiceReplayImage.setVisibility(View.GONE);
        voiceOrderStopFrame.setVisibility(View.GONE);
    }

    /**
     * Called from acceptOrderWithTime's worker thread before the result message is sent. The field
     * is set to null only if the dialog was showing.
     */
    private void dismissProgress() {
        if (progressDialog3 != null) {
            try {
                if (progressDialog3.isShowing()) {
                    progressDialog3.dismiss();
                    progressDialog3 = null;
                }
            } catch (Exception er) {
                if (Flags.DEBUG) {
                    er.printStackTrace();
                }
                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 5");
                    FirebaseCrashlytics.getInstance().recordException(er);
                }

            }
        }
    }

    /**
     * Wraps the context with the saved locale before the activity attaches it, so every resource
     * lookup uses that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Context context = LocaleHelper.applySavedLocale(newBase);
        super.attachBaseContext(context);
    }

    /**
     * The accept-with-time button appears only for a predictive order with a positive ETA whose
     * recording is not waiting to be heard. For example, ETA 7 gives weights 4:3:3 and a caption
     * formatted with 7; otherwise accept and drop get 6:4 and the time button is hidden.
     */
    private void layoutButtons(int eta, boolean isPredictive, boolean autoAcceptPending) {

        boolean withTime = !autoAcceptPending && (eta > 0) && isPredictive;
        int mainActionWeight;
        int otherActionWeight;
        if (withTime) {
            mainActionWeight = 3;
            otherActionWeight = 3;
        } else {
            mainActionWeight = 6;
            otherActionWeight = 4;
        }

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) acceptWithTimeButton
                .getLayoutParams();
        param.weight = 4;
        acceptWithTimeButton.setLayoutParams(param);

        param = (LinearLayout.LayoutParams) acceptButton.getLayoutParams();
        param.weight = mainActionWeight;
        acceptButton.setLayoutParams(param);

        param = (LinearLayout.LayoutParams) dropButton.getLayoutParams();
        param.weight = otherActionWeight;
        dropButton.setLayoutParams(param);

        if (withTime) {
            acceptWithTimeButton.setText(getString(R.string.accept_with_time_caption, eta));
            acceptWithTimeButton.setVisibility(View.VISIBLE);
        } else {
            acceptWithTimeButton.setVisibility(View.GONE);
        }

    }

    private void updateOrdersCount() {

        TextView orderCount = (TextView) findViewById(R.id.tv_u_details_orders_count);
        // Shows the order's position and the total, for example "(2/5)".
        orderCount.setText("(" + getApp().getOrderPositionToShow(orderId) + "/" + getApp().getOrdersToShowCount() + ")");

    }

    /**
     * Posts the driver's arrival minutes for the shown order on a worker thread. The result goes
     * to acceptWithTimeHandler with arg2 set to the minutes and obj set to the order key.
     */
    private void acceptOrderWithTime(final int minutes) {

        // compareAndSet lets only one caller through until the handler or the no-order branch
        // resets the flag.
        if (acceptInProgress.compareAndSet(false, true)) {
            if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isAvailable", true)) {
                Message msg = new Message();
                msg.arg1 = 0;

                statusHandler.sendMessage(msg);
            }

            OrderHolder o;
            // Pending (reserved) orders are looked up first, then the collection of all orders.
            o = getApp().pendingOrders.get(orderId);
            if (o == null) {
                o = getApp().getOrderFromAll(orderId);
            }

            if (o != null) {
                o.setConfirmed(true);
            }

            if (o != null) {
                try {
                    if (!isFinishing()) {
                        progressDialog3 = ProgressDialog.show(this, "",
                                getResources().getString(R.string.progress_message), true);
                    }
                } catch (Exception er) {
                }

                // The key and reminder state are read here on the UI thread so the worker thread
                // does not depend on orderId, which may change while it runs.
                final String orderKey = o.getOrderId();
                final boolean reminderStarted = o.isReminderStarted();

                logDebug("acceptOrderWithTime() accept order != null => true");

                new Thread() {
                    public void run() {
                        try {
                            ApiClient2 api = new ApiClient2(getApp());

                            int postResult;

                            // An order whose reminder has already started is reported as
                            // "DelayedArriving"; otherwise as "Arriving".
                            if (!reminderStarted) {
                                postResult = api.postOrderStatusUpdate(orderKey, "Arriving", minutes, "", null, null, DetailsActivity.this);
                            } else {
                                postResult = api.postOrderStatusUpdate(orderKey, "DelayedArriving", minutes, "", null, null, DetailsActivity.this);
                            }

                            logDebug("acceptOrderWithTime() accept thread PostSuccess after=" + postResult);

                            dismissProgress();

                            Message msg = new Message();
                            msg.arg1 = postResult;
                            msg.arg2 = minutes;
                            msg.obj = orderKey;

                            acceptWithTimeHandler.sendMessage(msg);

                        } catch (Exception er) {
                            if (Flags.DEBUG) {
                                er.printStackTrace();
                            }

                            // A failed post is reported as code 1 with the same minutes and key,
                            // so the handler still clears the guard and finishes.
                            dismissProgress();

                            Message msg = new Message();
                            msg.arg1 = 1;
                            msg.arg2 = minutes;
                            msg.obj = orderKey;

                            acceptWithTimeHandler.sendMessage(msg);
                        }
                    }
                }.start();

            } else {
                logDebug("acceptOrderWithTime() accept order != null => false");
                try {
                    // With no order found the guard is released here, because no handler message
                    // will ever arrive.
                    Utils.showToast(DetailsActivity.this, getResources().getString(R.string.order_taken_error));
                } catch (Exception er) {
                }

                acceptInProgress.set(false);
                finish();
            }

        } else {
            // A second tap while a request is running is ignored.
            logDebug("acceptOrderWithTime() skipping, because accept is running");
        }
    }

    @Override
    public void onStatusChanged(final String OrderID, final VoiceDownloadState status) {
        final OrderHolder order = getApp().getOrderToShow(OrderID);
        // если заказ ушел - ничего не делаем
        if (order != null) {
            LinearLayout voiceContainer = (LinearLayout) findViewById(R.id.ll_u_details_voice_order);
            View voiceContainer2 = findViewById(R.id.v_u_details_voice_order);
            TextView voiceMessage = (TextView) findViewById(R.id.tv_u_details_voice_order);
            // DOWNLOADING shows the progress label and hides both playback frames.
            if (status == VoiceDownloadState.DOWNLOADING) {
                voiceMessage.setText(status.getLabel(this));
                voiceMessage.setVisibility(View.VISIBLE);
                voiceOrderFrame.setVisibility(View.GONE);
                voiceOrderStopFrame.setVisibility(View.GONE);
                voiceContainer.setVisibility(View.VISIBLE);
                voiceContainer2.setVisibility(View.VISIBLE);
            } else {
                voiceMessage.setVisibility(View.GONE);
                if (status == VoiceDownloadState.DOWNLOADED) {
                    voiceOrderFrame.setVisibility(View.VISIBLE);
                    if (isVoicePlaying()) {
                        voiceOrderStopFrame.setVisibility(View.VISIBLE);
                    } else {
                        voiceOrderStopFrame.setVisibility(View.GONE);
                    }
                    voiceContainer.setVisibility(View.VISIBLE);
                    voiceContainer2.setVisibility(View.VISIBLE);
                    // Playback starts as soon as the download completes; if something is already
                    // playing, playVoice rewinds it instead.
                    playVoice(OrderID);
                } else {
                    voiceOrderFrame.setVisibility(View.GONE);
                    voiceOrderStopFrame.setVisibility(View.GONE);
                    voiceContainer.setVisibility(View.GONE);
                    voiceContainer2.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Acts only after the layout pass disabled accept; once within 50 px of the end it enables
        // accept and stops checking.
        if (atBottom) {
            int diffInt = getRemainingScroll();

            if (diffInt <= 50) {
                setAcceptButtonState(1);
                atBottom = false;
            }
        }
    }

    public void onAcceptAsProxy(View view) {
        // Plain accept with no ETA, so the non-predictive branch of acceptOrder is used.
        confirmAccept(false, null);
    }

    /**
     * Accepts with the order's ETA only when the ETA is positive and the order is predictive. For
     * example, ETA 0 falls back to the plain path with a null ETA.
     */
    public void onAcceptAsProxyWithTime(View view) {
        int defaultEta = 0;
        boolean isPredictive = false;
        Integer eta = null;
        OrderHolder orderToShow = getApp().getOrderToShow(orderId);
        if (orderToShow != null) {
            defaultEta = orderToShow.getEtaMinutes();
            isPredictive = orderToShow.isPredictive();
            if (defaultEta > 0 && isPredictive) {
                isPredictive = true;
                eta = Integer.valueOf(defaultEta);
            } else {
                isPredictive = false;
            }
        }
        confirmAccept(isPredictive, eta);
    }

    @Override
    public void onClick(View view) {
        // Voice buttons play or stop the recording; drawer rows close the drawer before opening
        // their target; the overlay footer confirms the message.
        switch (view.getId()) {
            case R.id.b_u_details_voice_order:
                playVoice(orderId);
                break;
            case R.id.b_u_details_voice_order_stop:
                stopVoice();
                break;
            case R.id.rl_nd_collegues:
                closeDrawer();
                openDriversMap();
                break;
            case R.id.rl_nd_information:
                closeDrawer();
                openInformationActivity();
                break;
            case R.id.rl_nd_message:
                closeDrawer();
                openMessageActivity();
                break;
            case R.id.rl_nd_messages:
                closeDrawer();
                openMessagesActivity();
                break;
            case R.id.rl_nd_quit:
                closeDrawer();
                showQuitDialog();
                break;
            case R.id.rl_nd_settings:
                closeDrawer();
                openSettingsActivity();
                break;
            case R.id.rl_nd_status:
                closeDrawer();
                toggleAvailability();
                break;
            case R.id.tv_v_m_confirm:
                onClickViewMessageConfirm();
                break;
            default:
                break;
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setCurrentActivity(this);
        logDebug("onCreate()");
        // The screen is locked to landscape, following the sensor between the two landscape
        // directions.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // Window features must be requested before setContentView; the result decides whether the
        // custom title layout is applied below.
        boolean featureResult = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.u_details);

        // Built here rather than in onResume, so acceptOrderWithTime can use it whenever the
        // activity exists.
        createAcceptHandler();
        bindViews();


        orderReceiver2 = null;

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
                "locale", "lt");

        if (featureResult) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
        }
        gestureDetector = new GestureDetector(this, this);

        acceptButton.setVisibility(View.VISIBLE);
        dropButton.setVisibility(View.VISIBLE);

        // The make-active button is never shown on this screen.
        makeActiveButton.setVisibility(View.GONE);

        setupMenuClicks();
        adjustDrawerWidth();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared player; errors are ignored because the activity is going away
        // anyway.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception er) {
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    /**
     * A swipe of more than 120 px horizontally at more than 200 px/s pages through orders.
     * Leftward goes to the next order and rightward to the previous one. Vertical drift over 250
     * px is ignored. For example, x 600 to 400 at 900 px/s shows the next order.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float arg3) {

        try {
            if (Math.abs(e1.getY() - e2.getY()) > 250)
                return false;
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                stopVoice();
                orderId = getApp().getNextOrderInMap(orderId,
                        getApp().getOrdersToShowMap());
                showOrder(orderId);
            } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                stopVoice();
                orderId = getApp().getPreviousOrderInMap(orderId,
                        getApp().getOrdersToShowMap());
                showOrder(orderId);
            } else {
                // Other gestures are consumed without paging or playing anything.
                return true;
            }
            // The newly shown order's recording starts only if it has not been heard to the end
            // before.
            playVoiceIfNotPlayed(orderId);
        } catch (Exception er) {
        }
        return true;
    }

    public void onImageClick(View view) {
        TextView t = (TextView) findViewById(R.id.tv_u_details_details_phone);
        // Dials whatever the phone view shows, which showOrder keeps in step with the displayed
        // order.
        String phoneFrom = t.getText().toString();
        if (!phoneFrom.equals("")) {
            PhoneDialer dialer = new PhoneDialer(DetailsActivity.this);
            dialer.dial(phoneFrom);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open drawer, then confirms a visible message overlay; only then
        // does the default back handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeDrawer()) {
                return true;
            }
            if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
                onClickViewMessageConfirm();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the drawer and is always consumed.
            if (!drawerLayout.isDrawerOpen(sideView)) {
                drawerLayout.openDrawer(sideView);
            } else {
                drawerLayout.closeDrawer(sideView);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLongPress(MotionEvent arg0) {

    }

    public void onMapClick(View v) {
        // Opens the map only while the order is still in the collection.
        OrderHolder order = getApp().getOrderToShow(orderId);
        if (order != null) {
            startMapActivity(order);
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Unregisters the receiver registered in onResume; errors, such as a receiver that was
        // never registered, are only printed.
        if (orderReceiver2 != null) {
            try {
                unregisterReceiver(orderReceiver2);
            } catch (Exception er) {
                er.printStackTrace();
            }
        }

        if (progressDialog3 != null) {
            try {
                if (progressDialog3.isShowing()) {
                    progressDialog3.dismiss();
                    progressDialog3 = null;
                }
            } catch (Exception er) {
                if (Flags.DEBUG) {
                    er.printStackTrace();
                }
                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 7");
                    FirebaseCrashlytics.getInstance().recordException(er);
                }

            }
        }

        // Clearing mainActivityClass tells the app no instance of this activity is in front
        // anymore.
        getApp().mainActivityClass = null;
        // The listener is removed under the id it was registered with in onResume.
        VoiceFilesManager.Companion.getInstance().removeListener(listenerOrderId);
        // Playback stops whenever the activity leaves the foreground.
        stopVoice();
    }

    /**
     * Orders with a recording skip the dialog: their id is stored in BrowseActivity.voiceOrderId
     * and the activity closes. Other orders get the confirmation dialog.
     */
    public void onRejectOrder(View view) {
        OrderHolder order = getApp().getOrderToShow(orderId);
        if (order != null && order.hasVoiceUrl()) {
            BrowseActivity.voiceOrderId = orderId;
            finish();
        } else {
            showRejectDialog();
        }
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onResume() {
        super.onResume();
        // The order named by the intent's ORDER_KEY extra is drawn first; the check further down
        // falls back to another order if it has gone.
        showOrder(getIntent().getStringExtra("ORDER_KEY"));
        getApp().mainActivityClass = getClass();

        ((ObservableScrollView) findViewById(R.id.osv_u_details)).setScrollViewListener(this);

        refreshHandler2 = new Handler();

        // Handles results of the "Delayed" post from acceptOrder. After any result it shows a
        // neighbouring order if any remain, or finishes.
        acceptHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (progressDialog3 != null) {
                    try {
                        if (progressDialog3.isShowing()) {
                            progressDialog3.dismiss();
                            progressDialog3 = null;

                        }
                    } catch (Exception er) {
                        if (Flags.DEBUG) {
                            er.printStackTrace();
                        }
                        if (Flags.TRUE) {
                            FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 8");
                            FirebaseCrashlytics.getInstance().recordException(er);
                        }

                    }
                }

                Resources res;

                // Code 0 turns the order into a reservation: its reminder starts with the lead
                // time, it moves from the shown collections to pendingOrders, and it is stored in
                // ReservedOrderDatabase with the saved "callID" value.
                try {
                    switch (msg.arg1) {
                        case 0:
                            // the delayed order becomes a reservation with a reminder
                            OrderHolder order = getApp().getOrderFromAll(orderId);
                            if (order != null) {
                                order.startReminder(order.getReservationLeadMillis());
                                getApp().removeOrderFromAll(orderId);
                                getApp().removeOrderToShow(orderId);
                                getApp().pendingOrders.put(orderId, order);
                                try {
                                    ReservedOrderDatabase database = new ReservedOrderDatabase(getApplicationContext());
                                    database.createReservedOrder(getApplicationContext(), order, preferences.getString("callID", ""), null);
                                } catch (Exception er) {
                                    if (Flags.DEBUG) {
                                        er.printStackTrace();
                                    }
                                }
                            }

                            break;

                        case 1:
                            res = getResources();
                            Utils.showToast(DetailsActivity.this, res.getString(R.string.order_failed_error));
                            break;

                        case 2:
                            res = getResources();
                            Utils.showToast(DetailsActivity.this, res.getString(R.string.order_insufficient_error));
                            break;

                        case 3:
                            // Code 3 removes the order from both collections before the neighbour
                            // lookup below, so it cannot be shown again.
                            getApp().removeOrderFromAll(orderId);
                            getApp().removeOrderToShow(orderId);

                            res = getResources();
                            Utils.showToast(DetailsActivity.this, res.getString(R.string.order_taken_error));
                            break;
                    }
                } catch (Exception er) {

                }

                // The next order is taken as the one before orderId in the to-show map.
                if (getApp().getOrdersToShowCount() != 0) {
                    String nextOrderKey = getApp().getPreviousOrderInMap(orderId, getApp().getOrdersToShowMap());

                    showOrder(nextOrderKey);
                } else {
                    finish();
                }

            }
        };

        // Runs for a refresh broadcast. It updates the counter and redraws only if the refreshed
        // key is the order on screen. When more than one order is waiting and the broadcast
        // flagged it, the counter shakes, red while the animation runs and white again at the end.
        refreshRunnable2 = new Runnable() {

            @Override
            public void run() {

                updateOrdersCount();
                if (Flags.DEBUG) {
                    Log.e("UpdateUI", "UpdateUI");
                }
                if (refreshKey.equals(orderId)) {
                    showOrder(refreshKey);
                }

                if (getApp().getOrdersToShowCount() > 1) {

                    if (isInToShow) {
                        Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                        shake.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                try {
                                    ((TextView) findViewById(R.id.tv_u_details_orders_count))
                                            .setTextColor(ContextCompat.getColor(getApplicationContext(),
                                                    R.color.white));
                                } catch (Exception er) {
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation arg0) {
                            }

                            @Override
                            public void onAnimationStart(Animation arg0) {
                                try {
                                    ((TextView) findViewById(R.id.tv_u_details_orders_count))
                                            .setTextColor(ContextCompat.getColor(getApplicationContext(),
                                                    R.color.red_1));
                                } catch (Exception er) {
                                }
                            }

                        });

                        (((TextView) findViewById(R.id.tv_u_details_orders_count))).startAnimation(shake);
                    }
                }

            }
        };

        // Runs for a timeout broadcast. It refreshes the inherited order list and counter, and
        // closes the activity when the order on screen timed out or nothing is left to show.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {

                orderAdapter.notifyDataSetChanged();
                updateOrdersCount();
                if (orderId.equals(refreshKey) || getApp().getOrdersToShowCount() == 0) {
                    finish();
                }
            }
        };

        // If the intent's order is no longer in the collection, the first remaining order is shown
        // instead, or the activity closes when the collection is empty.
        if (getApp().getOrderToShow(orderId) == null) {
            if (getApp().getOrdersToShowCount() == 0) {
                finish();
            } else {
                showOrder((String) getApp().getOrdersToShowMap().keySet().iterator().next());
            }
        }

        ImageButton ib = (ImageButton) findViewById(R.id.ib_u_details_prev);
        ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String prevOrderKey = getApp().getPreviousOrderInMap(orderId,
                        getApp().getOrdersToShowMap());

                // Paging happens only when a different neighbour exists, so with one order the
                // button leaves playback untouched.
                if (prevOrderKey != null && !prevOrderKey.equals(orderId)) {
                    stopVoice();

                    orderId = prevOrderKey;
                    showOrder(orderId);
                    playVoiceIfNotPlayed(orderId);
                }
            }
        });

        ib = (ImageButton) findViewById(R.id.ib_u_details_next);
        ib.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                String nextOrderKey = getApp().getNextOrderInMap(orderId,
                        getApp().getOrdersToShowMap());
                if (nextOrderKey != null && !nextOrderKey.equals(orderId)) {
                    stopVoice();

                    orderId = nextOrderKey;
                    showOrder(orderId);
                    playVoiceIfNotPlayed(orderId);
                }
            }
        });

        // One receiver serves three actions: content refresh, order timeout and order cancel.
        IntentFilter f = new IntentFilter("ACTION_REFRESH_CONTENT");
        f.addAction("ACTION_ORDER_TIMEOUT");
        f.addAction("ACTION_ORDER_CANCEL");

        orderReceiver2 = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Flags.DEBUG) {
                    Log.e("BR:", "Recevived");
                }

                if (intent != null && intent.getAction() != null
                        && intent.getAction().equals("ACTION_REFRESH_CONTENT")) {
                    // Both runnables read refreshKey and isInToShow, so these are set before the
                    // runnable is posted.
                    refreshKey = intent.getStringExtra("key");
                    isInToShow = intent.getBooleanExtra("is_in_to_show", false);

                    refreshHandler2.post(refreshRunnable2);
                }

                if (intent != null && intent.getAction() != null
                        && intent.getAction().equals("ACTION_ORDER_TIMEOUT")) {

                    getApp().saveLastAction(context, "order timeout: DetailsActivity");

                    if (Flags.DEBUG) {
                        Log.e("Cancel active", "Received.Detail");
                    }
                    refreshKey = intent.getStringExtra("key");
                    isInToShow = intent.getBooleanExtra("is_in_to_show", false);

                    refreshHandler2.post(timeoutRunnable);
                }

                if (intent != null && intent.getAction() != null
                        && intent.getAction().equals("ACTION_ORDER_CANCEL")) {

                    if (Flags.DEBUG) {
                        Log.e("Cancel active", "Received");
                    }

                    // A cancel broadcast only calls the inherited updateState.
                    updateState();
                }

            }

        };
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(this, orderReceiver2, f, ContextCompat.RECEIVER_NOT_EXPORTED);

        updateUnreadBadge();

        handleCrash("DetailsActivity");

        // The id is copied here so onPause removes the listener under this same id even after
        // paging.
        listenerOrderId = orderId;
        VoiceFilesManager.Companion.getInstance().setListener(orderId, this);

        OrderHolder order = getApp().getOrderToShow(orderId);
        if (order != null) {
            // Any shown order is set to disabled on resume, and again on each user interaction.
            order.setEnabled(false);
        }

    }

    @Override
    public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent arg0) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that reach the activity itself also go to the gesture detector.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        OrderHolder orderToShow = getApp().getOrderToShow(orderId);
        if (orderToShow != null) {
            orderToShow.setEnabled(false);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Normal dispatch still runs first so child views work; an exception thrown by it is
            // swallowed.
            super.dispatchTouchEvent(ev);
        } catch (Exception er) {
        }
        // Every event is also fed to the gesture detector, so swipes over the scroll view still
        // reach onFling; the detector's result is what the method returns.
        return gestureDetector.onTouchEvent(ev);
    }

}
