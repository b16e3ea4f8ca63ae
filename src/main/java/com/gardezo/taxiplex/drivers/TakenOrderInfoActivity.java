/*
 * Shows the details of the orders the driver has already taken, one order at a time, and lets the
 * driver cycle through them. onCreate copies the keys of the application's activeOrders into
 * orderIds, and that snapshot drives the next/previous wrap-around used by both the swipe gestures
 * and the arrow buttons. Each switch follows the same order of calls: stopVoiceFilePlaying, then
 * showOrder to redraw every section from the OrderHolder, then playVoiceFileIfNotAlreadyPlayed. A
 * single MediaPlayer is shared by all orders. A VoiceFilesManager listener is registered in
 * onResume and removed in onPause, and its download-state callbacks redraw the voice block. A side
 * drawer routes menu taps through onClick.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.voice.VoiceStateListener;
import com.gardezo.taxiplex.drivers.voice.VoiceDownloadState;
import com.gardezo.taxiplex.drivers.voice.VoiceFilesManager;

import java.util.ArrayList;
import java.util.Set;

public class TakenOrderInfoActivity extends MainActivity implements GestureDetector.OnGestureListener, View.OnClickListener, VoiceStateListener {

    /**
     * Writes to the error log only when Flags.DEBUG is set, and skips null messages because Log
     * rejects a null message.
     */
    private void logDebug(String message) {
        if (Flags.DEBUG) {
            if (message != null) {
                Log.e("TakenOrderInfoActivity", message);
            }
        }
    }

    /**
     * Id of the order currently on screen. Swipes, the arrow buttons, the voice player and
     * onMapClick all read it.
     */
    private String orderId;
    /**
     * Snapshot of activeOrders keys taken once in onCreate. Orders added to or removed from the
     * application later are not reflected here, so navigation keeps cycling over the original set.
     */
    private ArrayList<String> orderIds;

    /**
     * The order id the voice listener was registered under in onResume.
     */
    private String voiceListenerOrderId;

    /**
     * Receives every touch through dispatchTouchEvent and onTouchEvent, so that horizontal flings
     * switch orders.
     */
    private GestureDetector gestureDetector;

    /**
     * Draws the unread-message badge in the drawer. Counts from 1 to 9 are shown as they are,
     * anything above 9 shows "9+", and zero or less hides the badge. Nothing happens when the
     * layout lacks either view.
     */
    private void updateUnreadBadge() {
        RelativeLayout unreadMessageCountLayout = (RelativeLayout) findViewById(
                R.id.rl_nd_messages_unread_count);
        TextView unreadMessageCountTextView = (TextView) findViewById(
                R.id.tv_nd_messages_unread_count);

        if (unreadMessageCountLayout != null && unreadMessageCountTextView != null) {
            int unreadCount = MyApplication.getInstance().getUnreadMessageCount();
            if (unreadCount > 0) {
                StringBuilder unreadCountText = new StringBuilder();
                if (unreadCount > 9) {
                    unreadCountText.append("9+");
                } else {
                    unreadCountText.append(unreadCount);
                }
                unreadMessageCountTextView.setText(unreadCountText.toString());
                unreadMessageCountLayout.setVisibility(View.VISIBLE);
            } else {
                unreadMessageCountLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the drawer and its scroll view, which closeDrawerIfOpen and onKeyDown need, and
     * routes every drawer row to onClick. It must run after setContentView, and drawerLayout stays
     * null until it runs.
     */
    private void initDrawerMenu() {
        drawerLayout = findViewById(R.id.dl_nd);
        navScrollView = findViewById(R.id.sv_nd);

        RelativeLayout message = (RelativeLayout) findViewById(R.id.rl_nd_message);
        message.setOnClickListener(this);

        RelativeLayout orders = (RelativeLayout) findViewById(R.id.rl_nd_messages);
        orders.setOnClickListener(this);
        View ordersLine = findViewById(R.id.v_nd_messages);
        // The messages and information rows, and their divider lines, are forced visible here
        // whatever the layout declares.
        orders.setVisibility(View.VISIBLE);
        ordersLine.setVisibility(View.VISIBLE);
        updateUnreadBadge();

        RelativeLayout settings = (RelativeLayout) findViewById(R.id.rl_nd_settings);
        settings.setOnClickListener(this);

        RelativeLayout information = (RelativeLayout) findViewById(R.id.rl_nd_information);
        information.setOnClickListener(this);
        information.setVisibility(View.VISIBLE);
        View informationLine = findViewById(R.id.v_nd_information);
        informationLine.setVisibility(View.VISIBLE);

        RelativeLayout collegues = (RelativeLayout) findViewById(R.id.rl_nd_collegues);
        collegues.setOnClickListener(this);

        RelativeLayout status = (RelativeLayout) findViewById(R.id.rl_nd_status);
        status.setOnClickListener(this);

        RelativeLayout quit = (RelativeLayout) findViewById(R.id.rl_nd_quit);
        quit.setOnClickListener(this);
    }

    /**
     * Sets the drawer panel width to the larger of 30% of the screen width and dpToPx(240). For
     * example, on a 1280 px screen 30% is 384, and if dpToPx(240) returns 480 the panel becomes
     * 480 px wide. Any failure, such as the panel's parent not using FrameLayout params, leaves
     * the layout width untouched.
     */
    private void adjustDrawerWidth() {
        try {
            int measuredWidth = getResources().getDisplayMetrics().widthPixels;
            int layoutWidth = (int) (measuredWidth * 0.3);
            int maxLayoutWidth = ScreenMetrics.getInstance(this).dpToPx(240);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(
                    R.id.ll_nd).getLayoutParams();
            params.width = Math.max(layoutWidth, maxLayoutWidth);
            findViewById(R.id.ll_nd).setLayoutParams(params);
        } catch (Exception ignored) {
        }
    }

    private HackyDrawerLayout drawerLayout;
    private View navScrollView;

    /**
     * Returns true when it had to close the drawer, so that the back key can consume the press
     * without doing anything else.
     */
    private boolean closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(navScrollView)) {
            drawerLayout.closeDrawer(navScrollView);

            return true;
        }

        return false;
    }

    /**
     * Binds the message overlay and the voice controls. The voice views bound here are used by the
     * player methods, which assume this has already run.
     */
    private void initViews() {
        messageLayout = findViewById(R.id.rl_v_m);
        messageScroll = findViewById(R.id.sv_v_m);
        messageTitle = findViewById(R.id.tv_v_m_title);
        messageBody = findViewById(R.id.tv_v_m_message);
        // A mask with all bits set turns on every auto-link type for the message body. The custom
        // movement method then handles taps on those links.
        messageBody.setAutoLinkMask(-1);
        try { messageBody.setMovementMethod(new TextLinkMovementMethod()); } catch (Exception ignored) {}
        messageFooter = findViewById(R.id.tv_v_m_confirm);
        messageFooter.setOnClickListener(this);

        voiceOrderButton = findViewById(R.id.b_u_details_voice_order);
        voiceOrderButton.setOnClickListener(this);
        voiceOrderStopButton = findViewById(R.id.b_u_details_voice_order_stop);
        voiceOrderStopButton.setOnClickListener(this);
        voiceOrderLayout = findViewById(R.id.fl_u_details_voice_order);
        voiceOrderStopLayout = findViewById(R.id.fl_u_details_voice_order_stop);
        voicePlayIcon = findViewById(R.id.iv_u_details_voice_order_play);
        voiceReplayIcon = findViewById(R.id.iv_u_details_voice_order_replay);
    }

    private Button voiceOrderButton;
    private Button voiceOrderStopButton;
    private FrameLayout voiceOrderLayout;
    private FrameLayout voiceOrderStopLayout;
    private ImageView voicePlayIcon;
    private ImageView voiceReplayIcon;
    /**
     * One player is created with the activity and reused for every order.
     * playVoiceFileIfNotPlaying calls reset on it before loading a new file, and onDestroy
     * releases it.
     */
    private MediaPlayer voicePlayer = new MediaPlayer();

    /**
     * Reports false when the player is null, so the callers that draw the stop button need no null
     * check of their own.
     */
    private boolean isVoicePlaying() {
        return voicePlayer != null && voicePlayer.isPlaying();
    }

    /**
     * Plays automatically only while VoiceFilesManager has no flag for the order. The flag is set
     * when a playback runs to completion, so each order's message auto-plays on every visit until
     * it has been heard to the end once.
     */
    private void playVoiceFileIfNotAlreadyPlayed(final String orderId) {
        logDebug("playVoiceFileIfNotAlreadyPlayed() orderId=" + orderId);

        if (!VoiceFilesManager.Companion.getInstance().isFlagged(orderId)) {
            playVoiceFileIfNotPlaying(orderId);
        }
    }

    /**
     * Does nothing when no downloaded file URI exists for the order. Otherwise it either starts
     * the file fresh or rewinds a file that is already playing, then sets the play, replay and
     * stop icons from the outcome.
     */
    private void playVoiceFileIfNotPlaying(final String orderId) {
        logDebug("playVoiceFileIfNotPlaying() orderId=" + orderId);

        Uri voiceUri = VoiceFilesManager.Companion.getInstance().getDownloadedFileUri(orderId);
        if (voiceUri != null) {
            // The trip status is read from the order on screen (this.orderId), while the audio
            // file comes from the argument. Callers always pass the shown order's id.
            OrderHolder order = getApp().activeOrders.get(this.orderId);
            boolean willBePlaying = order != null
                    && (order.getSessionRef() == TripStatus.Pickup || order.getSessionRef() == TripStatus.Waiting);

            // Audio is played only while the trip status is Pickup or Waiting. For any other
            // status willBePlaying stays false, and the icons below fall back to the idle state.
            if (willBePlaying) {
                // When the player is idle, the sequence reset, setDataSource, prepare, start loads
                // the new file synchronously. Any failure clears willBePlaying, so the icons
                // revert to the idle state.
                if (!voicePlayer.isPlaying()) {
                    voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        voicePlayer.reset();
                        voicePlayer.setDataSource(getApplicationContext(), voiceUri);
                        voicePlayer.prepare();
                        // On natural completion, the first full playback sets the played flag and
                        // redraws the order via showOrder. Every completion restores the play icon
                        // and hides the stop button.
                        voicePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (!VoiceFilesManager.Companion.getInstance().isFlagged(orderId)) {
                                    VoiceFilesManager.Companion.getInstance().setFlag(orderId);
                                    TakenOrderInfoActivity.this.showOrder(orderId);
                                }

                                TakenOrderInfoActivity.this.voicePlayIcon.setVisibility(View.VISIBLE);
                                TakenOrderInfoActivity.this.voiceReplayIcon.setVisibility(View.GONE);
                                TakenOrderInfoActivity.this.voiceOrderStopLayout.setVisibility(View.GONE);
                            }
                        });
                        voicePlayer.start();
                    } catch (Exception e) {
                        willBePlaying = false;
                        if (Flags.DEBUG) {
                            e.printStackTrace();
                        }
                        if (Flags.TRUE) {
                            FirebaseCrashlytics.getInstance().log("playVoiceFileIfNotPlaying() error starting");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                } else {
                    // Pressing play while audio is already running restarts it from the beginning
                    // instead of loading the file again.
                    try {
                        voicePlayer.pause();
                        voicePlayer.seekTo(0);
                        voicePlayer.start();
                    } catch (Exception e) {
                        willBePlaying = false;
                        if (Flags.DEBUG) {
                            e.printStackTrace();
                        }
                        if (Flags.TRUE) {
                            FirebaseCrashlytics.getInstance().log("playVoiceFileIfNotPlaying() error restarting");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }

            // The icons reflect the outcome: while playing, the replay icon and stop button show;
            // otherwise the play icon shows alone.
            if (willBePlaying) {
                voicePlayIcon.setVisibility(View.GONE);
                voiceReplayIcon.setVisibility(View.VISIBLE);
                voiceOrderStopLayout.setVisibility(View.VISIBLE);
            } else {
                voicePlayIcon.setVisibility(View.VISIBLE);
                voiceReplayIcon.setVisibility(View.GONE);
                voiceOrderStopLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws every section of the details screen for the given order and does nothing when the id
     * is not in activeOrders. Each optional section is hidden when its data is empty, so a
     * previous order's rows never remain on screen.
     */
    @SuppressLint("SetTextI18n")
    private void showOrder(String orderId) {
        OrderHolder order = getApp().activeOrders.get(orderId);
        if (order != null) {
            Button makeActiveButton = (Button) findViewById(R.id.b_u_details_make_active);
            // The "make active" button is hidden when this order is already the current one, or
            // when the current order's status is anything other than Pickup.
            if ((getApp().getCurrentOrderKey() != null && getApp().getCurrentOrderKey()
                    .equals(orderId)) || getApp().getCurrentOrder().getSessionRef() != TripStatus.Pickup) {
                makeActiveButton.setVisibility(View.GONE);
            } else {
                makeActiveButton.setVisibility(View.VISIBLE);
            }
            makeActiveButton.invalidate();

            TextView pickupTextView = (TextView) findViewById(R.id.tv_u_details_pickup);
            try {
                pickupTextView.setText(order.getFromAddress().getAddress());
            } catch (Exception ignored) {
                pickupTextView.setText("");
            }

            TextView pickupDirectionsDistanceTextView = (TextView) findViewById(
                    R.id.tv_u_details_pickup_directions_distance);
            // Strips brackets and any "r=" from the label. For example, "[r=2.3 km]" becomes "2.3
            // km". A null label makes replaceAll throw, the exception is caught, and the null
            // check below then hides the row.
            String distanceLabel = order.getDistanceLabel();
            try {
                distanceLabel = distanceLabel.replaceAll("\\[", "")
                        .replaceAll("\\]", "")
                        .replaceAll("r=", "");
            } catch (Exception e) {
                if (Flags.DEBUG) {
                    e.printStackTrace();
                }
            }
            if (distanceLabel != null && distanceLabel.length() > 0) {
                pickupDirectionsDistanceTextView.setText(distanceLabel);
                pickupDirectionsDistanceTextView.setVisibility(View.VISIBLE);
            } else {
                pickupDirectionsDistanceTextView.setVisibility(View.GONE);
            }

            TextView reservedCaption = (TextView) findViewById(R.id.tv_u_details_reserved_title);
            View reservedCaptionDivider = findViewById(R.id.v_u_details_reserved_title);
            LinearLayout reservedInfo = (LinearLayout) findViewById(R.id.ll_u_details_reserved);
            View reservedInfoDivider = findViewById(R.id.v_u_details_reserved);

            // Reservation text is split on spaces into a date part and a time part. "A B" shows
            // date "A" and time "B". A single token throws on index 1, so the whole text goes into
            // the date field and the time field is hidden.
            if (order.getReservationTimeText() != null
                    && order.getReservationTimeText().length() != 0) {
                reservedCaption.setVisibility(View.VISIBLE);
                reservedCaptionDivider.setVisibility(View.VISIBLE);
                reservedInfo.setVisibility(View.VISIBLE);
                reservedInfoDivider.setVisibility(View.VISIBLE);

                TextView reservedDate = (TextView) findViewById(R.id.tv_u_details_reserved_date);
                TextView reservedTime = (TextView) findViewById(R.id.tv_u_details_reserved_time);

                String dateText = null;
                String timeText = null;
                try {
                    String[] reservedDateTime = order.getReservationTimeText().split(" ");
                    dateText = reservedDateTime[0];
                    timeText = reservedDateTime[1];
                } catch (Exception ignored) {
                }
                if (dateText != null && timeText != null) {
                    reservedDate.setText(dateText);
                    reservedTime.setText(timeText);
                    reservedTime.setVisibility(View.VISIBLE);
                } else {
                    reservedDate.setText(order.getReservationTimeText());
                    reservedTime.setVisibility(View.GONE);
                }
            } else {
                reservedCaption.setVisibility(View.GONE);
                reservedCaptionDivider.setVisibility(View.GONE);
                reservedInfo.setVisibility(View.GONE);
                reservedInfoDivider.setVisibility(View.GONE);
            }

            TextView destinationTV = (TextView) findViewById(R.id.tv_u_details_destination);
            LinearLayout destinationLL = (LinearLayout) findViewById(R.id.ll_u_details_destination);
            View destinationLine = findViewById(R.id.v_u_details_destination);

            try {
                // Destination text of one character or less hides the row. A null address throws,
                // and the row is hidden as well.
                if (order.getDestinationAddress().getAddress().length() > 1) {
                    destinationTV.setText(order.getDestinationAddress().getAddress());
                    destinationLL.setVisibility(View.VISIBLE);
                    destinationLine.setVisibility(View.VISIBLE);
                } else {
                    destinationLL.setVisibility(View.GONE);
                    destinationLine.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                destinationLL.setVisibility(View.GONE);
                destinationLine.setVisibility(View.GONE);
            }

            LinearLayout phoneLL = (LinearLayout) findViewById(R.id.ll_u_details_details_phone);
            TextView phoneTV = (TextView) findViewById(R.id.tv_u_details_details_phone);

            if (!order.getPhone().equals("")) {
                phoneTV.setText(order.getPhone());
                phoneLL.setVisibility(View.VISIBLE);
            } else {
                phoneLL.setVisibility(View.GONE);
            }
            LinearLayout commentsLL = (LinearLayout) findViewById(
                    R.id.ll_u_details_details_comments);
            TextView commentsTV = (TextView) findViewById(R.id.tv_u_details_details_comments);
            // Notes are trimmed and placed before the comment with a space between them. A null in
            // either is treated as empty, so the row is hidden only when both are blank.
            String comments = order.getComment() != null ? order.getComment().trim() : "";
            String notes = order.getNotes() != null ? order.getNotes().trim() : "";
            if (notes.length() > 0) {
                comments = notes + " " + comments;
            }
            try {
                // Colors the caption prefix white and everything after it, including the
                // separating space, in the yellow color resource. If the span cannot be built, the
                // same text is set without colors.
                Spannable spannable = new SpannableString(
                        getResources().getString(R.string.commentsCaption)
                                + " " + comments);
                spannable.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
                                  getResources().getString(R.string.commentsCaption)
                                          .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                spannable.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(this, R.color.eTaksiYellow)),
                        getResources().getString(R.string.commentsCaption)
                                .length(), spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                commentsTV.setText(spannable);
            } catch (Exception e) {
                commentsTV.setText(getResources().getString(R.string.commentsCaption)
                                           + " " + comments);
            }
            if (comments.equals("")) {
                commentsLL.setVisibility(View.GONE);
            } else {
                commentsLL.setVisibility(View.VISIBLE);
            }

            TextView orderCounter = (TextView) findViewById(R.id.tv_u_details_orders_count);
            // Shows the order's position and the total count as "(position/count)", both taken
            // from the application rather than from the local orderIds snapshot.
            orderCounter.setText("(" + getApp().getOrderPosition(orderId, getApp().activeOrders)
                                         + "/" + getApp().getActiveOrdersCount() + ")");

            final boolean showVoiceOrder = order.hasVoiceUrl();
            // Update voice title
            TextView voiceOrderTitle = (TextView) findViewById(R.id.tv_u_details_voice_order_title);
            View voiceOrderTitleDivider = findViewById(R.id.v_u_details_voice_order_title);
            LinearLayout voiceOrder = (LinearLayout) findViewById(R.id.ll_u_details_voice_order);
            View voiceOrderDivider = findViewById(R.id.v_u_details_voice_order);
            TextView voiceOrderDownloadStatus = (TextView) findViewById(R.id.tv_u_details_voice_order);
            // The voice block appears only when the order has a voice URL and its status is Pickup
            // or Waiting. This matches the status check that gates playback.
            if (showVoiceOrder && (order.getSessionRef() == TripStatus.Pickup || order.getSessionRef() == TripStatus.Waiting)) {
                voiceOrderTitle.setVisibility(View.VISIBLE);
                voiceOrderTitleDivider.setVisibility(View.VISIBLE);

                VoiceDownloadState voiceStatus = order.getVoiceStatus();

                // DOWNLOADING shows the state label with no controls. DOWNLOADED shows the play
                // control, plus the stop button if audio is running. Every other state hides the
                // whole block.
                if (voiceStatus == VoiceDownloadState.DOWNLOADING) {
                    voiceOrderDownloadStatus.setText(voiceStatus.getLabel(this));
                    voiceOrderDownloadStatus.setVisibility(View.VISIBLE);
                    voiceOrderLayout.setVisibility(View.GONE);
                    voiceOrderStopLayout.setVisibility(View.GONE);
                    voiceOrder.setVisibility(View.VISIBLE);
                    voiceOrderDivider.setVisibility(View.VISIBLE);
                } else if (voiceStatus == VoiceDownloadState.DOWNLOADED) {
                    voiceOrderDownloadStatus.setVisibility(View.GONE);
                    voiceOrderLayout.setVisibility(View.VISIBLE);
                    if (isVoicePlaying()) {
                        voiceOrderStopLayout.setVisibility(View.VISIBLE);
                    } else {
                        voiceOrderStopLayout.setVisibility(View.GONE);
                    }
                    voiceOrder.setVisibility(View.VISIBLE);
                    voiceOrderDivider.setVisibility(View.VISIBLE);
                } else {
                    voiceOrderDownloadStatus.setVisibility(View.GONE);
                    voiceOrderLayout.setVisibility(View.GONE);
                    voiceOrderStopLayout.setVisibility(View.GONE);
                    voiceOrder.setVisibility(View.GONE);
                    voiceOrderDivider.setVisibility(View.GONE);
                }
            } else {
                voiceOrderTitle.setVisibility(View.GONE);
                voiceOrderTitleDivider.setVisibility(View.GONE);
                voiceOrderDownloadStatus.setVisibility(View.GONE);
                voiceOrderLayout.setVisibility(View.GONE);
                voiceOrderStopLayout.setVisibility(View.GONE);
                voiceOrder.setVisibility(View.GONE);
                voiceOrderDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the completion listener before stopping, so a stopped file is neither flagged as
     * played nor able to trigger a redraw. Stopping a player that was never prepared throws; the
     * exception is logged and the icons are still reset.
     */
    private void stopVoiceFilePlaying() {
        if (voicePlayer != null) {
            try {
                voicePlayer.setOnCompletionListener(null);
                voicePlayer.stop();
            } catch (Exception e) {
                if (Flags.DEBUG) {
                    e.printStackTrace();
                }
                if (Flags.TRUE) {
                    FirebaseCrashlytics.getInstance().log("stopVoiceFilePlaying() error stopping");
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }

        voicePlayIcon.setVisibility(View.VISIBLE);
        voiceReplayIcon.setVisibility(View.GONE);
        voiceOrderStopLayout.setVisibility(View.GONE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context in the saved locale before the activity inflates any views, so
        // the layout strings use that language.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Exceptions thrown while the views handle the event are swallowed. The result reported to
        // the system always comes from the gesture detector, whatever the views themselves
        // consumed.
        try {
            super.dispatchTouchEvent(ev);
        } catch (Exception ignored) {
        }

        // Every touch reaches the detector here, even over child views, which is what lets a swipe
        // anywhere on the screen change orders.
        return this.gestureDetector.onTouchEvent(ev);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setCurrentActivity(this);

        setRequestedOrientation(6);

        boolean featureEnabled = requestWindowFeature(7);
        setContentView(R.layout.u_details);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext());
        prefs.getString("locale", "lt");
        if (featureEnabled) {
            getWindow().setFeatureInt(7, R.layout.titlebar);
        }
        this.gestureDetector = new GestureDetector(this, this);

        // The list order follows the key set's iteration order, and it fixes both the first order
        // shown and the wrap-around sequence.
        Set<String> orderIdsSet = getApp().activeOrders.keySet();
        this.orderIds = new ArrayList<>(orderIdsSet);
        // finish() does not stop onCreate from continuing. With an empty list, the get(0) below
        // throws, and the catch calls finish again.
        if (this.orderIds.size() == 0) {
            finish();
        }

        initViews();

        // The first order in the snapshot is shown, and the accept and drop buttons are hidden
        // because every order on this screen has already been taken.
        try {
            this.orderId = this.orderIds.get(0);
            showOrder(this.orderId);
            Button acceptButton = (Button) this.findViewById(R.id.b_u_details_accept);
            acceptButton.setVisibility(View.GONE);
            Button dropButton = (Button) this.findViewById(R.id.b_u_details_drop);
            dropButton.setVisibility(View.GONE);
        } catch (Exception ex) {
            finish();
        }

        initDrawerMenu();

        adjustDrawerWidth();
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the native player. The release call is wrapped in a try so that a
        // failure there cannot block super.onDestroy.
        if (voicePlayer != null) {
            try {
                voicePlayer.release();
            } catch (Exception ignored) {
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onDown(MotionEvent arg0) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            // A fling that travels more than 250 px vertically is rejected, so vertical scrolls do
            // not change orders.
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                return false;
            }
            // A fling needs more than 120 px of horizontal travel and more than 200 px/s of speed.
            // Moving left goes to the next order and moving right to the previous one. For
            // example, from x=600 to x=400 the travel is 200 px, which moves to the next order.
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                stopVoiceFilePlaying();
                this.orderId = getNextOrderId(orderId);
                showOrder(orderId);
                playVoiceFileIfNotAlreadyPlayed(orderId);
            } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                stopVoiceFilePlaying();
                this.orderId = getPreviousOrderId(orderId);
                showOrder(orderId);
                playVoiceFileIfNotAlreadyPlayed(orderId);
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * Dials the number shown in the phone row, not the order's stored phone, and does nothing when
     * that row's text is empty.
     */
    public void onImageClick(View view) {
        TextView phone = (TextView) findViewById(R.id.tv_u_details_details_phone);
        if (phone != null && !phone.getText().toString().equals("")) {
            PhoneDialer dialer = new PhoneDialer(this);
            dialer.dial(phone.getText().toString());

            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int itemId = keyCode;
        // Back first closes an open drawer, then dismisses a visible message overlay. Only when
        // neither applies is the press passed to the superclass.
        if (itemId == KeyEvent.KEYCODE_BACK) {
            if (closeDrawerIfOpen()) {
                return true;
            }
            if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
                onClickViewMessageConfirm();
                return true;
            }
        } else if (itemId == KeyEvent.KEYCODE_MENU) {
            // The menu key toggles the drawer and always consumes the event.
            if (!drawerLayout.isDrawerOpen(navScrollView)) {
                drawerLayout.openDrawer(navScrollView);
            } else {
                drawerLayout.closeDrawer(navScrollView);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    /**
     * Swaps the application's current and next order keys, then closes the screen. It does not
     * read which order is on screen here.
     */
    public void onMakeActive(View v) {
        String currentOrderKey = getApp().getCurrentOrderKey();
        String nextOrderKey = getApp().getNextOrderKey();
        getApp().setCurrentOrderKey(nextOrderKey);
        getApp().setNextOrderKey(currentOrderKey);
        finish();
    }

    public void onMapClick(View v) {
        OrderHolder order = getApp().activeOrders.get(this.orderId);
        if (order != null) {
            startMapActivity(order);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing this field detaches the activity from the application while it is paused.
        getApp().mainActivityClass = null;
        // Removes the listener under the id it was registered with in onResume, not the current
        // orderId. Swipes can change orderId in between, and the stored id keeps the add and
        // remove calls paired.
        VoiceFilesManager.Companion.getInstance().removeListener(this.voiceListenerOrderId);
        stopVoiceFilePlaying();
    }

    @Override
    public void onResume() {
        super.onResume();

        ImageButton previousButton = (ImageButton) this.findViewById(R.id.ib_u_details_prev);
        // Listeners are attached on every resume. The previous and next handlers do nothing when
        // the computed id is null or equal to the current one, which is the case when only one
        // order exists.
        previousButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String previousOrderId = TakenOrderInfoActivity.this.getPreviousOrderId(
                        TakenOrderInfoActivity.this.orderId);
                if (previousOrderId != null && !previousOrderId.equals(
                        TakenOrderInfoActivity.this.orderId)) {
                    stopVoiceFilePlaying();
                    TakenOrderInfoActivity.this.orderId = previousOrderId;
                    TakenOrderInfoActivity.this.showOrder(TakenOrderInfoActivity.this.orderId);
                    playVoiceFileIfNotAlreadyPlayed(orderId);
                }
            }
        });
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.ib_u_details_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String nextOrderId = TakenOrderInfoActivity.this.getNextOrderId(
                        TakenOrderInfoActivity.this.orderId);
                if (nextOrderId != null && !nextOrderId.equals(TakenOrderInfoActivity.this.orderId)) {
                    stopVoiceFilePlaying();
                    TakenOrderInfoActivity.this.orderId = nextOrderId;
                    TakenOrderInfoActivity.this.showOrder(TakenOrderInfoActivity.this.orderId);
                    playVoiceFileIfNotAlreadyPlayed(orderId);
                }
            }
        });

        updateUnreadBadge();
        handleCrash("TakenOrderInfoActivity");

        // The stored id is used later by onPause to unregister the listener. Because of this,
        // download callbacks are registered only for the order shown at resume time.
        this.voiceListenerOrderId = this.orderId;
        VoiceFilesManager.Companion.getInstance().setListener(this.voiceListenerOrderId, this);

        // Calls saveVoiceFile on the shown order. Its state changes then arrive through
        // onStatusChanged while the activity is registered.
        OrderHolder order = getApp().activeOrders.get(orderId);
        if (order != null) {
            order.saveVoiceFile();
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Wraps around from the last position to index 0. For example, with three ids and position 2,
     * the result is index 0. An id not in the list gives indexOf -1, which also moves to index 0
     * whenever the list is not empty.
     */
    public String getNextOrderId(String orderId) {
        int position = this.orderIds.indexOf(orderId);
        if (position == this.orderIds.size() - 1) {
            position = 0;
        } else {
            position++;
        }

        return this.orderIds.get(position);
    }

    /**
     * Wraps around from position 0 to the last index. For example, with three ids and position 0,
     * the result is index 2.
     */
    public String getPreviousOrderId(String orderId) {
        int position = this.orderIds.indexOf(orderId);
        if (position == 0) {
            position = this.orderIds.size() - 1;
        } else {
            position--;
        }

        return this.orderIds.get(position);
    }

    @Override
    public void onClick(View v) {
        // Drawer rows close the drawer before opening their target, so the drawer is not left open
        // behind the next screen.
        switch (v.getId()) {
            // The voice button calls playback directly, bypassing the played flag, so a driver can
            // replay a message that has already been heard.
            case R.id.b_u_details_voice_order:
                playVoiceFileIfNotPlaying(orderId);
                break;
            case R.id.b_u_details_voice_order_stop:
                stopVoiceFilePlaying();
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
            case R.id.rl_nd_quit:
                closeDrawerIfOpen();
                showQuitDialog();
                break;
            case R.id.tv_v_m_confirm:
                onClickViewMessageConfirm();
                break;
        }
    }

    @Override
    public void onStatusChanged(String orderId, VoiceDownloadState state) {
        // Redraws only the voice block. Unlike showOrder, it does not check trip status here, and
        // on DOWNLOADED it starts playback without checking the played flag. Changes for an order
        // other than the one shown are ignored.
        OrderHolder order = getApp().activeOrders.get(orderId);
        if (order != null && orderId.equals(this.orderId)) {
            LinearLayout voiceOrder = (LinearLayout) findViewById(R.id.ll_u_details_voice_order);
            View voiceOrderDivider = findViewById(R.id.v_u_details_voice_order);
            TextView voiceOrderDownloadStatus = (TextView) findViewById(R.id.tv_u_details_voice_order);
            if (state == VoiceDownloadState.DOWNLOADING) {
                voiceOrderDownloadStatus.setText(state.getLabel(this));
                voiceOrderDownloadStatus.setVisibility(View.VISIBLE);
                voiceOrderLayout.setVisibility(View.GONE);
                voiceOrderStopLayout.setVisibility(View.GONE);
                voiceOrder.setVisibility(View.VISIBLE);
                voiceOrderDivider.setVisibility(View.VISIBLE);
            } else if (state == VoiceDownloadState.DOWNLOADED) {
                voiceOrderDownloadStatus.setVisibility(View.GONE);
                voiceOrderLayout.setVisibility(View.VISIBLE);
                if (isVoicePlaying()) {
                    voiceOrderStopLayout.setVisibility(View.VISIBLE);
                } else {
                    voiceOrderStopLayout.setVisibility(View.GONE);
                }
                voiceOrder.setVisibility(View.VISIBLE);
                voiceOrderDivider.setVisibility(View.VISIBLE);
                playVoiceFileIfNotPlaying(orderId);
            } else {
                voiceOrderDownloadStatus.setVisibility(View.GONE);
                voiceOrderLayout.setVisibility(View.GONE);
                voiceOrderStopLayout.setVisibility(View.GONE);
                voiceOrder.setVisibility(View.GONE);
                voiceOrderDivider.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not consumed by any view are also sent to the gesture detector, which keeps
        // fling detection working over empty areas.
        return this.gestureDetector.onTouchEvent(event);
    }
}
