/*
 * Finishes the current order. start installs a Handler on the UI thread and then calls
 * submitCompletion, which shows a progress dialog and, on a worker thread, posts a "Completed"
 * status with the ride calculations. The worker hands the integer result back to that Handler
 * through the shared messageHandler field. On a result of 0 or 3 the handler removes the order,
 * picks the next state, stops or keeps the meter services, and either opens the order summary or
 * drops the stored calculations. On any other result it shows an error and restarts the meter
 * services. showUi draws the destination table with the current floored price.
 */
package com.gardezo.taxiplex.drivers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideCalculations;
import com.gardezo.taxiplex.drivers.taximetergp.service.TGPService;
import com.gardezo.taxiplex.drivers.taxometer.TaxometerService;
import com.gardezo.taxiplex.drivers.util.ServerTime;
import com.gardezo.taxiplex.drivers.util.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;

/**
 * State controller for the completed-trip step. It reads the shared context, activity, app,
 * progressDialog and messageHandler fields from StateController, and its handler replaces
 * MainActivity.currentState with the next state.
 */
public class CompletedState extends StateController {

    /**
     * Version code of the com.google.android.gms package as text, or "0" when the lookup throws.
     * It is appended after "vc" at the end of the Play-services altInfo string.
     */
    private final String gmsVersion;

    public CompletedState(Context cont, MyApplication app) {
        super(cont, app);

        // Stays 0 when the package is missing or any lookup fails, because the exception is
        // swallowed below.
        int gmsVersion = 0;
        try {
            PackageInfo pInfo = cont.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            gmsVersion = pInfo.versionCode;
        } catch (Exception e) {
            //ignore
        }
        this.gmsVersion = String.valueOf(gmsVersion);

    }

