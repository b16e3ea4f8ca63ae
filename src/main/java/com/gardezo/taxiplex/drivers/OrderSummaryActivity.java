/*
 * Shows the end-of-ride price summary in one of two modes: a keypad where the driver types the
 * price as cents, or a form whose up/down buttons nudge the price while held. onCreate takes the
 * order id and reference price from the intent or the saved state. It stamps the ride end time on
 * the stored calculations and fills in distance and idle time. An accepted price is stored through
 * setExtraCost and returned by finishWithResult. Held buttons run a Handler loop: startRepeat
 * posts repeatRunnable, which calls updatePriceStep and reposts itself with a shrinking delay
 * until stopRepeat resets it.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.taximetergp.service.TGPService;
import com.gardezo.taxiplex.drivers.taxometer.TaxometerService;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.ServerTime;
import com.gardezo.taxiplex.drivers.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class OrderSummaryActivity extends MainActivity implements View.OnClickListener {

	/**
	 * Typed digits read as cents, so "1250" means 12.50; buttonClick caps it at seven digits.
	 */
	String inputDigits = "";
	private boolean showWithKeyboard;
	private TextView priceText;
	/**
	 * The first keypad press clears the gray prefilled price before any digit is shown.
	 */
	private boolean freshEntry = true;
	private String currencyCode;

	/**
	 * Signed amount added on each tick by updatePriceStep; the touch listeners set it to +0.01 or
	 * -0.01.
	 */
	double repeatStep = 0;
	/**
	 * Milliseconds between ticks. The value 300 also tells startRepeat that no loop is running.
	 */
	private int repeatDelay = 300;
	private Handler repeatHandler = new Handler();
	private String orderId = null;
	private boolean priceRequired;
	/**
	 * Reference price that typed keypad prices are checked against.
	 */
	private double calculatedPrice;
	/**
	 * A value of -1 means no server total was passed.
	 */
	private double priceTotalByServer;

	private Button upButton;
	private Button downButton;
	
	private HackyDrawerLayout drawerLayout;
	private View scrollView;

	/**
	 * Shows the unread message count, capped as "9+" (for example, 14 unread shows "9+"). Does
	 * nothing if the current layout lacks the badge views.
	 */
	private void updateUnreadBadge() {
		RelativeLayout unreadMessagesLayout = (RelativeLayout) findViewById(R.id.rl_nd_messages_unread_count);
		TextView tvUnreadMessagesCount = (TextView) findViewById(R.id.tv_nd_messages_unread_count);

		if (unreadMessagesLayout == null || tvUnreadMessagesCount == null) {
			return;
		}

		int unreadMessagesCount = MyApplication.getInstance().getUnreadMessageCount();
		if (unreadMessagesCount > 0) {
			final StringBuilder builder = new StringBuilder();

			if (unreadMessagesCount > 9) {
				builder.append("9+");
			} else {
				builder.append(unreadMessagesCount);
			}

			tvUnreadMessagesCount.setText(builder.toString());
			unreadMessagesLayout.setVisibility(View.VISIBLE);
		} else {
			unreadMessagesLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes the stored GP and non-GP calculations for this order, falling back to the current
	 * order key when orderId is empty. Each removal swallows its own exception, so a failure in
	 * the first still lets the second run.
	 */
	private void persistPrice() {
		String baseOrderId = null;
		if(this.orderId != null && this.orderId.length() > 0){
			baseOrderId = this.orderId;
		}else{
			baseOrderId = MyApplication.getInstance().getCurrentOrderKey();
		}
		
		if(baseOrderId != null && baseOrderId.length() > 0){
			try{
				MyApplication.getInstance().removeGpCalculations(baseOrderId);
			}catch(Exception ex){}
			try{
				MyApplication.getInstance().removeNoGpCalculations(baseOrderId);
			}catch(Exception ex){}
		}
	}

	/**
	 * Returns true only when it actually closed the drawer, so onKeyDown can consume the back
	 * press.
	 */
	private boolean closeDrawer() {
		if (drawerLayout.isDrawerOpen(scrollView)) {
			drawerLayout.closeDrawer(scrollView);
			return true;
		}

		return false;
	}

	/**
	 * Sends the launching intent back with show=false and RESULT_OK, then closes.
	 */
	private void finishWithResult() {
		Intent intent = getIntent();
		intent.putExtra("show", false);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Turns the cents string into a price, for example "705" gives 7.05. Returns 0 when the string
	 * is empty or unparsable.
	 */
	private Double getInputPrice() {
		Double numericPrice = 0.0d;

		if (inputDigits.length() > 0) {
			try {
				numericPrice = Double.parseDouble(inputDigits) / 100d;
			} catch (NumberFormatException ex) {
			}
		}

		return numericPrice;
	}

	/**
	 * Binds the drawer and routes its rows to onClick. It must run after setContentView, because
	 * it looks the views up in the inflated layout.
	 */
	private void initDrawerMenu() {
		drawerLayout = (HackyDrawerLayout) findViewById(R.id.dl_nd);
		scrollView = findViewById(R.id.sv_nd);

		((RelativeLayout) findViewById(R.id.rl_nd_message)).setOnClickListener(this);

		RelativeLayout messagesLayout = (RelativeLayout) findViewById(R.id.rl_nd_messages);
		messagesLayout.setOnClickListener(this);
		View messagesDivider = findViewById(R.id.v_nd_messages);
		messagesLayout.setVisibility(View.VISIBLE);
		messagesDivider.setVisibility(View.VISIBLE);
		updateUnreadBadge();

		((RelativeLayout) findViewById(R.id.rl_nd_settings)).setOnClickListener(this);

		RelativeLayout infoLayout = (RelativeLayout) findViewById(R.id.rl_nd_information);
		infoLayout.setOnClickListener(this);
		infoLayout.setVisibility(View.VISIBLE);

		View infoDivider = findViewById(R.id.v_nd_information);
		infoDivider.setVisibility(View.VISIBLE);

		((RelativeLayout) findViewById(R.id.rl_nd_collegues)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.rl_nd_status)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.rl_nd_quit)).setOnClickListener(this);
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context in the saved locale so that resources resolve in that language.
		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
	}

	/**
	 * Keypad handler selected by the view tag: "b" deletes the last digit, "e" confirms, and any
	 * other tag is appended as a digit. After each press the price text is redrawn from
	 * inputDigits.
	 */
	public void buttonClick(View clicked) {
		DecimalFormatSymbols symbolsOfLocale = new DecimalFormatSymbols();
		symbolsOfLocale.setDecimalSeparator('.');
		DecimalFormat formatter = new DecimalFormat("0.00", symbolsOfLocale);
		boolean isValid = true;

		if (freshEntry) {
			priceText.setText("");
			freshEntry = false;
		}

		priceText.setTextColor(Color.BLACK);

		if (clicked.getTag().toString().equals("b")) { // backspace last digit
			if (inputDigits.length() <= 1)
				inputDigits = "";
			else
				inputDigits = inputDigits.substring(0, inputDigits.length() - 1);
		} else if (clicked.getTag().toString().equals("e")) { // confirm
			Double numericPrice = 0d;

			if (inputDigits.length() > 0) {
				try {
					numericPrice = Double.parseDouble(inputDigits) / 100d;
				} catch (NumberFormatException ex) {
					numericPrice = 0d;
				}
			}

			// When a price is required, a zero entry is cleared and rejected with a toast.
			if (this.priceRequired && numericPrice <= 0d) {
				inputDigits = "";
				Utils.showToast(this, getString(R.string.input_price_is_required));
			} else {
				if (inputDigits.length() > 0) {
					if (calculatedPrice > 0d) {
						try {
							numericPrice = Double.parseDouble(inputDigits) / 100d;

							// Accepts the entry within ±5% of calculatedPrice. For 20.00 the range
							// is 19.00–21.00, so 18.50 opens the confirm dialog instead.
							if (numericPrice < calculatedPrice * 0.95d
									|| numericPrice > calculatedPrice * 1.05d) {
								isValid = false;
							}
						}
						catch (Exception ex) {

						}
					}
				}

				if (isValid) {
					getApp().setExtraCost(numericPrice);
					finishWithResult();
				} else {
					showConfirmDialog();
				}
			}

		} else { // append to the current line
			// At most seven digits, that is 99999.99.
			if (inputDigits.length() > 6) {
				return;
			}

			// A leading zero is ignored, so pressing "0" on an empty entry leaves it empty.
			if (inputDigits.length() > 0 || clicked.getTag().toString().compareTo("0") != 0) {
				inputDigits = inputDigits + clicked.getTag().toString();
			}
		}

		if (inputDigits.length() > 0) {
			Double numericPrice = Double.parseDouble(inputDigits) / 100d;
			priceText.setText(formatter.format(numericPrice) + " " + currencyCode);
		} else {
			priceText.setText(formatter.format(0) + " " + currencyCode);
		}
	}

	/**
	 * One tick of a held up/down button. Each tick shortens the delay by 30 ms while it is above
	 * 50: 300, 270, … 60, 30, after which it stays at 30. The step is added to the current
	 * extraCost, so the price keeps changing while the button is held.
	 */
	public void updatePriceStep() {
		if (repeatDelay > 50)
			repeatDelay -= 30;

		DecimalFormatSymbols symbolsOfLocale = new DecimalFormatSymbols();
		symbolsOfLocale.setDecimalSeparator('.');
		DecimalFormat formatter = new DecimalFormat("0.00", symbolsOfLocale);

		double basePrice = getApp().getExtraCost();
		// When extraCost is zero or below (for example after stepping down past zero), the base is
		// rebuilt: first the fee_m preference, stored as raw long bits, then the rate's minimum
		// price if one is set.
		if (basePrice <= 0) {
			basePrice = Double.longBitsToDouble(preferences.getLong("fee_m", 0));
			double calculatedTaxometerPrice;
			if(getApp().isPlayServicesAvailable()){
				if(orderId != null && orderId.length() > 0){
					if (getApp().getGpCalculations(orderId).getRate()!=null&&getApp().getGpCalculations(orderId).getRate().getPriceMin()!=null) 
						basePrice = getApp().getGpCalculations(orderId).getRate().getPriceMin();
					calculatedTaxometerPrice = getApp().getGpCalculations(orderId).calculatePrice(false, false);
				}else{
					if (getApp().getCurrentGpCalculations().getRate()!=null&&getApp().getCurrentGpCalculations().getRate().getPriceMin()!=null) 
						basePrice = getApp().getCurrentGpCalculations().getRate().getPriceMin();
					calculatedTaxometerPrice = getApp().getCurrentGpCalculations().calculatePrice(false, false);
				}
			}else{
				if(orderId != null && orderId.length() > 0){
					if (getApp().getNoGpCalculations(orderId).getRate()!=null&&getApp().getNoGpCalculations(orderId).getRate().getPriceMin()!=null) 
						basePrice = getApp().getNoGpCalculations(orderId).getRate().getPriceMin();
					calculatedTaxometerPrice = getApp().getNoGpCalculations(orderId).calculatePrice(false, false);
				}else{
					if (getApp().getCurrentNoGpCalculations().getRate()!=null&&getApp().getCurrentNoGpCalculations().getRate().getPriceMin()!=null) 
						basePrice = getApp().getCurrentNoGpCalculations().getRate().getPriceMin();
					calculatedTaxometerPrice = getApp().getCurrentNoGpCalculations().calculatePrice(false, false);
				}				
			}
			// The meter price replaces the base unless it is lower, so the base is never below the
			// minimum.
			if(!(calculatedTaxometerPrice < basePrice))
				basePrice = calculatedTaxometerPrice;
		}
		
		if (repeatStep != 0) {
			Double finalPrice = basePrice + repeatStep;
			getApp().setExtraCost(finalPrice);
			priceText.setText(formatter.format(finalPrice) + " " + currencyCode);
		}
	 }
	 
	 /**
	  * Posts only when repeatDelay is 300, meaning no loop is active. The first tick lowers the
	  * delay, so a second ACTION_DOWN cannot start a second loop.
	  */
	 public void startRepeat() {
		 if (repeatDelay == 300) {
			 repeatHandler.post(repeatRunnable);
		 }
	 }

	@Override
	public void onClick(View view) {
		// Each drawer row closes the drawer before navigating. The message footer confirms the
		// open message.
		switch (view.getId()) {
			case R.id.rl_nd_message: {
				closeDrawer();
				openMessageActivity();
				break;
			}
			case R.id.rl_nd_messages: {
				closeDrawer();
				openMessagesActivity();
				break;
			}
			case R.id.rl_nd_settings: {
				closeDrawer();
				openSettingsActivity();
				break;
			}
			case R.id.rl_nd_information: {
				closeDrawer();
				openInformationActivity();
				break;
			}
			case R.id.rl_nd_collegues: {
				closeDrawer();
				openDriversMap();
				break;
			}
			case R.id.rl_nd_status: {
				closeDrawer();
				toggleAvailability();
				break;
			}
			case R.id.rl_nd_quit: {
				closeDrawer();
				showQuitDialog();
				break;
			}
			case R.id.tv_v_m_confirm: {
				onClickViewMessageConfirm();
			} break;
		}
	}

	@SuppressLint({ "ClickableViewAccessibility", "SourceLockedOrientationActivity" })
	@Override
	public void onCreate(Bundle savedState) {
		super.setCurrentActivity(this);

		super.onCreate(savedState);

		// On first launch the values come from the intent extras; on recreation they come from the
		// saved bundle. Both sources use the same defaults.
		if (savedState == null) {
			if (getIntent() != null && getIntent().getExtras() != null) {
				showWithKeyboard = getIntent().getBooleanExtra("showWithKeyboard", true);
				calculatedPrice = getIntent().getDoubleExtra("calculatedPrice", 0d);
				priceTotalByServer = getIntent().getDoubleExtra("priceTotalByServer", -1d);
				orderId = getIntent().getStringExtra("orderId");
			} else {
				showWithKeyboard = true;
				calculatedPrice = 0d;
				priceTotalByServer = -1d;
				orderId = null;
			}
		} else {
			showWithKeyboard = savedState.getBoolean("showWithKeyboard", true);
			calculatedPrice = savedState.getDouble("calculatedPrice", 0d);
			priceTotalByServer = savedState.getDouble("priceTotalByServer", -1d);
			orderId = savedState.getString("orderId");
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		currencyCode = sp.getString("CurrencyCode", "EUR");
		this.priceRequired = sp.getBoolean("priceRequired", false);

		boolean showPricePreFill = sp.getBoolean("showPricePreFill", true);

		TaxometerService.markStopped();
		TGPService.resumeAllCalculations();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int showMeter = settings.getInt("ShowMeter", 0);
        int showMeterExtended = settings.getInt("showMeterExtended", 0);
		OrderHolder orderHolder;
		
        // A server total, when present, overrides the reference price. Otherwise the current
        // order's getDistance value is used, but only when that order's id matches orderId.
        if(priceTotalByServer >= 0){
        	calculatedPrice = priceTotalByServer;
        }else {
        	orderHolder = MyApplication.getInstance().getCurrentOrder();
        	if(orderHolder != null && orderHolder.getOrderId() != null && orderHolder.getOrderId().equals(this.orderId)){
        		Double price = orderHolder.getDistance();
        		if(price != null){
        			calculatedPrice = price;
        		}
        	}
        }

		double initialPrice;
        // If prefill is disabled and the keypad is shown, the entry starts at 0.
        if(!showPricePreFill && showWithKeyboard){
        	initialPrice = 0d;
        } else {
        	initialPrice = calculatedPrice;
        }
		
		if (showMeter == 4) { // step meter, round to 50 cents, don't allow
								// manual change
			initialPrice = Math.round(initialPrice / 0.5d) * 0.5d;
			getApp().setExtraCost(initialPrice); // round to 50 cents
		}
		
		if (initialPrice <= 0d) { // price is 0.00 -- fall back
										// to keyboard mode
			showWithKeyboard = true;
		}

		// Keypad mode resets extraCost to 0, so only a confirmed entry sets it.
		if (showWithKeyboard) { // default final summary screen with keyboard
			getApp().setExtraCost(0d);
			setContentView(R.layout.summary_withkeyboard);
			priceText = (TextView) findViewById(R.id.priceText);
			priceText.setTextColor(Color.GRAY);
			priceText.setEllipsize(TextUtils.TruncateAt.END);
			priceText.setSingleLine(true);
		} else { // simple summary form now with valid calculated price
			// Summary mode stores the initial price so that updatePriceStep steps from it.
			getApp().setExtraCost(initialPrice);
			setContentView(R.layout.summary);
			
			TextView downtimeCaption = (TextView) findViewById(R.id.tripDowntimeCaption);
			if (downtimeCaption != null && (showMeter == 4 || showMeterExtended == 11)) { 
				downtimeCaption.setText(getString(R.string.trip_time_caption)); 
			}
			
			priceText = (TextView) findViewById(R.id.priceText);
			upButton = (Button) findViewById(R.id.upButton);

			// Press starts the loop with +0.01. Release or cancel stops it.
			upButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						repeatStep = 0.01d;
						startRepeat();
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						stopRepeat();
						return true;
					} else {
						return false;
					}
				}
			});

			downButton = (Button) findViewById(R.id.downButton);

			downButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						repeatStep = -0.01d;
						startRepeat();
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						stopRepeat();
						return true;
					} else {
						return false;
					}
				}
			});
			
			// In step-meter mode, or when a price is required, the price cannot be adjusted by
			// hand.
			if(showMeter == 4 || priceRequired) {
				downButton.setVisibility(View.GONE);
				upButton.setVisibility(View.GONE);
			}
		}

		// Set here and cleared again in onPause.
		getApp().mainActivityClass = this.getClass();
		ServerTime time = ServerTime.getInstance();
		long dateNow = time.getCurrentTime();
		// The end time is stamped only while it is still 0, so recreating the activity does not
		// move it. GP calculations are stamped only when Play Services is available; non-GP
		// calculations are always stamped.
		if(getApp().isPlayServicesAvailable()){
			if(orderId != null && orderId.length() > 0){
				if(getApp().getGpCalculations(orderId).getPaidRideEnd() == 0) {
					getApp().getGpCalculations(orderId).setPaidRideEnd(dateNow);
					getApp().saveGpCalculations(orderId);
				}
			}else{
				if(getApp().getCurrentGpCalculations().getPaidRideEnd() == 0){
					getApp().getCurrentGpCalculations().setPaidRideEnd(dateNow);
					getApp().saveCurrentGpCalculations();
				}							
			}
		}
		if(orderId != null && orderId.length() > 0){
			if(getApp().getNoGpCalculations(orderId).getPaidRideEnd() == 0){
				getApp().getNoGpCalculations(orderId).setPaidRideEnd(dateNow);
				getApp().saveNoGpCalculations(orderId);
			}
		}else{
			if(getApp().getCurrentNoGpCalculations().getPaidRideEnd() == 0){
				getApp().getCurrentNoGpCalculations().setPaidRideEnd(dateNow);
				getApp().saveCurrentNoGpCalculations();
			}		
		}

		DecimalFormatSymbols symbolsOfLocale = new DecimalFormatSymbols();
		symbolsOfLocale.setDecimalSeparator('.');
		DecimalFormat formatter = new DecimalFormat("0.00", symbolsOfLocale);

		priceText.setText(formatter.format(initialPrice) + " " + currencyCode);

		SimpleDateFormat sdf = new SimpleDateFormat("HH : mm : ss");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+3"));

		TextView tripDistanceText = (TextView) findViewById(R.id.tripDistanceText);
		if(getApp().isPlayServicesAvailable()){
			if(orderId != null && orderId.length() > 0){
				// Distance in meters is shown in km with two decimals, for example 12500 shows
				// "12.50 Km".
				tripDistanceText.setText(new StringBuilder().append(formatter.format(getApp().getGpCalculations(orderId).getDistanceTotal() / 1000f)).append(" Km").toString());
			}else{
				tripDistanceText.setText(new StringBuilder().append(formatter.format(getApp().getCurrentGpCalculations().getDistanceTotal() / 1000f)).append(" Km").toString());
			}	
		}else{
			if(orderId != null && orderId.length() > 0){
				tripDistanceText.setText(new StringBuilder().append(formatter.format(getApp().getNoGpCalculations(orderId).getDistanceTotal() / 1000f)).append(" Km").toString());
			}else{
				tripDistanceText.setText(new StringBuilder().append(formatter.format(getApp().getCurrentNoGpCalculations().getDistanceTotal() / 1000f)).append(" Km").toString());
			}
		}
		
		long idleDuration;
		
		if(getApp().isPlayServicesAvailable()){
			if(orderId != null && orderId.length() > 0){
				idleDuration = getApp().getGpCalculations(orderId).getIdleTime();
			}else{
				idleDuration = getApp().getCurrentGpCalculations().getIdleTime();
			}		
		}else{
			if(orderId != null && orderId.length() > 0){
				idleDuration = getApp().getNoGpCalculations(orderId).getIdleTime();
			}else{
				idleDuration = getApp().getCurrentNoGpCalculations().getIdleTime();
			}		
		}		
		// Splits the idle time in milliseconds; hours are taken modulo 24. For example, 3,725,000
		// ms gives 1 h, 2 min and 5 s. The hours part is omitted when it is 0.
		long diffHrs = (idleDuration / (1000 * 60 * 60)) % 24;
		long diffMin = (idleDuration % (1000 * 60 * 60)) / (1000 * 60);
		long diffSec = (idleDuration % (1000 * 60)) / 1000;

		final TextView tripDowntimeText = (TextView) findViewById(R.id.tripDowntimeText);
		tripDowntimeText.setText((diffHrs > 0 ? new StringBuilder().append(diffHrs).append(" h. ")
				: new StringBuilder()).append(diffMin).append(" min. ").append(diffSec).append(" s.").toString());
		
		// These run last because they need the layout chosen above.
		initDialogViews();
		initDrawerMenu();
		adjustDrawerWidth();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the drawer, then dismisses an open message, and only otherwise falls
		// through to the default handling. Menu toggles the drawer.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (closeDrawer())
				return true;

			if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
				onClickViewMessageConfirm();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!drawerLayout.isDrawerOpen(scrollView))
				drawerLayout.openDrawer(scrollView);
			else
				drawerLayout.closeDrawer(scrollView);

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Removes this order's calculations and closes without setting a result.
	 */
	public void onOk(View clicked) {
		persistPrice();
		finish();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cleared so the application no longer refers to this activity while it is paused.
		getApp().mainActivityClass = null;

		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
					// The dialog is cleared only when it was showing.
					dialog = null;
				}
			} catch (Exception ex) {
				if (Flags.DEBUG)
					ex.printStackTrace();

				if (Flags.TRUE) {
					FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, " + 25);
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			}

		}
	}

	@Override
	public void onDestroy() {
		// Removes pending ticks so that the runnable cannot run after the activity is destroyed.
		stopRepeat();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		updateUnreadBadge();
		handleCrash("OrderSummaryActivity");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the same four values that onCreate restores.
		outState.putBoolean("showWithKeyboard", showWithKeyboard);
		outState.putDouble("calculatedPrice", calculatedPrice);
		outState.putDouble("priceTotalByServer", priceTotalByServer);
		outState.putString("orderId", orderId);
	}

	/**
	 * Asks the driver to confirm a typed price outside the ±5% range. OK stores it and finishes,
	 * while cancel keeps the screen open. If building or showing the dialog throws, the price is
	 * accepted directly.
	 */
	private void showConfirmDialog() {
		DecimalFormatSymbols symbolsOfLocale = new DecimalFormatSymbols();
		symbolsOfLocale.setDecimalSeparator('.');
		DecimalFormat formatter = new DecimalFormat("0.00", symbolsOfLocale);

		try {
			ContextThemeWrapper currentDialog;
			// Uses the Material dialog theme on API 21 and later, and the older dialog theme below
			// that.
			if (Build.VERSION.SDK_INT >= 21) {
				currentDialog = new ContextThemeWrapper(this,
						android.R.style.Theme_Material_Dialog);
			} else {
				currentDialog = new ContextThemeWrapper(this,
						android.R.style.Theme_Dialog);
			}

			final AlertDialog confirmDialog = new AlertDialog.Builder(currentDialog)//
					.setIcon(android.R.drawable.ic_dialog_alert)//
					.setTitle(R.string.confirm_input_price)//
					.setMessage(formatter.format(getInputPrice()) + " " + currencyCode)//
					.setPositiveButton(R.string.confirm_input_price_ok, new Dialog.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							getApp().setExtraCost(getInputPrice());
							finishWithResult();
						}
					}).setNegativeButton(R.string.confirm_input_price_cancel, null).create();

			confirmDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				// The buttons are fetched in onShow, after the dialog has created them, and are
				// enlarged to 26sp with the minimum sizes from the dimension resources.
				@Override
				public void onShow(DialogInterface shownDialog) {
					int minHeight, minWidth;

					final int DEFAULT_FONT_SIZE = 26;

					minHeight = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
					minWidth = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);

					Button yesButton = confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					yesButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_FONT_SIZE);
					yesButton.setMinHeight(minHeight);
					yesButton.setMinWidth(minWidth);

					Button noButton = confirmDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					noButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_FONT_SIZE);
					noButton.setMinHeight(minHeight);
					noButton.setMinWidth(minWidth);
				}
			});

			confirmDialog.show();

		} catch (Exception ex) {
			getApp().setExtraCost(getInputPrice());
			finishWithResult();
		}
	}

	/**
	 * Sets the drawer width to the larger of 30% of the screen width and 240dp. For example, on a
	 * 1920 px screen at density 2, 576 px beats 480 px. Any failure leaves the width unchanged.
	 */
	private void adjustDrawerWidth() {
	    int screenWidth;
	    int focWidth;
	    int minDrawerWidth;
	    
	    try {
	        screenWidth = getResources().getDisplayMetrics().widthPixels;
	        focWidth = (int) (screenWidth * 0.3);

	        minDrawerWidth = ScreenMetrics.getInstance(this).dpToPx(240);

	        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();

	        if (focWidth > minDrawerWidth)
	            params.width = focWidth;
	        else
	            params.width = minDrawerWidth;

	        findViewById(R.id.ll_nd).setLayoutParams(params);
	    } catch (Exception ex) {
	    }
	}

	/**
	 * Binds the message overlay views kept by the parent class. Footer clicks reach onClick as
	 * tv_v_m_confirm.
	 */
	private void initDialogViews() {
	    messageLayout = (RelativeLayout) findViewById(R.id.rl_v_m);
		messageScroll = (ScrollView) findViewById(R.id.sv_v_m);
	    messageTitle = (TextView) findViewById(R.id.tv_v_m_title);
		messageBody = (TextView) findViewById(R.id.tv_v_m_message);
	    // A mask with every bit set turns on every auto-link type.
	    messageBody.setAutoLinkMask(-1);

	    try {
			messageBody.setMovementMethod(new TextLinkMovementMethod());
	    } catch (Exception ex) {
	    }
	    
	    messageFooter = (TextView) findViewById(R.id.tv_v_m_confirm);
	    messageFooter.setOnClickListener(this);
	}

	/**
	 * Cancels pending ticks and resets the delay to 300, which lets startRepeat post again.
	 */
	public void stopRepeat() {
		repeatHandler.removeCallbacks(repeatRunnable);
		repeatDelay = 300;
	}

	/**
	 * Runs one step, then reposts itself with the current, shrinking delay.
	 */
	private Runnable repeatRunnable = new Runnable() {
		@Override
		public void run() {
			updatePriceStep();
			repeatHandler.postDelayed(repeatRunnable, repeatDelay);
		}
	};
	
}
