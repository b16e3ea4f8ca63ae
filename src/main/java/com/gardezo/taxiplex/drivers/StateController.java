/*
 * Holds the shared plumbing of trip-step controllers. Subclasses implement start to send a request
 * and showUi to lay out their table, then report completion with markDone, which also broadcasts
 * ACTION_STATE_CHANGED locally. cancelCurrent drops the current order and stops its timer and
 * calculations. It then moves the screen to the next order's pickup or, with no orders left, to
 * the Empty status, and stops the metering services. Views are found by casting context to
 * Activity, so controllers need an Activity context.
 */
package com.gardezo.taxiplex.drivers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.taximetergp.service.TGPService;
import com.gardezo.taxiplex.drivers.taxometer.TaxometerService;

/**
 * Base for trip steps. tryStart runs start once, and busy plus a one-second cool-down block
 * repeats until markDone.
 */
public abstract class StateController {

	/**
	 * Starts at 0, so the first tryStart passes the cool-down check.
	 */
	private long lastActionTime;
	protected MyApplication app;
	protected Context context;
	protected Handler messageHandler;
	protected ProgressDialog progressDialog;
	private boolean busy = false;
	protected Activity activity;

	
	public StateController(Context context_, MyApplication app_) {
		lastActionTime = 0;
		app = app_;
		context = context_;
	}
	
	/**
	 * A call while busy, or within 1000 ms of the last markDone, is dropped rather than queued;
	 * for example, a tap 600 ms after markDone does nothing.
	 */
	public synchronized void tryStart() {
		long elapsed = System.currentTimeMillis() - lastActionTime;
		
		if(busy) {
			return;
		}

		if(elapsed > 1000) {
			busy = true;
			start();
		}
	}
	
	public abstract void start();

	public abstract void showUi();
	
	public void cancelCurrent(int tableId) {
		
		// This replaces the start handler, so a request thread that sends its result later
		// reaches this one, which only dismisses the dialog.
		messageHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) 
			{
								
				if(progressDialog != null) {
					try {
						if(progressDialog.isShowing()) {
							progressDialog.dismiss();
							progressDialog = null;
						}
					} catch (Exception e) {
						if(Flags.DEBUG)
							e.printStackTrace();
						
						if(Flags.TRUE) {
							 FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 27");
					         FirebaseCrashlytics.getInstance().recordException(e);
						}
					}
				}
				
			}
			
		};
		
		TableLayout tableLayout = (TableLayout)((Activity)context).findViewById(tableId);
		if(tableLayout != null)
			tableLayout.setVisibility(View.GONE);
		
		
		OrderHolder order = app.getCurrentOrder();
		OrderTimer orderTimer = null;
		
		if(order != null)
			orderTimer = order.getProfile();
		
		// Cancelling keeps the removed order's timer from reaching onFinish; started is cleared to
		// match.
		if(orderTimer != null){
			
			orderTimer.cancel();
			orderTimer.started = false;
		}
		
		Log.e("Cancel active", "Remove Current");
		
		// Each removal has its own try, so a failure in one does not skip the other or the order
		// removal.
		try {
			MyApplication.getInstance().removeGpCalculations(app.getCurrentOrderKey());
		}
		catch(Exception exc) {
		}
		
		try {
			MyApplication.getInstance().removeNoGpCalculations(app.getCurrentOrderKey());
		}
		catch(Exception exc) {
		}
		
		app.removeActiveOrder(app.getCurrentOrderKey());
		
        String nextCaddress = "";
		
		// getCurrentOrder now returns the order the app makes current after the removal; its
		// countdown is made visible and its address is carried to the destination text.
		if(app.getActiveOrdersCount() > 0) {
			tableLayout = (TableLayout)((Activity)context).findViewById(R.id.pickupTable);
			tableLayout.setVisibility(View.VISIBLE);
			app.setCurrentOrderStatus(TripStatus.Pickup);
			
			OrderHolder nextOrder = app.getCurrentOrder();
			if(nextOrder != null) {
				OrderTimer timer = nextOrder.getProfile();
				if(timer  != null)
					timer.setShowTime(true);
			}
			
			if(nextOrder != null)
				nextCaddress = nextOrder.getAddressLabel();
			
			
		}
		else {
			
			TextView dest = (TextView)((Activity)context).findViewById(R.id.destinationAddressText);
			if(dest != null)
				dest.setVisibility(View.GONE);
			
			app.setCurrentOrderStatus(TripStatus.Empty);
			Log.e("Cancel active", "Set state empty");
			
			// With the last order gone, calculations are resumed and both metering services
			// stopped; failures only print in debug builds.
			try {
				TGPService.resumeAllCalculations();
				context.stopService(new Intent(context, TGPService.class));
				TaxometerService.markStopped();
				context.stopService(new Intent(context, TaxometerService.class));
				
			} catch (Exception e) {
				if(Flags.DEBUG)
					e.printStackTrace();
			}
			
		}
		
		
		// Set in both branches, so with no orders left the text is cleared to an empty string.
		TextView dest = (TextView)((Activity)context).findViewById(R.id.destinationAddressText);
		if(dest != null)
				dest.setText(nextCaddress);
		
	}

	/**
	 * Uses the same extras as OrderTimer.onFinish, but keyed by the current order key and launched
	 * from the Activity context.
	 */
	public void openInput() {

		Intent intent = new Intent(context, CustomInputActivity.class);
		intent.putExtra("input_type", 1);
		intent.putExtra("order", app.getCurrentOrderKey());
		((Activity)context).startActivity(intent);
	}
	
	/**
	 * Clears busy without touching lastActionTime, unlike markDone, so no new cool-down starts.
	 */
	protected synchronized void resetBusy() {
		busy = false;
	}
	
	protected synchronized void markDone() {

        busy = false;
        lastActionTime = System.currentTimeMillis();
        
        try {
        	// Broadcast failures are ignored; busy and the timestamp are already updated by then.
        	androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("ACTION_STATE_CHANGED"));
        } catch (Exception e) {
		}
	}
}
