/*
 * Processes a successful driver login on a background thread and turns the server's JSON reply
 * into local state. doInBackground checks the server time from the x-timestamp header and fails
 * the login when it is missing or not newer than the stored time. It then fills a ServerSettings
 * object and the default SharedPreferences, and builds the fare rate list held by MyApplication.
 * Next it either broadcasts an update request or starts RabbitServiceNew, and asks ApiClient2 for
 * active and open orders. Order selection callbacks are published as OrderTracker progress so
 * tracking starts or finishes on the UI thread, and onPostExecute reports the outcome through
 * OrderCallbacks.
 */
package com.gardezo.taxiplex.drivers.tasks;

import static com.gardezo.taxiplex.drivers.Flags.DEBUG;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.ApiClient2;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.containers.Rate;
import com.gardezo.taxiplex.drivers.containers.ServerSettings;
import com.gardezo.taxiplex.drivers.flags.AppFlags;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;
import com.gardezo.taxiplex.drivers.reservations.ReservedOrderDatabase;
import com.gardezo.taxiplex.drivers.records.helpers.IdleSpeedStore;
import com.gardezo.taxiplex.drivers.records.helpers.RateStore;
import com.gardezo.taxiplex.drivers.util.SecureTimePrefs;
import com.gardezo.taxiplex.drivers.util.ServerTime;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Runs with no input parameters, publishes OrderTracker objects as progress and returns a Boolean
 * result. It is passed as the OrderSelectionListener to getActiveOrders, so the two selection
 * callbacks below feed progress while the task runs.
 */
public class LoginResponseTask extends AsyncTask<Void, OrderTracker, Boolean> implements OrderSelectionListener {
    private static final String logTag = LoginResponseTask.class.getSimpleName();
    /**
     * Held weakly so a running task does not keep the context alive; doInBackground and
     * onProgressUpdate both give up when it has been cleared.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Scanned for the x-timestamp header; when this is null or empty, isServerTime stays false and
     * the whole login takes the failure path.
     */
    private final Header[] headers;
    private final JSONObject response;
    /**
     * The password the user typed, saved under password_login and kept apart from the AMQP
     * password the server returns.
     */
    private final String password;
    private final boolean rememberPassword;
    private final WeakReference<OrderCallbacks> callbackRef;
    /**
     * Written in doInBackground only when a newer advertisement date is stored, and read in
     * onPostExecute to fire onDeclined before the result callback.
     */
    private boolean adsDateUpdated = false;

    public LoginResponseTask(Context context, Header[] headers, JSONObject response, String password, boolean rememberPassword, OrderCallbacks callbacks) {
        this.contextRef = new WeakReference<>(context);
        this.headers = headers;
        this.response = response;
        this.password = password;
        this.rememberPassword = rememberPassword;
        this.callbackRef = new WeakReference<>(callbacks);
    }