    /**
     * Must run after messageHandler is assigned, since the worker thread posts its result there.
     * The network call runs off the UI thread, and the result comes back as Message.arg1.
     */
    private void submitCompletion(){
        try {
            // A failure to show the dialog is ignored and leaves progressDialog as it was. The
            // dismiss step at the end of the worker checks for null.
            progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.progress_message), true);
        } catch (Exception e) {

        }

        // All pricing and the status post happen here so the blocking client call never runs on
        // the UI thread.
        Thread loadThread = new Thread() {
            @Override
            public void run() {
                OrderHolder order = app.getCurrentOrder();
                ApiClient2 client = new ApiClient2(app);
                int result;

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

                // fee_m holds the raw long bits of a double. A missing key yields 0L, which
                // decodes to 0.0, so the fallback minimum is zero.
                final double basePriceGP = Double.longBitsToDouble(prefs.getLong("fee_m", 0));
                final double basePriceNoGP = Double.longBitsToDouble(prefs.getLong("fee_m", 0));

                final double myRate;
                // The minimum price comes from the rate's priceMin when both the rate and that
                // field are set; otherwise fee_m is used. The no-GP calculations get the same rule
                // below.
                if (app.getCurrentGpCalculations().getRate() != null &&
                        app.getCurrentGpCalculations().getRate().getPriceMin() != null)
                    myRate = app.getCurrentGpCalculations().getRate().getPriceMin();
                else
                    myRate = basePriceGP;

                final double myRateNoGP;
                if (app.getCurrentNoGpCalculations().getRate() != null &&
                        app.getCurrentNoGpCalculations().getRate().getPriceMin() != null)
                    myRateNoGP = app.getCurrentNoGpCalculations().getRate().getPriceMin();
                else
                    myRateNoGP = basePriceNoGP;

                // Both totals come from getPriceTotalLogged(false), while the displayed meter uses
                // calculatePrice. Each is floored at its own minimum next.
                final double finalPrice = app.getCurrentGpCalculations().getPriceTotalLogged(false);
                final double finalPriceNoGP = app.getCurrentNoGpCalculations().getPriceTotalLogged(false);

                // Floors the total at the minimum. For example, a total of 3.20 with a minimum of
                // 4.00 sends 4.00, and 5.75 sends 5.75.
                final double priceTotal;
                if (finalPrice < myRate)
                    priceTotal = myRate;
                else
                    priceTotal = finalPrice;

                final double priceTotalNoGP;
                if (finalPriceNoGP < myRateNoGP)
                    priceTotalNoGP = myRateNoGP;
                else
                    priceTotalNoGP = finalPriceNoGP;


                // String map sent with the status update. Both branches fill the same keys, from
                // the GP calculations when Play services are available and from the no-GP ones
                // otherwise.
                HashMap<String, String> calculations = new HashMap<>();
                // With Play services the main fields come from the GP calculations, and altInfo
                // also carries the no-GP values for comparison.
                if (app.isPlayServicesAvailable()) {

                    TGPRideCalculations calculations1 = app.getCurrentGpCalculations();
                    TGPRideCalculations calculations2 = app.getCurrentNoGpCalculations();

                    // Format uses the device locale, so replaceAll turns a comma separator into a
                    // dot. A German locale's "12,35" is sent as "12.35".
                    calculations.put("avgSpeedFree", String.format(Locale.getDefault(), "%.2f", calculations1.getSpeedAverage()).replaceAll(",", "."));
                    calculations.put("avgSpeedPay", String.format(Locale.getDefault(), "%.2f", calculations1.getAccuracyAverage()).replaceAll(",", "."));
                    // Values are divided by 1000 and printed with three decimals, so 4521 becomes
                    // "4.521". The no-GP branch uses four decimals instead.
                    calculations.put("freeKM", String.format(Locale.getDefault(), "%.3f", calculations1.getGpsDistance() / 1000f).replaceAll(",", "."));
                    calculations.put("payKM", String.format(Locale.getDefault(), "%.3f", calculations1.getPaidDistance() / 1000f).replaceAll(",", "."));
                    calculations.put("payKMTotal", String.format(Locale.getDefault(), "%.3f", calculations1.getPaidDistanceEis() / 1000f).replaceAll(",", "."));
                    // Integer division truncates, so 65999 becomes "65". No comma can appear here,
                    // so the replaceAll has no effect.
                    calculations.put("paySec", Long.toString(calculations1.getPriceTime() / 1000).replaceAll(",", "."));
                    calculations.put("priceKM", calculations1.getAveragePriceKm());
                    // Falls back to 0 when the rate or its idle-second price is null, giving
                    // "0.000000".
                    calculations.put("priceSec", String.format(Locale.getDefault(), "%.6f",
                            calculations1.getRate() != null && calculations1.getRate().getPriceIdleSecond() != null ? calculations1.getRate().getPriceIdleSecond() : 0d).replaceAll(",", "."));

                    // priceTotal is the floored GP total. priceInput is the extra cost from app,
                    // formatted the same way.
                    calculations.put("priceTotal", String.format(Locale.getDefault(), "%.4f", priceTotal).replaceAll(",", "."));
                    calculations.put("priceInput", String.format(Locale.getDefault(), "%.4f", app.getExtraCost()).replaceAll(",", "."));

                    // Semicolon-separated diagnostic values sent along with the completion
                    String extraInfo =
                            "v=" + "14" + ";" +
                                    "yesgp" + ";" +
                                    Long.toString((calculations1.getLastEventTime() - calculations1.getLastFixTime()) / 1000).replaceAll(",", ".") + ";" +
                                    Long.toString((calculations1.getPaidRideEnd() - calculations1.getPaidRideStart()) / 1000).replaceAll(",", ".") + ";" +
                                    Long.toString((calculations1.getPaidRideEnd() - calculations1.getLastFixTime()) / 1000).replaceAll(",", ".") + ";" +
                                    String.format(Locale.getDefault(), "%.3f", calculations1.getExtraValue() / 1000f).replaceAll(",", ".") + ";" +
                                    String.format(Locale.getDefault(), "%.3f", calculations1.getDistanceTotal() / 1000f).replaceAll(",", ".") + ";" +
                                    calculations1.getGpsDisabledTotal() / 1000 + ";" +
                                    calculations1.getGpsLossTime() / 1000 + ";" +
                                    (calculations1.isRideFlag() ? "1" : "0") + ";" +
                                    calculations1.getNetworkDisabledTotal() / 1000 + ";" +
                                    calculations1.getRabbitDisconnectedTime() / 1000 + ";" +
                                    calculations1.getStopCount() + ";" +
                                    calculations1.getStartLocation() + ";" +
                                    calculations1.getWaitCount() + ";" +
                                    calculations1.getEndLocation() + ";" +
                                    calculations1.getGapCount() + ";" +
                                    calculations1.getBounceCount() + ";" +
                                    calculations1.getRestartCount() + ";" +
                                    String.format(Locale.getDefault(), "%.2f", calculations2.getSpeedAverage()).replaceAll(",", ".") + ";" +
                                    String.format(Locale.getDefault(), "%.2f", calculations2.getAccuracyAverage()).replaceAll(",", ".") + ";" +
                                    String.format(Locale.getDefault(), "%.4f", calculations2.getGpsDistance() / 1000f).replaceAll(",", ".") + ";" +
                                    String.format(Locale.getDefault(), "%.4f", calculations2.getPaidDistance() / 1000f).replaceAll(",", ".") + ";" +
                                    String.format(Locale.getDefault(), "%.4f", calculations2.getPaidDistanceEis() / 1000f).replaceAll(",", ".") + ";" +
                                    Long.toString(calculations2.getPriceTime() / 1000).replaceAll(",", ".") + ";" +
                                    calculations2.getAveragePriceKm() + ";" +
                                    String.format(Locale.getDefault(), "%.6f",
                                            calculations2.getRate() != null && calculations2.getRate().getPriceIdleSecond() != null ?
                                                    calculations2.getRate().getPriceIdleSecond() : 0d).replaceAll(",", ".") + ";" +
                                    String.format(Locale.getDefault(), "%.4f", priceTotalNoGP).replaceAll(",", ".") + ";" +
                                    String.format(Locale.getDefault(), "%.4f", app.getExtraCost()).replaceAll(",", ".") + ";" +
                                    calculations2.getStopCount() +
                                    ";vc" + gmsVersion + ";";
                    // altInfo fields are positional and unnamed, so adding, removing or reordering
                    // a value shifts every later field for the receiver. The second field, "yesgp"
                    // or "nogp", tells the two layouts apart.
                    calculations.put("altInfo", extraInfo);
                } else {
                    // Without Play services only the no-GP calculations exist, and priceTotal is
                    // the floored no-GP total.
                    TGPRideCalculations calculations2 = app.getCurrentNoGpCalculations();

                    calculations.put("avgSpeedFree", String.format(Locale.getDefault(), "%.2f", calculations2.getSpeedAverage()).replaceAll(",", "."));
                    calculations.put("avgSpeedPay", String.format(Locale.getDefault(), "%.2f", calculations2.getAccuracyAverage()).replaceAll(",", "."));
                    calculations.put("freeKM", String.format(Locale.getDefault(), "%.4f", calculations2.getGpsDistance() / 1000f).replaceAll(",", "."));
                    calculations.put("payKM", String.format(Locale.getDefault(), "%.4f", calculations2.getPaidDistance() / 1000f).replaceAll(",", "."));
                    calculations.put("payKMTotal", String.format(Locale.getDefault(), "%.4f", calculations2.getPaidDistanceEis() / 1000f).replaceAll(",", "."));
                    calculations.put("paySec", Long.toString(calculations2.getPriceTime() / 1000).replaceAll(",", "."));
                    calculations.put("priceKM", calculations2.getAveragePriceKm());
                    calculations.put("priceSec", String.format(Locale.getDefault(), "%.6f",
                            calculations2.getRate() != null && calculations2.getRate().getPriceIdleSecond() != null ? calculations2.getRate().getPriceIdleSecond() : 0d).replaceAll(",", "."));

                    calculations.put("priceTotal", String.format(Locale.getDefault(), "%.4f", priceTotalNoGP).replaceAll(",", "."));
                    calculations.put("priceInput", String.format(Locale.getDefault(), "%.4f", app.getExtraCost()).replaceAll(",", "."));

                    // Shorter layout that repeats the GP layout's fields from the disabled-GPS
                    // time through the gap count. It has no bounce or restart count and no "vc"
                    // version suffix.
                    String extraInfo =
                            "v=" + "14" + ";" +
                                    "nogp" + ";" +
                                    calculations2.getGpsDisabledTotal() / 1000 + ";" +
                                    calculations2.getGpsLossTime() / 1000 + ";" +
                                    (calculations2.isRideFlag() ? "1" : "0") + ";" +
                                    calculations2.getNetworkDisabledTotal() / 1000 + ";" +
                                    calculations2.getRabbitDisconnectedTime() / 1000 + ";" +
                                    calculations2.getStopCount() + ";" +
                                    calculations2.getStartLocation() + ";" +
                                    calculations2.getWaitCount() + ";" +
                                    calculations2.getEndLocation() + ";" +
                                    calculations2.getGapCount() + ";";
                    calculations.put("altInfo", extraInfo);
                }

                // Callback preference is the activity first, then the context if it implements
                // Refreshable, and otherwise null.
                Refreshable callingActivityCallback = null;
                if (activity != null && activity instanceof Refreshable)
                    callingActivityCallback = (Refreshable) activity;
                else if (context != null && context instanceof Refreshable)
                    callingActivityCallback = (Refreshable) context;

                // Blocking call on this worker thread. Its integer result is handed unchanged to
                // handleMessage as arg1.
                result = client.postOrderStatusUpdate(order.getOrderId(), "Completed", 0, "", calculations, null, callingActivityCallback);

                // Sending through messageHandler runs handleMessage on the thread whose Looper it
                // was built with, so the UI work below leaves this thread.
                Message m = new Message();
                m.arg1 = result;
                messageHandler.sendMessage(m);

                // The message is sent before the dialog is dismissed, so handleMessage may start
                // while the dialog is still showing. Dismissing from this thread can throw, which
                // is caught and reported.
                if (progressDialog != null) {
                    try {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception e) {
                        // Flags.DEBUG only gates the stack trace print, and Flags.TRUE gates the
                        // Crashlytics report.
                        if (Flags.DEBUG)
                            e.printStackTrace();
                        if ((Flags.TRUE)) {
                            FirebaseCrashlytics.getInstance().log("Exception during dialog dismiss, 13");
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }


            }
        };
        loadThread.start();
    }

    @Override
    public void start() {
        // A Handler built with no Looper argument binds to the current thread's Looper, so start
        // must run on the UI thread, since handleMessage touches views. It must also be assigned
        // before submitCompletion starts the worker thread that posts to it.
        messageHandler = new Handler() {

            // arg1 values 0 and 3 take the success path and every other value takes the failure
            // path. Only 0 also writes NoAdsDate.
            @Override
            public void handleMessage(Message msg) {

                // The status message field carries the failure text shown below. It is cleared on
                // every response so an old text is not shown again.
                String toast = app.getStatusMessage();
                app.setStatusMessage(null);


				// Logs the result code at error level on every response, regardless of
				// Flags.DEBUG.
				Log.e("state",msg.arg1+"");				
                // Success path. It clears the order, chooses the next state, settles the meter
                // services, and then shows a summary or drops the calculations.
                if (msg.arg1 == 0 || msg.arg1 == 3) {

					// Read before removeActiveOrder, so the calculations saved, passed on or
					// removed below belong to the completed order and not to whichever order
					// becomes current afterwards.
					String oKey = app.getCurrentOrderKey();


					// Also captured before removal. Its server-side distance is attached to the
					// summary intent further down.
					OrderHolder ord = app.getCurrentOrder();

                    Log.e("Response OK", "State + " + app.getCurrentOrderState().toString() + " Next state: Pickup/Empty");

					 // Casts context to Activity, so this handler requires an Activity context. A
					 // missing destinationTable view would throw here.
					 TableLayout dt = (TableLayout) ((Activity) context).findViewById(R.id.destinationTable);
					 dt.setVisibility(View.GONE);

                     // Removing first lets the remaining count choose the next state. With orders
                     // left the app returns to Pickup; with none it goes to Empty and the ride
                     // table view.
                     app.removeActiveOrder(app.getCurrentOrderKey());
					 if(app.getActiveOrdersCount() > 0){
						 TableLayout pt = (TableLayout) ((Activity) context).findViewById(R.id.pickupTable);
						 pt.setVisibility(View.VISIBLE);

						 // The label is the caption plus the remaining count, for example "caption
						 // 2" when two orders remain.
						 Button nextInfoButton = (Button) ((Activity) context).findViewById(R.id.infoButton);
						 String text = context.getString(R.string.next_info_caption);
						 if (nextInfoButton != null)
							 nextInfoButton.setText(text + " " + app.activeOrders.size());

						 TextView time = (TextView) ((Activity) context).findViewById(R.id.timeTxt);
						 app.setCurrentOrderStatus(TripStatus.Pickup);
						 // Replaces the static current state, so MainActivity handles later events
						 // with PickupState.
						 MainActivity.currentState = new PickupState(context, app);

						 OrderHolder o = app.getCurrentOrder();
						 // getCurrentOrder now returns the next order. Its timer shows time and
						 // gets the time view only if it has none yet.
						 if (o != null) {
							 OrderTimer t = o.getProfile();
							 if (t != null) {
								 t.setShowTime(true);
								 if (t.getTimeView() == null) {
									 t.setTimeView(time);
								 }
							 }
						 }

						 // Stays empty when there is no current order, so the pickup address field
						 // is cleared rather than keeping old text.
						 String addressLabel = "";

						 if (o != null) {
							 addressLabel = o.getAddressLabel();
						 }

						 TextView textView = (TextView) ((Activity) context).findViewById(R.id.pickupAddressText);
						 textView.setText(addressLabel);
						 textView.setVisibility(View.VISIBLE);
					 } else {

						 app.setCurrentOrderStatus(TripStatus.Empty);

						 MainActivity.currentState = new RideTablesView(context, app);

					 }

					 TextView destAddress = (TextView) ((Activity) context).findViewById(R.id.destinationAddressText);
					 destAddress.setVisibility(View.GONE);

					// Read after removal. Both keys empty or null means no order is left, and only
					// then are the meter services stopped.
					String currentOrder = MyApplication.getInstance().getCurrentOrderKey();
					String nextOrder = MyApplication.getInstance().getNextOrderKey();
					// Server time, not device time, stamps the paid ride end.
					long current = ServerTime.getInstance().getCurrentTime();

                    TaxometerService.markStopped();
                    // The end time is set only while it is still 0, so an end recorded earlier is
                    // kept. The change is saved right away.
                    if (MyApplication.getInstance().getNoGpCalculations(oKey).getPaidRideEnd() == 0) {
                        MyApplication.getInstance().getNoGpCalculations(oKey).setPaidRideEnd(current);
                        MyApplication.getInstance().saveNoGpCalculations(oKey);
                    }

                    if((currentOrder == null || currentOrder.length() == 0) &&
                            (nextOrder == null || nextOrder.length() == 0) ) {
                        if (Flags.DEBUG) Log.e("GTDState", "TaxometerService service stopped");
                        context.stopService(new Intent(context, TaxometerService.class));
                    } else {
                        if (Flags.DEBUG) Log.e("GTDState", "TaxometerService service not stopping, we have next order");
                    }

                    // Called on every success, before the conditional stop of TGPService.
                    TGPService.resumeAllCalculations();

                    if (MyApplication.getInstance().getGpCalculations(oKey).getPaidRideEnd() == 0) {
                        MyApplication.getInstance().getGpCalculations(oKey).setPaidRideEnd(current);
                        MyApplication.getInstance().saveGpCalculations(oKey);
                    }

                    if((currentOrder == null || currentOrder.length() == 0) &&
                            (nextOrder == null || nextOrder.length() == 0) ) {
                        if (Flags.DEBUG) Log.e("GTDState", "TGPService service stopped");
                        context.stopService(new Intent(context, TGPService.class));
                    } else {
                        if (Flags.DEBUG) Log.e("GTDState", "TGPService service not stopping, we have next order");
                    }

					// Broadcasts the state_completed action to any receiver of that action.
					Intent intent = new Intent("state_completed");
					context.sendBroadcast(intent);

					markDone();

                    if (msg.arg1 == 0) {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor2 = settings.edit();
                        // Blocks ads until five minutes from now: 5 * 60 * 1000 = 300000 ms added
                        // to the current time. commit writes synchronously.
                        editor2.putLong("NoAdsDate", (System.currentTimeMillis() + 5 * 60 * 1000));
                        editor2.commit();
                    }

                    // All three meter settings default to 0 when unset.
                    // Utils.shouldShowWithKeyboard combines them to decide whether to skip the
                    // summary screen.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    int showMeter = prefs.getInt("ShowMeter", 0);
                    int showMeterExtended = prefs.getInt("showMeterExtended", 0);
                    boolean showWithKeyboard = prefs.getInt("meterCheckboxInt", 0) == 1;

                    boolean showWindow = Utils.shouldShowWithKeyboard(showMeter, showMeterExtended, showWithKeyboard);

                    if (showWindow == false) {
                        // Same minimum rule as showUi, but looked up by oKey, because the current
                        // order has already changed.
                        double basePrice = Double.longBitsToDouble(prefs.getLong("fee_m", 0));
                        final double myRate;
                        final TGPRideCalculations displayedCalculations;
                        if (MyApplication.getInstance().isPlayServicesAvailable()) {
                            if (MyApplication.getInstance().getGpCalculations(oKey).getRate() != null &&
                                    MyApplication.getInstance().getGpCalculations(oKey).getRate().getPriceMin() != null)
                                myRate = MyApplication.getInstance().getGpCalculations(oKey).getRate().getPriceMin();
                            else
                                myRate = basePrice;
                            displayedCalculations = MyApplication.getInstance().getGpCalculations(oKey);

                        } else {
                            if (MyApplication.getInstance().getNoGpCalculations(oKey).getRate() != null &&
                                    MyApplication.getInstance().getNoGpCalculations(oKey).getRate().getPriceMin() != null)
                                myRate = MyApplication.getInstance().getNoGpCalculations(oKey).getRate().getPriceMin();
                            else
                                myRate = basePrice;
                            displayedCalculations = MyApplication.getInstance().getNoGpCalculations(oKey);
                        }

                        // Uses the same calculatePrice call as the meter in showUi, so the summary
                        // starts from the value the driver saw.
                        final double finalPrice = displayedCalculations.calculatePrice(false, false);

                        double priceToShow = finalPrice;
                        // Rounding happens before the floor. For 7.26, 7.26/0.5 = 14.52 rounds to
                        // 15, giving 7.5. For 7.24 the result is 14, giving 7.0. With a minimum of
                        // 8.0, either still becomes 8.0.
                        if (showMeter == 4) {
                            // round to the nearest 0.5
                            priceToShow = Math.round(finalPrice/0.5)*0.5;
                        }

                        final double priceTotal;
                        if (priceToShow < myRate)
                            priceTotal = myRate;
                        else
                            priceTotal = priceToShow;

                        // The summary opens without the keyboard and receives the floored price
                        // and the order key.
                        Intent i = new Intent(context,
                                OrderSummaryActivity.class);
                        i.putExtra("showWithKeyboard", false);
                        i.putExtra("calculatedPrice", priceTotal);
                        i.putExtra("orderId", oKey);
                        // priceTotalByServer is added only when the captured order exists and its
                        // getDistance value is non-null.
                        if (ord != null) {
                            Double fromServer = ord.getDistance();
                            if (fromServer != null)
                                i.putExtra("priceTotalByServer", fromServer);
                        }
                        context.startActivity(i);

                    } else {
                        // When the summary is skipped, the order's stored calculations are dropped
                        // here. Each removal has its own try, so a failure in one still lets the
                        // other run.
                        try {
                            MyApplication.getInstance().removeGpCalculations(oKey);
                        } catch (Exception e) {
                            //ignore
                        }
                        try {
                            MyApplication.getInstance().removeNoGpCalculations(oKey);
                        } catch (Exception e) {
                            //ignore
                        }
                    }

                    // Crashlytics log and Analytics event are recorded only on the success path.
                    if(Flags.TRUE) FirebaseCrashlytics.getInstance().log("Order completed");

                    FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("Order_completed", null);

				}				
				else{

					// Shows the server's status message when it is non-empty, and the generic
					// failure text otherwise. Any exception while showing the toast is ignored.
					try {
						if (toast.length() != 0)
							Utils.showToast(context, toast);
						else
							Utils.showToast(context, context.getResources().getString(R.string.state_change_failed));
					} catch (Exception e) {
						//ignore
					}

					// Clears the busy state so the driver can try completing again.
					resetBusy();

					// Restarts the meter services after the failure. TGPService runs only with
					// Play services and its calculations are then paused; TaxometerService has its
					// driver calculations reset.
					try {
						if (MyApplication.getInstance().isPlayServicesAvailable()) {
							context.startService(new Intent(context, TGPService.class));
							TGPService.pauseCalculations();
						}
						context.startService(new Intent(context, TaxometerService.class));
						TaxometerService.resetDriverCalculations();
					} catch (Exception e) {
						//ignore
					}
				}
			}
		};
		
		// Called last, so messageHandler is already assigned when the worker thread posts to it.
		submitCompletion();
	}

    /**
     * Shows the destination table with the current floored price and the address, and starts the
     * next order's timer.
     */
    @Override
    public void showUi() {
        // Hiding and then showing stubList around the gravity change applies the bottom gravity on
        // screen.
        LinearLayout stubInflate = (LinearLayout) ((Activity) context).findViewById(R.id.stubList);
        stubInflate.setVisibility(View.GONE);
        stubInflate.setVerticalGravity(Gravity.BOTTOM);
        stubInflate.setVisibility(View.VISIBLE);

        // Label is the caption plus the number of active orders, and is skipped if the button is
        // absent from the layout.
        Button nextInfoButton = (Button) ((Activity) context).findViewById(R.id.infoButton_destination);
        String text = context.getString(R.string.next_info_caption);
        if (nextInfoButton != null)
            nextInfoButton.setText(text + " " + app.activeOrders.size());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The meter text is shown, with the shared typeface, only when meterCheckboxInt is 1.
        boolean showMeter = prefs.getInt("meterCheckboxInt", 0) == 1;

        TextView taxoText = (TextView) ((Activity) context).findViewById(R.id.taxoText);

        if (showMeter) {
            taxoText.setTypeface(FontHolder.getInstance(context).getTypeface());
            taxoText.setVisibility(View.VISIBLE);
        } else {
            taxoText.setVisibility(View.GONE);
        }
        taxoText.invalidate();

        // Fixed '.' separator and two decimals, so 4.5 shows as "4.50" on any locale.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat formatter = new DecimalFormat("0.00", otherSymbols);

        // Minimum price rule, the same as in submitCompletion: the rate's priceMin when set,
        // otherwise the fee_m bits decoded to a double.
        double basePrice = Double.longBitsToDouble(prefs.getLong("fee_m", 0));
        final double myRate;
        final TGPRideCalculations displayedCalculations;
        if (app.isPlayServicesAvailable()) {
            if (app.getCurrentGpCalculations().getRate() != null &&
                    app.getCurrentGpCalculations().getRate().getPriceMin() != null)
                myRate = app.getCurrentGpCalculations().getRate().getPriceMin();
            else
                myRate = basePrice;
            displayedCalculations = app.getCurrentGpCalculations();
        } else {
            if (app.getCurrentNoGpCalculations().getRate() != null &&
                    app.getCurrentNoGpCalculations().getRate().getPriceMin() != null)
                myRate = app.getCurrentNoGpCalculations().getRate().getPriceMin();
            else
                myRate = basePrice;
            displayedCalculations = app.getCurrentNoGpCalculations();
        }

        // The displayed price uses calculatePrice. The submitted total uses getPriceTotalLogged, and
        // both are floored at the same kind of minimum.
        final double finalPrice = displayedCalculations.calculatePrice(false, false);

        // Floors the shown price, so 3.20 with a minimum of 4.00 displays "4.00".
        final double priceTotal;
        if (finalPrice < myRate)
            priceTotal = myRate;
        else
            priceTotal = finalPrice;

        // Text is the price, two spaces, then the CurrencyCode preference with "EUR" as its
        // default. The code is left out when no rate is selected, for example "12.40  EUR" or
        // "12.40  ".
        if (app.isPlayServicesAvailable()) {
            taxoText.setText(formatter.format(priceTotal) + "  " +
                    (app.getSelectedRate() != null && prefs.getString("CurrencyCode", "EUR") != null ?
                            prefs.getString("CurrencyCode", "EUR") : ""));
        } else {
            taxoText.setText(formatter.format(priceTotal) + "  " +
                    (app.getSelectedRate() != null && prefs.getString("CurrencyCode", "EUR") != null ?
                            prefs.getString("CurrencyCode", "EUR") : ""));
        }

        TableLayout pt = (TableLayout) ((Activity) context).findViewById(R.id.pickupTable);
        pt.setVisibility(View.GONE);

        TableLayout at = (TableLayout) ((Activity) context).findViewById(R.id.arrivedTable);
        at.setVisibility(View.GONE);

        TableLayout dt = (TableLayout) ((Activity) context).findViewById(R.id.destinationTable);
        dt.setVisibility(View.VISIBLE);


        TextView destAddress = (TextView) ((Activity) context).findViewById(R.id.destinationAddressText);

        // If getCurrentOrder returns null, the call throws and the address field is hidden.
        try {
            destAddress.setText(app.getCurrentOrder().getAddressLabel());
            destAddress.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            destAddress.setVisibility(View.GONE);
        }

        // Starts the next order's timer once, guarded by its started flag, with its time hidden.
        // The success path in the handler turns the time display back on.
        OrderHolder o = app.getNextOrder();
        if (o != null) {
            OrderTimer timer = o.getProfile();
            if (timer != null && timer.started == false) {
                timer.start();
                timer.started = true;
                timer.setShowTime(false);
            }
        }

    }

	
	/**
	 * Hides the destination table before StateController handles the cancellation.
	 */
	@Override
	public void cancelCurrent(int rerunStateId) {

        TableLayout dt = (TableLayout) ((Activity) context).findViewById(R.id.destinationTable);
        dt.setVisibility(View.GONE);

        super.cancelCurrent(R.id.destinationTable);
	}
}
