/*
 * Shows the pending reserved orders one at a time, sorted by reservation lead time. The driver can
 * page through them by swiping or with the prev/next buttons, accept one (through
 * CustomInputActivity), drop one (through DropOrderActivity), call the customer, open the map, or
 * play the order's downloaded voice recording. Each onResume rebuilds sortedOrders and orderIds
 * from the app's pendingOrders, selects the first id, draws it with showOrder and registers for
 * voice-download updates; onPause removes that listener under the same id and stops playback. The
 * orderId field always names the order on screen, and one MediaPlayer is reused for every order
 * until onDestroy releases it. Side-drawer rows and the voice buttons are routed through onClick.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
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
import android.view.Window;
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
import com.gardezo.taxiplex.drivers.reservations.ReservedOrderDatabase;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.Utils;
import com.gardezo.taxiplex.drivers.voice.VoiceStateListener;
import com.gardezo.taxiplex.drivers.voice.VoiceDownloadState;
import com.gardezo.taxiplex.drivers.voice.VoiceFilesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReservedOrderActivity extends MainActivity implements GestureDetector.OnGestureListener, View.OnClickListener, VoiceStateListener {
	/**
	 * Copy of pendingOrders in ascending reservation-lead order, rebuilt in each onResume;
	 * getOrderPosition reads it to number the order shown in the "(position/count)" label.
	 */
	private Map<String, OrderHolder> sortedOrders;
	/**
	 * Keys of sortedOrders in the same order; nextOrderId and previousOrderId index into this
	 * list, so it has to be rebuilt whenever sortedOrders is.
	 */
	private ArrayList<String> orderIds;
	/**
	 * Id of the order currently displayed; swipes and the prev/next buttons change it, and accept,
	 * drop, map and voice playback all act on it.
	 */
	private String orderId;
	private GestureDetector gestureDetector;

	// Navigation drawer xml controls
	private HackyDrawerLayout drawerLayout;
	private View drawerContent;
	private Button voiceOrderButton;
	private Button voiceOrderStopButton;
	private FrameLayout voiceOrderContainer;
	private FrameLayout voiceOrderStopContainer;
	private ImageView voicePlayIcon;
	private ImageView voiceReplayIcon;
	/**
	 * A single player is created with the activity and reused for every order; playVoiceFile
	 * resets it before loading each new data source, and onDestroy releases it.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * Id the voice listener was registered under in onResume; it is kept apart from orderId
	 * because orderId changes as the driver pages, while onPause must remove the listener by the
	 * same id.
	 */
	private String listenerOrderId;


	/**
	 * Logs at error level, and only when Flags.DEBUG is set; null messages are dropped.
	 */
	private void logDebug(String message) {
		if (Flags.DEBUG && message != null) {
			Log.e("ReservedOrderActivity", message);
		}
	}

	/**
	 * Updates the unread-message badge in the drawer: a count of 0 or less hides it, 3 shows "3"
	 * and 12 shows "9+". It does nothing if either view is absent from the layout.
	 */
	private void updateUnreadCount() {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.rl_nd_messages_unread_count);
		TextView textView = (TextView)findViewById(R.id.tv_nd_messages_unread_count);

		if (layout != null && textView != null) {
			int unreadMessageCount = MyApplication.getInstance().getUnreadMessageCount();

			int newVisibility = (unreadMessageCount <= 0 ? View.GONE : View.VISIBLE);
			if (newVisibility == View.VISIBLE) {
				StringBuilder sb = new StringBuilder();
				if (unreadMessageCount > 9) {
					sb.append("9+");
				}
				else {
					sb.append(unreadMessageCount);
				}
				textView.setText(sb.toString());
			}

			layout.setVisibility(newVisibility);
		}
	}

	// Hides side menu if it's visible. Returns true if it were visible and false if it were hidden
	private boolean closeSideMenu() {
		if (drawerLayout.isDrawerOpen(drawerContent)) {
			drawerLayout.closeDrawer(drawerContent);
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Looks up drawerLayout and drawerContent, which closeSideMenu and onKeyDown use, so it must
	 * run before either can be reached; every drawer row sends its clicks to onClick in this
	 * class.
	 */
	private void bindSideMenu() {
		drawerLayout = (HackyDrawerLayout)findViewById(R.id.dl_nd);
		drawerContent = findViewById(R.id.sv_nd);

		RelativeLayout messageView = (RelativeLayout)findViewById(R.id.rl_nd_message);
		messageView.setOnClickListener(this);

		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.rl_nd_messages);
		relativeLayout.setOnClickListener(this);
		View view = findViewById(R.id.v_nd_messages);
		relativeLayout.setVisibility(View.VISIBLE);
		view.setVisibility(View.VISIBLE);

		updateUnreadCount();

		RelativeLayout settingsView = (RelativeLayout)findViewById(R.id.rl_nd_settings);
		settingsView.setOnClickListener(this);

		RelativeLayout informationView = (RelativeLayout)findViewById(R.id.rl_nd_information);
		informationView.setOnClickListener(this);
		informationView.setVisibility(View.VISIBLE);
		view = findViewById(R.id.v_nd_information);
		view.setVisibility(View.VISIBLE);

		RelativeLayout driversView = (RelativeLayout)findViewById(R.id.rl_nd_collegues);
		driversView.setOnClickListener(this);

		RelativeLayout statusView = (RelativeLayout)findViewById(R.id.rl_nd_status);
		statusView.setOnClickListener(this);

		RelativeLayout quitView = (RelativeLayout)findViewById(R.id.rl_nd_quit);
		quitView.setOnClickListener(this);
	}

	/**
	 * Sets the drawer width to the larger of 30% of the screen width and 240dp; for example, on a
	 * 1920 px wide screen 30% gives 576 px, and that wins whenever 240dp is fewer pixels. Any
	 * failure leaves the width from the layout XML.
	 */
	private void resizeSideMenu() {
		try {
			int maxWidth = getResources().getDisplayMetrics().widthPixels;
			int newSize = (int)(Double.valueOf(maxWidth).doubleValue() * 0.3);
			try {
				ScreenMetrics screenMetrics = ScreenMetrics.getInstance(this);
				int calculatedMinSize = screenMetrics.dpToPx(240);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
				params.width = Math.max(newSize, calculatedMinSize);
				findViewById(R.id.ll_nd).setLayoutParams(params);
			}
			catch (Exception e) {}
		}
		catch (Exception ex) {}
	}

	/**
	 * Binds the message overlay fields, which are assigned but not declared in this class, and the
	 * voice controls. It must run before showOrder or the voice methods, because they change the
	 * visibility of these views without null checks.
	 */
	private void initViews() {
		messageLayout = (RelativeLayout)findViewById(R.id.rl_v_m);
		messageScroll = (ScrollView)findViewById(R.id.sv_v_m);
		messageTitle = (TextView)findViewById(R.id.tv_v_m_title);
		messageBody = (TextView)findViewById(R.id.tv_v_m_message);
		// A mask of -1 sets every bit, so every kind of link Linkify knows is detected in the
		// message body; the custom movement method makes those links respond to taps.
		messageBody.setAutoLinkMask(-1);
		try {
			messageBody.setMovementMethod(new TextLinkMovementMethod());
		}
		catch (Exception ex) {}
		messageFooter = (TextView)findViewById(R.id.tv_v_m_confirm);
		messageFooter.setOnClickListener(this);

		voiceOrderButton = (Button)findViewById(R.id.b_u_details_voice_order);
		voiceOrderButton.setOnClickListener(this);
		voiceOrderStopButton = (Button)findViewById(R.id.b_u_details_voice_order_stop);
		voiceOrderStopButton.setOnClickListener(this);
		voiceOrderContainer = (FrameLayout)findViewById(R.id.fl_u_details_voice_order);
		voiceOrderStopContainer = (FrameLayout)findViewById(R.id.fl_u_details_voice_order_stop);
		voicePlayIcon = (ImageView)findViewById(R.id.iv_u_details_voice_order_play);
		voiceReplayIcon = (ImageView)findViewById(R.id.iv_u_details_voice_order_replay);
	}

	/**
	 * Null-checked playback state; showOrder and onStatusChanged use it to decide whether the stop
	 * container stays visible.
	 */
	private boolean isVoicePlaying() {
		return (mediaPlayer != null && mediaPlayer.isPlaying());
	}

	/**
	 * If the "isAvailable" preference is false, first sends statusHandler a message with arg1 0.
	 * Then it either refuses with a toast or opens CustomInputActivity for the current orderId
	 * with input_type 0 and closes this screen.
	 */
	private void acceptOrder(View view) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isAvailable = sharedPrefs.getBoolean("isAvailable", true);
		if (!isAvailable) {
			Message msg = new Message();
			msg.arg1 = 0;
			statusHandler.sendMessage(msg);
		}

		Log.e("Accept!", "On Accept");

		// order limit reached
		if (getApp().getActiveOrdersCount() == 2) {
			try { Utils.showToast(this, getString(R.string.order_limit)); }
			catch (Exception e) {}
		}
		else {
			Intent intent = new Intent(getBaseContext(), CustomInputActivity.class);
			intent.putExtra("input_type", 0);
			intent.putExtra("order", orderId);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Does nothing when no downloaded file exists for the id. Otherwise it either starts the file
	 * (reset, set source, synchronous prepare, start) or, if the player is already playing,
	 * rewinds it to 0 and plays again. The closing block then shows the replay icon and stop
	 * control while playing, or the play icon otherwise.
	 */
	private void playVoiceFile(String orderId) {
		logDebug("playVoiceFileIfNotPlaying() orderId=" + orderId);

		Uri fileUri = VoiceFilesManager.Companion.getInstance().getDownloadedFileUri(orderId);
		if (fileUri != null) {
			boolean isPlaying = true;

			// Playback status is checked against pendingOrders using the displayed order, while the
			// file comes from the orderId argument. Only Pickup or Waiting allow playback;
			// otherwise the play icon is restored.
			OrderHolder order = getApp().pendingOrders.get(this.orderId);
			if (order != null && (order.getSessionRef() == TripStatus.Pickup || order.getSessionRef() == TripStatus.Waiting)) {
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					try {
						mediaPlayer.reset();
						mediaPlayer.setDataSource(this.getApplicationContext(), fileUri);
						mediaPlayer.prepare();
						// On natural completion the order is flagged in VoiceFilesManager the
						// first time only, and redrawn with showOrder. The icons go back to the
						// play state in every case. The listener keeps the orderId argument it was
						// created with.
						mediaPlayer.setOnCompletionListener(mp -> {
							VoiceFilesManager.Companion companion = VoiceFilesManager.Companion;
							if (!companion.getInstance().isFlagged(orderId)) {
								companion.getInstance().setFlag(orderId);
								ReservedOrderActivity.this.showOrder(orderId);
							}
							ReservedOrderActivity.this.voicePlayIcon.setVisibility(View.VISIBLE);
							ReservedOrderActivity.this.voiceReplayIcon.setVisibility(View.GONE);
							ReservedOrderActivity.this.voiceOrderStopContainer.setVisibility(View.GONE);
						});
						mediaPlayer.start();
					}
					catch (Exception e) {
						if (Flags.DEBUG) {
							e.printStackTrace();
						}
						if (Flags.TRUE) {
							FirebaseCrashlytics.getInstance().log("playVoiceFileIfNotPlaying() error starting");
							FirebaseCrashlytics.getInstance().recordException(e);
						}
						// A failed start leaves isPlaying false, so the icon block below falls
						// back to the play state.
						isPlaying = false;
					}
				}
				else {
					try {
						mediaPlayer.pause();
						mediaPlayer.seekTo(0);
						mediaPlayer.start();
					}
					catch (Exception e) {
						if (Flags.DEBUG) {
							e.printStackTrace();
						}
						if (Flags.TRUE) {
							FirebaseCrashlytics.getInstance().log("playVoiceFileIfNotPlaying() error restarting");
							FirebaseCrashlytics.getInstance().recordException(e);
						}
						isPlaying = false;
					}
				}
			}
			else {
				isPlaying = false;
			}

			if (isPlaying) {
				voicePlayIcon.setVisibility(View.GONE);
				voiceReplayIcon.setVisibility(View.VISIBLE);
				voiceOrderStopContainer.setVisibility(View.VISIBLE);
			}
			else {
				voicePlayIcon.setVisibility(View.VISIBLE);
				voiceReplayIcon.setVisibility(View.GONE);
				voiceOrderStopContainer.setVisibility(View.GONE);
			}
		}
	}

	@SuppressLint("SetTextI18n")
	private void showOrder(String orderId) {
		OrderHolder order = getApp().pendingOrders.get(orderId);

		if (order != null) {
			try {
				TextView textView = (TextView)findViewById(R.id.tv_u_details_pickup);
				textView.setText(order.getFromAddress().getAddress());

				textView = (TextView)findViewById(R.id.tv_u_details_pickup_directions_distance);
				String directionString = order.getDistanceLabel();
				try {
					// Strips bracket characters and "r=" markers from the distance label, for
					// example "[r=3.2 km]" becomes "3.2 km". A null label throws here and is
					// caught, and the null check below then hides the view.
					directionString = directionString.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("r=", "");
				}
				catch (Exception e) {
					if (Flags.DEBUG) {
						e.printStackTrace();
					}
				}


				if (directionString != null && directionString.length() > 0) {
					textView.setText(directionString);
					textView.setVisibility(View.VISIBLE);
				}
				else {
					textView.setVisibility(View.GONE);
				}

				textView = (TextView)findViewById(R.id.tv_u_details_reserved_title);
				View view = findViewById(R.id.v_u_details_reserved_title);
				LinearLayout reservedLayout = (LinearLayout)findViewById(R.id.ll_u_details_reserved);
				View reservedLine = findViewById(R.id.v_u_details_reserved);
				// A lead of 0 means the order has no reservation time, so the title, its divider,
				// the date/time row and its line are all hidden.
				if (order.getReservationLeadMillis() == 0) {
					textView.setVisibility(View.GONE);
					view.setVisibility(View.GONE);
					reservedLayout.setVisibility(View.GONE);
					reservedLine.setVisibility(View.GONE);
				}
				else {
					textView.setVisibility(View.VISIBLE);
					view.setVisibility(View.VISIBLE);
					reservedLayout.setVisibility(View.VISIBLE);
					reservedLine.setVisibility(View.VISIBLE);

					TextView dateTextView = (TextView)findViewById(R.id.tv_u_details_reserved_date);
					TextView timeTextView = (TextView)findViewById(R.id.tv_u_details_reserved_time);

					String rdate = null;
					String rtime = null;

					try {
						// Text of the form "A B" is split into the date view (A) and the time view
						// (B). With no space, index 1 throws, rtime stays null, and the whole text
						// goes into the date view with the time view hidden.
						String[] dateTimePair = order.getReservationTimeText().split(" ");
						rdate = dateTimePair[0];
						rtime = dateTimePair[1];
					}
					catch (Exception e) {}

					if (rdate == null || rtime == null) {
						dateTextView.setText(order.getReservationTimeText());
						timeTextView.setVisibility(View.GONE);
					}
					else {
						dateTextView.setText(rdate);
						timeTextView.setText(rtime);
						timeTextView.setVisibility(View.VISIBLE);
					}
				}

				textView = (TextView)findViewById(R.id.tv_u_details_destination);
				LinearLayout destinationLayout = (LinearLayout)findViewById(R.id.ll_u_details_destination);
				View destinationLine = findViewById(R.id.v_u_details_destination);
				try {
					// The destination row appears only for an address longer than one character; a
					// null address throws, is caught, and leaves the row's visibility as it was.
					if (order.getDestinationAddress().getAddress().length() > 1) {
						textView.setText(order.getDestinationAddress().getAddress());
						destinationLayout.setVisibility(View.VISIBLE);
						destinationLine.setVisibility(View.VISIBLE);
					}
					else {
						destinationLayout.setVisibility(View.GONE);
						destinationLine.setVisibility(View.GONE);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				textView = (TextView) findViewById(R.id.tv_u_details_details_phone);
				LinearLayout phoneLayout = (LinearLayout)findViewById(R.id.ll_u_details_details_phone);
				// An empty phone hides the row; onImageClick later dials whatever text this view
				// holds.
				if (!order.getPhone().equals("")) {
					textView.setText(order.getPhone());
					phoneLayout.setVisibility(View.VISIBLE);
				}
				else {
					phoneLayout.setVisibility(View.GONE);
				}

				textView = (TextView)findViewById(R.id.tv_u_details_details_comments);
				LinearLayout commentsLayout = (LinearLayout)findViewById(R.id.ll_u_details_details_comments);


				String commentsString = order.getComment() != null ? order.getComment().trim() : "";
				String notesString = order.getNotes() != null ? order.getNotes().trim() : "";

				if (notesString.length() > 0) {
					// Notes come before comments, separated by one space: notes "N" with comment
					// "C" give "N C", and notes alone give "N " (with a trailing space), which
					// still counts as non-empty below.
					commentsString = notesString + " " +commentsString;
				}

				try {
					// The caption is coloured white and the rest yellow, with both spans split at
					// the caption's length; if building the spans fails, the same text is set
					// without colours.
					Spannable wordToSpan = new SpannableString(getResources().getString(R.string.commentsCaption) + " " +commentsString);
					wordToSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 0, getResources().getString(R.string.commentsCaption).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					wordToSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.eTaksiYellow)), getResources().getString(R.string.commentsCaption).length(), wordToSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					textView.setText(wordToSpan);
				} catch (Exception ex) { textView.setText(getResources().getString(R.string.commentsCaption) + " " +commentsString);}

				if (commentsString.equals("")) {
					commentsLayout.setVisibility(View.GONE);
				}
				else {
					commentsLayout.setVisibility(View.VISIBLE);
				}

				Button acceptOnMyWayButton = (Button)findViewById(R.id.b_u_details_accept);
				Button rejectButton = (Button)findViewById(R.id.b_u_details_drop);

				// Accept and drop stay disabled until the order's reminder has started; both
				// buttons are still made visible.
				acceptOnMyWayButton.setEnabled(order.isReminderStarted());
				rejectButton.setEnabled(order.isReminderStarted());

				acceptOnMyWayButton.setVisibility(View.GONE);
				rejectButton.setVisibility(View.GONE);
				acceptOnMyWayButton.setVisibility(View.VISIBLE);
				rejectButton.setVisibility(View.VISIBLE);

				acceptOnMyWayButton.invalidate();
				rejectButton.invalidate();

				TextView ordersCountTextView = (TextView)findViewById(R.id.tv_u_details_orders_count);

				// Shows the order's 1-based position among the sorted orders and the pending
				// total, for example "(2/5)"; updateOrdersCount then writes the same text again.
				ordersCountTextView.setText("(" + getApp().getOrderPosition(orderId, sortedOrders) + "/" + getApp().getPendingOrderCount() + ")");
				updateOrdersCount();
			}
			catch (NullPointerException e) {
				e.printStackTrace();
				finish();
			}

			// Voice order section
			boolean hasVoiceUrl = order.hasVoiceUrl();
			TextView voiceTitleTextView = (TextView)findViewById(R.id.tv_u_details_voice_order_title);
			View voiceTitleLine = findViewById(R.id.v_u_details_voice_order_title);
			LinearLayout voiceLayout = (LinearLayout)findViewById(R.id.ll_u_details_voice_order);
			View voiceLine = findViewById(R.id.v_u_details_voice_order);
			TextView voiceTextView = (TextView)findViewById(R.id.tv_u_details_voice_order);
			// Voice controls appear only when the order has a voice URL and its session is Pickup
			// or Waiting, the same condition playVoiceFile checks. DOWNLOADING shows the state
			// label, DOWNLOADED shows the play button (plus stop while playing), and every other
			// state hides the section body.
			if (hasVoiceUrl && (order.getSessionRef() == TripStatus.Pickup || order.getSessionRef() == TripStatus.Waiting)) {
				voiceTitleTextView.setVisibility(View.VISIBLE);
				voiceTitleLine.setVisibility(View.VISIBLE);
				VoiceDownloadState voiceStatus = order.getVoiceStatus();
				if (voiceStatus == VoiceDownloadState.DOWNLOADING) {
					voiceTextView.setText(voiceStatus.getLabel(this));
					voiceTextView.setVisibility(View.VISIBLE);
					voiceOrderContainer.setVisibility(View.GONE);
					voiceOrderStopContainer.setVisibility(View.GONE);
					voiceLayout.setVisibility(View.VISIBLE);
					voiceLine.setVisibility(View.VISIBLE);
				}
				else if (voiceStatus == VoiceDownloadState.DOWNLOADED) {
					voiceTextView.setVisibility(View.GONE);
					voiceOrderContainer.setVisibility(View.VISIBLE);
					if (isVoicePlaying()) {
						voiceOrderStopContainer.setVisibility(View.VISIBLE);
					}
					else {
						voiceOrderStopContainer.setVisibility(View.GONE);
					}
					voiceLayout.setVisibility(View.VISIBLE);
					voiceLine.setVisibility(View.VISIBLE);
				}
				else {
					voiceTextView.setVisibility(View.GONE);
					voiceOrderContainer.setVisibility(View.GONE);
					voiceOrderStopContainer.setVisibility(View.GONE);
					voiceLayout.setVisibility(View.GONE);
					voiceLine.setVisibility(View.GONE);
				}
			}
			else {
				voiceTitleTextView.setVisibility(View.GONE);
				voiceTitleLine.setVisibility(View.GONE);
				voiceTextView.setVisibility(View.GONE);
				voiceOrderContainer.setVisibility(View.GONE);
				voiceOrderStopContainer.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.GONE);
				voiceLine.setVisibility(View.GONE);
			}
		}
	}

	// Stop voice playback
	private void stopVoicePlayback() {
		// The completion listener is removed before stop so a stopped clip leaves no callback
		// attached; the next playVoiceFile installs a fresh one. Calling stop on a player that was
		// never prepared throws IllegalStateException, which is caught and reported.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.setOnCompletionListener(null);
				mediaPlayer.stop();
			}
			catch (Exception e) {
				if (Flags.DEBUG) {
					e.printStackTrace();
				}
				if (Flags.TRUE) {
					FirebaseCrashlytics.getInstance().log("stopVoiceFilePlaying() error stopping");
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
		// The icons are reset even if stopping failed, so the screen always returns to the play
		// state. Every order switch and onPause call this method.
		voicePlayIcon.setVisibility(View.VISIBLE);
		voiceReplayIcon.setVisibility(View.GONE);
		voiceOrderStopContainer.setVisibility(View.GONE);
	}

	@SuppressLint("SetTextI18n")
	private void updateOrdersCount() {
		TextView textView = (TextView)findViewById(R.id.tv_u_details_orders_count);
		textView.setText("(" + getApp().getOrderPosition(orderId, sortedOrders) + "/" + getApp().getPendingOrderCount() + ")");
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.applySavedLocale(base));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		try { super.dispatchTouchEvent(ev); }
		catch (Exception e) {}
		return gestureDetector.onTouchEvent(ev);
	}

	@Override
	public void onStatusChanged(String orderId, VoiceDownloadState state) {
		OrderHolder order = getApp().pendingOrders.get(orderId);
		if (order != null) {
			LinearLayout voiceLayout = (LinearLayout)findViewById(R.id.ll_u_details_voice_order);
			View voiceLine = findViewById(R.id.v_u_details_voice_order);
			TextView voiceTextView = (TextView)findViewById(R.id.tv_u_details_voice_order);
			if (state == VoiceDownloadState.DOWNLOADING) {
				voiceTextView.setText(state.getLabel(this));
				voiceTextView.setVisibility(View.VISIBLE);
				voiceOrderContainer.setVisibility(View.GONE);
				voiceOrderStopContainer.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.VISIBLE);
				voiceLine.setVisibility(View.VISIBLE);
			}
			else if (state == VoiceDownloadState.DOWNLOADED) {
				voiceTextView.setVisibility(View.GONE);
				voiceOrderContainer.setVisibility(View.VISIBLE);
				if (isVoicePlaying()) {
					voiceOrderStopContainer.setVisibility(View.VISIBLE);
				}
				else {
					voiceOrderStopContainer.setVisibility(View.GONE);
				}
				voiceLayout.setVisibility(View.VISIBLE);
				voiceLine.setVisibility(View.VISIBLE);
				playVoiceFile(orderId);
			}
			else {
				voiceTextView.setVisibility(View.GONE);
				voiceOrderContainer.setVisibility(View.GONE);
				voiceOrderStopContainer.setVisibility(View.GONE);
				voiceLayout.setVisibility(View.GONE);
				voiceLine.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Open drop order screen
	 */
	public void openDropOrderScreen (){
		// Request code 0 is what onActivityResult matches. The phone number is added only if the
		// order is still pending.
		Intent intent = new Intent(this, DropOrderActivity.class);
		intent.putExtra("orderID", orderId);
		OrderHolder order = getApp().pendingOrders.get(orderId);
		if (order != null) {
			intent.putExtra("phoneNo", order.getPhone());
		}

		startActivityForResult(intent, 0);
	}

	public String nextOrderId(String orderId) {
		// Wraps from the last id to the first: with [a, b, c], the next of c is a. An id not in
		// the list gives index -1, which becomes 0, so the first id is returned.
		int orderIdx = orderIds.indexOf(orderId);
		orderIdx = orderIdx == orderIds.size()-1 ? 0 : orderIdx+1;
		return orderIds.get(orderIdx);
	}

	public String previousOrderId(String orderId) {
		// Wraps from the first id to the last: with [a, b, c], the previous of a is c. An id not
		// in the list gives index -2, and get throws IndexOutOfBoundsException.
		int orderIdx = orderIds.indexOf(orderId);
		orderIdx = orderIdx == 0 ? orderIds.size()-1 : orderIdx-1;
		return orderIds.get(orderIdx);
	}

	public void onAcceptAsProxy(View view) {
		// The test subtracts now and 10 minutes from the reservation time. A reservation 90
		// minutes away gives 80 > 60, so the dialog is shown; one 65 minutes away gives 55, so the
		// order is accepted directly. With no reservation date, the order is accepted directly
		// too.
		OrderHolder order = getApp().pendingOrders.get(this.orderId);

		// find out if we need to ask for confirmation
		// ask if more than 1 hour 10 minutes remain until the reservation time
		if ((order != null) && (order.getReservationDate() != null)
				&& order.getReservationDate().getTime() - System.currentTimeMillis() - 10*60*1000 > 60*60*1000) {
			// show confirmation dialog
			// then accept order if user presses yes
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.confirm_arriving))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.yes_caption), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							acceptOrder(view);
						}
					})
					.setNegativeButton(getResources().getString(R.string.no_caption), new DialogInterface.OnClickListener() {
						// "No" only closes the dialog; because it is not cancelable, the two
						// buttons are the only way to close it.
						public void onClick(DialogInterface dialog, int id) {

						}
					});

			try {
				AlertDialog confirmDialog = builder.create();

				// The buttons are resized in an OnShowListener because AlertDialog creates its
				// buttons only when the dialog is shown; before that, getButton returns null.
				confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						int btnHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
						int btnWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);

						Button yesButton = confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE);

						// set text size and minimum size of each button
						yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
						yesButton.setMinHeight(btnHeight);
						yesButton.setMinWidth(btnWidth);

						Button noButton = confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE);

						noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
						noButton.setMinHeight(btnHeight);
						noButton.setMinWidth(btnWidth);
					}
				});

				confirmDialog.show();
			}
			catch (Exception e) {}
		}
		else {
			acceptOrder(view);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED is 0, so only results from the drop screen that carry data and are
		// RESULT_OK go on to remove the order.
		if (resultCode != 0) {
			if (data != null) {
				switch (requestCode) {
					// if we are returning from drop order screen
					case 0:
						if (resultCode == RESULT_OK) {
							Log.e("Activity Result_2", "OrderId=" + data.getStringExtra("orderID"));

							// Get order from pending orders and stop its timer
							OrderHolder order = getApp().pendingOrders.get(data.getStringExtra("orderID"));

							// The reminder timer is cancelled while the holder can still be found
							// in pendingOrders; after the removal below nothing here can reach it.
							if (order != null && order.getReminderTimer() != null) {
								order.getReminderTimer().cancel();
							}

							// Remove reserved order from pending orders
							getApp().pendingOrders.remove(data.getStringExtra("orderID"));


							// remove reserved order from database
							try {
								// A database failure is only printed in debug builds; the order is
								// still removed from memory and the activity still closes.
								ReservedOrderDatabase dbHelper = new ReservedOrderDatabase(getApplicationContext());
								dbHelper.deleteReservedOrderById(getApplicationContext(), data.getStringExtra("orderID"));
							}
							catch (Exception ex) {
								if (Flags.DEBUG) {
									ex.printStackTrace();
								}
							}

							finish();
						}
						break;
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Drawer rows close the drawer before opening their target. The voice play button calls
		// playVoiceFile, which restarts a clip that is already playing from the start.
		switch (view.getId()) {
			case R.id.rl_nd_message:
				closeSideMenu();
				openMessageActivity();
				break;
			case R.id.rl_nd_messages:
				closeSideMenu();
				openMessagesActivity();
				break;
			case R.id.rl_nd_settings:
				closeSideMenu();
				openSettingsActivity();
				break;
			case R.id.rl_nd_information:
				closeSideMenu();
				openInformationActivity();
				break;
			case R.id.rl_nd_collegues:
				closeSideMenu();
				openDriversMap();
				break;
			case R.id.rl_nd_status:
				closeSideMenu();
				toggleAvailability();
				break;
			case R.id.rl_nd_quit:
				closeSideMenu();
				showQuitDialog();
				break;
			case R.id.b_u_details_voice_order:
				playVoiceFile(orderId);
				break;
			case R.id.b_u_details_voice_order_stop:
				stopVoicePlayback();
				break;
			case R.id.tv_v_m_confirm:
				onClickViewMessageConfirm();
				break;
		}
	}

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e("Reserved", "OnCreate");
		super.onCreate(savedInstanceState);
		super.setCurrentActivity(this);

		// Forces landscape, following the sensor between the two landscape orientations.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Window features must be requested before setContentView, so the custom title is
		// requested first and its layout is set only if the request was granted.
		boolean featureOn = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.u_details);

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("locale", "lt");

		if(featureOn) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		}

		// The detector created here is what dispatchTouchEvent and onTouchEvent feed; both depend
		// on it being non-null.
		this.gestureDetector = new GestureDetector(this,this);
		Log.e("Reserve size", "" + getApp().pendingOrders.size());

		// initViews runs before bindSideMenu and resizeSideMenu, and all three run before any
		// onResume or click can reach the views they bind.
		initViews();
		bindSideMenu();
		resizeSideMenu();
	}


	@Override
	protected void onDestroy() {
		// Releasing frees the player's native resources; super.onDestroy runs afterwards.
		if (mediaPlayer != null){
			try{
				mediaPlayer.release();
			} catch (Exception ex){}
		}
		super.onDestroy();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		try {
			if(Math.abs(e1.getY() - e2.getY())>250){
				return false;
			}

			String nextOrderId;
			if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX)>200){
				// Open next order
				stopVoicePlayback();
				nextOrderId = nextOrderId(orderId);
			} else if(e2.getX() - e1.getX() > 120 && Math.abs(velocityX)>200){
				// Open previous order
				stopVoicePlayback();
				nextOrderId = previousOrderId(orderId);
			} else {
				return true;
			}

			orderId = nextOrderId;
			showOrder(orderId);
		} catch(Exception ex){}

		return true;
	}

	public void onImageClick(View view) {
		// Dials the number showOrder put in the phone view, and skips dialling when that text is
		// empty.
		TextView tv_u_details_details_phone = (TextView) findViewById(R.id.tv_u_details_details_phone);
		if (tv_u_details_details_phone != null && !tv_u_details_details_phone.getText().toString().equals("")) {
			PhoneDialer phoneDialer = new PhoneDialer(this);
			phoneDialer.dial(tv_u_details_details_phone.getText().toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// close side menu on back button if it's open
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (closeSideMenu()) {
				return true;
			}

			// or hide message if it's being shown
			else if (this.messageLayout != null && this.messageLayout.getVisibility() == View.VISIBLE) {
				onClickViewMessageConfirm();
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!drawerLayout.isDrawerOpen(drawerContent)) {
				drawerLayout.openDrawer(drawerContent);
			}
			else {
				drawerLayout.closeDrawer(drawerContent);
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onLongPress(MotionEvent e){}

	public void onMapClick(View view) {
		logDebug("onMapClick()");
		// The order may be null if it has left pendingOrders; it is passed to startMapActivity as
		// is.
		OrderHolder order = getApp().pendingOrders.get(orderId);

		startMapActivity(order);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the mainActivityClass value that onResume sets.
		getApp().mainActivityClass = null;
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
					// The dialog reference is cleared only when the dialog was actually showing
					// and got dismissed.
					dialog = null;
				}
			}
			catch (Exception e) {
				if (Flags.DEBUG) {
					e.printStackTrace();
				}
				if (Flags.TRUE) {
					FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 26");
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
		// The listener is removed under listenerOrderId, matching its registration in onResume
		// even if the driver has paged to another order since.
		VoiceFilesManager.Companion.getInstance().removeListener(listenerOrderId);
		stopVoicePlayback();
	}

	public void onRejectOrder(View view) {
		// Dropping goes through DropOrderActivity; the removal itself happens in onActivityResult.
		openDropOrderScreen();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("Reserved", "OnResume");

		updateUnreadCount();

		// finish() only schedules closing, so the rest of this method still runs with an empty
		// list.
		if (getApp().pendingOrders.size() == 0) {
			finish();
		}

		// Sort pending orders according to reservation times
		List<Map.Entry<String, OrderHolder>> list = new ArrayList<Map.Entry<String, OrderHolder>>(getApp().pendingOrders.entrySet());
		// Sorts by lead time, smallest first: leads a=30000 and b=5000 give [b, a].
		// Collections.sort is stable, so orders with equal leads keep their pendingOrders
		// iteration order.
		Collections.sort(list, new Comparator<Map.Entry<String, OrderHolder>>() {
			@Override
			public int compare(Map.Entry<String, OrderHolder> o1, Map.Entry<String, OrderHolder> o2) {
				if (o1.getValue().getReservationLeadMillis() < o2.getValue().getReservationLeadMillis())
					return -1;
				if (o1.getValue().getReservationLeadMillis() > o2.getValue().getReservationLeadMillis())
					return 1;
				return 0;
			}
		});

		// A LinkedHashMap keeps the sorted insertion order, so its keySet below yields ids in that
		// same order.
		sortedOrders = new LinkedHashMap<String, OrderHolder>();
		for(Map.Entry<String, OrderHolder> element : list) {
			sortedOrders.put (element.getKey(), element.getValue());
		}

		// Create ordered list of order ids
		Set <String> orderIdsSet = sortedOrders.keySet();
		this.orderIds = new ArrayList <String>(orderIdsSet);

		if (orderIds.size() == 0) {
			finish();
		}

		try {
			// An empty list makes get(0) throw; the catch asks to finish, and orderId keeps its
			// previous value for the showOrder call below.
			orderId = orderIds.get(0);
		}
		catch (Exception e) {
			finish();
		}
		showOrder(orderId);

		Button acceptButton = (Button)findViewById(R.id.b_u_details_accept);
		acceptButton.setVisibility(View.VISIBLE);

		Button makeActiveButton = (Button)findViewById(R.id.b_u_details_make_active);
		makeActiveButton.setVisibility(View.GONE);

		// Set only after showOrder has run; onPause clears it again.
		getApp().mainActivityClass = this.getClass();

		acceptButton.setText(getResources().getString(R.string.going_caption));
		acceptButton.invalidate();

		// Order browsing buttons
		ImageButton svc_prevButton = (ImageButton)findViewById(R.id.ib_u_details_prev);
		// The prev/next buttons do what a fling does: stop playback, move orderId with wraparound,
		// and redraw.
		svc_prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Open previous order
				stopVoicePlayback();
				orderId = previousOrderId(orderId);
				showOrder(orderId);
			}
		});

		ImageButton svc_nextButton = (ImageButton)findViewById(R.id.ib_u_details_next);
		svc_nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Open next order
				stopVoicePlayback();
				orderId = nextOrderId(orderId);
				showOrder(orderId);
			}
		});

		handleCrash("ReservedOrderActivity");
		// Registers for download updates of the order on screen. onPause removes the listener by
		// the id it was registered under, so the two stay paired.
		listenerOrderId = this.orderId;
		// Registration happens once per resume, for the first sorted order; paging afterwards does
		// not register again, so onStatusChanged reports only for that id.
		VoiceFilesManager.Companion.getInstance().setListener(this.orderId, this);
		OrderHolder order = getApp().pendingOrders.get(this.orderId);
		if (order != null) {
			order.saveVoiceFile();
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e){}
	@Override
	public boolean onSingleTapUp(MotionEvent e){ return false; }
	/**
	 * Touches that reach the activity itself also go to the gesture detector, whose result is
	 * returned.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e){ return gestureDetector.onTouchEvent(e); }
}
