/*
 * Runs the taximeter as a started Android service that prepares the per-order ride calculations
 * held in MyApplication, listens to GPS fixes and hands each fix, with rate-related extras, to
 * TaxometerCalculationsService. On a normal start it restores saved calculations for the current
 * and next order, refreshes the network, GPS and meter flags on each eligible entry, and persists
 * them through CalculationsStore as Gson JSON. On a sticky restart it instead restores only the
 * current order, and stops itself if that fails. A local broadcast receiver keeps the idle speed,
 * ride type, best location and stopped flag up to date between fixes. Static helpers let other
 * code toggle connectivity flags and the final-price flag on the same shared calculations map.
 */
package com.gardezo.taxiplex.drivers.taxometer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.TripStatus;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideCalculations;
import com.gardezo.taxiplex.drivers.util.ServerTime;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStore;
import com.gardezo.taxiplex.drivers.records.helpers.IdleSpeedStore;
import com.gardezo.taxiplex.drivers.serialization.LocationDeserializer;
import com.gardezo.taxiplex.drivers.serialization.LocationSerializer;

import java.util.Map;

/**
 * Not bound to clients, so it works only as a started service; the static instance field doubles
 * as its running flag.
 */
public class TaxometerService extends Service {
    private static final String TAG = TaxometerService.class.getSimpleName();

    /**
     * Set in startTracking and cleared in onDestroy. isRunning reads it, so a repeated
     * onStartCommand while it is set skips the setup.
     */
    private static TaxometerService instance = null;
    private LocationManager locationManager;
    private GpsLocationListener locationListener;
    /**
     * Last best fix received through the local broadcast. It is forwarded with every new fix and
     * stays null until the first such broadcast arrives.
     */
    private Location bestLocation = null;
    /**
     * Read from the MaxGPSIdleSec preference, which is in seconds, and kept in milliseconds.
     */
    private int maxGpsIdleMillis;
    /**
     * Recomputed by invalidateSpeedForIdle at start and again whenever the selected rate changes.
     */
    private float speedForIdle;
    /**
     * Null means not loaded yet. invalidateFeeMinimum fills it once and then keeps that value for
     * the life of this instance.
     */
    private Double feeMinimum = null;
    /**
     * Mirrors the is_stopped broadcast extra and is false until such a broadcast arrives.
     */
    private boolean isStopped;
    /**
     * Shared by static and instance methods, so initGson creates it lazily rather than onCreate.
     */
    private static Gson gson;

    /**
     * Requests GPS fixes every 1000 ms with no minimum distance and sends them to
     * locationListener, so onCreate must have built the listener first. The request names
     * GPS_PROVIDER directly rather than using a provider chosen from the Criteria.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void startLocationUpdates() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // The per-axis accuracy setters need API 9; older levels fall back to the single
        // ACCURACY_FINE setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            criteria.setBearingAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setSpeedAccuracy(Criteria.ACCURACY_HIGH);
            criteria.setVerticalAccuracy(Criteria.NO_REQUIREMENT);
        } else {
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
        }
        criteria.setSpeedRequired(true);
        // boolean enabledOnly - set to true if a provider having to be enabled is required
        locationManager.getBestProvider(criteria, true);

        // Without fine location permission the request is skipped silently and no fixes arrive.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0, locationListener);
        }
    }

    /**
     * Used after a sticky restart. It reloads the current order's JSON into MyApplication without
     * the order-id match that checkCalculations applies. A missing string, a null parse result or
     * any parse error each ends in stopSelf.
     */
    private synchronized void restoreCalculations() {
        initGson();
        String s = CalculationsStore.getInstance().get(MyApplication.getInstance().getCurrentOrderKey());
        if (s != null) {
            try {
                TGPRideCalculations calculations = gson.fromJson(s, TGPRideCalculations.class);
                if (calculations != null) {
                    MyApplication.getInstance().putNoGpCalculations(calculations);
                    log("restoreCalculationsObject() success restoring");
                } else {
                    log("restoreCalculationsObject() failed restoring calculationsNoGP == null, stop self");
                    stopSelf();
                }
            } catch (Exception e) {
                log("restoreCalculationsObject() failed restoring, stopping self");
                stopSelf();
            }
        } else {
            log("restoreCalculationsObject() app prefs null, stopping self");
            stopSelf();
        }
    }

