/*
 * Drives the pickup step of a trip: showUi lays out the pickup table and runs the per-order
 * countdowns, and start reports arrival to the server on a worker thread. The worker's integer
 * result goes to messageHandler. On success it switches the status to Waiting, swaps in the
 * arrived table and starts a wait clock. On failure it shows a toast and, for a dropped order,
 * broadcasts cancellation. The wait clock is a Runnable that reposts itself every second on
 * timerHandler until the status leaves Waiting.
 */
package com.gardezo.taxiplex.drivers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.util.Utils;
import com.gardezo.taxiplex.drivers.voice.VoiceFilesManager;

public class PickupState extends StateController {

	/**
	 * Elapsed-realtime stamp taken when arrival is confirmed; the wait clock measures from it.
	 */
	private long waitStartMillis = 0;
	private Handler timerHandler = new Handler();
	long elapsedMillis = 0;

	/**
	 * Looks up the wait text view on every run and stops rescheduling itself as soon as the trip
	 * status is anything but Waiting.
	 */
	private Runnable timerTask = new Runnable() {

		@Override
		public void run() {
			
			TextView timeTxt = (TextView)((Activity)context).findViewById(R.id.timeWaitTxt);
			
			if(app.getCurrentOrderState() != TripStatus.Waiting) {
				timerHandler.removeCallbacks(timerTask);
			}
			else {

				// elapsedRealtime keeps advancing in deep sleep, so time spent with the device
				// asleep is counted in the wait.
				elapsedMillis = SystemClock.elapsedRealtime() - waitStartMillis;
			    // For example, 65000 ms elapsed gives 65 s, shown as 1:05.
			    int seconds = (int) (elapsedMillis / 1000);
			    int minutes = seconds / 60;
			    seconds = seconds % 60;
			    long mSec = elapsedMillis % 1000;
			    
			    if(timeTxt != null)
			    	timeTxt.setText(String.format("%d:%02d", minutes, seconds));
			            
			    timerHandler.postDelayed(this, 1000);
			}
		  }
		};
	
	public PickupState(Context context,
			MyApplication app) {
		super(context, app);
	}
	
	private void cancelVoiceDownload(String order) {
		VoiceFilesManager.Companion.getInstance().cancelDownload(order);
	}

