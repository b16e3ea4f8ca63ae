/*
 * Shows a keypad where the driver enters a number of minutes and sends it to the server: either
 * the pickup estimate when accepting an order (input type 0) or the delay for an accepted order
 * (input type 1). onCreate reads the order id and type from the intent, shows the pickup address
 * in the prompt, prefills a hint from the order's ETA and installs resHandler. Key presses build
 * at most two digits, and enter or a quick button calls beginSubmit, which blocks double
 * submission and runs submitInput. Its worker thread posts the status update and hands the result
 * code to resHandler, which updates the app's order lists and timers, clears the guard and
 * finishes the activity.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.Utils;

/**
 * Popup activity where the driver enters the estimated minutes to pickup of
 * an order, or how many minutes late they will be for an accepted order.
 */
public class CustomInputActivity extends MainActivity implements
		View.OnClickListener, Refreshable {

	/**
	 * Keypad handler driven by each button's tag: "b" deletes the last character, "e" submits, and
	 * any other tag is appended as a digit while the text is shorter than two characters, so "4"
	 * then "5" gives "45" and a third digit is ignored.
	 */
	public void buttonClick(View view) {
		// The first key press wipes whatever was shown before, so a digit typed first replaces the
		// prefilled text instead of being appended to it.
		if (clearOnFirstInput) {
			inputText.setText("");
			clearOnFirstInput = false;
		}
		inputText.setTextColor(getResources().getColor(android.R.color.black));
		if (view.getTag().toString().equals("b")) {
			if (inputText.getText().toString().length() > 1) {
				inputText.setText(inputText.getText()
						.toString()
						.substring(0, inputText.getText().toString().length() - 1));
			} else {
				inputText.setText("");
			}
			// The spinner only comes back when the field is empty and there is no estimate hint
			// either, meaning nothing would be sent yet.
			if ((inputText.getHint() == null || inputText.getHint().toString().length() == 0)
					&& inputText.getText().toString().trim().length() == 0) {
				inputProgress.setVisibility(View.VISIBLE);
			} else {
				inputProgress.setVisibility(View.GONE);
			}
		} else if (view.getTag().toString().equals("e")) {
			beginSubmit();
		} else {
			// Caps manual input at two digits; submitInput still rejects values above 100 for
			// input that arrives some other way.
			if (inputText.getText().length() < 2) {
				inputText.setText(inputText.getText().toString()
						+ view.getTag().toString());
			}
		}
		// Any non-blank text hides the spinner, whichever branch above ran.
		if (inputText.getText().toString().trim().length() > 0) {
			inputProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void refresh() {
		refreshAppMessages();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_nd_message:
			closeDrawerIfOpen();
			openMessageActivity();
			break;
		case R.id.rl_nd_messages:
			closeDrawerIfOpen();
			openMessagesActivity();
			break;
		case R.id.rl_nd_status:
			closeDrawerIfOpen();
			toggleAvailability();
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
	@SuppressLint("SourceLockedOrientationActivity")
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		super.setCurrentActivity(this);
		setRequestedOrientation(6);
		getApp().mainActivityClass = this.getClass();

		intent = getIntent();
		orderId = intent.getStringExtra("order");
		inputType = getInputType();

		// A Handler created here with no looper argument binds to the UI thread, so the worker
		// thread in submitInput can report back through it and the outcome is applied on the UI
		// thread.
		resHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Read again from the intent because the type also picks which accept routine runs
				// below.
				inputType = getInputType();
				Log.e("On Accept handler","Start");
				// With no typed text and no positive estimate there is no value to apply, so the
				// message is dropped and the activity stays open.
				if ((inputText == null || inputText.getText().length() == 0)
						&& (minutes <= 0)) {
					return;
				}
				int input = 0;
				// Typed text wins over the estimate; text that is not a number becomes 1 through
				// parseAmount.
				if (inputText != null && inputText.getText().toString().trim().length() > 0) {
					input = parseAmount(inputText.getText().toString());
				} else {
					input = minutes;
				}

				// Same lookup order as submitInput: pending orders first, then the app's list of
				// all orders.
				OrderHolder tempOrder = getApp().pendingOrders.get(orderId);
				if (tempOrder == null) {
					tempOrder = getApp().getOrderFromAll(orderId);
				}

				// 0 = ok, 1 = failed, 2 = not allowed, 3 = order taken
				switch (msg.arg1) {
				// Success: an arrival estimate turns the pending order into an active one, while a
				// late notice only restarts the active order's timer.
				case 0:
					if (inputType == 0) {
						Log.e("On Accept","Ok");
						acceptOrder(input);
					}
					if (inputType == 1) {
						acceptLateOrder(input);
					}
					break;
				case 1:

					// Clears the accepting mark set in submitInput so the order can be submitted
					// again.
					try {
						if (tempOrder != null) {
							tempOrder.setConfirmed(false);
						}
						if (Flags.DEBUG) {
							Log.e("CustomInputActivity",
									"On Accept handler failed");
						}
						String details = getApp().getStatusMessage();
						if (Flags.DEBUG) {
							Log.e("CustomInputActivity",
									"On Accept handler Error details "
											+ details);
						}

						Utils.showToast(CustomInputActivity.this,
								getResources().getString(
										R.string.order_failed_error));

					} catch (Exception ignored) {
					}
					break;
				case 2:
					try {

						if (Flags.DEBUG) {
							Log.e("CustomInputActivity",
									"On Accept handler forbiden");
						}

						// Refusal also clears the confirmed mark set in submitInput, so the order
						// can be submitted again.
						if (tempOrder != null) {
							tempOrder.setConfirmed(false);
						}
						Utils.showToast(CustomInputActivity.this,
								getResources().getString(
										R.string.order_insufficient_error));

					} catch (Exception ignored) {
					}
					break;
				case 3:
					try {

						if (Flags.DEBUG) {
							Log.e("CustomInputActivity",
									"On Accept handler gone");
						}
						// Result 3 means the order belongs to someone else, so it is removed from
						// the app's list of all orders, its display list and its notifications.
						getApp().removeOrderFromAll(orderId);
						getApp().removeOrderToShow(orderId);
						getApp().removeOrderNotification(orderId);
						Utils.showToast(
								CustomInputActivity.this, getResources().getString(
										R.string.order_taken_error));

					} catch (Exception ignored) {
					}
					break;
				default:

					break;
				}
				Log.e("On Accept handler","finish");
				// Every result code that gets past the early return ends here, clearing the
				// double-submit guard and closing the popup, including the failure cases.
				resetSubmitting();
				finish();
			}
		};

		// Stays null for input types other than 0 and 1, which skips the quick-button relabelling
		// below.
		OrderHolder tempOrder = null;

		setContentView(R.layout.input_layout);

		TextView tv = (TextView) findViewById(R.id.lateMsg);

		switch (inputType) {
		case 0:
			tempOrder = getApp().pendingOrders.get(orderId);
			if (tempOrder == null) {
				tempOrder = getApp().getOrderFromAll(orderId);
			}


			// Any exception here, such as a missing order or address, falls back to the prompt
			// without an address.
			try {
				tv.setText(getResources().getString(R.string.time_message)
								+ " "
								+ tempOrder.getFromAddress().getAddress()
								+ "?");
				tv.setVisibility(View.VISIBLE);
			} catch (Exception e) {

				tv.setText(getResources().getString(R.string.time_message_empty));

				tv.setVisibility(View.VISIBLE);
			}
			break;
		case 1:
			tempOrder = getApp().activeOrders.get(orderId);
			if (tempOrder == null) {
				// finish() does not end this method, so the code below still runs with a null
				// order and the catch shows the prompt without an address.
				finish();
			}

			try {

				tv.setText(getResources().getString(R.string.late_message) + " "
								+ tempOrder.getFromAddress().getAddress() + "?");

				tv.setVisibility(View.VISIBLE);
			} catch (Exception e) {

				tv.setText(getResources().getString(R.string.late_message_empty));

				tv.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;

		}

		// Quick buttons are relabelled for short trips: up to 1 km offers 1, 3 and 5 minutes, up
		// to 2 km offers 3, 5 and 7, and longer trips keep the labels from the layout. The tags
		// become Integers, which quickButtonClick turns back into text with toString.
		if (tempOrder != null && tempOrder.getDistanceKm() > 0) {

			Button b1 = (Button) findViewById(R.id.Button01);
			Button b2 = (Button) findViewById(R.id.Button02);
			Button b3 = (Button) findViewById(R.id.Button03);

			if (b1 != null && tempOrder.getDistanceKm() <= 1) {
				b1.setTag(1);
				b1.setText("1");

				b2.setTag(3);
				b2.setText("3");

				b3.setTag(5);
				b3.setText("5");

			} else if (b1 != null && tempOrder.getDistanceKm() <= 2) {

				b1.setTag(3);
				b1.setText("3");

				b2.setTag(5);
				b2.setText("5");

				b3.setTag(7);
				b3.setText("7");
			}
		}

		inputText = (EditText) findViewById(R.id.inputText);
		inputProgress = findViewById(R.id.pb_input);
		// Gray marks prefilled text; buttonClick and quickButtonClick switch it to black once the
		// driver types.
		inputText.setTextColor(Color.GRAY);

		inputText.setEllipsize(TextUtils.TruncateAt.END);
		inputText.setSingleLine(true);

		setupDialogViews();
		setupNavigationMenu();
		sizeDrawerWidth();

		// Restores the estimate saved in onSaveInstanceState, so a recreated activity shows the
		// hint without looking it up again.
		if (savedInstanceState != null && savedInstanceState.containsKey("estimatedMinutes"))
			minutes = savedInstanceState.getInt("estimatedMinutes");

		// minutes starts at -1, so on a fresh start the estimate is looked up from the order.
		if (minutes > 0) {
			inputText.setHint(getString(R.string.estimated_pickup_time, minutes));
			this.inputProgress.setVisibility(View.GONE);
		} else
			getEstimatedTimeInMinutes();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The progress dialog from submitInput is dismissed so it is not left on screen while the
		// activity is paused.
		if(progressDialog2 != null){
			try{
				if(progressDialog2.isShowing()){
					progressDialog2.dismiss();
					progressDialog2 = null;
				}
			} catch(Exception e){
				if(Flags.DEBUG){e.printStackTrace();}
				if(Flags.TRUE){
					FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 4");
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
		// Clears the reference onCreate set on the app object.
		getApp().mainActivityClass = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Back closes the drawer first, then the message overlay, and only then goes to
			// default handling, which may close the activity.
			if (!drawerView.isDrawerOpen(menuSv)) {
				if (messageLayout != null
						&& messageLayout.getVisibility() == View.VISIBLE) {
					onClickViewMessageConfirm();
					return true;
				}
				return super.onKeyDown(keyCode, event);
			} else {
				drawerView.closeDrawer(menuSv);
				return true;
			}
		}
		// The menu key toggles the drawer and is always consumed.
		case KeyEvent.KEYCODE_MENU: {
			if (!drawerView.isDrawerOpen(menuSv)) {
				drawerView.openDrawer(menuSv);
			} else {
				drawerView.closeDrawer(menuSv);
			}
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onMapClick(View view) {

		// Only the app's list of all orders is searched here, so the map does not open for an
		// order missing from it.
		OrderHolder tempOrder = getApp().getOrderFromAll(orderId);

		if (tempOrder != null) {

			startMapActivity(tempOrder);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateUnreadBadge();
		handleCrash("CustomInputActivity");
	}

	/**
	 * Quick buttons replace any typed text with their tag, so tapping "5" after typing "12" sends
	 * 5, and submit right away.
	 */
	public void quickButtonClick(View view) {

		inputText.setText("");
		inputText.setTextColor(getResources()
				.getColor(android.R.color.black));

		inputText.setText(inputText.getText().toString() + view.getTag().toString());
		if (inputText.getText().toString().trim().length() > 0) {
			inputProgress.setVisibility(View.GONE);
		}
		beginSubmit();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stores the estimate that onCreate reads back under the same key.
		savedInstanceState.putInt("estimatedMinutes", minutes);
	}

	/**
	 * Parses the entered minutes, falling back to 1 when it is not a number.
	 */
	private int parseAmount(String inputText) {
		// For example "07" gives 7, while "ab" or an empty string gives 1.
		try {
			return Integer.parseInt(inputText);
		} catch (Exception e) {
			return  1;
		}

	}

	private void logDebug(String msg) {
		if (Flags.DEBUG) {
			if (msg != null) {
				Log.e("CustomInputActivity", msg);
			}
		}
	}

	/**
	 * Reads the input type extra from the intent: 0 = arriving estimate,
	 * 1 = late notice.
	 *
	 * @return the input type
	 */
	private int getInputType() {
		int retval = 0;
		try {
			// A missing extra gives 0, so an intent without it is treated as an arrival estimate.
			retval = intent.getIntExtra("input_type", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Looks up the order in all orders, then pending, then active, and turns its ETA into the
	 * field hint and the minutes fallback. A late notice or a non-positive ETA leaves minutes at
	 * -1 and only hides the spinner.
	 */
	private void getEstimatedTimeInMinutes() {
		logDebug("getEstimatedTimeInMinutes()");
		OrderHolder tempOrder = getApp().getOrderFromAll(orderId);
		if (tempOrder == null) {
			tempOrder = getApp().pendingOrders.get(orderId);
			if (tempOrder != null) {
				logDebug("getEstimatedTimeInMinutes() order from reserved");
			}
		}
		else {
			logDebug("getEstimatedTimeInMinutes() order from orders");
		}
		if (tempOrder == null) {
			tempOrder = getApp().activeOrders.get(orderId);
			if (tempOrder != null) {
				logDebug("getEstimatedTimeInMinutes() order from acceptedOrders");
			}
		}
		if (tempOrder != null) {
			int durationInMinutesRoundedToPickup = tempOrder.getEtaMinutes();
			if (inputType == 1 || durationInMinutesRoundedToPickup <= 0) {
				if (this.inputProgress != null) {
					this.inputProgress.setVisibility(View.GONE);
				}
				return;
			}
			logDebug("getEstimatedTimeInMinutes() already have durationInMinutesRoundedToPickup="
					+ durationInMinutesRoundedToPickup);
			// minutes is set even when the hint below is cleared or marked as not usable, so
			// submitting with an empty field still sends this ETA.
			minutes = durationInMinutesRoundedToPickup;
			if (this.inputProgress != null) {
				this.inputProgress.setVisibility(View.GONE);
			}
			// Near pickup the ETA is shown plainly; otherwise the hint also says how old the
			// estimate is.
			if (tempOrder.isNearPickup()) {
				if (inputText == null) {
					return;
				}
				inputText.setHint(getString(R.string.estimated_pickup_time, durationInMinutesRoundedToPickup));
			} else {
				Long lastRecalcTime = tempOrder.getAcceptedAt();
				if (lastRecalcTime != null) {
					// minutes since the estimate was last recalculated
					int diff = (int) Math.ceil((System.currentTimeMillis() - lastRecalcTime) / 1000.0 / 60.0);
					if (inputText != null) {
						inputText.setHint(getString(R.string.estimated_pickup_time_not_usable, durationInMinutesRoundedToPickup, diff));
					}
					return;
				}
				if (inputText == null) {
					return;
				}
				inputText.setHint("");
			}
		} else {
			if (this.inputProgress != null) {
				this.inputProgress.setVisibility(View.GONE);
			}
		}
	}

	private void updateUnreadBadge() {
		RelativeLayout t2Msg = findViewById(R.id.rl_nd_messages_unread_count);
		TextView t2Tv = findViewById(R.id.tv_nd_messages_unread_count);
		if(t2Msg != null && t2Tv != null) {
			// Counts above nine are shown as "9+": 3 shows "3", 12 shows "9+", and 0 hides the
			// badge.
			int unread = MyApplication.getInstance().getUnreadMessageCount();
			int show = View.GONE;
			if(unread > 0) {
				StringBuilder sb = new StringBuilder();
				if(unread > 9) {
					sb.append("9+");
				}
				else {
					sb.append(unread);
				}
				t2Tv.setText(sb.toString());
				show = View.VISIBLE;
			}
			t2Msg.setVisibility(show);
		}
	}

	private ProgressBar inputProgress;
	private EditText inputText;
	private String orderId;
	private HackyDrawerLayout drawerView;
	private Intent intent;
	private int inputType;
	private View menuSv;
	/**
	 * -1 means no estimate; only positive values count as a usable fallback in submitInput and
	 * resHandler.
	 */
	private int minutes = -1;

	private boolean clearOnFirstInput = true;
	private Handler resHandler;
	/**
	 * Double-submit guard, set by beginSubmit and cleared by resetSubmitting.
	 */
	private boolean submitting = false;
	private ProgressDialog progressDialog2;

	/**
	 * Returns true only when the drawer was open and has been asked to close.
	 */
	private boolean closeDrawerIfOpen() {
		if (drawerView.isDrawerOpen(menuSv)) {
			drawerView.closeDrawer(menuSv);
			return true;
		}
		return false;
	}

	private void setupNavigationMenu() {
		drawerView = findViewById(R.id.dl_nd);
		menuSv = findViewById(R.id.sv_nd);
		findViewById(R.id.rl_nd_message).setOnClickListener(this);
		RelativeLayout rlSyncLogs = findViewById(R.id.rl_nd_messages);
		rlSyncLogs.setOnClickListener(this);
		View vSyncLogs = findViewById(R.id.v_nd_messages);
		rlSyncLogs.setVisibility(View.VISIBLE);
		vSyncLogs.setVisibility(View.VISIBLE);
		updateUnreadBadge();
		findViewById(R.id.rl_nd_settings).setOnClickListener(this);
		RelativeLayout rlInformation = findViewById(R.id.rl_nd_information);
		rlInformation.setOnClickListener(this);
		rlInformation.setVisibility(View.VISIBLE);
		findViewById(R.id.v_nd_information).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_nd_collegues).setOnClickListener(this);
		findViewById(R.id.rl_nd_status).setOnClickListener(this);
		findViewById(R.id.rl_nd_quit).setOnClickListener(this);
	}

	private void sizeDrawerWidth() {
		// Set the width of the drawer as percentage of the screen, with min
		// width of 240 dp
		try {

			DisplayMetrics metricsB = getResources().getDisplayMetrics();

			// width in pixels
			int widthB = metricsB.widthPixels;

			// The drawer is 30% of the screen width but at least 240 dp: a screen 1080 px wide
			// gives 324 px, which loses to 480 px when 240 dp is 480 px at density 2.
			int drawerWidth = (int) (widthB * 0.3);
			int minDrawerWidth = ScreenMetrics.getInstance(this).dpToPx(240);

			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this
					.findViewById(R.id.ll_nd).getLayoutParams();
			if (drawerWidth <= minDrawerWidth) {
				params.width = minDrawerWidth;
			} else {
				params.width = drawerWidth;
			}
			this.findViewById(R.id.ll_nd).setLayoutParams(params);

		} catch (Exception ignored) {
		}
	}

	private void setupDialogViews() {
		messageLayout = findViewById(R.id.rl_v_m);
		messageScroll = findViewById(R.id.sv_v_m);
		messageTitle = findViewById(R.id.tv_v_m_title);
		messageBody = findViewById(R.id.tv_v_m_message);
		messageBody.setAutoLinkMask(-1);
		try {
			messageBody.setMovementMethod(new TextLinkMovementMethod());
		} catch (Exception ignored) {}
		messageFooter = findViewById(R.id.tv_v_m_confirm);
		messageFooter.setOnClickListener(this);
	}

	/**
	 * Synchronized with resetSubmitting so taps that follow each other quickly start only one
	 * submission. Every exit from submitInput and the end of resHandler must clear the flag, or
	 * the keypad stops submitting.
	 */
	private synchronized void beginSubmit() {
		if(submitting) {
			return;
		}
		submitting = true;
		submitInput();
	}

	private synchronized void resetSubmitting() {
		submitting = false;
	}

	private void submitInput() {
		boolean isOnline = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						"isAvailable", true);
		// The offline report goes through statusHandler with arg1 0 and does not stop the
		// submission.
		if (!isOnline) {
			Message som = new Message();
			som.arg1 = 0;
			statusHandler.sendMessage(som);
		}
		// Without typed text the estimate is sent, and if there is none the submission stops
		// quietly.
		int sendVal = minutes;
		if(inputText.getText().toString().trim().length() > 0) {
			// Values above 100, such as "150", are rejected with a toast; text that is not a
			// number parses to 1 and passes.
			if(parseAmount(inputText.getText().toString().trim()) > 100) {
				try {
					Utils.showToast(this, getResources().getString(R.string.input_too_long_error));
				} catch(Exception ignored) {}
				resetSubmitting();
				return;
			}
			sendVal = parseAmount(inputText.getText().toString().trim());
		}
		else {
			if(minutes <= 0) {
				resetSubmitting();
				return;
			}
		}
		OrderHolder tempOrder = null;
		inputType = getInputType();
		if (inputType == 0) {
			tempOrder = getApp().pendingOrders.get(orderId);
			if (tempOrder == null) {
				tempOrder = getApp().getOrderFromAll(orderId);
			}
			if (tempOrder != null) {
				// Marks the order as being accepted; resHandler clears the mark again for results
				// 1 and 2.
				tempOrder.setConfirmed(true);
			}
		} else if (inputType == 1) {
			tempOrder = getApp().activeOrders.get(orderId);
		}
		if (tempOrder != null) {
			try {
				// A finishing activity cannot host a dialog, so the progress dialog is skipped
				// then and the submission still goes ahead.
				if (!this.isFinishing()) {
					progressDialog2 = ProgressDialog.show(this, "",
							getResources().getString(R.string.progress_message), true);
				}
			} catch (Exception ignored) {}
			// Values are copied into final locals for the worker thread; the order id comes from
			// the order object, not from the intent.
			final String orderId = tempOrder.getOrderId();
			final Boolean delayed = tempOrder.isReminderStarted();
			final int amountCopy = sendVal;
			logDebug("submitInput() accept order != null => true");

			new Thread() {
				public void run() {
					try {
						ApiClient2 api = new ApiClient2(getApp());

						logDebug("submitInput() accept thread on type=" + inputType);
						int result;
						if (inputType == 0) {
							// An order whose reminder has started is reported as delayed rather
							// than plain arriving.
							if (!delayed) {
								result = api.postOrderStatusUpdate(orderId, "Arriving",
										amountCopy, "", null, null, CustomInputActivity.this);
							} else {
								result = api.postOrderStatusUpdate(orderId, "DelayedArriving",
										amountCopy, "", null, null, CustomInputActivity.this);
							}
							logDebug("submitInput() accept thread PostSuccess after=" + result);
						} else if (inputType == 1) {
							if (orderId != null) {
								result = api.postOrderStatusUpdate(orderId, "Late", amountCopy, "",
										null, null, CustomInputActivity.this);
							} else {
								// Code 1 is resHandler's failure case, used when there is nothing
								// to send.
								result = 1;
							}
						} else {
							result = 1;
						}

						if (progressDialog2 != null) {
							try {
								if (progressDialog2.isShowing()) {
									progressDialog2.dismiss();
									progressDialog2 = null;
								}
							} catch(Exception e) {
								if(Flags.DEBUG){e.printStackTrace();}
								if(Flags.TRUE){
									FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 5");
									FirebaseCrashlytics.getInstance().recordException(e);
								}
							}
						}

						// The result code goes to resHandler on the UI thread, which finishes the
						// activity.
						Message som = new Message();
						som.arg1 = result;
						resHandler.sendMessage(som);

					} catch (Exception e) {
						if(Flags.DEBUG){e.printStackTrace();}
						if (progressDialog2 != null) {
							try {
								if (progressDialog2.isShowing()) {
									progressDialog2.dismiss();
									progressDialog2 = null;
								}
							} catch(Exception e2) {
								if(Flags.DEBUG){e2.printStackTrace();}
								if(Flags.TRUE){
									FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 6");
									FirebaseCrashlytics.getInstance().recordException(e2);
								}
							}
						}
						if(Flags.TRUE){
							FirebaseCrashlytics.getInstance().log("submitInput thread crash");
							FirebaseCrashlytics.getInstance().recordException(e);
						}
						// Any exception in the request is reported to resHandler as failure code
						// 1.
						Message som = new Message();
						som.arg1 = 1;
						resHandler.sendMessage(som);
					}
				}
			}.start();
		}
		else {
			// With no order found, the driver is told it was taken and the popup closes; the guard
			// is not cleared because the activity is finishing.
			logDebug("submitInput() accept order != null => false");
			try {
				Utils.showToast(this, getResources().getString(R.string.order_taken_error));
			} catch(Exception ignored) {}
			finish();
		}
	}

	private void acceptOrder(int input) {

		try {

			Log.e("On Accept", "start");
			OrderHolder tempOrder = getApp().pendingOrders.get(orderId);

			// When the pending order is activated, its reminder timer is cancelled.
			if (tempOrder != null && getApp().activatePendingOrder(orderId, true)) {
				if (tempOrder.getReminderTimer() != null) {
					tempOrder.getReminderTimer().cancel();
				}
			}

			getApp().activateOrder(orderId);

			// The timeout is applied to the current order when at most one order is active,
			// otherwise to the next order, which need not be the order entered here.
			if (getApp().getActiveOrdersCount() <= 1) {
				tempOrder = getApp().getCurrentOrder();
			} else {
				tempOrder = getApp().getNextOrder();
			}

			getApp().setOrderTimeout(input, tempOrder.getOrderId());

			// A new timer is created from the app's stored progress for that order, and the trip
			// status is set to pickup.
			tempOrder.setProfile(new OrderTimer(getApp().getOrderProgress(tempOrder.getOrderId()), 1L,
					this, tempOrder.getOrderId()));

			tempOrder.setSessionRef(TripStatus.Pickup);

		} catch (Exception e) {
			if(Flags.TRUE){
				FirebaseCrashlytics.getInstance().log("timeout ar cancel on accept");
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			e.printStackTrace();

		}
	}

	/**
	 * Applies a late notice to an active order: the new minutes become its timeout, and its
	 * existing timer, if any, is restarted and stored back on the order.
	 */
	private void acceptLateOrder(int input) {
		try {

			OrderHolder tempOrder = getApp().activeOrders.get(orderId);

			if (tempOrder != null) {
				getApp().setOrderTimeout(input, tempOrder.getOrderId());

				OrderTimer timer = tempOrder.getProfile();

				if (timer != null) {

					timer = timer.restart(getApp().getOrderProgress(tempOrder.getOrderId()), 1L);

					// The countdown is shown only when this order is the app's current order.
					if (orderId.equals(getApp().getCurrentOrderKey())) {
						timer.setShowTime(true);
					}

					timer.started = true;

					// restart returns a timer object, so it is stored back on the order before
					// being started.
					tempOrder.setProfile(timer);

					timer.start();

				}

			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Applies the saved locale to the base context before the activity loads resources, so
		// strings come out in the chosen language.
		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
	}

}
