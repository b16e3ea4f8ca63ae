/*
 * Moves a trip from Waiting to Destination. start() shows a progress dialog, and a worker thread
 * posts "Carrying" for the current order through ApiClient2. The worker dismisses the dialog and
 * passes the response code to messageHandler. On success the handler switches the app state and
 * rate, swaps the arrived table for the destination table, broadcasts state_completed and clears
 * the route. It also seeds any missing trip-calculation times with server time, and markDone()
 * follows every outcome. showUi() draws the arrived screen and starts the next order's timer.
 */
package com.gardezo.taxiplex.drivers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.containers.Rate;
import com.gardezo.taxiplex.drivers.flags.AppFlags;
import com.gardezo.taxiplex.drivers.records.helpers.RateStore;
import com.gardezo.taxiplex.drivers.util.ServerTime;
import com.gardezo.taxiplex.drivers.util.Utils;
import com.gardezo.taxiplex.drivers.voice.VoiceFilesManager;

/**
 * State for the Waiting trip status. start posts "Carrying" on a background thread, and the
 * handler applies the result code. 0 moves to Destination, 2 and 3 show errors (3 also cancels the
 * order), and any other code shows a generic failure.
 */
public class WaitingOrderState extends StateController {
	private static final String TAG = "r";

	public WaitingOrderState(Context c, MyApplication app) {
		super(c, app);
	}

	/**
	 * Called when the server drops the order, so no voice files keep downloading for it.
	 */
	private void cancelVoiceDownload(String tripUuid) {
		VoiceFilesManager.Companion.getInstance().cancelDownload(tripUuid);
	}