	@Override
	public void start() {
		// Created without a looper argument, so it binds to the thread calling start; the worker
		// thread sends its result here, so the view changes run on that thread.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) 
			{
				// The text held in the status message is read once and cleared, so a server message
				// is shown for this response only.
				String message = app.getStatusMessage();
				app.setStatusMessage(null);
				
				// arg1 holds the code returned by postOrderStatusUpdate: 0 moves to Waiting, 2 and
				// 3 show their own messages, and any other value shows the generic failure text.
				switch(msg.arg1) {

				case 0:
					Log.e("Response OK", "State + " + app.getCurrentOrderState().toString() + " Next state: Waiting");
					// The status must be Waiting before timerTask is posted below, or its first
					// run would remove itself.
					app.setCurrentOrderStatus(TripStatus.Waiting);
					TableLayout tableLayout = (TableLayout)((Activity)context).findViewById(R.id.pickupTable);
					tableLayout.setVisibility(View.GONE);
					TableLayout tl = (TableLayout)((Activity)context).findViewById(R.id.arrivedTable);
					tl.setVisibility(View.VISIBLE);
					
					String caption = "";
					Button b = null;
					
					b = (Button)((Activity)context).findViewById(R.id.infoButton_waiting);
					caption = ((Activity)context).getResources().getString(R.string.next_info_caption).toString(); 
	
					if(b != null) {
						b.setText(caption + " " + app.activeOrders.size());
					}
					
					
					TextView arrivedAddressText = (TextView)((Activity)context).findViewById(R.id.arrivedAddressText);
					OrderHolder order = null;
					
					// The arrived address view is hidden if the order lookup throws.
					try {
						order = app.getCurrentOrder();
						arrivedAddressText.setText(app.getCurrentOrder().getAddressLabel());
						arrivedAddressText.setVisibility(View.VISIBLE);
					}
					catch(Exception exc) {
						exc.printStackTrace();
						arrivedAddressText.setVisibility(View.GONE);
					}
					
					if(order != null) {
						
						// The order's pickup countdown is cancelled and hidden because the wait
						// clock now uses the screen; started is cleared so a later showUi would
						// start it again.
						OrderTimer orderTimer = order.getProfile();
						
						if(orderTimer != null){
							
							orderTimer.cancel();
							orderTimer.started = false;
							orderTimer.setShowTime(false);
						}
						
					}
					
					waitStartMillis = SystemClock.elapsedRealtime();
					timerHandler.postDelayed(timerTask, 0);
					
					Intent intent = new Intent("state_completed");
					context.sendBroadcast(intent);

					break;
				case 2: { // Order insufficient
					// Server text takes precedence; when it is empty, the built-in
					// insufficient-order text is shown.
					int length = message.length();
					try {
						String text;
						if(length != 0) {
								Utils.showToast(context, message);
						}
						else {
							text = context.getResources().getString(R.string.order_insufficient_error);
							Utils.showToast(context, text);
						}
						
					}
					catch(Exception exc) {
					}
					
					break;
				}
					
				case 3: {
					int length = message.length();
					try {
						if(length != 0) {
							Utils.showToast(context, message);
						}
						else {
							Utils.showToast(context, context.getResources().getString(R.string.order_dropped));
						}
					}
					catch(Exception exc) {
					}
					
					// A dropped order sends a general cancel broadcast and then, if an order is
					// still current, a timeout broadcast with its id and notification 0; its voice
					// download is also stopped.
					Intent cancel = new Intent("ACTION_ORDER_CANCEL");
					context.sendBroadcast(cancel);
					
					OrderHolder activeOrder = app.getCurrentOrder();
					
					
					
					if(activeOrder != null) {
						Intent timeout = new Intent("ACTION_ORDER_TIMEOUT");
						timeout.putExtra("key", activeOrder.getOrderId());
						timeout.putExtra("notification", 0);
						context.sendBroadcast(timeout);
						
						cancelVoiceDownload(activeOrder.getOrderId());
					}
					
					break;
				}
				case 1:
				default: {
					int length = message.length();
					try {
						if(length != 0) {
							Utils.showToast(context, message);
						}
						else {
							Utils.showToast(context, context.getResources().getString(R.string.state_change_failed));
						}
					}
					catch(Exception e) {}
					break;
				}
				}
				
				// markDone runs for every result code, clearing busy and starting the one-second
				// cool-down.
				super.handleMessage(msg);
	        	markDone();
			}
		};
		
		try {
			progressDialog = ProgressDialog.show(context, "", context.getResources()
					.getString(R.string.progress_message), true);
		} catch (Exception e) {
		}
		
