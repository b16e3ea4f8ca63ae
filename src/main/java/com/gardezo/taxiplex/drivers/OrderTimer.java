/*
 * Counts down an order's time limit, optionally writing the remaining minutes and seconds into a
 * bound TextView, and on expiry opens CustomInputActivity for that order with input type 1. The
 * view is only written while showTime is set, so several timers can share one view and only the
 * shown one updates it. The public started flag is kept by callers, not by this class, so they can
 * avoid starting a timer twice.
 */
package com.gardezo.taxiplex.drivers;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.widget.TextView;

public class OrderTimer extends CountDownTimer {
	
	private Context context;
	private TextView timeView;
	private String order;
	private boolean showTime; 
	
	public boolean started;
	
	public OrderTimer(long millisInFuture, long countDownInterval, Context context_, TextView timeView_, String order_) {
		this(millisInFuture, countDownInterval, context_, order_);
		setTimeView(timeView_);
	}

	public OrderTimer(long millisInFuture, long countDownInterval, Context context_, String order_) {
		super(millisInFuture, countDownInterval);
		context = context_;
		order = order_;
	}
	
	/**
	 * Cancels this timer and returns a new, unstarted one for the same context, order and view;
	 * its showTime and started are false, so the caller must start it and set them again.
	 */
	public OrderTimer restart(long millisInFuture, long countDownInterval)
	{
		this.cancel();
		OrderTimer retVal = new OrderTimer(millisInFuture, countDownInterval, context, order);
		retVal.setTimeView(getTimeView());
	
		return retVal;
	}
	
	public TextView getTimeView() {
		return timeView;
	}

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public void setTimeView(TextView timeView) {
		this.timeView = timeView;
	}

	@Override
	public void onFinish() {
		
		if(showTime && getTimeView() != null)
			getTimeView().setText(String.format("%d:%02d", 0, 0));

		Intent intent = new Intent (context, CustomInputActivity.class);
    	intent.putExtra("order", order);
    	intent.putExtra("input_type", 1);
    	
		// Starting an activity from a non-Activity context throws without FLAG_ACTIVITY_NEW_TASK,
		// so the launch is retried with that flag.
		try {
        	context.startActivity(intent);
        }
        catch(Exception exc) {
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	context.startActivity(intent);
        }

	}

	@Override
	public void onTick(long millisUntilFinished) {
	    // For example, 125000 ms left gives 125 s, shown as 2:05.
	    int seconds = (int) (millisUntilFinished / 1000);
	    int minutes = seconds / 60;
	    seconds = seconds % 60;
	    int mSec = (int) millisUntilFinished / 1000;
	    
	    if(showTime && getTimeView()!=null)
	    	getTimeView().setText(String.format("%d:%02d", minutes, seconds));
	            
	}

}