    // Copy of the response with the AMQP password hidden, for logging
    private static String withoutPassword(JSONObject json) {
        try {
            // Re-parses the serialized response to get a separate object, so masking the password
            // never alters the response the task still reads from; any failure yields an empty
            // string, so logging cannot throw.
            JSONObject copy = new JSONObject(json.toString());
            if (copy.has("AMQPpassword"))
                copy.put("AMQPpassword", "***");
            return copy.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Availability is true only when the count is above zero, so a count of 0 stores false. This
     * runs after the main editor was applied, so it overwrites the isAvailable value taken from
     * DriverIsAvailable, and the same flag is then posted to the server through ApiClient2.
     */
    private void saveAvailability(int activeOrdersCount, Context context, MyApplication app) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
        e.putBoolean("isAvailable", activeOrdersCount > 0);
        e.apply();

        UpdateDriverTask updateDriverTask = new UpdateDriverTask();
        updateDriverTask.setIsAvailable(activeOrdersCount > 0);
        final String updateJson = updateDriverTask.getJson();

        ApiClient2 client = new ApiClient2(app);
        client.postDriverUpdate(updateJson);
    }

    @Override
    public void onOrderSelected(OrderHolder order, long startTime) {
        // Wraps the selected order with its start time; publishProgress hands it to
        // onProgressUpdate on the UI thread, where a set start time starts tracking.
        OrderTracker orderTracker = new OrderTracker();
        orderTracker.setOrder(order);
        orderTracker.setStartTime(startTime);
        this.publishProgress(orderTracker);
    }

    @Override
    public void onOrderDeselected(OrderHolder order, long endTime) {
        // Same as selection but sets only the end time, so onProgressUpdate finishes the tracker
        // instead of starting it.
        OrderTracker orderTracker = new OrderTracker();
        orderTracker.setOrder(order);
        orderTracker.setEndTime(endTime);
        this.publishProgress(orderTracker);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context = contextRef.get();
        MyApplication app = MyApplication.getInstance();

        // A null result here is treated by onPostExecute like false, so the callback receives
        // onCompleted.
        if(context == null || app == null)
            return null;

        if(AppFlags.enabled) {
            try{
                Log.e(logTag, "Login response=" + withoutPassword(response));
            }
            catch (Exception ignored){}
        }

        ServerSettings settings = new ServerSettings();

        try {
            if(DEBUG)
                Log.e("Settings", withoutPassword(response));
            settings.setUserID(response.optString("UserID"));
            settings.setCompanyID(response.optString("CompanyID"));
            settings.setServer(response.optString("AMQPServer"));
            settings.setExchange(response.optString("AMQPexchange"));
            settings.setExchangeType(response.optString("AMQPexchangeType"));
            settings.setUsername(response.optString("AMQPusername"));
            settings.setPassword(response.optString("AMQPpassword"));
            settings.setRealm(response.optString("AMQPrealm"));
            settings.setQuery(response.optString("BindToQueryID"));
            settings.setCallID(response.optString("DriverCallID"));
            settings.setDistrictID(response.optString("DistrictID"));

            boolean isServerTime = false;

            // The server time comes in the "x-timestamp" header, in seconds
            if(this.headers != null && this.headers.length > 0){
                for(Header header: this.headers){
                    if(header.getName() != null
                            && header.getName().equalsIgnoreCase("x-timestamp")
                            && header.getValue() != null && header.getValue().length() > 0) {
                        try {
                            long time = SecureTimePrefs.getInstance().getPrimaryTime();
                            long serverTime = Long.valueOf(header.getValue())*1000;
                            if(serverTime > time) {
                                SecureTimePrefs.getInstance().setPrimaryTime(serverTime);
                                isServerTime = true;
                            }
                            else {
                                SecureTimePrefs.getInstance().setPrimaryTime(0);
                            }

                            break;
                        }
                        catch (Exception e){
                            SecureTimePrefs.getInstance().setPrimaryTime(0);
                        }
                    }
                }
            }
            // Throwing a bare Exception sends control to the catch block at the end, so a missing
            // or stale server time fails the login with the internal connection error and the
            // settings are not saved.
            if(isServerTime && SecureTimePrefs.getInstance().getPrimaryTime() > 0) {
                ServerTime.getInstance().setServerTime(SecureTimePrefs.getInstance().getPrimaryTime());
                if(DEBUG)
                    Log.e(logTag, "Success init server time");
            }
            else {
                if(DEBUG)
                    Log.e(logTag, "Error init server time");

                throw new Exception();
            }

            // Defaults apply when the keys are absent, 5 log entries and an idle speed of 0, and
            // both values are copied into the IdleSpeedStore singleton.
            settings.setGPMaxLogsCount(response.optInt("TaximeterMaxLogsCount", 5));
            IdleSpeedStore.getInstance().setMaxLogsCount(settings.getGPMaxLogsCount());

            settings.setGPSpeedForIdle(response.optInt("TaximeterSpeedForIdle", 0));
            IdleSpeedStore.getInstance().setServerSpeedForIdle(settings.getGPSpeedForIdle());

            // An absent key gives push on and SMS off, the same values used as fallbacks when a
            // key is present but not a boolean.
            if(!response.has("ReceivePeakPush")){
                settings.setReceivePeakPush(true);
            }
            else{
                settings.setReceivePeakPush(response.optBoolean("ReceivePeakPush", true));
            }

            if(!response.has("ReceivePeakSms")){
                settings.setReceivePeakSms(false);
            }
            else{
                settings.setReceivePeakSms(response.optBoolean("ReceivePeakSms", false));
            }

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The previous advertisement date is read before any edits so it can be compared with
            // the server's date further down.
            long getAdsTtl = sharedPreferences.getLong("AdsDate",0L);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // All of these writes are batched in one editor and only take effect at the apply call
            // near the end, so a failure before that point discards them.
            editor.putInt("init_balance", response.optInt("Balance"));
            editor.putString("district_name", response.optString("DistrictName"));

            if(Flags.TRUE)
                FirebaseCrashlytics.getInstance().setUserId(settings.getUsername());
            FirebaseAnalytics.getInstance(app).setUserId(settings.getUsername());

            // The offset is device seconds minus server seconds, stored in milliseconds. For
            // example, a device time of 1000 s and a server time of 990 s give 10 s, stored as
            // 10000; a missing or zero server time stores 0.
            long serverTime = response.optLong("ServerUnixTimeUTC",0L);
            long offsetSeconds = 0L;
            if (serverTime > 0) {
                offsetSeconds = System.currentTimeMillis() / 1000 - serverTime;
            }

            editor.putLong("timeOffset", offsetSeconds * 1000);
            if (DEBUG)
                Log.e("Offset", System.currentTimeMillis() + " " + serverTime + " " + offsetSeconds);

            // Under "password" goes the AMQP password from the server, not the login password.
            editor.putString("username", settings.getUsername());
            editor.putString("password", settings.getPassword());
            editor.putString("password_login", password);

            editor.putString("callID", response.optString("DriverCallID"));
            editor.putString("carColor", response.optString("CarColorID"));
            editor.putString("carDate", response.optString("CarDate"));
            editor.putString("carMark", response.optString("CarMark"));
            editor.putString("carModel", response.optString("CarModel"));
            editor.putString("regID", response.optString("CarRegID"));
            editor.putString("passengers", response.optString("CarPassengers"));
            editor.putString("driverName", response.optString("DriverName"));
            editor.putString("driverSurname", response.optString("DriverSurname"));
            if(!response.optString("DriverPhoneNumber").contains("+")){
                editor.putString("phoneNumber", response.optString("DriverPhoneNumber"));
            }
            else{
                editor.putString("phoneNumber", response.optString("DriverPhoneNumber"));
            }
            if(!response.optString("DriverPhoneNumberPrivate").contains("+")){
                editor.putString("phoneNumberPrivate", response.optString("DriverPhoneNumberPrivate"));
            }
            else{
                editor.putString("phoneNumberPrivate", response.optString("DriverPhoneNumberPrivate"));
            }

            editor.putBoolean("isAvailable", response.optBoolean("DriverIsAvailable"));

            editor.putBoolean("creditCard", response.optBoolean("CC"));
            editor.putInt("showAds", response.optInt("ShowAds"));

            editor.putInt("reservationLength", response.optInt("OrderReservationLenghtSec"));

            int showMeter = response.optInt("ShowMeter");
            if (AppFlags.enabled) {
                Log.e(logTag, "showMeter=" + showMeter);
            }
            // The raw server mode is kept under showMeterExtended, and the switch then derives the
            // reduced ShowMeter value plus two price flags. For example, 9 gives priceRequired
            // true, showPricePreFill true and ShowMeter 2. Any value outside 5 to 11 keeps its
            // number, with priceRequired false and prefill true.
            editor.putInt("showMeterExtended", showMeter);
            // Map the server's extended meter mode to the locally used ShowMeter value
            switch (showMeter) {
                case 5:
                    editor.putBoolean("priceRequired", true);
                    editor.putBoolean("showPricePreFill", false);
                    showMeter = 0;
                    break;
                case 6:
                    editor.putBoolean("priceRequired", false);
                    editor.putBoolean("showPricePreFill", false);
                    showMeter = 1;
                    break;
                case 7:
                    editor.putBoolean("priceRequired", true);
                    editor.putBoolean("showPricePreFill", false);
                    showMeter = 2;
                    break;
                case 8:
                    editor.putBoolean("priceRequired", true);
                    editor.putBoolean("showPricePreFill", false);
                    showMeter = 3;
                    break;
                case 9:
                    editor.putBoolean("priceRequired", true);
                    editor.putBoolean("showPricePreFill", true);
                    showMeter = 2;
                    break;
                case 10:
                    editor.putBoolean("priceRequired", true);
                    editor.putBoolean("showPricePreFill", true);
                    showMeter = 3;
                    break;
                case 11:
                    editor.putBoolean("priceRequired", true);
                    editor.putBoolean("showPricePreFill", false);
                    showMeter = 2;
                    break;
                default:
                    editor.putBoolean("priceRequired", false);
                    editor.putBoolean("showPricePreFill", true);
                    break;
            }

            editor.putInt("ShowMeter", showMeter);

            editor.putInt("CountryId", response.optInt("CountryID", 1));

            editor.putString("ForbiddenApps", response.optString("ForbiddenApps", ""));
            editor.putInt("AskPriceInput", response.optInt("AskPriceInput", 0));
            editor.putString("CurrencyCode", response.optString("CurrencyCode", "LTL"));
            editor.putString("CountryCode", response.optString("CountryCode", "LT"));

            // SharedPreferences has no double type, so the fee is stored as its raw long bits and
            // must be read back with Double.longBitsToDouble. A comma decimal is accepted, so
            // "1,50" becomes 1.5; a missing or unparseable value stores 0.
            double fee_m = 0;
            if (!response.has("Companies_Price.FeeMinimum")) {
                editor.putLong("fee_m", Double.doubleToRawLongBits(fee_m));
            } else {
                try {
                    fee_m = Double.parseDouble(response.optString("Companies_Price.FeeMinimum").replace(",", "."));
                    editor.putLong("fee_m", Double.doubleToRawLongBits(fee_m));
                } catch (Exception e) {
                    if (DEBUG)
                        e.printStackTrace();
                    editor.putLong("fee_m", Double.doubleToRawLongBits(fee_m));
                }
            }

            // Each optional key gets a default when absent. getString and getInt throw when the
            // value cannot be converted, so the catch writes the same default. For example, "3"
            // for minOrdersInListCount is coerced to 3, while "abc" stores 1.
            if (!response.has("CompanyName")) {
                editor.putString("CompanyName", "");
            } else {
                try {
                    editor.putString("CompanyName", response.getString("CompanyName"));
                } catch (Exception e) {
                    if (DEBUG)
                        e.printStackTrace();
                    editor.putString("CompanyName", "");
                }
            }

            if (!response.has("minOrdersInListCount")) {
                editor.putInt("minOrdersInListCount", 1);
            } else {
                try {
                    editor.putInt("minOrdersInListCount", response.getInt("minOrdersInListCount"));
                } catch (Exception e) {
                    if (DEBUG)
                        e.printStackTrace();
                    editor.putInt("minOrdersInListCount", 1);
                }
            }

            if (!response.has("maxOrdersInListCount")) {
                editor.putInt("maxOrdersInListCount", 3);
            } else {
                try {
                    editor.putInt("maxOrdersInListCount", response.getInt("maxOrdersInListCount"));
                } catch (Exception e) {
                    if (DEBUG)
                        e.printStackTrace();
                    editor.putInt("maxOrdersInListCount", 3);
                }
            }

            if (!response.has("minOrderShowTime")) {
                editor.putInt("minOrderShowTime", 10);
            } else {
                try {
                    editor.putInt("minOrderShowTime", response.getInt("minOrderShowTime"));
                } catch (Exception e) {
                    if (DEBUG)
                        e.printStackTrace();
                    editor.putInt("minOrderShowTime", 10);
                }
            }

            if (!response.has("minOrderR")) {
                editor.putInt("minOrderR", -2);
            } else {
                try {
                    editor.putInt("minOrderR", response.getInt("minOrderR"));
                } catch (Exception e) {
                    if (DEBUG)
                        e.printStackTrace();
                    editor.putInt("minOrderR", -2);
                }
            }

            // Unlike the minimum fee, these price fields have no fallback: a missing key gives an
            // empty string, parseDouble throws, and the login fails. Commas are turned into dots
            // before parsing.
            app.setBaseFare(Double.parseDouble(response.optString("Companies_Price.FeeInitial").replace(",",".")));
            editor.putString("fee_initial", response.optString("Companies_Price.FeeInitial").replace(",","."));
            app.setPerUnitRate(Double.parseDouble(response.optString("Companies_Price.Fee5minIdle").replace(",",".")));
            app.setRates(new ArrayList<Rate>());

            // The per-second charge is Fee5minIdle divided by 5 and then by 60, so 3.0 gives 0.01.
            // The three trailing flags are true, in order, for the night rates, the country rates
            // and the minivan rates.
            Rate rateDayCity = new Rate(context.getResources().getString(R.string.city_day), Double.parseDouble(response.optString("Companies_Price.Fee1kmCityDay").replace(",",".")), app.getBaseFare(), app.getPerUnitRate()/5/60, fee_m, false, false, false);
            Rate rateNightCity = new Rate(context.getResources().getString(R.string.city_night), Double.parseDouble(response.optString("Companies_Price.Fee1kmCityNight").replace(",",".")), app.getBaseFare(), app.getPerUnitRate()/5/60, fee_m, true, false, false);
            // When day and night city prices are equal, one rate renamed to the generic city label
            // is listed; otherwise both are added, day first.
            if(rateDayCity.getPrice() != null && rateNightCity.getPrice() != null && rateDayCity.getPrice().equals(rateNightCity.getPrice())){
                rateDayCity.setName(context.getResources().getString(R.string.rate_km_price_city));
                app.getRates().add(rateDayCity);
            }
            else{
                app.getRates().add(rateDayCity);
                app.getRates().add(rateNightCity);
            }

            Rate rateDayCountry = new Rate(context.getResources().getString(R.string.country_day), Double.parseDouble(response.optString("Companies_Price.Fee1kmCountryDay").replace(",",".")), app.getBaseFare(), app.getPerUnitRate()/5/60, fee_m, false, true, false);
            Rate rateNightCountry = new Rate(context.getResources().getString(R.string.country_night), Double.parseDouble(response.optString("Companies_Price.Fee1kmCountryNight").replace(",",".")), app.getBaseFare(), app.getPerUnitRate()/5/60, fee_m, true, true, false);
            // Same collapsing rule for country rates, so the list holds two to four entries before
            // any minivan rates.
            if(rateDayCountry.getPrice() != null && rateNightCountry.getPrice() != null && rateDayCountry.getPrice().equals(rateNightCountry.getPrice())){
                rateDayCountry.setName(context.getResources().getString(R.string.rate_km_price_country));
                app.getRates().add(rateDayCountry);
            }
            else{
                app.getRates().add(rateDayCountry);
                app.getRates().add(rateNightCountry);
            }

            // Minivan rates are built only when CarPassengers is non-empty and above 4. A
            // non-numeric value throws and fails the login, and the four rates collapse into one
            // only when every pair of their prices is equal.
            if(!response.optString("CarPassengers").equals("")){
                if(Integer.parseInt(response.optString("CarPassengers")) > 4){
                    Rate rateDayCityMini = new Rate(context.getResources().getString(R.string.city_day_mini), Double.parseDouble(response.optString("Companies_Price.Fee1kmCityDayMinivan").replace(",",".")), app.getBaseFare(), app.getPerUnitRate()/5/60, fee_m, false, false, true);
                    Rate rateNightCityMini = new Rate(context.getResources().getString(R.string.city_night_mini), Double.parseDouble(response.optString("Companies_Price.Fee1kmCityNightMinivan").replace(",",".")), app.getBaseFare(), app.getPerUnitRate()/5/60, fee_m, true, false, true);
                    Rate rateDayCountryMini = new Rate(context.getResources().getString(R.string.country_day_mini), Double.parseDouble(response.optString("Companies_Price.Fee1kmCountryDayMinivan").replace(",",".")), app.getBaseFare(), app.getPerUnitRate()/5/60, fee_m, false, true, true);
                    Rate rateNightCountryMini = new Rate(context.getResources().getString(R.string.country_night_mini), Double.parseDouble(response.optString("Companies_Price.Fee1kmCountryNightMinivain").replace(",",".")), app.getBaseFare(), app.getPerUnitRate()/5/60, fee_m, true, true, true);
                    if(rateDayCityMini.getPrice() != null && rateNightCityMini.getPrice() != null && rateDayCountryMini.getPrice() != null && rateNightCountryMini.getPrice() != null && rateDayCityMini.getPrice().equals(rateNightCityMini.getPrice()) && rateDayCityMini.getPrice().equals(rateDayCountryMini.getPrice()) && rateDayCityMini.getPrice().equals(rateNightCountryMini.getPrice()) && rateNightCityMini.getPrice().equals(rateDayCountryMini.getPrice()) && rateNightCityMini.getPrice().equals(rateNightCountryMini.getPrice()) && rateDayCountryMini.getPrice().equals(rateNightCountryMini.getPrice())){
                        rateDayCityMini.setName(context.getResources().getString(R.string.rate_km_price_minivan));
                        app.getRates().add(rateDayCityMini);
                    }
                    else{
                        app.getRates().add(rateDayCityMini);
                        app.getRates().add(rateNightCityMini);
                        app.getRates().add(rateDayCountryMini);
                        app.getRates().add(rateNightCountryMini);
                    }
                }
            }

            if(Flags.DEBUG){
                for(Rate rate: app.getRates()){
                    Log.e("test", rate.getName() + " " + rate.getPrice());
                }
            }

            // ShowMeter 0 or 4 forces the checkbox to 0, and 1 forces it to 1. For 2 or 3, a value
            // already saved by the user is kept; only on first use, marked by the -1 sentinel,
            // does it start at 0 for mode 2 and 1 for mode 3.
            if (showMeter != 0 && showMeter != 4) {
                if(showMeter == 1) {
                    editor.putInt("meterCheckboxInt", 1);
                }
                else {
                    int savedValue = sharedPreferences.getInt("meterCheckboxInt",-1);
                    if(savedValue == -1) {
                        editor.putInt("meterCheckboxInt", showMeter == 2 ? 0 : 1);
                    }
                }
            }
            else {
                editor.putInt("meterCheckboxInt", 0);
            }
            // ShowAds 1 turns the ad checkbox on and 0 turns it off; any other value leaves the
            // stored choice unchanged.
            if (response.optInt("ShowAds") != 0 && response.optInt("ShowAds") == 1) {
                editor.putBoolean("adCheckbox", true);
            }
            else if (response.optInt("ShowAds") == 0) {
                editor.putBoolean("adCheckbox", false);
            }

            // Kilometres become whole metres with truncation, so 0.25 km is stored as 250; absent
            // keys store 0.
            double updateGPSDistance = response.optDouble("GPSUpdateKm", 0);
            editor.putInt("GPSUpdateMeters", (int) (updateGPSDistance * 1000));
            double updateGPSDistanceForOrderArrived = response.optDouble("GPSUpdateKmInArrivingOrArrived", 0);
            editor.putInt("GPSUpdateMetersInArrivingOrArrived", (int) (updateGPSDistanceForOrderArrived * 1000));
            int maxGPSIdleSec = response.optInt("MaxGPSIdleSec", 0);
            editor.putInt("MaxGPSIdleSec", maxGPSIdleSec);

            // Three date formats are tried in turn. When none parse, adsDate stays null and
            // nothing is stored, and a date is saved only when it is later than the previously
            // stored one, which also sets adsDateUpdated.
            if (!response.isNull("LastAdvertisementDate")) {
                Date adsDate = null;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());
                try {
                    adsDate = sdf.parse(response.optString("LastAdvertisementDate"));
                } catch (ParseException e) {
                    try {
                        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                        adsDate = sdf.parse(response.optString("LastAdvertisementDate"));
                    } catch (ParseException e1) {
                        try {
                            sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
                            adsDate = sdf.parse(response.optString("LastAdvertisementDate"));
                        } catch (ParseException e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                if (adsDate != null && adsDate.getTime() > getAdsTtl) {
                    editor.putLong("AdsDate", adsDate.getTime());
                    adsDateUpdated = true;
                }
            }
            editor.putBoolean("rememberPassword", rememberPassword);
            editor.putBoolean("ReceivePeakPush", settings.isReceivePeakPush());
            editor.putBoolean("ReceivePeakSms", settings.isReceivePeakSms());

            // An absent key leaves this true; a present but non-boolean value also falls back to
            // true.
            boolean isActiveForOrdersDisabled = true;
            if(response.has("IsActiveForOrdersDisabled")) {
                isActiveForOrdersDisabled = response.optBoolean("IsActiveForOrdersDisabled", true);
            }
            editor.putBoolean("PREFS_IS_ACTIVE_FOR_ORDERS_DISABLED", isActiveForOrdersDisabled);

            // apply updates the in-memory preferences at once and writes to disk later, so the
            // invalidate calls that follow already see the new values.
            editor.apply();
            app.invalidateMinOrdersInList();
            app.invalidateMaxOrdersInList();
            app.invalidateMinOrderShowTime();
            app.invalidateMinOrderR();

            // An AppVersion that is missing becomes NaN in optDouble, and any comparison with NaN
            // is false, so the service is started instead of the update broadcast. An update is
            // requested only when the server version is higher and a URL is given; the broadcast
            // then carries status 2 and the URL.
            double installedVersion = (double) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            double thisVersion = response.optDouble("AppVersion");

            String updateURL = response.optString("AppUpdateURL");

            if (installedVersion < thisVersion && !updateURL.equals("")) {
                Intent intent = new Intent("ACTION_CONNECT");
                intent.putExtra("status", 2);
                intent.putExtra("updateURL", updateURL);
                context.sendBroadcast(intent);
            }
            else {
                Intent connectServiceIntent = new Intent(context, RabbitServiceNew.class);
                connectServiceIntent.putExtra("Settings", settings);
                context.startService(connectServiceIntent);
            }
            app.resetExtraCost();

            // getInt throws when ActiveOrdersCount is missing, sending the login to the failure
            // path even though the service may already have been started above.
            int activeOrdersCount = response.getInt("ActiveOrdersCount");
            saveAvailability(activeOrdersCount, context, app);

            if (DEBUG) {
                Log.e("ActiveOrders", " " + response.getInt("ActiveOrdersCount"));
                Log.e("State", app.getCurrentOrderState().name());
            }

            // Reserved orders are wiped on every login, and any error doing so is swallowed so
            // that it cannot fail the login.
            try {
                ReservedOrderDatabase reservedOrderDatabase = new ReservedOrderDatabase(app.getApplicationContext());
                reservedOrderDatabase.wipeDatabase(context);
            } catch (Exception e) {
                if (DEBUG)
                    e.printStackTrace();
            }

            ApiClient2 client = new ApiClient2(app);
            // With active orders, this task is passed as the listener so selections come back as
            // progress; with none, MyApplication.cleanUp runs instead.
            if (activeOrdersCount != 0) {
                if (DEBUG)
                    Log.e("ActiveOrders", " " + response.getInt("ActiveOrdersCount"));
                client.getActiveOrders(context, this);
            } else {
                MyApplication.cleanUp();
            }
            boolean isRateSaved = false;
            if (AppFlags.enabled) {
                Log.e(logTag, "Current order key:" + app.getCurrentOrderKey());
                Log.e(logTag, "Current accepted order count:" + app.getActiveOrdersCount());
            }
            // A rate saved for the current order key is restored only when its price is above
            // zero. Otherwise, or when no key is set, the selected rate falls back to rateDayCity,
            // which may carry the generic city name if day and night prices matched.
            if (app.getCurrentOrderKey() != null && !app.getCurrentOrderKey().equals("") && app.getCurrentOrderKey().length() > 0) {
                try {
                    Rate restoredRate = RateStore.getInstance().getRate(app.getCurrentOrderKey());
                    if (restoredRate != null && restoredRate.getPrice() != null && restoredRate.getPrice() > 0) {
                        app.setSelectedRate(restoredRate);
                        isRateSaved = true;
                        if (AppFlags.enabled) {
                            Log.e(logTag, "RESTORED RATE: " + restoredRate.toString());
                        }
                    }
                } catch (Exception ex) {
                    if (AppFlags.enabled) {
                        Log.e(logTag, "Exception restoring rate");
                        ex.printStackTrace();
                    }
                }
            }
            if (isRateSaved && app.getSelectedRate() != null) {
                if (AppFlags.enabled) {
                    Log.e(logTag, "Selected rate already set up");
                }
            } else {
                if (AppFlags.enabled) {
                    Log.e(logTag, "Setting selected rate as rateDayCity");
                }
                app.setSelectedRate(rateDayCity);
            }
            // Open orders are requested last, after the rate list and the selected rate are in
            // place.
            client.getOpenOrders(context);
        } catch (Exception e) {
            // The context is known to be non-null here because of the earlier check, so the error
            // message and the system-check flag can always be written; returning false makes
            // onPostExecute call onCompleted.
            SharedPreferences.Editor e2 = PreferenceManager.getDefaultSharedPreferences(context).edit();
            e2.putString("errorMessage", context.getResources().getString(R.string.connecting_failed_internal));
            e2.putBoolean("shouldShowSystemCheckNumber", true);
            e2.apply();

            e.printStackTrace();
            return false;
        }

        // Settings are saved only when every step above succeeded.
        settings.save(context);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread. onDeclined fires first whenever a newer ad date was stored, even
        // if the login later failed. onAccepted follows only for a true result, and false or null
        // leads to onCompleted. Nothing is called when the callbacks have been collected.
        super.onPostExecute(result);

        OrderCallbacks callback = callbackRef.get();

        if(callback != null) {
            if (adsDateUpdated)
                callback.onDeclined();
            if (result != null && result) {
                callback.onAccepted();
            } else {
                callback.onCompleted();
            }
        }

    }

    @Override
    protected void onProgressUpdate(final OrderTracker... values) {
        super.onProgressUpdate(values);

        // Each tracker with a start time begins tracking with the context; one with only an end
        // time is finished. A tracker carrying both would only be started.
        Context context = contextRef.get();

        if(values == null || context == null){
            return;
        }

        for(OrderTracker tracker: values) {
            if (tracker.getStartTime() != null) {
                tracker.startTracking(context);
            } else if (tracker.getEndTime() != null) {
                tracker.finish();
            }
        }
    }
}