		Thread t = new Thread() {
		    public void run() {
		        
		    	OrderHolder order = app.getCurrentOrder();
		    	
		    	ApiClient2 apiClient = new ApiClient2(app);
		    	
				Refreshable refreshable = null;
				
				// The Refreshable given to the API client comes from the activity field first,
				// then from the context, and stays null if neither implements it.
				if(activity != null && activity instanceof Refreshable) {
					refreshable = (Refreshable)activity;
				}
				else if(context != null && context instanceof Refreshable) {
					refreshable = (Refreshable)context;
				}
		    	
		    	int result = apiClient.postOrderStatusUpdate(order.getOrderId(), "Arrived", 0, "", null, null, refreshable);
		    	Message msg = new Message();
		    	
		    	msg.arg1 = result;
		    	
				// The dialog is closed before the result is handed to the handler.
				if (progressDialog != null) {
					try {
						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception e) {
						if (Flags.DEBUG)
							e.printStackTrace();
						if (Flags.TRUE) {
							 FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 14");
					         FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
				}
				
				messageHandler.sendMessage(msg);

		     }   
		};
		
		t.start();
		
	}

	@Override
	public void showUi() {

		LinearLayout lv = (LinearLayout)((Activity)context).findViewById(R.id.stubList);
    	lv.setVisibility(View.GONE);
    	lv.setVerticalGravity(Gravity.BOTTOM);
    	
    	lv.setVisibility(View.VISIBLE);
    	
		// The pickup table is shown and the arrived and destination tables hidden, the reverse of
		// what a successful arrival sets.
		TableLayout tableLayout = (TableLayout)((Activity)context).findViewById(R.id.pickupTable);
		
		tableLayout.setVisibility(View.VISIBLE);
		
		TableLayout tl = (TableLayout)((Activity)context).findViewById(R.id.arrivedTable);
		tl.setVisibility(View.GONE);							
		
		TableLayout ds = (TableLayout)((Activity)context).findViewById(R.id.destinationTable);
		ds.setVisibility(View.GONE);	
		
		Button readyButton = null;
		
		readyButton = (Button)((Activity)context).findViewById(R.id.infoButton);

		String caption = "";
		caption = ((Activity)context).getResources().getString(R.string.next_info_caption).toString(); 

		if(readyButton != null) {
			readyButton.setText(caption + " " + app.activeOrders.size());
		}
		
		TextView pickupAddressText = (TextView)((Activity)context).findViewById(R.id.pickupAddressText);
		
		try {
			pickupAddressText.setText(app.getCurrentOrder().getAddressLabel());
			pickupAddressText.setVisibility(View.VISIBLE);
		}
		catch(Exception exc) {
			exc.printStackTrace();
			pickupAddressText.setVisibility(View.GONE);
			
		}
		
		// If the current order has no countdown, one is built from the app's stored progress for
		// that order; otherwise its existing timer is rebound to this screen's time view.
		TextView timeView = (TextView)((Activity)context).findViewById(R.id.timeTxt);
		OrderTimer timer = null;
		OrderHolder currentOrder = app.getCurrentOrder();
		
		if(currentOrder != null)
			timer = currentOrder.getProfile();
		
		if(timer == null && app.getActiveOrdersCount() > 0) {
			try {
				
				long progress = 0;
				progress = app.getOrderProgress(currentOrder.getOrderId());
				currentOrder.setProfile(new OrderTimer(progress, 1 , context, timeView, currentOrder.getOrderId()));
				timer = currentOrder.getProfile();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {

			try {
				timer.setTimeView(timeView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		
		// A timer that is not yet visible is started, unless already started, and made the visible
		// one, so repeated showUi calls leave a running visible timer alone.
		if(!timer.isShowTime()) {

			if(!timer.started) {
				timer.start();
				timer.started = true;
			}
			
			timer.setShowTime(true);
			
		}
		
		
		// The next order's countdown also runs, with showTime false; it shares the time view but
		// does not write to it until it is made visible.
		OrderHolder nextOrder = app.getNextOrder();
		
		if(nextOrder != null) {

			timer = nextOrder.getProfile();

			if(timer == null) {
				nextOrder.setProfile(timer = new OrderTimer(app.getOrderProgress(nextOrder.getOrderId()), 1 , context, timeView, nextOrder.getOrderId()));
			}
			else {
				timer.setTimeView(timeView);
			}

			if(timer != null) {
				
				if(!timer.started) {
					timer.start();
					timer.started = true;
				}
				
				timer.setShowTime(false);
			}
		}
	}
	
	
	@Override
	public void cancelCurrent(int tableId) {
		// The table id argument is ignored; pickup always removes the pickup table.
		super.cancelCurrent(R.id.pickupTable);
	}

	@Override
	public void openInput() {
		super.openInput();
	}

}
