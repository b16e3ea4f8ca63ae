/*
 * Runs the driver's main landscape screen: a list of orders to show, a connection status header
 * over a tinted background image, a side drawer menu, a message panel, and the controls that move
 * the current trip through Pickup, Waiting and Destination. Trip state, orders, rates and the two
 * fare calculators live in the shared application object, reached through getApp() and
 * MyApplication.getInstance(); MainActivity.currentState performs the actual state changes. Fares
 * are metered by TGPService when Play Services are available and by TaxometerService in every
 * case. launchTaximeter starts or keeps both meters, and stopTaximeter stamps the ride end and
 * stops both. onCreate binds views and registers a local list-refresh receiver that lasts until
 * onDestroy, while onResume registers a system receiver for status, state and meter broadcasts
 * that onPause removes again.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.adapters.OrderListAdapter;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.containers.Rate;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.flags.AppFlags;
import com.gardezo.taxiplex.drivers.forbidden.ForbiddenAppService;
import com.gardezo.taxiplex.drivers.records.database.LogStore;
import com.gardezo.taxiplex.drivers.records.helpers.IdleSpeedStore;
import com.gardezo.taxiplex.drivers.records.helpers.LocationFormatter;
import com.gardezo.taxiplex.drivers.records.helpers.RateStore;
import com.gardezo.taxiplex.drivers.records.helpers.RemoteLogger;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideCalculations;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideRate;
import com.gardezo.taxiplex.drivers.taximetergp.service.TGPService;
import com.gardezo.taxiplex.drivers.taxometer.TaxometerService;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.PermissionUtils;
import com.gardezo.taxiplex.drivers.util.ServerTime;
import com.gardezo.taxiplex.drivers.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.List;

public class BrowseActivity extends MainActivity implements View.OnClickListener, Refreshable {
	/**
	 * handleVoiceOrder reads this on every resume and then clears it. When it is non-null,
	 * DropOrderActivity opens in voice-order mode. Because the field is static, a value set before
	 * the activity exists is still seen by the next instance that resumes.
	 */
	public static String voiceOrderId;

	/**
	 * Assigned to this in onCreate and null before that. Several methods cast it back to Activity
	 * to find views or to call startActivityForResult.
	 */
	private Context activityContext;

	/**
	 * The system-registered receiver, built anew in each onResume and unregistered in onPause.
	 * onCreate sets it to null so that onPause skips unregistering when onResume never ran.
	 */
	private BroadcastReceiver receiver;

	/**
	 * The drawer and its menu panel are looked up in setupMenu. onKeyDown and hideMenuIfOpen
	 * dereference both, so setupMenu must run in onCreate before any key handling.
	 */
	private HackyDrawerLayout drawerLayout;
	private View menuView;

	/**
	 * Wraps the incoming context with the saved locale before the base class stores it, so
	 * resources and strings resolve in the driver's chosen language.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
	}

	/**
	 * The Refreshable hook only reloads app messages; the order list and status header are
	 * refreshed by their own broadcasts.
	 */
	@Override
	public void refresh() {
		refreshAppMessages();
	}

	/**
	 * The public void (View) signature is the form Android requires for a click handler named in a
	 * layout.
	 */
	public void changeRate(View v) {
		Intent intent = new Intent(this, RatesActivity.class);
		startActivity(intent);
	}

	/**
	 * Delegates to the inherited toggleAvailability, the same action as the drawer's status row in
	 * onClick.
	 */
	public void changeStatus(View v) {
		toggleAvailability();
	}

	/**
	 * Moves the current trip to its next state through currentState.tryStart. At Destination,
	 * unless the dontShowSummary preference is set, it first settles the final price. Either it
	 * opens OrderSummaryActivity with that price and defers tryStart to the result, or it stores
	 * the price as extra cost when the driver is within 500 m of the destination point. Otherwise
	 * it hands the decision to a confirmation dialog.
	 */
	public void completeState(View view) {
		// When leaving Waiting, the meter text is blanked and its view is shown only if the
		// meterCheckboxInt preference equals 1. Any lookup failure is printed only when
		// AppFlags.enabled is set.
		if (getApp().getCurrentOrderState() == TripStatus.Waiting) {
			clearTaxometerText();
			try {
				if (PreferenceManager.getDefaultSharedPreferences(activityContext).getInt("meterCheckboxInt", 0) == 1) {
					findViewById(R.id.taxoText).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.taxoText).setVisibility(View.GONE);
				}
			} catch (Exception e) {
				if (AppFlags.enabled)
					e.printStackTrace();
			}
		}
		// The summary branch below runs only when the state is Destination and dontShowSummary is
		// false. For example, a Destination trip with dontShowSummary true skips to the plain path
		// that clears the meter text and calls tryStart.
		boolean dontShowSummary = getApp().getCurrentOrderState() == TripStatus.Destination && PreferenceManager.getDefaultSharedPreferences(activityContext).getBoolean("dontShowSummary", false);
		if (!(getApp().getCurrentOrderState() != TripStatus.Destination || dontShowSummary)) {
			// preferences is an inherited field that may still be null here, so it is filled
			// lazily from the application context.
			if (preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			int showMeter = preferences.getInt("ShowMeter", 0);
			int extOption = preferences.getInt("showMeterExtended", 0);
			// A stored meterCheckboxInt of 1 counts as enabled, and any other value as disabled.
			boolean olgGenEnabled = preferences.getInt("meterCheckboxInt", 0) == 1 ? true : false;
			// Utils.shouldShowWithKeyboard combines the three settings, and its answer picks
			// between the summary-screen path and the location-check path.
			boolean showKeyboard = Utils.shouldShowWithKeyboard(showMeter, extOption, olgGenEnabled);
			if (showKeyboard) {
				clearTaxometerText();
				// disable timer
				stopTaximeter();
				// final price, not below the rate's minimum fee
				long fee_m_long = preferences.getLong("fee_m", 0);
				// fee_m is stored as the raw bits of a double, so Double.longBitsToDouble turns it
				// back into the fallback minimum fee.
				double fee_m = Double.longBitsToDouble(fee_m_long);
				TGPRideCalculations depny;
				// A minimum price on the active calculator's rate overrides the stored fee. The
				// calculator used is the GP one when Play Services are available and the NoGP one
				// otherwise, matching which meter is authoritative.
				if (getApp().isPlayServicesAvailable()) {
					if (getApp().getCurrentGpCalculations().getRate() != null && getApp().getCurrentGpCalculations().getRate().getPriceMin() != null) fee_m = getApp().getCurrentGpCalculations().getRate().getPriceMin().doubleValue();
					depny = getApp().getCurrentGpCalculations();
				} else {
					if (getApp().getCurrentNoGpCalculations().getRate() != null && getApp().getCurrentNoGpCalculations().getRate().getPriceMin() != null) fee_m = getApp().getCurrentNoGpCalculations().getRate().getPriceMin().doubleValue();
					depny = getApp().getCurrentNoGpCalculations();
				}
				double i = depny.calculatePrice(false, false);
				// With ShowMeter set to 4, the price is rounded to the nearest 0.5. For example,
				// 12.26 gives round(24.52) = 25, which is 12.5, while 12.24 gives 24, which is
				// 12.0.
				if (showMeter == 4) i = Math.round(i / 0.5) * 0.5;
				// The price never falls below the minimum fee. A metered 8.0 against a minimum of
				// 10.0 yields 10.0.
				double i2 = i < fee_m ? fee_m : i;
				Intent intent = new Intent(activityContext, OrderSummaryActivity.class);
				intent.putExtra("showWithKeyboard", true);
				// Request code 1 is matched in onActivityResult, which calls tryStart when the
				// summary returns a non-cancelled result with data.
				intent.putExtra("calculatedPrice", i2);
				((Activity) activityContext).startActivityForResult(intent, 1);
				// Returning here keeps tryStart from running now; the state change waits for the
				// summary screen's result.
				return;
			} else {
				Location lastLocation = MyApplication.getInstance().lastLocation;
				OrderHolder orderHolder = MyApplication.getInstance().getCurrentOrder();
				// The automatic path needs a fix with non-zero coordinates, a current order, and a
				// destination address whose price and distance are both non-zero. If any of these
				// is missing, the else branch asks the driver instead.
				if (!(lastLocation == null || lastLocation.getLatitude() == 0.0 || lastLocation.getLongitude() == 0.0 || orderHolder == null || orderHolder.getDestinationAddress() == null || orderHolder.getDestinationAddress().getPrice() == 0.0 || orderHolder.getDestinationAddress().getDistance() == 0.0)) {
					Location addressBLocation = new Location("manual");
					addressBLocation.setLongitude(orderHolder.getDestinationAddress().getDistance());
					addressBLocation.setLatitude(orderHolder.getDestinationAddress().getPrice());
					// Location.distanceTo returns metres, so the 500 threshold means half a
					// kilometre.
					float distanceBetween = lastLocation.distanceTo(addressBLocation);
					if (Flags.DEBUG) Log.e("BrowseActivity", "Distance to B address=" + distanceBetween + " m.");
					// Close enough: the meters are stopped and the floored price is computed
					// exactly as in the keyboard path, but it is stored as extra cost instead of
					// being shown on a summary screen.
					if (distanceBetween < 500) {
						// disable timer
						stopTaximeter();
						// final price, not below the rate's minimum fee
						long fee_m_long = preferences.getLong("fee_m", 0);
						double fee_m = Double.longBitsToDouble(fee_m_long);
						TGPRideCalculations a;
						if (getApp().isPlayServicesAvailable()) {
							if (getApp().getCurrentGpCalculations().getRate() != null && getApp().getCurrentGpCalculations().getRate().getPriceMin() != null) fee_m = getApp().getCurrentGpCalculations().getRate().getPriceMin().doubleValue();
							a = getApp().getCurrentGpCalculations();
						} else {
							if (getApp().getCurrentNoGpCalculations().getRate() != null && getApp().getCurrentNoGpCalculations().getRate().getPriceMin() != null) fee_m = getApp().getCurrentNoGpCalculations().getRate().getPriceMin().doubleValue();
							a = getApp().getCurrentNoGpCalculations();
						}
						double m = a.calculatePrice(false, false);
						if (showMeter == 4) m = Math.round(m / 0.5) * 0.5;
						double fee = m < fee_m ? fee_m : m;
						// After the extra cost is stored, control falls through to the tryStart
						// call at the end of the method.
						getApp().setExtraCost(fee);
					} else {
						// The dialog's Yes button performs the pricing and calls tryStart itself,
						// so this method must return without advancing the state.
						showCompleteDestinationDialog();
						return;
					}
				} else {
					if (Flags.DEBUG) Log.e("BrowseActivity", "Last location or destination address is not known, showing confirmation dialog");
					showCompleteDestinationDialog();
					return;
				}
			}
		} else {
			clearTaxometerText();
		}
		// Reached from the non-summary states and from the close-to-destination path; the keyboard
		// and dialog paths never get here.
		MainActivity.currentState.tryStart();
	}

	private void clearTaxometerText() {
		// Goes through activityContext and checks for null, so nothing happens on a layout that
		// has no taxoText view.
		TextView calculatedPriceTxt = (TextView) ((Activity) activityContext).findViewById(R.id.taxoText);
		if (calculatedPriceTxt != null) {
			calculatedPriceTxt.setText("");
		}
	}

	/**
	 * Opens DropOrderActivity only when both the current order key and its phone are known;
	 * otherwise the tap does nothing. Request code 0 comes back to onActivityResult, which cancels
	 * the order and stops the meters on RESULT_OK.
	 */
	public void dropAction(View v) {
		String orderId = getApp().getCurrentOrderKey();
		String orderPhone = null;
		if (getApp().getCurrentOrder() != null) orderPhone = getApp().getCurrentOrder().getPhone();
		if (orderId != null && orderPhone != null) {
			Intent intent = new Intent(activityContext, DropOrderActivity.class);
			intent.putExtra("orderID", getApp().getCurrentOrderKey());
			intent.putExtra("phoneNo", orderPhone);
			((Activity) activityContext).startActivityForResult(intent, 0);
		}
	}

	/**
	 * Returns whether it closed the drawer, which lets onKeyDown consume a Back press that only
	 * dismisses the menu.
	 */
	private boolean hideMenuIfOpen() {
		if (drawerLayout.isDrawerOpen(menuView)) {
			drawerLayout.closeDrawer(menuView);
			return true;
		}
		return false;
	}

	/**
	 * Sets up the screen once per instance. Steps that later code depends on run here: the content
	 * view, the view fields, the drawer references and the local receiver.
	 */
	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The activity registers itself with the base class before that class's onCreate runs.
		super.setCurrentActivity(this);
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

		// Window features must be requested before setContentView; Android rejects the request
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		activityContext = this;

		setContentView(R.layout.browse);
		MainActivity.addNeedsMenuKeyFlag(getWindow());

		// Posts the background load with no delay; onResume loads it again after 250 ms.
		loadBackground(false);

		receiver = null;
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("locale", "lt");

		// bindViews fills the message-panel fields, and setupMenu sets drawerLayout and menuView.
		// Both must finish before resizeMenuWidth and any key handling.
		bindViews();

		setupMenu();
		resizeMenuWidth();

		View statusButton = this.findViewById(R.id.statusButton);
		if (statusButton!=null) {
			statusButton.setEnabled(true);
		}
		View navStatusButton = this.findViewById(R.id.rl_nd_status);
		if (navStatusButton!=null) {
			navStatusButton.setEnabled(true);
		}

		// This local receiver stays registered from here until onDestroy, unlike the system
		// receiver, which lives only between onResume and onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(ordersRefreshReceiver, new IntentFilter("ACTION_REFRESH_ORDERS_LIST"));

		// Without overlay permission, the system settings page opens. Request code 10001 is
		// handled first in onActivityResult, which shows an error toast if permission is still
		// missing.
		if (!PermissionUtils.canDrawOverlays(this)) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
			startActivityForResult(intent, 10001);
		}
	}

	/**
	 * Sets the drawer width to the larger of 30% of the screen width and 240 dp. For example, a
	 * 1920 px wide screen at density 2 gives 576 px against 480 px, so the result is 576. Any
	 * failure, such as unexpected layout params, leaves the width from the layout.
	 */
	private void resizeMenuWidth() {
		try {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int percentageWidth = (int) (metrics.widthPixels * 0.3);
			int minimumWidth = ScreenMetrics.getInstance(this).dpToPx(240);
			int targetWidth = Math.max(percentageWidth, minimumWidth);
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
			layoutParams.width = targetWidth;
			findViewById(R.id.ll_nd).setLayoutParams(layoutParams);
		} catch (Exception ignored) {

		}
	}

	/**
	 * Routes every drawer row to this activity's onClick, forces the messages and information rows
	 * visible, and shows the current unread badge.
	 */
	private void setupMenu() {
		drawerLayout = (HackyDrawerLayout)findViewById(R.id.dl_nd);
		menuView = findViewById(R.id.sv_nd);
		findViewById(R.id.rl_nd_message).setOnClickListener(this);
		findViewById(R.id.rl_nd_messages).setOnClickListener(this);
		findViewById(R.id.rl_nd_settings).setOnClickListener(this);
		findViewById(R.id.rl_nd_information).setOnClickListener(this);
		findViewById(R.id.rl_nd_collegues).setOnClickListener(this);
		findViewById(R.id.rl_nd_status).setOnClickListener(this);
		findViewById(R.id.rl_nd_quit).setOnClickListener(this);

		final RelativeLayout messagesRl = (RelativeLayout)findViewById(R.id.rl_nd_messages);
		final View messagesV = findViewById(R.id.v_nd_messages);
		messagesRl.setVisibility(View.VISIBLE);
		messagesV.setVisibility(View.VISIBLE);

		updateMessagesBadge();

		final RelativeLayout informationRl = (RelativeLayout)findViewById(R.id.rl_nd_information);
		final View informationV = findViewById(R.id.v_nd_information);
		informationRl.setVisibility(View.VISIBLE);
		informationV.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the message-panel fields that MainActivity declares. Once a message is visible,
	 * onKeyDown and onClick act on it.
	 */
	private void bindViews() {
		messageLayout = (RelativeLayout)findViewById(R.id.rl_v_m);
		messageScroll = (ScrollView)findViewById(R.id.sv_v_m);

		messageTitle = (TextView)findViewById(R.id.tv_v_m_title);

		messageBody = (TextView)findViewById(R.id.tv_v_m_message);
		// A mask with every bit set turns on every kind of automatic link detection in the message
		// body.
		messageBody.setAutoLinkMask(-1);
		try {
			// The custom movement method makes links in the body tappable. If it cannot be set,
			// the body still shows as plain text.
			messageBody.setMovementMethod(new TextLinkMovementMethod());
		} catch (Exception ignored) {

		}

		// The confirm footer goes through onClick to onClickViewMessageConfirm, the same action
		// the Back key triggers while the panel is open.
		messageFooter = (TextView)findViewById(R.id.tv_v_m_confirm);
		messageFooter.setOnClickListener(this);

		// Applies the shared typeface to the price text. A failure leaves the default font in
		// place.
		try {
			((TextView)findViewById(R.id.taxoText)).setTypeface(FontHolder.getInstance(this).getTypeface());
		} catch (Exception ignore) {
		}
	}

	/**
	 * Pairs with the local registration in onCreate, so no list-refresh broadcast reaches a
	 * destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ordersRefreshReceiver);
	}

	/**
	 * Handles three sources. Request 10001 is the overlay settings page and is checked before
	 * anything else, because that page returns no data. Request 0 is DropOrderActivity, from
	 * dropAction or handleVoiceOrder. Request 1 is OrderSummaryActivity. Cancelled results and
	 * results without data are ignored for requests 0 and 1.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 10001) {
			if (!PermissionUtils.canDrawOverlays(this)) {
				Utils.showToast(BrowseActivity.this, getString(R.string.error_permissions));
			}
			return;
		}
		if (resultCode != RESULT_CANCELED && intent != null) {
			Log.e("Action result", requestCode + " " + resultCode);
			if (requestCode == 0 && resultCode == RESULT_OK) {
				boolean isVoiceOrder = intent.getBooleanExtra("isVoiceOrder", false);
				// An ordinary drop cancels the current order through currentState. A voice order
				// is removed from the app's lists instead.
				if (!isVoiceOrder) MainActivity.currentState.cancelCurrent(0);
				final String orderIdToCancel = intent.getStringExtra("orderID");
				if (isVoiceOrder && orderIdToCancel != null) {
					// Removal happens only if the order is still among the orders to show. It is
					// taken out of the active, all and to-show collections before a new order
					// refresh starts.
					if (getApp().getOrderToShow(orderIdToCancel) != null) {
						getApp().removeActiveOrder(orderIdToCancel);
						getApp().removeOrderFromAll(orderIdToCancel);
						getApp().removeOrderToShow(orderIdToCancel);
						getApp().startOrderRefresh();
					}
				}
				// After any confirmed drop, the UI is updated to the new state and both meters are
				// stopped and stamped.
				updateState();
				stopTaximeter();
			}
			// Any non-cancelled summary result with data advances the trip, completing the step
			// that completeState deferred.
			if (requestCode == 1) {
				MainActivity.currentState.tryStart();
			}
		}
	}

	/**
	 * The public void (View) signature suits a layout click handler; the work is done by
	 * currentState.openInput.
	 */
	public void onLate(View view) {
		MainActivity.currentState.openInput();
	}

	public void showInfo(View v) {
		Intent intent = new Intent(getBaseContext(), TakenOrderInfoActivity.class);
		startActivity(intent);
	}

	public void showReservedInfo(View v) {
		Intent intent = new Intent(getBaseContext(), ReservedOrderActivity.class);
		startActivity(intent);
	}

	public void showLocation(View v) {
		startMapActivity(getApp().getCurrentOrder());
	}

	/**
	 * Back first closes an open drawer, then closes a visible message panel. Otherwise it returns
	 * false without calling super, so the key is not handled here. Menu toggles the drawer. Every
	 * other key goes to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (hideMenuIfOpen()) {
				return true;
			}
			if (messageLayout != null && messageLayout.getVisibility() == View.VISIBLE) {
				onClickViewMessageConfirm();
				return true;
			}
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (!drawerLayout.isDrawerOpen(menuView)) {
				drawerLayout.openDrawer(menuView);
			} else {
				drawerLayout.closeDrawer(menuView);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Undoes what onResume set up: it clears mainActivityClass, dismisses the state's progress
	 * dialog and the inherited dialog, and unregisters the system receiver. The two dialogs are
	 * nulled only if they were showing. Dismiss failures are reported to Crashlytics when
	 * Flags.TRUE is set.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (Flags.DEBUG) Log.e("BrowseActivity", "onPause()");
		// mainActivityClass is non-null only while this screen is resumed; onResume sets it again.
		getApp().mainActivityClass = null;
		if (MainActivity.currentState != null && MainActivity.currentState.progressDialog != null) {
			try {
				if (MainActivity.currentState.progressDialog.isShowing()) {
					MainActivity.currentState.progressDialog.dismiss();
					MainActivity.currentState.progressDialog = null;
				}
			} catch (Exception e) {
				if (Flags.DEBUG) e.printStackTrace();
				if (Flags.TRUE) {
					FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 0");
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
		if (dialog != null) {
			try {
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			} catch (Exception e) {
				if (Flags.DEBUG) e.printStackTrace();
				if (Flags.TRUE) {
					FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 1");
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		}
		// The receiver was created in the last onResume. Unregistering can throw if registration
		// failed, so the exception is only printed.
		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds the live parts of the screen on every return. It restarts the refresh timer and the
	 * forbidden-app check, sends the driver to login when the messaging service is not running,
	 * rebinds the order list, registers the broadcast receiver, shows any balance passed in, and
	 * restarts the meters for an active trip. It finishes by opening a pending voice-order drop.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if (Flags.DEBUG) Log.e("BrowseActivity", "onResume()");
		// Calculation keys are refreshed only when there is a non-empty current order.
		if (getApp().getCurrentOrderKey() != null && getApp().getCurrentOrderKey().length() > 0) {
			getApp().refreshCalculationKeys();
		}
		getApp().startRefreshTimer();
		// Its broadcast on an installed forbidden app reaches MainActivity's forbiddenReceiver.
		startService(new Intent(this, ForbiddenAppService.class).putExtra("appList", PreferenceManager.getDefaultSharedPreferences(this).getString("ForbiddenApps", "")));

		// Set here and cleared in onPause, so other code can tell which screen class is in the
		// foreground.
		getApp().mainActivityClass = getClass();

		// If the service class named below is not among the running services, the login screen is
		// opened with FLAG_ACTIVITY_CLEAR_TOP.
		if (!isRabbitServiceRunning()) {
			Intent i = new Intent(activityContext, LoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activityContext.startActivity(i);
		}

		updateStatusHeader();

		// The adapter is reattached each time and the backing map reloaded through
		// refreshOrdersList before it is displayed.
		ListView orderListView = (ListView) findViewById(R.id.orderList);
		orderListView.setAdapter(orderAdapter);
		refreshOrdersList();

		// The row tag is the OrderItemHolder that the adapter set. The order is disabled before
		// DetailsActivity opens, and a key no longer among the orders to show is ignored.
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				OrderListAdapter.OrderItemHolder holder = (OrderListAdapter.OrderItemHolder) v.getTag();
				final String orderKey = holder.orderKey;

				OrderHolder order = getApp().getOrderToShow(orderKey);
				if (order != null) {
					order.setEnabled(false);

					Intent intent = new Intent(getBaseContext(), DetailsActivity.class);
					intent.putExtra("ORDER_KEY", orderKey);
					startActivity(intent);
				}
			}
		});

		// One receiver handles all three actions. Each is checked separately, so an intent is
		// acted on only for the action it carries.
		IntentFilter filters = new IntentFilter("Connection_status");
		filters.addAction("state_completed");
		filters.addAction("taxometer_update");

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null && intent.getAction() != null) {
					if (intent.getAction().equals("Connection_status")) {
						Log.e("BR:", "Status received");
						updateStatusHeader();
					}
					// After a state change, an ad may show when the adCheckbox preference is true
					// and either the trip is at Destination or the trip is Empty with NoAdsDate
					// unset (0) or already reached. The screen then refreshes to the new state
					// before the meter timestamps are adjusted.
					if (intent.getAction().equals("state_completed")) {
						Log.e("State", "Completed");
						updateStatusHeader();
						long NO_ADS_DATE = PreferenceManager.getDefaultSharedPreferences(context).getLong("NoAdsDate", 0l);
						if (getApp().getCurrentOrderState() == TripStatus.Destination || (getApp().getCurrentOrderState() == TripStatus.Empty && (NO_ADS_DATE == 0 || System.currentTimeMillis() - NO_ADS_DATE >= 0))) {
							boolean adWasShown = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adCheckbox", false);
							Log.e("AdCheckBox", "" + adWasShown);
							if (adWasShown) {
								Intent i = new Intent(getBaseContext(), AdActivity.class);
								startActivity(i);
							}
						}
						updateState();
						Log.e("post State change", getApp().getCurrentOrderState().toString());
						// On entering Destination, each calculator that has a rate and still lacks
						// a last event time or a paid start is marked as reached and gets the same
						// server timestamp. Only zero fields are filled, so a repeated broadcast
						// keeps the first stamps. The GP calculator is touched only when Play
						// Services are available.
						if (getApp().getCurrentOrderState() == TripStatus.Destination) {
							final long nowTimestamp = ServerTime.getInstance().getCurrentTime();
							if (getApp().isPlayServicesAvailable() && getApp().getCurrentGpCalculations().getRate() != null && (getApp().getCurrentGpCalculations().getLastEventTime() == 0 || getApp().getCurrentGpCalculations().getPaidRideStart() == 0)) {
								getApp().getCurrentGpCalculations().markDestinationReached(nowTimestamp);
								if (getApp().getCurrentGpCalculations().getLastEventTime() == 0) getApp().getCurrentGpCalculations().setLastEventTime(nowTimestamp);
								if (getApp().getCurrentGpCalculations().getPaidRideStart() == 0) getApp().getCurrentGpCalculations().setPaidRideStart(nowTimestamp);
								getApp().saveCurrentGpCalculations();
							}
							if (getApp().getCurrentNoGpCalculations().getRate() != null && (getApp().getCurrentNoGpCalculations().getLastEventTime() == 0 || getApp().getCurrentNoGpCalculations().getPaidRideStart() == 0)) {
								getApp().getCurrentNoGpCalculations().markDestinationReached(nowTimestamp);
								if (getApp().getCurrentNoGpCalculations().getLastEventTime() == 0) getApp().getCurrentNoGpCalculations().setLastEventTime(nowTimestamp);
								if (getApp().getCurrentNoGpCalculations().getPaidRideStart() == 0) getApp().getCurrentNoGpCalculations().setPaidRideStart(nowTimestamp);
								getApp().saveCurrentNoGpCalculations();
							}
						} else if (getApp().getCurrentOrderState() == TripStatus.Waiting) {
							final long nowTimestamp = ServerTime.getInstance().getCurrentTime();
							if (getApp().isPlayServicesAvailable() && getApp().getCurrentGpCalculations().getLastEventTime() == 0) {
								getApp().getCurrentGpCalculations().setLastEventTime(nowTimestamp);
								getApp().saveCurrentGpCalculations();
							}
							if (getApp().getCurrentNoGpCalculations().getLastEventTime() == 0) {
								getApp().getCurrentNoGpCalculations().setLastEventTime(nowTimestamp);
								getApp().saveCurrentNoGpCalculations();
							}
						}
						// When the trip reaches Pickup with at least one active order, the old
						// price text is cleared and the meters are started for it.
						if (getApp().getCurrentOrderState() == TripStatus.Pickup) {
							if (getApp().getActiveOrdersCount() > 0) {
								clearTaxometerText();
								launchTaximeter();
							}
						}
					}
					// Meter updates are shown only during Destination, and only when the broadcast
					// names no order or names the current order.
					if (intent.getAction().equals("taxometer_update")) {
						if (getApp().getCurrentOrderState() == TripStatus.Destination) {
							TextView calculatedPriceTxt = (TextView) findViewById(R.id.taxoText);
							if (calculatedPriceTxt != null) {
								final String orderId = (intent.getExtras() != null && intent.getExtras().containsKey("orderId")) ? intent
										.getStringExtra("orderId") : null;
								if (Flags.DEBUG) Log.e("UpdateFromTaxo", "up payTotal=" + intent.getDoubleExtra("payTotal", 0.0));

								// The decimal separator is forced to a dot whatever the device
								// locale. A payTotal of 12.5 shows as "12.50", followed by two
								// spaces and the selected rate's name, or nothing if the rate or
								// its name is missing.
								final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
								symbols.setDecimalSeparator('.');
								final DecimalFormat formatter = new DecimalFormat("0.00", symbols);

								try {
									if (orderId == null || orderId.equals(MyApplication.getInstance().getCurrentOrderKey())) {
										calculatedPriceTxt.setText(formatter.format(intent.getDoubleExtra("payTotal", 0.0)) + "  " + ((getApp().getSelectedRate() != null && getApp().getSelectedRate().getName() != null) ? getApp().getSelectedRate().getName() : ""));
										calculatedPriceTxt.invalidate();
									}
								} catch (Exception e) {
								}
							}
						}
					}
				}
			}
		};

		// Pairs with the unregister in onPause.
		registerReceiver(receiver, filters);

		updateState();

		// A non-zero Balance extra is shown once. A value above 10 uses a standard toast; any
		// other non-zero value, including negatives such as -3 or small ones such as 4.5, uses the
		// custom toast layout. The extra is then removed so the next resume does not show it
		// again.
		double balance = getIntent().getDoubleExtra("Balance", 0.0);
		if (balance != 0.0) {
			if (balance > 10.0) {
				Utils.showToast( activityContext, getResources().getString(R.string.balance_caption) + " " + balance);
			} else {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.toast_layout_root));

				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(getResources().getString(R.string.balance_caption) + " " + balance);

				try {
					Toast toast = new Toast(getApplicationContext());
					toast.setDuration(Toast.LENGTH_LONG);
					toast.setView(layout);
					toast.show();
				} catch (Exception ignore) {
				}
			}
			getIntent().removeExtra("Balance");
		}
		MainActivity.currentState.showUi();
		updateReservedBanner();

		// Relaunching is cheap for an order already being metered, because launchTaximeter keeps
		// a running meter for the same order.
		if (getApp().getCurrentOrderState() == TripStatus.Pickup || getApp().getCurrentOrderState() == TripStatus.Waiting || getApp().getCurrentOrderState() == TripStatus.Destination) {
			// Covers a resume in the middle of a trip, in any of the three metered states.
			launchTaximeter();
		}

		logFcmToken();

		updateMessagesBadge();
		// The label passed to the inherited handleCrash identifies this screen.
		handleCrash("BrowseActivity");

		// The delayed second load repaints the background after the layout has settled; its
		// callback also re-applies the status tint.
		loadBackground(true);

		// Runs last, so a voice-order drop screen opens on top of the fully prepared browse
		// screen.
		handleVoiceOrder();
	}

	/**
	 * Only in debug builds: logs the stored token, printed as "null" when absent, together with
	 * whether it was marked as sent.
	 */
	private void logFcmToken() {
		if (Flags.DEBUG) {
			Log.e("BrowseActivity", "checkFcmToken() functionality disabled");
			if (preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final boolean fcmTokenSent = preferences.getBoolean("fcm_token_sent", false);
			final String fcmToken = preferences.getString("fcm_token", null);
			Log.e("BrowseActivity", "checkFcmToken() fcmToken=" + ((fcmToken == null) ? "null" : fcmToken) + "; fcmTokenSent=" + fcmTokenSent);
		}
	}

	/**
	 * Shows the unread count on the drawer badge, capped as "9+". For example, 3 shows "3" and 12
	 * shows "9+". A count of zero or less hides the badge, and the method returns early if either
	 * badge view is missing from the layout.
	 */
	private void updateMessagesBadge() {
		final RelativeLayout layout = (RelativeLayout)findViewById(R.id.rl_nd_messages_unread_count);
		final TextView textView = (TextView)findViewById(R.id.tv_nd_messages_unread_count);
		if (layout == null || textView == null) return;
		int unreadCount = MyApplication.getInstance().getUnreadMessageCount();

		int visibility = View.GONE;
		if (unreadCount > 0) {
			visibility = View.VISIBLE;
			StringBuilder builder = new StringBuilder();
			if (unreadCount > 9) {
				builder.append("9+");
			} else {
				builder.append(unreadCount);
			}
			textView.setText(builder.toString());
		}
		layout.setVisibility(visibility);
	}

	/**
	 * Uses request code 0, the same as dropAction, so onActivityResult treats the result with its
	 * isVoiceOrder branch. The static field is cleared even when it was already null, so each
	 * voice order opens at most once.
	 */
	private void handleVoiceOrder() {
		if (voiceOrderId != null) {
			final Intent intent = new Intent(activityContext, DropOrderActivity.class);
			intent.putExtra("orderID", voiceOrderId);
			intent.putExtra("isVoiceOrder", true);
			startActivityForResult(intent, 0);
		}
		voiceOrderId = null;
	}

	/**
	 * Shows the delayed-order caption with the pending order count and hides the table when there
	 * are none. The bringToFront calls lift the table, and the button within it, above overlapping
	 * views, and invalidate redraws them.
	 */
	private void updateReservedBanner() {
		final TableLayout reservedTable = (TableLayout) findViewById(R.id.reservedTable);
		final Button reservedButton = (Button) findViewById(R.id.resButton);
		String text = getString(R.string.delayed_status);
		TextView countTxtView = (TextView) findViewById(R.id.reservedTxt);
		if (countTxtView != null) countTxtView.setText(text + " " + getApp().pendingOrders.size());
		reservedTable.setVisibility(getApp().pendingOrders.size() == 0 ? View.GONE : View.VISIBLE);
		reservedTable.bringChildToFront(reservedButton);
		reservedTable.bringToFront();
		reservedTable.invalidate();
		reservedButton.bringToFront();
		reservedButton.invalidate();
	}

	/**
	 * Only logs; nothing is written to outState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.e("ONSAVEINSTANCE", "SAVE");
	}

	/**
	 * Walks the running services and matches the class name exactly. Any exception is reported to
	 * Crashlytics when Flags.TRUE is set and counts as not running, which makes onResume open the
	 * login screen.
	 */
	private boolean isRabbitServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (manager != null) {
				List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
				if (services != null && services.size() > 0) {
					for (ActivityManager.RunningServiceInfo service : services) {
						if (service != null && service.service != null && "com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew".equals(service.service.getClassName())){
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			if (Flags.TRUE) FirebaseCrashlytics.getInstance().recordException(e);
		}
		return false;
	}

	/**
	 * Picks a caption and a background tint from the connectionStatus preference, then toggles
	 * between the order list and the caption. A pending refresh forces status 0. Any other
	 * non-zero status becomes 3 while mapCentered is set. For example, a stored 1 with mapCentered
	 * true ends up as case 3.
	 */
	private void updateStatusHeader() {
		TextView statusTxt;
		Drawable background;
		int connectionStatus;

		Log.e("Init header", "header " + getApp().mapCentered);
		statusTxt = (TextView) findViewById(R.id.waitingForOrderTxt);
		connectionStatus = PreferenceManager.getDefaultSharedPreferences(activityContext).getInt("connectionStatus", 0);

		if (getApp().isRefreshPending()) connectionStatus = 0;
		else if (connectionStatus != 0 && getApp().mapCentered) connectionStatus = 3;

		ImageView v = (ImageView) findViewById(R.id.browseBackground);
		if (v != null) {
			// The tint is applied to the background image's current drawable. That is why
			// loadBackground calls this method again once Picasso has set a new image.
			background = (Drawable) v.getDrawable();
		} else {
			background = null;
		}
		String newConnectionStatus = "";
		LinearLayout statusBar = (LinearLayout) ((Activity) activityContext).findViewById(R.id.statusRow);

		// Cases 0 and 3 tint red, case 1 dark, and case 2 yellow. Case 1 hides the status row and
		// case 2 shows it; cases 0 and 3 leave it as it was. Any other value clears the caption
		// and changes no tint.
		switch (connectionStatus) {
		case 0:
			// Status 0 uses a different caption only when both AppFlags.disabled and
			// notificationsMuted hold.
			if (AppFlags.disabled && getApp().notificationsMuted) {
				newConnectionStatus = getString(R.string.reconnect_caption_mock_locations);
			} else {
				newConnectionStatus = getString(R.string.reconnect_caption);
			}
			if (background != null) background.setColorFilter(Color.argb(94, 210, 29, 29), PorterDuff.Mode.SRC_ATOP);
			break;
		case 1:
			// While picking up or waiting, the waiting caption is left blank.
			if (getApp().getCurrentOrderState().equals(TripStatus.Pickup) || getApp().getCurrentOrderState().equals(TripStatus.Waiting)) {
				newConnectionStatus = "";
			} else {
				newConnectionStatus = getString(R.string.waiting_message);
			}
			if (background != null) background.setColorFilter(Color.argb(96, 0, 0, 0), PorterDuff.Mode.SRC_ATOP);
			statusBar.setVisibility(View.GONE);
			break;
		case 2:
			newConnectionStatus = getString(R.string.inactive_caption);
			if (background != null) background.setColorFilter(Color.argb(94, 255, 210, 0), PorterDuff.Mode.SRC_ATOP);
			statusBar.setVisibility(View.VISIBLE);
			break;
		case 3:
			// The first of vibrationEnabled and orderListEnabled that is false picks the caption;
			// when both are true, the GPS signal caption is used.
			if (!getApp().vibrationEnabled)
				newConnectionStatus = getString(R.string.background_activity_caption);
			else if (!getApp().orderListEnabled)
				newConnectionStatus = getString(R.string.battery_optimization_caption);
			else newConnectionStatus = getString(R.string.gps_signal_caption);
			if (background != null) background.setColorFilter(Color.argb(94, 210, 29, 29), PorterDuff.Mode.SRC_ATOP);
			break;
		default:
			newConnectionStatus = "";
			break;
		}

		statusTxt.setText(newConnectionStatus);

		ListView orderListView = (ListView) findViewById(R.id.orderList);
		// With no orders to show, the caption replaces the list; otherwise the list replaces the
		// caption.
		if (getApp().getOrdersToShowCount() == 0) {
			orderListView.setVisibility(View.GONE);
			statusTxt.setVisibility(View.VISIBLE);
		} else {
			statusTxt.setVisibility(View.GONE);
			orderListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the driver to confirm finishing the Destination state. Yes stops the meters, prices the
	 * ride with the same minimum-fee floor and 0.5 rounding as completeState, stores it as extra
	 * cost and calls tryStart. No only dismisses the dialog, leaving the trip at Destination. The
	 * dialog is not shown while the activity is finishing, and failures to show it are ignored.
	 */
	private void showCompleteDestinationDialog() {
		if (Flags.DEBUG) Log.e("BrowseActivity", "showDialogConfirmCompleteDestinationState()");
		AlertDialog.Builder d_builder = new AlertDialog.Builder(this);
		d_builder.setTitle("");
		d_builder.setMessage(getString(R.string.confirm_complete_destination_state));
		d_builder.setPositiveButton(getString(R.string.yes_caption), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				stopTaximeter(); // disable timer
				// final price, not below the rate's minimum fee
				if (preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				int showMeter = preferences.getInt("ShowMeter", 0);
				long fee_m_long = preferences.getLong("fee_m", 0);
				double fee_m = Double.longBitsToDouble(fee_m_long);
				TGPRideCalculations depny;
				if (getApp().isPlayServicesAvailable()) {
					if (getApp().getCurrentGpCalculations().getRate() != null && getApp().getCurrentGpCalculations().getRate().getPriceMin() != null) fee_m = getApp().getCurrentGpCalculations().getRate().getPriceMin();
					depny = getApp().getCurrentGpCalculations();
				} else {
					if (getApp().getCurrentNoGpCalculations().getRate() != null && getApp().getCurrentNoGpCalculations().getRate().getPriceMin() != null) fee_m = getApp().getCurrentNoGpCalculations().getRate().getPriceMin();
					depny = getApp().getCurrentNoGpCalculations();
				}
				double i = depny.calculatePrice(false, false);
				if (showMeter == 4) i = Math.round(i / 0.5) * 0.5;
				// Same floor as completeState: a metered 7.3 against a minimum of 9.0 yields 9.0.
				double i2 = i < fee_m ? fee_m : i;
				try {
					if (dialog != null) {
						if (((AlertDialog) dialog).isShowing()) {
							dialog.dismiss();
						}
					}
				} catch (Exception e) {
					if (Flags.DEBUG) e.printStackTrace();
					if (Flags.TRUE) {
						FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 2");
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
				// Extra cost must be stored before tryStart, so the state change sees the final
				// price.
				getApp().setExtraCost(i2);
				MainActivity.currentState.tryStart();
			}
		});
		d_builder.setNegativeButton(getString(R.string.no_caption), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					if (dialog != null) {
						if (((AlertDialog) dialog).isShowing()) {
							dialog.dismiss();
						}
					}
				} catch (Exception e) {
					if (Flags.DEBUG) e.printStackTrace();
					if (Flags.TRUE) {
						FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 3");
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
			}
		});
		final AlertDialog alertDialog = d_builder.create();
		try {
			if (!isFinishing()) {
				// The buttons exist only once the dialog is shown, so the 26 sp text and minimum
				// button sizes are applied in onShow.
				alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						int MIN_HEIGHT = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_HEIGHT);
						int MIN_WIDTH = getResources().getDimensionPixelSize(R.dimen.DEFAULT_DIALOG_BUTTON_MIN_WIDTH);
						Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
						positiveButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0F);
						positiveButton.setMinHeight(MIN_HEIGHT);
						positiveButton.setMinWidth(MIN_WIDTH);
						Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
						negativeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0F);
						negativeButton.setMinHeight(MIN_HEIGHT);
						negativeButton.setMinWidth(MIN_WIDTH);
					}
				});
				alertDialog.show();
			}
		} catch (Exception e) {}
	}

	/**
	 * Ends metering for the current order. TGPService calculations are resumed before that service
	 * stops. Both calculators get the same server timestamp as the paid ride end and are saved.
	 * The GP summary goes through logInfo, which also sends it to the remote log. The NoGP summary
	 * is written to the console only when trace logging is on.
	 */
	private void stopTaximeter() {
		logMessage(null, "stopTaximeter()");
		TGPService.resumeAllCalculations();
		stopService(new Intent(this, TGPService.class));
		// Taken once, so both calculators record an identical end time.
		final long  nowTimestamp = ServerTime.getInstance().getCurrentTime();
		if (MyApplication.getInstance().getCurrentGpCalculations().getRate() != null) {
			MyApplication.getInstance().getCurrentGpCalculations().setPaidRideEnd(nowTimestamp);
			MyApplication.getInstance().saveCurrentGpCalculations();
			logInfo("------- Total ride info --------");
			logInfo("----------- Free ride ----------");
			// The "free ride" section spans from the last fix time to the last event time; the
			// "paid ride" section spans from the paid start to the paid end stamped just above.
			logInfo("Ride start time=" + LocationFormatter.formatTime(MyApplication.getInstance().getCurrentGpCalculations().getLastFixTime(), "yyyy-MM-dd HH:mm:ss", false));
			Location startLocation = MyApplication.getInstance().getCurrentGpCalculations().getStartLocation();
			logInfo("Start location=" + ((startLocation != null) ? startLocation.toString() : "null"));
			logInfo("Ride end time=" + LocationFormatter.formatTime(MyApplication.getInstance().getCurrentGpCalculations().getLastEventTime(), "yyyy-MM-dd HH:mm:ss", false));
			logInfo("Ride duration=" + LocationFormatter.formatDuration(MyApplication.getInstance().getCurrentGpCalculations().getLastEventTime() - MyApplication.getInstance().getCurrentGpCalculations().getLastFixTime()));
			Location endLocation = MyApplication.getInstance().getCurrentGpCalculations().getEndLocation();
			logInfo("End location=" + ((endLocation != null) ? endLocation.toString() : "null"));
			logInfo("Avg speed (km/h)=" + MyApplication.getInstance().getCurrentGpCalculations().getAverageSpeed());
			logInfo("Ride distance (m)=" + MyApplication.getInstance().getCurrentGpCalculations().getGpsDistance());
			logInfo("--------------------------------");
			logInfo("----------- Paid ride ----------");
			logInfo("Ride start time=" + LocationFormatter.formatTime(MyApplication.getInstance().getCurrentGpCalculations().getPaidRideStart(), "yyyy-MM-dd HH:mm:ss", false));
			Location paidStartLocation = MyApplication.getInstance().getCurrentGpCalculations().getNetworkLocation();
			logInfo("Start location=" + ((paidStartLocation != null) ? paidStartLocation.toString() : "null"));
			logInfo("Ride end time=" + LocationFormatter.formatTime(MyApplication.getInstance().getCurrentGpCalculations().getPaidRideEnd(), "yyyy-MM-dd HH:mm:ss", false));
			logInfo("Ride duration=" + LocationFormatter.formatDuration(MyApplication.getInstance().getCurrentGpCalculations().getPaidRideEnd() - MyApplication.getInstance().getCurrentGpCalculations().getPaidRideStart()));
			Location paidEndLocation = MyApplication.getInstance().getCurrentGpCalculations().getLastLocation();
			logInfo("End location=" + ((paidEndLocation != null) ? paidEndLocation.toString() : "null"));
			logInfo("Avg speed (km/h)=" + MyApplication.getInstance().getCurrentGpCalculations().getAccuracyAverage());
			logInfo("Ride distance paid (m)=" + MyApplication.getInstance().getCurrentGpCalculations().getPaidDistance());
			logInfo("Ride distance paid ES (m)=" + MyApplication.getInstance().getCurrentGpCalculations().getDistanceTotal());
			logInfo("Ride distance paid EIS (m)=" + MyApplication.getInstance().getCurrentGpCalculations().getPaidDistanceEis());
			logInfo("Ride distance total (m)=" + MyApplication.getInstance().getCurrentGpCalculations().getExtraValue());
			logInfo("Ride price total=" + MyApplication.getInstance().getCurrentGpCalculations().getPriceTotalLogged(false));
			logInfo("--------------------------------");
		}
		// TaxometerService is marked as stopped before it is asked to stop; its calculations are
		// saved afterwards whether or not it was running.
		TaxometerService.markStopped();
		stopService(new Intent(this, TaxometerService.class));
		if (MyApplication.getInstance().getCurrentNoGpCalculations().getRate() != null) {
			MyApplication.getInstance().getCurrentNoGpCalculations().setPaidRideEnd(nowTimestamp);
			MyApplication.getInstance().saveCurrentNoGpCalculations();
			if (MyApplication.isTraceLogging()) {
				Log.e("OldTaxometer", "------- OLD TAXOMETER ----------");
				Log.e("OldTaxometer", "------- Total ride info --------");
				Log.e("OldTaxometer", "----------- Free ride ----------");
				Log.e("OldTaxometer", "Ride start time=" + LocationFormatter.formatTime(MyApplication.getInstance().getCurrentNoGpCalculations().getLastFixTime(), "yyyy-MM-dd HH:mm:ss", false));
				Location startLocation = MyApplication.getInstance().getCurrentNoGpCalculations().getStartLocation();
				Log.e("OldTaxometer", "Start location=" + ((startLocation != null) ? startLocation.toString() : "null"));
				Log.e("OldTaxometer", "Ride end time=" + LocationFormatter.formatTime(MyApplication.getInstance().getCurrentNoGpCalculations().getLastEventTime(), "yyyy-MM-dd HH:mm:ss", false));
				Log.e("OldTaxometer", "Ride duration=" + LocationFormatter.formatDuration(MyApplication.getInstance().getCurrentNoGpCalculations().getLastEventTime() - MyApplication.getInstance().getCurrentNoGpCalculations().getLastFixTime()));
				Location endLocation = MyApplication.getInstance().getCurrentNoGpCalculations().getEndLocation();
				Log.e("OldTaxometer", "End location=" + ((endLocation != null) ? endLocation.toString() : "null"));
				Log.e("OldTaxometer", "Avg speed (km/h)=" + MyApplication.getInstance().getCurrentNoGpCalculations().getAverageSpeed());
				Log.e("OldTaxometer", "Ride distance (m)=" + MyApplication.getInstance().getCurrentNoGpCalculations().getGpsDistance());
				Log.e("OldTaxometer", "--------------------------------");
				Log.e("OldTaxometer", "----------- Paid ride ----------");
				Log.e("OldTaxometer", "Ride start time=" + LocationFormatter.formatTime(MyApplication.getInstance().getCurrentNoGpCalculations().getPaidRideStart(), "yyyy-MM-dd HH:mm:ss", false));
				Location paidStartLocation = MyApplication.getInstance().getCurrentNoGpCalculations().getNetworkLocation();
				Log.e("OldTaxometer", "Start location=" + ((paidStartLocation != null) ? paidStartLocation.toString() : "null"));
				Log.e("OldTaxometer", "Ride end time=" + LocationFormatter.formatTime(MyApplication.getInstance().getCurrentNoGpCalculations().getPaidRideEnd(), "yyyy-MM-dd HH:mm:ss", false));
				Log.e("OldTaxometer", "Ride duration=" + LocationFormatter.formatDuration(MyApplication.getInstance().getCurrentNoGpCalculations().getPaidRideEnd() - MyApplication.getInstance().getCurrentNoGpCalculations().getPaidRideStart()));
				Location paidEndLocation = MyApplication.getInstance().getCurrentNoGpCalculations().getLastLocation();
				Log.e("OldTaxometer", "End location=" + ((paidEndLocation != null) ? paidEndLocation.toString() : "null"));
				Log.e("OldTaxometer", "Avg speed (km/h)=" + MyApplication.getInstance().getCurrentNoGpCalculations().getAccuracyAverage());
				Log.e("OldTaxometer", "Ride distance paid (m)=" + MyApplication.getInstance().getCurrentNoGpCalculations().getPaidDistance());
				Log.e("OldTaxometer", "Ride distance paid ES (m)=" + MyApplication.getInstance().getCurrentNoGpCalculations().getDistanceTotal());
				Log.e("OldTaxometer", "Ride distance paid EIS (m)=" + MyApplication.getInstance().getCurrentNoGpCalculations().getPaidDistanceEis());
				Log.e("OldTaxometer", "Ride distance total (m)=" + MyApplication.getInstance().getCurrentNoGpCalculations().getExtraValue());
				Log.e("OldTaxometer", "Ride price total=" + MyApplication.getInstance().getCurrentNoGpCalculations().getPriceTotalLogged(false));
				Log.e("OldTaxometer", "------ OLD TAXOMETER  END ------");
			}
		}
	}

	/**
	 * Starts or keeps the meters for the current order and prepares calculations for the next
	 * order. The GP part runs only with Play Services, and the NoGP part runs in every case. A
	 * meter already running for the same order is left untouched, so calling this again during a
	 * trip does not restart it.
	 */
	private void launchTaximeter() {
		String currentOrderKey;
		String nextOrderKey;
		TGPRideRate currentRate;
		Rate nextOrderRate;
		Rate selectedRate;
		logMessage(null, "launchTaximeter()");
		// GP calculations are paused and NoGP driver calculations reset before anything is
		// started. A newly started TGPService is paused again right after startService.
		TGPService.pauseCalculations();
		TaxometerService.resetDriverCalculations();
		currentOrderKey = getApp().getCurrentOrderKey();
		nextOrderKey = getApp().getNextOrderKey();
		if (getApp().isPlayServicesAvailable()) {
			int maxOrderLogsCount = IdleSpeedStore.getInstance().getMaxOrderLogsCount();
			LogStore logStore = new LogStore(activityContext);
			int existingOrderLogsCount = logStore.getOrderLogsCount(activityContext);
			logInfo("existingLogsCount=" + existingOrderLogsCount + "; maxLogsCount=" + maxOrderLogsCount);
			// A maximum of 0 wipes all order logs. Otherwise enough order ids are deleted to leave
			// room for one more. With 10 existing and a maximum of 10, 1 is deleted; with 12
			// existing, 3 are deleted. Ids that are null or the string "null" are skipped and not
			// counted, and the first ids returned are the ones removed.
			if (maxOrderLogsCount == 0) {
				logStore.clearLogs(this);
				logInfo("wiped logs data");
			} else {
				if (existingOrderLogsCount >= maxOrderLogsCount) {
					final int logsToDeleteCount = existingOrderLogsCount - maxOrderLogsCount + 1;
					final List<String> orderIds = logStore.getOrderIds(activityContext);
					int x = 0;
					for (String orderId : orderIds) {
						if (orderId != null && !orderId.equals("null")) {
							logInfo("deleting logs for orderId=" + orderId);
							logStore.deleteOrderLogs(activityContext, orderId);
							x++;
						}
						if (x >= logsToDeleteCount) break;
					}
				}
			}
			// Same order already being metered: keep the service and its calculations as they are.
			if (TGPService.isRunning() && MyApplication.getInstance().getCurrentGpCalculations().getOrderId() != null && MyApplication.getInstance().getCurrentGpCalculations().getOrderId().equals(currentOrderKey)) {
				logInfo("launchTaximeter() GP not need to launch TGP, taximeter already running for same order id=" + currentOrderKey);
			} else {
				if (TGPService.isRunning()) stopService(new Intent(this, TGPService.class));
				selectedRate = getApp().getSelectedRate();
				if (selectedRate != null && currentOrderKey != null && currentOrderKey.length() > 0) {
					// Fallbacks when the rate leaves a price unset: the start price falls back to
					// the base fare, the idle price multiplied by 60 falls back to the per-unit
					// rate divided by 5, and the price falls back to the effective base fare. For
					// example, an idle price of 0.25 becomes 15.0.
					currentRate = new TGPRideRate(selectedRate.getName(), (selectedRate.getStartPrice() != null) ? selectedRate.getStartPrice().doubleValue() : getApp().getBaseFare(), (selectedRate.getIdlePrice() != null) ? selectedRate.getIdlePrice().doubleValue() * 60.0D : (getApp().getPerUnitRate() / 5.0), (selectedRate.getPrice() != null) ? selectedRate.getPrice().doubleValue() : getApp().getEffectiveBaseFare(), selectedRate.getPriceMin(), selectedRate.isNight(), selectedRate.isCountry(), selectedRate.isMinivan());
					logInfo("launchTaximeter() GP currentOrderId=" + currentOrderKey + "; currentRate=" + currentRate.toString());
					// Calculations saved earlier for this order are reused when they exist. The
					// last fix time is stamped only if it is still zero, so the start of a resumed
					// ride is kept.
					MyApplication.getInstance().restoreOrCreateGpCalculations(currentOrderKey, currentRate);
					if (MyApplication.getInstance().getCurrentGpCalculations().getLastFixTime() == 0) {
						MyApplication.getInstance().getCurrentGpCalculations().setLastFixTime(ServerTime.getInstance().getCurrentTime());
					}
					startService(new Intent(this, TGPService.class));
					TGPService.pauseCalculations();
				} else {
					logInfo("launchTaximeter() GP unable to launch TGP, selectedRate" + ((selectedRate == null) ? "==null" : "!=null") + "; currentOrderId" + ((currentOrderKey == null || currentOrderKey.length() == 0) ? "==null" : "!=null"));
				}
			}
			// The next order gets calculations only once, when its key is not yet in the GP map.
			// Its stored rate is preferred, and the selected rate is the fallback.
			if (nextOrderKey != null && nextOrderKey.length() > 0 && !MyApplication.getInstance().getGpCalculationsMap().containsKey(nextOrderKey)) {
				nextOrderRate = RateStore.getInstance().getRate(nextOrderKey);
				if (nextOrderRate == null) {
					nextOrderRate = getApp().getSelectedRate();
				}
				if (nextOrderRate != null) {
					currentRate = new TGPRideRate(nextOrderRate.getName(), (nextOrderRate.getStartPrice() != null) ? nextOrderRate.getStartPrice().doubleValue() : getApp().getBaseFare(), (nextOrderRate.getIdlePrice() != null) ? nextOrderRate.getIdlePrice().doubleValue() * 60.0D : (getApp().getPerUnitRate() / 5.0), (nextOrderRate.getPrice() != null) ? nextOrderRate.getPrice().doubleValue() : getApp().getEffectiveBaseFare(), nextOrderRate.getPriceMin(), nextOrderRate.isNight(), nextOrderRate.isCountry(), nextOrderRate.isMinivan());
					logInfo("launchTaximeter() GP nextOrderId=" + nextOrderKey + "; currentRate=" + currentRate.toString());
					MyApplication.getInstance().restoreOrCreateGpCalculations(nextOrderKey, currentRate);
					if (MyApplication.getInstance().getCurrentGpCalculations().getLastFixTime() == 0) {
						MyApplication.getInstance().getCurrentGpCalculations().setLastFixTime(ServerTime.getInstance().getCurrentTime());
					}
					// The service is started only if needed, and the next order's calculations are
					// paused so they do not accumulate while the current order is metered.
					if (!TGPService.isRunning()) {
						startService(new Intent(this, TGPService.class));
					}
					TGPService.pauseOrderCalculations(nextOrderKey);
				} else {
					logInfo("launchTaximeter() GP unable to launch TGP, selectedRate==null; nextOrderId=" + nextOrderKey);
				}
			}
		} else {
			logInfo("launchTaximeter() GP Google play services is not available, launching old taxometer");
		}
		// NoGP repeats the GP logic for TaxometerService. A meter for the same order is kept;
		// otherwise any running service is stopped and restarted with restored or new
		// calculations.
		if (TaxometerService.isRunning() && MyApplication.getInstance().getCurrentNoGpCalculations().getOrderId() != null && MyApplication.getInstance().getCurrentNoGpCalculations().getOrderId().equals(currentOrderKey)) {
			logMessage(null, "launchTaximeter() NoGP not need to launch old taxometer, taxometer already running for same order id=" + currentOrderKey);
		} else {
			if (TaxometerService.isRunning()) stopService(new Intent(this, TaxometerService.class));
			selectedRate = getApp().getSelectedRate();
			if (selectedRate != null && currentOrderKey != null && currentOrderKey.length() > 0) {
				currentRate = new TGPRideRate(selectedRate.getName(), (selectedRate.getStartPrice() != null) ? selectedRate.getStartPrice().doubleValue() : getApp().getBaseFare(), (selectedRate.getIdlePrice() != null) ? selectedRate.getIdlePrice().doubleValue() * 60.0D : (getApp().getPerUnitRate() / 5.0), (selectedRate.getPrice() != null) ? selectedRate.getPrice().doubleValue() : getApp().getEffectiveBaseFare(), selectedRate.getPriceMin(), selectedRate.isNight(), selectedRate.isCountry(), selectedRate.isMinivan());
				logMessage(null, "launchTaximeter() NoGP currentOrderId=" + currentOrderKey + "; currentRate=" + currentRate.toString());
				MyApplication.getInstance().restoreOrCreateNoGpCalculations(currentOrderKey, currentRate);
				if (MyApplication.getInstance().getCurrentNoGpCalculations().getLastFixTime() == 0) {
					MyApplication.getInstance().getCurrentNoGpCalculations().setLastFixTime(ServerTime.getInstance().getCurrentTime());
				}
				startService(new Intent(this, TaxometerService.class));
				// Driver calculations are reset again after startService, so the fresh service
				// starts from a reset state.
				TaxometerService.resetDriverCalculations();
			} else {
				logMessage(null, "launchTaximeter() NoGP unable to launch old taxometer, selectedRate" + ((selectedRate == null) ? "==null" : "!=null") + "; currentOrderId" + ((currentOrderKey == null || currentOrderKey.length() == 0) ? "==null" : "!=null"));
			}
		}
		// Nothing more to do without a next order, or when its NoGP calculations already exist.
		if (nextOrderKey == null || nextOrderKey.length() <= 0 || MyApplication.getInstance().getNoGpCalculationsMap().containsKey(nextOrderKey)) {
			return;
		}
		nextOrderRate = RateStore.getInstance().getRate(nextOrderKey);
		if (nextOrderRate == null) {
			nextOrderRate = getApp().getSelectedRate();
		}
		if (nextOrderRate != null) {
			currentRate = new TGPRideRate(nextOrderRate.getName(), (nextOrderRate.getStartPrice() != null) ? nextOrderRate.getStartPrice().doubleValue() : getApp().getBaseFare(), (nextOrderRate.getIdlePrice() != null) ? nextOrderRate.getIdlePrice().doubleValue() * 60.0D : (getApp().getPerUnitRate() / 5.0), (nextOrderRate.getPrice() != null) ? nextOrderRate.getPrice().doubleValue() : getApp().getEffectiveBaseFare(), nextOrderRate.getPriceMin(), nextOrderRate.isNight(), nextOrderRate.isCountry(), nextOrderRate.isMinivan());
			logInfo("launchTaximeter() NoGP nextOrderId=" + nextOrderKey + "; currentRate=" + currentRate.toString());
			MyApplication.getInstance().restoreOrCreateNoGpCalculations(nextOrderKey, currentRate);
			if (MyApplication.getInstance().getCurrentNoGpCalculations().getLastFixTime() == 0) {
				MyApplication.getInstance().getCurrentNoGpCalculations().setLastFixTime(ServerTime.getInstance().getCurrentTime());
			}
			if (!TaxometerService.isRunning()) {
				startService(new Intent(this, TaxometerService.class));
			}
			// The next order's NoGP calculation is reset rather than paused, unlike the GP side.
			TaxometerService.resetCalculation(nextOrderKey);
			return;
		}
		logInfo("launchTaximeter() GP unable to launch TGP, selectedRate==null; nextOrderId=" + nextOrderKey);
	}

	// level null: debug/verbose/trace output, 1: verbose output plus remote log, 2: trace output
	private void logMessage(Integer level, String message) {
		// With no level, the message is printed when any of debug, verbose or trace logging is on,
		// and is never sent remotely.
		if (level == null) {
			if (Flags.DEBUG || MyApplication.isVerboseLogging() || MyApplication.isTraceLogging()) {
				Log.e("BrowseActivity", message);
			}
			return;
		}
		switch (level) {
		case 1:
			if (MyApplication.isVerboseLogging()) Log.e("BrowseActivity", message);
			// Level 1 always sends the message to the remote logger, tagged with the current GP
			// calculations' order id, even when verbose console output is off.
			RemoteLogger.getInstance().log(MyApplication.getInstance().getCurrentGpCalculations().getOrderId(), "BrowseActivity", message);
			break;
		case 2:
			if (MyApplication.isTraceLogging()) Log.e("BrowseActivity", message);
			break;
		// Levels other than 1 and 2 are dropped.
		default:
			break;
		}
	}

	private void logInfo(String message) {
		// Shortcut for level 1, so every logInfo line both prints under verbose logging and goes
		// to the remote log.
		logMessage(Integer.valueOf(1), message);
	}

	@Override
	public void onClick(View view) {
		// Each drawer row closes the drawer before acting, so the opened screen or dialog is not
		// covered by the menu. The message confirm footer leaves the drawer alone.
		switch (view.getId()) {
			case R.id.rl_nd_message: {
				hideMenuIfOpen();
				openMessageActivity();
				break;
			}
			case R.id.rl_nd_messages: {
				hideMenuIfOpen();
				openMessagesActivity();
				break;
			}
			case R.id.rl_nd_settings: {
				hideMenuIfOpen();
				openSettingsActivity();
				break;
			}
			case R.id.rl_nd_information: {
				hideMenuIfOpen();
				openInformationActivity();
				break;
			}
			case R.id.rl_nd_collegues: {
				hideMenuIfOpen();
				openDriversMap();
				break;
			}
			case R.id.rl_nd_status: {
				hideMenuIfOpen();
				toggleAvailability();
				break;
			}
			case R.id.rl_nd_quit: {
				hideMenuIfOpen();
				showQuitDialog();
				break;
			}
			case R.id.tv_v_m_confirm: {
				onClickViewMessageConfirm();
				break;
			}
		}
	}

	/**
	 * Rebuilds the inherited orderById map from a snapshot of the orders to show, keeping their
	 * order, and then notifies the adapter. An empty snapshot also stops the system alert service.
	 */
	private void refreshOrdersList() {
		if (Flags.DEBUG) Log.e("BrowseActivity", "onRefreshOrdersList()");
		// Clearing first means orders no longer in the app's map disappear from the list instead
		// of lingering.
		orderById.clear();

		final LinkedHashMap<String, OrderHolder> tmp = getApp().getOrdersToShowMap();
		orderById.putAll(tmp);
		if (orderAdapter != null) {
			orderAdapter.notifyDataSetChanged();
		}
		if (tmp.isEmpty()) {
			MyApplication.getInstance().stopSystemAlertService();
		}
	}

	/**
	 * Loads the background through Picasso, scaled to fill the view and without a fade, after a
	 * 250 ms delay or none. Both success and error re-run updateStatusHeader, because the status
	 * tint lives on the drawable that the load replaces. Any exception leaves the current
	 * background as it is.
	 */
	private void loadBackground(boolean delayed) {
		final ImageView imageView = (ImageView)findViewById(R.id.browseBackground);
		imageView.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						try {
							final RequestCreator r = Picasso.with(BrowseActivity.this).load(R.drawable.background);
							r.fit();
							r.centerCrop();
							r.noFade();
							r.into(imageView, new com.squareup.picasso.Callback() {
												   @Override
												   public void onError() {
													   updateStatusHeader();
												   }

												   @Override
												   public void onSuccess() {
													   updateStatusHeader();
												   }
											   }
							);
						} catch (Exception ignore) {	}
					}
				}
				, delayed ? 250 : 0
		);
	}

	/**
	 * Reloads the list when any component sends ACTION_REFRESH_ORDERS_LIST through
	 * LocalBroadcastManager. The action is checked again in case the intent arrives without it.
	 */
	private final BroadcastReceiver ordersRefreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null && intent.getAction().equals("ACTION_REFRESH_ORDERS_LIST")) {
				refreshOrdersList();
			}
		}
	};
}