	@Override
	public void start() {
		// Handler() with no looper binds to the thread that calls start(), so start() must run on
		// a looper thread, normally the UI thread, for the view changes below.
		this.messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The server's response text arrives through the status-message field. It is read
				// and then cleared so it can't leak into a later message. No text reads as "", so
				// each branch then shows its own message.
				final String responseMessage = WaitingOrderState.this.app
						.getStatusMessage();
				WaitingOrderState.this.app.setStatusMessage(null);
				switch (msg.arg1) {
				case 0: {
					Log.e("Response OK",
							"State + "
									+ WaitingOrderState.this.app
											.getCurrentOrderState().toString()
									+ " Next state: Destination");
					WaitingOrderState.this.app
							.setCurrentOrderStatus(TripStatus.Destination);

					// A rate stashed in currentRate by an earlier pass is restored and cleared
					// before the passenger check can stash one again.
					if (WaitingOrderState.this.app.currentRate != null) {
						WaitingOrderState.this.app.setSelectedRate(
								WaitingOrderState.this.app.currentRate);
						WaitingOrderState.this.app.currentRate = null;
					}

					// With more than 4 passengers, a rate with the same night and country flags
					// and the third flag set replaces the selected one. For example, 5 passengers
					// at a night rate switch to the matching night rate, and the old rate is kept
					// in currentRate.
					if (WaitingOrderState.this.app.getCurrentOrder() != null
							&& WaitingOrderState.this.app
									.getCurrentOrder().getPassengers() > 4) {
						final Rate oldRate = WaitingOrderState.this.app.getSelectedRate();
						final Rate newRate = WaitingOrderState.this.app.findRateByFlags(
								oldRate.isNight(), oldRate.isCountry(), true);
						if (newRate != null) {
							WaitingOrderState.this.app.currentRate = oldRate;
							WaitingOrderState.this.app.setSelectedRate(
									newRate);
						}
					}

					final OrderHolder currentOrder = WaitingOrderState.this.app.getCurrentOrder();
					if (currentOrder != null) {
						// A rate saved for this order id is applied last, so it overrides both
						// choices above.
						Rate savedRate = RateStore.getInstance().getRate(currentOrder.getOrderId());
						if (savedRate != null){
							if (AppFlags.enabled){
								Log.e(TAG, "Setting saved rate for orderId=" + currentOrder.getOrderId() + "; rate=" + savedRate.toString());
							}
							
							WaitingOrderState.this.app.setSelectedRate(savedRate);							
						}
					}

					((TableLayout) ((Activity) WaitingOrderState.this.context)
							.findViewById(R.id.arrivedTable))
							.setVisibility(View.GONE);
					((TableLayout) ((Activity) WaitingOrderState.this.context)
							.findViewById(R.id.destinationTable))
							.setVisibility(View.VISIBLE);

					// If the order or its label cannot be read, the exception is caught and the
					// address line is hidden.
					final TextView destinationAddressText = ((TextView) ((Activity) WaitingOrderState.this.context)
							.findViewById(R.id.destinationAddressText));
					try {
						destinationAddressText
								.setText(WaitingOrderState.this.app
										.getCurrentOrder()
										.getAddressLabel());
						destinationAddressText.setVisibility(View.VISIBLE);
					} catch (final Exception e) {
						e.printStackTrace();
						destinationAddressText.setVisibility(View.GONE);
					}

					final Intent resultIntent = new Intent(
							"state_completed");
					WaitingOrderState.this.context
							.sendBroadcast(resultIntent);

					// Route points are cleared so the Destination leg records only its own track.
					WaitingOrderState.this.app.resetRoutePoints();

					final long now = ServerTime.getInstance().getCurrentTime();

					// The Play Services calculations are touched only when Play Services is
					// available. If either the fix time or the event time is 0,
					// markDestinationReached(now) runs, each time still 0 becomes now, and the set
					// is saved. With fix time 5000 and event time 0, only the event time is
					// filled.
					if (WaitingOrderState.this.app.isPlayServicesAvailable()) {
						if (WaitingOrderState.this.app
								.getCurrentGpCalculations().getLastFixTime() == 0
								|| WaitingOrderState.this.app
										.getCurrentGpCalculations()
										.getLastEventTime() == 0) {
							WaitingOrderState.this.app
									.getCurrentGpCalculations()
									.markDestinationReached(now);
							if (WaitingOrderState.this.app
									.getCurrentGpCalculations().getLastFixTime() == 0) {
								WaitingOrderState.this.app
										.getCurrentGpCalculations()
										.setLastFixTime(now);
							}

							if (WaitingOrderState.this.app
									.getCurrentGpCalculations().getLastEventTime() == 0) {
								WaitingOrderState.this.app
										.getCurrentGpCalculations()
										.setLastEventTime(now);
							}

							WaitingOrderState.this.app
									.saveCurrentGpCalculations();
						}
					}

					// The non-Play-Services calculations get the same seeding on every success.
					if (WaitingOrderState.this.app
							.getCurrentNoGpCalculations().getLastFixTime() == 0
							|| WaitingOrderState.this.app
									.getCurrentNoGpCalculations().getLastEventTime() == 0) {
						WaitingOrderState.this.app
								.getCurrentNoGpCalculations()
								.markDestinationReached(now);
						if (WaitingOrderState.this.app
								.getCurrentNoGpCalculations().getLastFixTime() == 0) {
							WaitingOrderState.this.app
									.getCurrentNoGpCalculations()
									.setLastFixTime(now);
						}

						if (WaitingOrderState.this.app
								.getCurrentNoGpCalculations().getLastEventTime() == 0) {
							WaitingOrderState.this.app
									.getCurrentNoGpCalculations()
									.setLastEventTime(now);
						}

						WaitingOrderState.this.app.saveCurrentNoGpCalculations();
					}

					break;
				}
				case 2:
					try {
						// If the status message was null, length() throws and the catch swallows
						// it, so no toast appears; the same holds in the two branches below.
						if (responseMessage.length() != 0) {
							Utils.showToast(
									WaitingOrderState.this.context,
									responseMessage);
						} else {
							Utils.showToast(
									WaitingOrderState.this.context,
									WaitingOrderState.this.context
											.getResources()
											.getString(
													R.string.order_insufficient_error));
						}
					} catch (final Exception e) {
					}
					break;
				case 3:
					try {
						if (responseMessage.length() != 0) {
							Utils.showToast(
									WaitingOrderState.this.context,
									responseMessage);
						} else {
							Utils.showToast(
									WaitingOrderState.this.context,
									WaitingOrderState.this.context
											.getResources().getString(
													R.string.order_dropped));
						}
					} catch (final Exception e) {
					}

					// A dropped order broadcasts a general cancel, then a timeout naming the order
					// id with notification 0, and stops its voice download.
					final Intent resultIntent1 = new Intent(
							"ACTION_ORDER_CANCEL");
					WaitingOrderState.this.context
							.sendBroadcast(resultIntent1);
					OrderHolder currentOrder = WaitingOrderState.this.app.getCurrentOrder();
					if (currentOrder != null) {
						final Intent cancelOrderIntent = new Intent(
								"ACTION_ORDER_TIMEOUT");
						cancelOrderIntent.putExtra("key",
								currentOrder.getOrderId());
						cancelOrderIntent.putExtra("notification", 0);
						WaitingOrderState.this.context
								.sendBroadcast(cancelOrderIntent);
						cancelVoiceDownload(currentOrder.getOrderId());
					}

					break;
				default:
					try {
						if (responseMessage.length() != 0) {
							Utils.showToast(
									WaitingOrderState.this.context,
									responseMessage);
						} else {
							Utils.showToast(
									WaitingOrderState.this.context,
									WaitingOrderState.this.context
											.getResources()
											.getString(
													R.string.state_change_failed));
						}
					} catch (final Exception e) {
					}

					break;
				}
				super.handleMessage(msg);
				// Runs after every response code, so the state is finished whether or not the
				// transition succeeded.
				WaitingOrderState.this.markDone();
			}
		};

		try {
			// If the dialog cannot be shown, progressDialog stays unset and the worker skips the
			// dismissal.
			this.progressDialog = ProgressDialog.show(this.context,
					"",
					this.context.getResources().getString(
							R.string.progress_message), true);
		} catch (final Exception e) {
			// Give up dialog
		}

		new Thread() {
			@Override
			public void run() {
				final OrderHolder order = WaitingOrderState.this.app
						.getCurrentOrder();
				final ApiClient2 ac = new ApiClient2(
						WaitingOrderState.this.app);

				Refreshable refreshable = null;
				// The activity is preferred over the context as the Refreshable handed to the API
				// call; if neither implements it, null is passed.
				if (null != WaitingOrderState.this.activity && WaitingOrderState.this.activity instanceof Refreshable){
					refreshable = (Refreshable)WaitingOrderState.this.activity;
				} else if (null != WaitingOrderState.this.context && WaitingOrderState.this.context instanceof Refreshable) {
					refreshable = (Refreshable)WaitingOrderState.this.context;
				}

				final int responseCode = ac.postOrderStatusUpdate(order.getOrderId(), "Carrying",
						0, "", null, null, refreshable);
				final Message msg = new Message();
				msg.arg1 = responseCode;

				// The dialog is closed before the message is sent, so the handler does its screen
				// updates after dismissal. Dismissal failures are recorded in Crashlytics when
				// Flags.TRUE is set.
				if (WaitingOrderState.this.progressDialog != null) {
					try {
						if (WaitingOrderState.this.progressDialog.isShowing()) {
							WaitingOrderState.this.progressDialog.dismiss();
							WaitingOrderState.this.progressDialog = null;
						}
					} catch (final Exception e) {
						if (Flags.DEBUG) {
							e.printStackTrace();
						}
						if (Flags.TRUE) {
							FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 29");
						    FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
				}
				WaitingOrderState.this.messageHandler.sendMessage(msg);
			}
		}.start();

	}

	@Override
	public void showUi() {
		// The header is hidden, given bottom gravity and shown again in one call.
		final LinearLayout mainHeader = (LinearLayout) ((Activity) this.context)
				.findViewById(R.id.stubList);
		mainHeader.setVisibility(View.GONE);
		mainHeader.setVerticalGravity(Gravity.BOTTOM);
		mainHeader.setVisibility(View.VISIBLE);

		((TableLayout) ((Activity) this.context)
				.findViewById(R.id.pickupTable)).setVisibility(View.GONE);
		((TableLayout) ((Activity) this.context)
				.findViewById(R.id.arrivedTable)).setVisibility(View.VISIBLE);
		((TableLayout) ((Activity) this.context)
				.findViewById(R.id.destinationTable)).setVisibility(View.GONE);

		// The caption ends with the number of active orders, for example "<caption> 3"; the button
		// may be absent from the layout, hence the null check.
		final Button infoButton = (Button) ((Activity) this.context)
				.findViewById(R.id.infoButton_waiting);
		final String caption = ((Activity) this.context).getResources()
				.getString(R.string.next_info_caption);
		if (infoButton != null) {
			infoButton.setText(caption + " " + this.app.activeOrders.size());
		}

		final TextView pickupAddressText = ((TextView) ((Activity) this.context)
				.findViewById(R.id.arrivedAddressText));
		try {
			pickupAddressText.setText(this.app.getCurrentOrder()
					.getAddressLabel());
			pickupAddressText.setVisibility(View.VISIBLE);
		} catch (final Exception e) {
			e.printStackTrace();
			pickupAddressText.setVisibility(View.GONE);
		}

		// area for OrderTimer logic
		final OrderHolder order = this.app.getNextOrder();
		if (order != null) {
			final OrderTimer currentOrderTimer = order.getProfile();
			if (currentOrderTimer != null) {
				if (!currentOrderTimer.started) {
					currentOrderTimer.start();
					currentOrderTimer.started = true;
					currentOrderTimer.setShowTime(false);
				}
			}
		}
	}

	@Override
	public void cancelCurrent(int reasonId) {
		// reasonId is ignored; the parent always receives the arrived table's id.
		super.cancelCurrent(R.id.arrivedTable);
	}
}