    /**
     * Clears the final-price flag on the current order and persists every eligible entry,
     * reversing setStoppedFlag.
     */
    public static void resetDriverCalculations() {
        MyApplication.getInstance().getCurrentNoGpCalculations().setPriceFinal(false);
        saveCalculations();
    }

    /**
     * Same as resetDriverCalculations, but for the entry stored under orderKey.
     */
    public static void resetCalculation(final String orderKey) {
        MyApplication.getInstance().getNoGpCalculations(orderKey).setPriceFinal(false);
        saveCalculations();
    }

    /**
     * Writes each eligible entry to CalculationsStore as JSON under its map key. An entry is
     * skipped when it or its order id is null or empty, when MyApplication knows no state for the
     * order, or when that state is Empty and the ride type is null or the Empty ordinal. A
     * serialization failure is logged and the loop moves on; the same eligibility test is repeated
     * in the toggle and check methods below.
     */
    private synchronized static void saveCalculations() {
        String s;
        initGson();
        for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {
            if (entry.getValue() != null && entry.getValue().getOrderId() != null
                    && !(entry.getValue().getOrderId().length() == 0)
                    && MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) != null) {
                // For example, an order whose state is Empty but whose ride type records
                // Destination is still saved, while one with state Empty and no ride type is not.
                if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Empty
                        && (entry.getValue().getRideType() == null
                        || entry.getValue().getRideType() == TripStatus.Empty.ordinal())) {
                    continue;
                }
                try {
                    if (entry.getValue() != null) {
                        CalculationsStore.getInstance().save(entry.getKey(), gson.toJson(entry.getValue(), TGPRideCalculations.class));
                        s = "saveCalculationsObject() successfully saved";
                    } else {
                        s = "saveCalculationsObject() error saving, object is null";
                    }
                    log(s);
                } catch (Exception e) {
                    log("saveCalculationsObject() error saving");
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind()");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate()");
        MyApplication.getInstance().onTaxometerServiceCreated();
        initGson();

        // A stored value of 7 becomes 7000 ms; a missing or zero value falls back to 5000 ms.
        maxGpsIdleMillis = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext()).getInt("MaxGPSIdleSec", 0) * 1000;
        if (maxGpsIdleMillis == 0) {
            maxGpsIdleMillis = 5000;
        }

        // Must exist before startLocationUpdates hands it to the location manager.
        locationListener = new GpsLocationListener();

        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_SELECTED_RATE_CHANGED");
        intentFilter.addAction("ACTION_STATE_CHANGED");
        intentFilter.addAction("tnogp_action_update_current_best_location");
        intentFilter.addAction("tnogp_action_update_is_stopped");
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    private class GpsLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            log("onLocationChanged()");
            if (Flags.DEBUG || MyApplication.isTraceLogging())
                Log.e(TAG, "Total calculations NoGP size=" + MyApplication.getInstance().getNoGpCalculationsMap().size());
            // Each fix starts TaxometerCalculationsService with a new intent. bestLocation and
            // isStopped are whatever the receiver last stored, and max_gps_idle_sec carries the
            // value in milliseconds.
            Intent intent = new Intent(getApplicationContext(), TaxometerCalculationsService.class);
            intent.putExtra("current_location", location);
            intent.putExtra("current_best_location", bestLocation);
            // Loads feeMinimum if startTracking has not already done so; after that the cached
            // value is sent.
            invalidateFeeMinimum();
            intent.putExtra("fee_minimum_base", feeMinimum);
            intent.putExtra("speed_for_idle", speedForIdle);
            intent.putExtra("max_gps_idle_sec", maxGpsIdleMillis);
            intent.putExtra("is_stopped", isStopped);
            startService(intent);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public String toString() {
            return "";
        }
    }


    /**
     * Returning START_STICKY lets Android restart the service with a null intent after the process
     * is killed. startTracking treats that null intent as a restart and restores saved
     * calculations instead of doing the first-start setup. Calls made while the service is already
     * running only log.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!TaxometerService.isRunning()) {
            log("onStartCommand() " + ((intent != null) ? "intent != null" : "intent == null"));
            startTracking(intent == null);
        } else {
            log("onStartCommand() returning, already running, " + ((intent != null) ? "intent != null" : "intent == null"));
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        log("onDestroy()" + " freeKm=" + MyApplication.getInstance().getCurrentNoGpCalculations().getGpsDistance()
                + "; payKm=" + MyApplication.getInstance().getCurrentNoGpCalculations().getPaidDistance()
                + "; payKmTotal=" + MyApplication.getInstance().getCurrentNoGpCalculations().getPaidDistanceEis());
        // Cleared before cleanup so isRunning reports false and the next onStartCommand runs
        // startTracking again.
        instance = null;

        if (locationManager != null) {
            // Errors while removing updates are ignored so that the receiver is still unregistered
            // and super.onDestroy still runs.
            try {
                locationManager.removeUpdates(locationListener);
            } catch (Exception ignored) {
            }
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);

        super.onDestroy();
    }

    /**
     * Order matters: instance is set first so isRunning turns true, the fee minimum and idle speed
     * are loaded before any fix can be forwarded, checkCalculations fills the map before the loop
     * below reads it, and location updates start only after all of that.
     */
    @SuppressLint("NewApi")
    private void startTracking(boolean serviceRestarted) {
        log("startService()");
        instance = this;

        invalidateFeeMinimum();
        invalidateSpeedForIdle();
        checkCalculations();
        // On a restart the flag refresh and save in the other branch are skipped.
        if (serviceRestarted) {
            restoreCalculations();
            log("startService() serviceRestarted=true, restored RideCalculations object");
        } else {
            log("startService() serviceRestarted=false");
            // Starts the idle timer for orders at Destination, whether by state or by recorded
            // ride type, whose idleStart is still 0. An idleStart that is already set is left as
            // it is.
            for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {
                if (Flags.DEBUG)
                    log("Current rate=" + (entry.getValue().getRate() != null ? entry.getValue().getRate().toString() : "null"));
                if (entry.getValue() != null && entry.getValue().getOrderId() != null && !(entry.getValue().getOrderId().length() == 0) && MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) != null) {
                    if ((MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) != TripStatus.Destination
                            && (entry.getValue().getRideType() == null || entry.getValue().getRideType() != TripStatus.Destination.ordinal()))
                            || entry.getValue().getIdleStart() != 0L) {
                        continue;
                    }
                    entry.getValue().setIdleStart(ServerTime.getInstance().getCurrentTime());
                }
            }
            // The check methods change the entries only in memory; saveCalculations then persists
            // them all in one pass.
            checkShowMeter();
            checkGpsProvider();
            checkNetworkInfo();
            saveCalculations();
        }

        startLocationUpdates();

        // Without Play Services, a taxometer_update broadcast with the current total is sent at
        // once.
        if (!MyApplication.getInstance().isPlayServicesAvailable()) {
            Intent intent = new Intent("taxometer_update");
            intent.putExtra("payTotal", getPayTotal());
            sendBroadcast(intent);
        }

    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Alias for setStoppedFlag.
     */
    public static void markStopped() {
        setStoppedFlag();
    }

    /**
     * Call this from outside for updated network info
     */
    public static void onNetworkToggled(boolean networkAvailable) {
        log("networkToggled() networkAvailable=" + networkAvailable);
        for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {
            if (entry.getValue() != null && entry.getValue().getOrderId() != null && !(entry.getValue().getOrderId().length() == 0) && MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) != null) {
                if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Empty
                        && (entry.getValue().getRideType() == null || entry.getValue().getRideType() == TripStatus.Empty.ordinal())) {
                    continue;
                }
                // Unlike checkNetworkInfo, each change is saved right away for its entry through
                // MyApplication rather than by saveCalculations.
                entry.getValue().setNetworkEnabled(networkAvailable);
                MyApplication.getInstance().saveNoGpCalculations(entry.getKey());
            }
        }

    }

    /**
     * Call this from outside for updated gpsProvider info
     */
    public static void onGpsProviderToggled(boolean gpsProviderEnabled) {
        log("GPSProviderToggled() providerEnabled=" + gpsProviderEnabled);
        for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {
            if (entry.getValue() != null && entry.getValue().getOrderId() != null && !(entry.getValue().getOrderId().length() == 0) && MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) != null) {
                if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Empty
                        && (entry.getValue().getRideType() == null || entry.getValue().getRideType() == TripStatus.Empty.ordinal())) {
                    continue;
                }
                // Saved per entry immediately, as in onNetworkToggled.
                entry.getValue().setGpsProviderEnabled(gpsProviderEnabled);
                MyApplication.getInstance().saveNoGpCalculations(entry.getKey());
            }
        }
    }

    /**
     * Call this from outside for updated rabbit connection status, noGP
     */
    public static void onRabbitConnectionToggled(int rabbitStatus) {
        log("rabbitConnectionToggled() status=" + rabbitStatus);
        for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {
            if (entry.getValue() != null && entry.getValue().getOrderId() != null && !(entry.getValue().getOrderId().length() == 0) && MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) != null) {
                if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Empty
                        && (entry.getValue().getRideType() == null || entry.getValue().getRideType() == TripStatus.Empty.ordinal())) {
                    continue;
                }
                // Any nonzero status counts as connected, and 0 counts as disconnected.
                entry.getValue().setRabbitConnected(rabbitStatus != 0);
                MyApplication.getInstance().saveNoGpCalculations(entry.getKey());
            }
        }
    }

    /**
     * Restores the saved calculations of the current and the next order.
     */
    private synchronized void checkCalculations() {
        log("checkCalculationsObjects()");
        initGson();
        String s;
        String s2;
        // current order
        s = CalculationsStore.getInstance().get(MyApplication.getInstance().getCurrentOrderKey());
        if (s != null) {
            try {
                TGPRideCalculations calculations = gson.fromJson(s, TGPRideCalculations.class);
                if (calculations != null) {
                    String orderID = MyApplication.getInstance().getCurrentOrderKey();
                    String minOrderID = calculations.getOrderId();
                    // The entry is accepted only when the order id inside the JSON equals the key
                    // it was stored under. A mismatch, a null result or a parse error is only
                    // logged and leaves the map unchanged, unlike in restoreCalculations.
                    if (orderID != null && orderID.equals(minOrderID)) {
                        // Every entry restored here starts with the final-price flag cleared.
                        calculations.setPriceFinal(false);
                        MyApplication.getInstance().putNoGpCalculations(calculations);
                        s2 = "checkCalculationsObjects() current success restoring";
                    } else
                        s2 = "checkCalculationsObjects() current wrong order id in prefs, nothing to do";
                } else {
                    s2 = "checkCalculationsObjects() current failed restoring calculationsGP == null, nothing to do";
                }
                log(s2);
            } catch (Exception e) {
                log("checkCalculationsObjects() current failed restoring, nothing to do");
            }
        } else {
            log("checkCalculationsObjects() current object in prefs is null, nothing to do");
        }

        // next order
        s = CalculationsStore.getInstance().get(MyApplication.getInstance().getNextOrderKey());
        if (s != null) {
            try {
                TGPRideCalculations calculations = gson.fromJson(s, TGPRideCalculations.class);
                if (calculations != null) {
                    String orderID = MyApplication.getInstance().getNextOrderKey();
                    String minOrderID = calculations.getOrderId();
                    if (orderID != null && orderID.equals(minOrderID)) {
                        calculations.setPriceFinal(false);
                        MyApplication.getInstance().putNoGpCalculations(calculations);
                        s2 = "checkCalculationsObjects() next success restoring";
                    } else
                        s2 = "checkCalculationsObjects() next wrong order id in prefs, nothing to do";
                } else {
                    s2 = "checkCalculationsObjects() next failed restoring calculationsGP == null, nothing to do";
                }
                log(s2);
            } catch (Exception e) {
                log("checkCalculationsObjects() next failed restoring, nothing to do");
            }
        } else {
            log("checkCalculationsObjects() next object in prefs is null, nothing to do");
        }
    }

    /**
     * Reads the GPS provider state once and copies it to each eligible entry; nothing is saved
     * here.
     */
    private void checkGpsProvider() {
        LocationManager manager = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            boolean providerEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            log("checkGPSProvider() isEnabled=" + providerEnabled);
            for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {
                if (entry.getValue() != null && entry.getValue().getOrderId() != null && !(entry.getValue().getOrderId().length() == 0) && MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) != null) {
                    if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Empty
                            && (entry.getValue().getRideType() == null || entry.getValue().getRideType() == TripStatus.Empty.ordinal())) {
                        continue;
                    }
                    entry.getValue().setGpsProviderEnabled(providerEnabled);
                }
            }
        } else {
            log("checkGPSProvider() manager == null");
        }
    }

    /**
     * A null active network marks the entries offline.
     */
    private void checkNetworkInfo() {
        String s;
        ConnectivityManager cm =
                (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // A network that exists but does not report connected also gives false.
            boolean isConnected = netInfo != null && netInfo.isConnected();
            if (netInfo != null) {
                log("checkNetworkInfo() " + "activeNetworkInfo isConnected=" + isConnected);
            } else {
                s = "checkNetworkInfo() activeNetworkInfo == null";
                log(s);
            }
            for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {
                if (entry.getValue() != null && entry.getValue().getOrderId() != null && !(entry.getValue().getOrderId().length() == 0) && MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) != null) {
                    if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Empty
                            && (entry.getValue().getRideType() == null || entry.getValue().getRideType() == TripStatus.Empty.ordinal())) {
                        continue;
                    }
                    entry.getValue().setNetworkEnabled(isConnected);
                }
            }

        } else {
            s = "checkNetworkInfo() connectivityManager == null";
            log(s);
        }
    }

    private void checkShowMeter() {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        // Both preferences default to 0, which leaves both flags false; only exactly 4 and exactly
        // 11 turn them on.
        int showMeter = sPrefs.getInt("ShowMeter", 0);
        int showMeterExtended = sPrefs.getInt("showMeterExtended", 0);
        boolean isShowMeter = showMeter == 4;
        boolean isExtendedShowMeter = showMeterExtended == 11;

        for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {
            if (entry.getValue() != null && entry.getValue().getOrderId() != null && !(entry.getValue().getOrderId().length() == 0) && MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) != null) {
                if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Empty
                        && (entry.getValue().getRideType() == null || entry.getValue().getRideType() == TripStatus.Empty.ordinal())) {
                    continue;
                }
                entry.getValue().setEisEnabled(isShowMeter);
                entry.getValue().setEisUsed(isExtendedShowMeter);
            }
        }

        log("checkShowMeterOrIfIsDriver() showMeter=" + showMeter + ", "
                + "extendedShowMeter=" + showMeterExtended + ", "
                + "isDriver=" + isShowMeter);
    }

    /**
     * Returns the logged total raised to a floor: the rate's minimum price when the current rate
     * has one, otherwise the cached fee minimum. For example, a total of 8.5 with a minimum of 10
     * gives 10, while a total of 12 gives 12. Any exception while reading the rate falls back to
     * the fee minimum.
     */
    private double getPayTotal() {
        double payTotal = MyApplication.getInstance().getCurrentNoGpCalculations().getPriceTotalLogged(true);
        Double minPrice = null;
        try {
            if (MyApplication.getInstance().getCurrentNoGpCalculations().getRate() != null && MyApplication.getInstance().getCurrentNoGpCalculations().getRate().getPriceMin() != null) {
                minPrice = MyApplication.getInstance().getCurrentNoGpCalculations().getRate().getPriceMin();
            }
        } catch (Exception ignored) {
        }

        if (minPrice != null) {
            return (payTotal < minPrice) ? minPrice : payTotal;
        } else {
            invalidateFeeMinimum();
            return (payTotal < feeMinimum) ? feeMinimum : payTotal;
        }
    }

    /**
     * Built once and reused. The registered Location serializer and deserializer let Location
     * fields inside ride calculations round-trip through JSON.
     */
    private static void initGson() {
        if (gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Location.class, new LocationDeserializer());
            gsonBuilder.registerTypeAdapter(Location.class, new LocationSerializer());
            gson = gsonBuilder.create();
        }
    }

    /**
     * Reads the preference only while feeMinimum is null, so later changes to it are not seen by
     * this instance. The stored long holds the raw bits of a double, decoded with
     * Double.longBitsToDouble.
     */
    private void invalidateFeeMinimum() {
        log("invalidateFeeMinimum()");
        if (feeMinimum == null) {
            feeMinimum = Double.longBitsToDouble(
                    PreferenceManager.getDefaultSharedPreferences(this).getLong("fee_m", 0)
            );
        }
    }

    /**
     * Picks the idle speed in this order: the server value when it is positive; else the per-unit
     * rate times 12 divided by the selected rate's price; else the last saved value when positive;
     * else 10. For example, a rate of 30 and a price of 3 give 30 * 12 / 3 = 120. The result is
     * saved through IdleSpeedStore except in the two fallback cases.
     */
    private void invalidateSpeedForIdle() {
        log("invalidateSpeedForIdle()");

        speedForIdle = IdleSpeedStore.getInstance().getServerSpeedForIdle();

        // The negated comparison also treats NaN as unset, not only zero and negative values.
        if (!(speedForIdle > 0)) {
            try {
                speedForIdle = (float) (MyApplication
                        .getInstance()
                        .getPerUnitRate()   // price per hour
                        * 12.0
                        // km price
                        / MyApplication
                        .getInstance()
                        .getSelectedRate()
                        .getPrice());
                log("invalidateSpeedForIdle() mSpeedForIdle == 0, calculating from pricePerHour/kmPrice " + MyApplication.getInstance().getPerUnitRate() + "* 12" + " / " + MyApplication.getInstance().getSelectedRate().getPrice() + "=" + speedForIdle);
                IdleSpeedStore.getInstance().setSpeedForIdle(speedForIdle);
            } catch (Exception e) {
                float speedRestored = IdleSpeedStore.getInstance().getSavedSpeedForIdle();
                if (speedRestored > 0) {
                    speedForIdle = speedRestored;
                    log("invalidateSpeedForIdle() caught exception during calculations, speed for idle restored, mSpeedForIdle=" + speedForIdle);
                } else {
                    log("invalidateSpeedForIdle() caught exception during calculations and unable to restore, setting speed for idle for default");
                    speedForIdle = 10;
                    if (Flags.TRUE) {
                        // Only the default-value case is reported to Crashlytics.
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        } else {
            log("invalidateSpeedForIdle() mSpeedForIdle == " + speedForIdle + ", set from server");
            IdleSpeedStore.getInstance().setSpeedForIdle(speedForIdle);
        }
    }

    /**
     * Writes only when trace logging is on, and then at error level.
     */
    private static void log(String message) {
        if (MyApplication.isTraceLogging()) {
            Log.e(TAG, message);
        }
    }

    /**
     * A rate change recomputes the idle speed, and a state change updates the ride type. The other
     * two actions store the best location and stopped flag that the next fix forwards. Extras are
     * read only when present, so a broadcast without them keeps the old value.
     */
    private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent != null) && (intent.getAction() != null)) {
                if (intent.getAction().equals("ACTION_SELECTED_RATE_CHANGED")) {
                    log("onReceive() ACTION_SELECTED_RATE_CHANGED");
                    invalidateSpeedForIdle();
                } else if (intent.getAction().equals("ACTION_STATE_CHANGED")) {
                    log("onReceive() ACTION_STATE_CHANGED");
                    onStateChanged();
                } else if (intent.getAction().equals("tnogp_action_update_current_best_location")) {
                    log("onReceive() ACTION_UPDATE_CURRENT_BEST_LOCATION");
                    if ((intent.getExtras() != null) && intent.getExtras().containsKey("current_best_location")) {
                        bestLocation = intent.getParcelableExtra("current_best_location");
                    }
                } else if (intent.getAction().equals("tnogp_action_update_is_stopped")) {
                    log("onReceive() ACTION_UPDATE_IS_STOPPED");
                    if ((intent.getExtras() != null) && intent.getExtras().containsKey("is_stopped")) {
                        isStopped = intent.getBooleanExtra("is_stopped", false);
                    }
                }
            }
        }
    };

    /**
     * Records the current order state's ordinal as the current entry's ride type and saves it; the
     * previous ride type is read only for the log. Failures in either step are swallowed and leave
     * the label as not known, so a null ride type or a missing state does not escape the receiver.
     */
    private void onStateChanged() {
        String s1 = "not known";
        String s2 = "not known";
        try {
            s2 = TripStatus.values()[MyApplication.getInstance().getCurrentNoGpCalculations().getRideType()].name();
        } catch (Exception e) {
        }
        try {
            s1 = MyApplication.getInstance().getCurrentOrderState().name();
            MyApplication.getInstance().getCurrentNoGpCalculations().setRideType(MyApplication.getInstance().getCurrentOrderState().ordinal());
            MyApplication.getInstance().saveCurrentNoGpCalculations();
        } catch (Exception e) {
        }
        log("onStateChanged() lastKnownState=" + s2 + "; currentState=" + s1);
    }

    /**
     * Marks the current order's price as final and persists all eligible entries;
     * resetDriverCalculations reverses it.
     */
    public static void setStoppedFlag() {
        MyApplication.getInstance().getCurrentNoGpCalculations().setPriceFinal(true);
        saveCalculations();
    }
}
