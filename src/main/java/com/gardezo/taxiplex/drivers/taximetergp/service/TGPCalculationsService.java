/*
 * Turns each GPS fix delivered in an intent into taximeter updates for every active ride in the
 * shared calculations map held by MyApplication. For each intent it first bumps a stop counter on
 * every active ride and persists them all, then processes the fix once per ride. A fix with poor
 * accuracy that isBetterLocation rejects only extends idle time. Any other fix becomes the new
 * best location, and its distance and time since the ride's previous end location feed idle,
 * distance, pay and GPS-loss totals according to the ride's state. Each touched ride is then
 * serialized through the shared Gson instance into CalculationsStorage, and pay totals are
 * broadcast under "taxometer_update".
 */
package com.gardezo.taxiplex.drivers.taximetergp.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.GeoUtils;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.TripStatus;
import com.gardezo.taxiplex.drivers.exceptions.CalculationsIncreasingGpsProviderLossTimeException;
import com.gardezo.taxiplex.drivers.exceptions.CalculationsSpeedTooBigException;
import com.gardezo.taxiplex.drivers.exceptions.CalculationsUpdateTooFastException;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStorage;
import com.gardezo.taxiplex.drivers.records.helpers.LocationFormatter;
import com.gardezo.taxiplex.drivers.records.helpers.RemoteLogger;
import com.gardezo.taxiplex.drivers.serialization.LocationDeserializer;
import com.gardezo.taxiplex.drivers.serialization.LocationSerializer;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideCalculations;
import com.gardezo.taxiplex.drivers.util.ServerTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * As an IntentService it handles queued intents one at a time on a worker thread, so
 * onHandleIntent never runs concurrently with itself.
 */
public class TGPCalculationsService extends IntentService {

    /**
     * Sent through LocalBroadcastManager with the accepted fix under "current_best_location", the
     * same key onHandleIntent reads, so a receiver can return it as the next intent's best
     * location.
     */
    protected static final String ACTION_UPDATE_CURRENT_BEST_LOCATION = "tgp_action_update_current_best_location";
    /**
     * Sent locally with a boolean under "is_stopped", the same key onHandleIntent reads the
     * stopped flag from.
     */
    protected static final String ACTION_UPDATE_IS_STOPPED = "tgp_action_update_is_stopped";

    private static final String TAG = "TGPServiceCalculations";

    /**
     * Shared by both save methods and built lazily by initGson; it stays null until the first
     * save.
     */
    private static Gson gson;

    /**
     * The name passed to IntentService is used for its worker thread.
     */
    public TGPCalculationsService() {
        super("TGPServiceCalculations");
    }

    /**
     * Returns the ride's logged price total raised to at least the minimum fee: a total of 7.5
     * with a minimum of 10 gives 10. A null minimum is read from preference "fee_m", stored as the
     * raw bits of a double. Callers in this class always pass a value.
     */
    private double computePayTotal(TGPRideCalculations calculations, Double feeTemp) {
        double sum = calculations.getPriceTotalLogged(true);
        double feeMinimumGlobal;
        if (feeTemp == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // With no stored preference the default 0 is read as raw bits, which gives 0.0.
            feeMinimumGlobal = Double.longBitsToDouble(prefs.getLong("fee_m", 0));
        } else {
            feeMinimumGlobal = feeTemp;
        }

        if (sum < feeMinimumGlobal) {
            sum = feeMinimumGlobal;
        }
        return sum;
    }

    /**
     * Builds Gson once with Location adapters so the Location fields of a calculations object can
     * be written as JSON. It is not synchronized itself, but its only callers are static
     * synchronized methods of this class, so creation happens under the class lock.
     */
    private static void initGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Location.class, new LocationDeserializer());
            builder.registerTypeAdapter(Location.class, new LocationSerializer());
            gson = builder.create();
        }
    }

    /**
     * Decides whether a low-accuracy fix should still replace the best location. The checks run in
     * a fixed order, and the first decisive one wins: no previous best, a time gap over
     * maxGpsIdleMillis, or a newly stopped vehicle accept the fix. A zero bearing or accuracy over
     * 21 rejects it. After that only a bearing change over 15 or a jump over 500 accepts it.
     */
    private boolean isBetterLocation(Location currentLocation, Location lastLocation, int maxGpsIdleMillis, boolean isStopped) {
        if (lastLocation == null) return true;

        long timeDeltaMsec = currentLocation.getTime() - lastLocation.getTime();

        // When the extra is missing maxGpsIdleMillis is 0, so any fix newer than the previous best is
        // accepted here.
        if (timeDeltaMsec > maxGpsIdleMillis) {
            return true;
        }

        // notify whether the vehicle is stopped
        if (currentLocation.getSpeed() == 0f && !isStopped) {
            // This is reported only when the caller's flag says the vehicle is not yet stopped.
            // The broadcast lets a receiver set that flag, so a stop is announced once rather than
            // on every zero-speed fix.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_UPDATE_IS_STOPPED).putExtra("is_stopped", true));
            return true;
        } else {
            // Speeds above 0 and up to 5 send nothing, so the stopped state keeps its last value
            // in that band.
            if (currentLocation.getSpeed() > 5f) {
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_UPDATE_IS_STOPPED).putExtra("is_stopped", false));
            }
        }

        // A zero bearing rejects the fix before the direction tests run.
        if (currentLocation.getBearing() == 0f) return false;

        // The only caller reaches here with an accuracy not below 21, so in practice only an
        // accuracy of exactly 21, or NaN, gets past this test.
        if (currentLocation.getAccuracy() > 21f) return false;

        // more than 15 degrees bearing change or more than 500 from the last location
        float gpsBearing = GeoUtils.normalizeAngle(lastLocation.getBearing());
        // Both bearings pass through GeoUtils.normalizeAngle before the absolute difference is
        // taken, then the result is narrowed to float.
        double gpsBearingDiff = (float) Math.abs(GeoUtils.normalizeAngle(currentLocation.getBearing()) - gpsBearing);
        // Only a sharp turn or a long jump since the previous best lets the fix through.
        if (gpsBearingDiff > 15) return true;
        if (GeoUtils.distanceMeters(currentLocation.getLatitude(), currentLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude()) > 500)
            return true;
        return false;
    }

    /**
     * Every order event goes to RemoteLogger. It reaches logcat only when verbose logging is on.
     */
    private static void logOrderEvent(String orderId, String message) {
        if (MyApplication.isVerboseLogging())
            Log.e(TAG, "orderId=" + orderId + "; " + message);
        RemoteLogger.getInstance().log(orderId, TAG, message);
    }

    /**
     * Writes to logcat at error level only in debug builds or verbose mode, and drops null
     * messages.
     */
    private static void logDebug(String message) {
        if (Flags.DEBUG || MyApplication.isVerboseLogging())
            if (message != null)
                Log.e(TAG, message);
    }

    /**
     * Persists one ride as JSON keyed by its order id. It skips a null object, an empty or null
     * id, an order whose state is unknown, and an Empty order whose ride type is null or Empty.
     * Being static synchronized, it never runs at the same time as saveAllCalculations. Storage
     * errors are caught and only logged, so a failed save never stops location processing.
     */
    private static synchronized void saveCalculations(TGPRideCalculations gpCalculations) {
        initGson();

        if (gpCalculations != null && gpCalculations.getOrderId() != null && gpCalculations.getOrderId().length() != 0
                && MyApplication.getInstance().getOrderStateAnywhere(gpCalculations.getOrderId()) != null) {
            // nothing to save for an empty order
            if (MyApplication.getInstance().getOrderStateAnywhere(gpCalculations.getOrderId()) == TripStatus.Empty
                    && (gpCalculations.getRideType() == null
                    || gpCalculations.getRideType() != null && gpCalculations.getRideType().intValue() == TripStatus.Empty.ordinal())) {
                return;
            }

            try {
                CalculationsStorage.getInstance().save(gpCalculations.getOrderId(), gson.toJson(gpCalculations, TGPRideCalculations.class));
                logOrderEvent(gpCalculations.getOrderId(), "saveCalculationsObjects() successfully saved");
            } catch (Exception e) {
                logOrderEvent(gpCalculations.getOrderId(), "saveCalculationsObjects() error saving");
            }
        }
    }

    /**
     * Applies the same skip rules as saveCalculations to every map entry. It stores each ride
     * under its map key rather than its order id, and a failure on one entry is logged without
     * stopping the rest.
     */
    private static synchronized void saveAllCalculations() {
        initGson();

        for (Map.Entry<String, TGPRideCalculations> mapEntry: MyApplication.getInstance().getGpCalculationsMap().entrySet()) {

            if (mapEntry.getValue() == null || mapEntry.getValue().getOrderId() == null || mapEntry.getValue().getOrderId().length() == 0) {
                continue;
            }
            if (MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == null
                || MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == TripStatus.Empty && (mapEntry.getValue().getRideType() == null
                        || mapEntry.getValue().getRideType() != null &&  mapEntry.getValue().getRideType().intValue() == TripStatus.Empty.ordinal())){
                continue;
            }

            try {
                if (mapEntry.getValue() != null) {
                    CalculationsStorage.getInstance().save(mapEntry.getKey(), gson.toJson(mapEntry.getValue(), TGPRideCalculations.class));
                    logOrderEvent(mapEntry.getKey(), "saveCalculationsObjects() successfully saved");
                } else {
                    logOrderEvent(mapEntry.getKey(), "saveCalculationsObjects() error saving, object is null");
                }
            } catch (Exception e) {
                logOrderEvent(mapEntry.getKey(), "saveCalculationsObjects() error saving");
            }
        }
    }

    /**
     * Extras that are absent keep their defaults: a null location, a null best location, a base
     * fee of 0, an idle speed of 0, a zero value for maxGpsIdleMillis, and not stopped. A null
     * current location still runs the stop-count pass and the save, but every ride then skips its
     * per-fix work.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Location currentLocation = null;
        Location currentBestLocation = null;
        double feeMinimumGlobal = 0;
        float speedForIdle = 0;
        int maxGpsIdleMillis = 0;
        boolean isStopped = false;

        // retrieve extras
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().containsKey("current_location"))
                currentLocation = intent.getParcelableExtra("current_location");
            if (intent.getExtras().containsKey("current_best_location"))
                currentBestLocation = intent.getParcelableExtra("current_best_location");
            if (intent.getExtras().containsKey("fee_minimum_base"))
                feeMinimumGlobal = intent.getDoubleExtra("fee_minimum_base", 0d);
            if (intent.getExtras().containsKey("speed_for_idle"))
                speedForIdle = intent.getFloatExtra("speed_for_idle", 0f);
            if (intent.getExtras().containsKey("max_gps_idle_sec"))
                maxGpsIdleMillis = intent.getIntExtra("max_gps_idle_sec", 0);
            if (intent.getExtras().containsKey("is_stopped"))
                isStopped = intent.getBooleanExtra("is_stopped", false);
        }

        long currentTime = ServerTime.getInstance().getCurrentTime();

        if (MyApplication.isVerboseLogging()) {
            // In verbose mode the timestamp is overwritten here as well, so the log line below
            // shows server time for the fix.
            if (currentLocation != null)
                currentLocation.setTime(currentTime);

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Log.e(TAG, "onLocationChanged() GP location time=" + (currentLocation != null ? sdf.format(new Date(currentLocation.getTime())) : "null") + "; systemTime=" + sdf.format(new Date(ServerTime.getInstance().getCurrentTime())));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // update stopped count
        for (Map.Entry<String, TGPRideCalculations> mapEntry: MyApplication.getInstance().getGpCalculationsMap().entrySet()) {

            if (mapEntry.getValue() == null || mapEntry.getValue().getOrderId() == null || mapEntry.getValue().getOrderId().length() == 0) {
                continue;
            }
            // A ride is inactive when its order state is unknown, or when the state is Empty and
            // the ride type is null or Empty. The same filter is used in both save methods.
            if (MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == null
                || MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == TripStatus.Empty && (mapEntry.getValue().getRideType() == null
                        || mapEntry.getValue().getRideType() != null &&  mapEntry.getValue().getRideType().intValue() == TripStatus.Empty.ordinal())){
                continue;
            }

            mapEntry.getValue().incrementStopCount();
        }
        saveAllCalculations();

        // update state of each running object
        for (Map.Entry<String, TGPRideCalculations> mapEntry: MyApplication.getInstance().getGpCalculationsMap().entrySet()) {
            if (mapEntry.getValue() == null || mapEntry.getValue().getOrderId() == null || mapEntry.getValue().getOrderId().length() == 0) {
                continue;
            }
            if (MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == null
                || MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == TripStatus.Empty && (mapEntry.getValue().getRideType() == null
                        || mapEntry.getValue().getRideType() != null &&  mapEntry.getValue().getRideType().intValue() == TripStatus.Empty.ordinal())){
                continue;
            }

            // check if entry should be skipped
            if (mapEntry.getValue().isPriceFinal()) {
                logOrderEvent(mapEntry.getKey(), "onLocationChanged() returning, calculations paused for orderId=" + mapEntry.getValue().getOrderId());
                continue;
            }

            if (currentLocation == null) {
                logOrderEvent(mapEntry.getKey(), "onLocationChanged() returning, currentLocation == null");
                continue;
            }

            // The same currentTime is applied on each iteration, so every ride sees an identical
            // timestamp for this fix.
            currentLocation.setTime(currentTime);

            // A mock-provider fix sets the ride flag once and saves it immediately. Nothing in
            // this class clears it again.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    && currentLocation.isFromMockProvider()
                    && !mapEntry.getValue().isRideFlag()) {
                mapEntry.getValue().setRideFlag(true);
                saveCalculations(mapEntry.getValue());
            }

            // The formatter is guarded so that a failure still leaves a plain log entry for the
            // fix.
            try {
                logOrderEvent(mapEntry.getKey(), "onLocationChanged()" + LocationFormatter.toLogString(currentLocation));
            } catch (Exception e) {
                logOrderEvent(mapEntry.getKey(), "onLocationChanged()");
            }

            // Written as a negation so that a NaN accuracy also counts as poor. A fix at or above
            // 21 lands here only when isBetterLocation returns false. A true result sends it
            // down the normal update path below, just like an accurate fix.
            if (!(currentLocation.getAccuracy() < 21f) && !isBetterLocation(currentLocation, currentBestLocation, maxGpsIdleMillis, isStopped)) {

                // poor accuracy and not a better location: only keep the idle time running
                if (MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) != TripStatus.Destination && (mapEntry.getValue().getRideType() == null
                        || mapEntry.getValue().getRideType() != null && mapEntry.getValue().getRideType().intValue() != TripStatus.Destination.ordinal()
                )) {
                    logOrderEvent(mapEntry.getKey(), "onLocationChanged() returning, accuracy " + currentLocation.getAccuracy() + " >= 21 && !isBetter");
                } else {
                    // An idle start of 0 means no idle interval is open, and a rejected fix never
                    // opens one.
                    if (mapEntry.getValue().getIdleStart() == 0) {
                        logOrderEvent(mapEntry.getKey(), "onLocationChanged() returning, accuracy " + currentLocation.getAccuracy() + " >= 21 && !isBetter");
                    } else {
                        logOrderEvent(mapEntry.getKey(), "onLocationChanged() returning, accuracy " + currentLocation.getAccuracy() + " >= 21 && !isBetter, continuing idle");
                        // The open idle interval is extended up to now, and its start is moved
                        // forward. For example, a start of 10,000 and a current time of 13,000 add
                        // 3,000, and the start becomes 13,000. The next addition then counts only
                        // the new time.
                        long currentTimeMillis = ServerTime.getInstance().getCurrentTime();
                        long delta = currentTimeMillis - mapEntry.getValue().getIdleStart();
                        mapEntry.getValue().addIdleTime(delta, false);
                        mapEntry.getValue().setIdleStart(currentTimeMillis);

                        String orderId = mapEntry.getValue().getOrderId();
                        // A per-ride minimum price from the rate overrides the base fee from the
                        // intent. Any exception while reading the rate is swallowed, which leaves
                        // the base fee in use.
                        Double feeMinimum = null;
                        try {
                            if (mapEntry.getValue().getRate() != null && mapEntry.getValue().getRate().getPriceMin() != null) {
                                feeMinimum = mapEntry.getValue().getRate().getPriceMin();
                            }
                        } catch (Exception e) {
                        }
                        // A non-null minimum is always passed, so computePayTotal never falls back
                        // to the preference here. A missing base extra gives a floor of 0.
                        double payTotal = computePayTotal(mapEntry.getValue(), feeMinimum != null ? feeMinimum : feeMinimumGlobal);

                        // Unlike the other broadcasts in this class, this one goes through the
                        // Context rather than LocalBroadcastManager.
                        Intent intentRide = new Intent("taxometer_update");
                        intentRide.putExtra("orderId", orderId);
                        intentRide.putExtra("payTotal", payTotal);
                        sendBroadcast(intentRide);

                        if (Flags.DEBUG) {
                            // The earlier filter guarantees a non-null state here, so name() can
                            // be called.
                            String orderState = MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()).name();
                            String lastKnownState = "null";
                            try {
                                // A null ride type or an ordinal outside TripStatus throws, and
                                // that leaves the placeholder "null".
                                lastKnownState = TripStatus.values()[mapEntry.getValue().getRideType().intValue()].name();
                            } catch (Exception e) {
                            }
                            logDebug("orderId=" + mapEntry.getValue().getOrderId()
                                    + "; orderState=" + orderState
                                    + "; lastKnownState=" + lastKnownState
                                    + "; payTotal=" + payTotal
                                    + "; rate=" + String.valueOf(mapEntry.getValue().getRate())
                            );
                            logDebug("using feeMinimum=" + (mapEntry.getValue().getRate() != null && mapEntry.getValue().getRate().getPriceMin() != null ? mapEntry.getValue().getRate().getPriceMin() + "(set)" : feeMinimumGlobal + "(base)"));
                        }
                    }
                }

                // Every rejected fix raises the turn count, whatever the ride's state, and the
                // ride is saved.
                mapEntry.getValue().incrementTurnCount();

                saveCalculations(mapEntry.getValue());
            } else {
                // Any fix that reaches this branch is broadcast as the new best location before
                // any per-ride distance checks run. This includes a ride's first fix.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_UPDATE_CURRENT_BEST_LOCATION).putExtra("current_best_location", currentLocation));

                // update location based on state
                if (MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == TripStatus.Destination || (mapEntry.getValue().getRideType() != null
                        && mapEntry.getValue().getRideType().intValue() == TripStatus.Destination.ordinal()
                )) {
                    // In the Destination state the network location is recorded only from the
                    // first accepted fix and never replaced.
                    if (mapEntry.getValue().getNetworkLocation() == null) {
                        logOrderEvent(mapEntry.getKey(), "onLocationChanged() set as start location");
                        mapEntry.getValue().setNetworkLocation(currentLocation);
                        saveCalculations(mapEntry.getValue());
                    }
                } else {
                    // In the Pickup state the start location is likewise recorded once.
                    // Destination is tested first, so a ride matching both states takes the
                    // Destination path.
                    if ((MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == TripStatus.Pickup || (mapEntry.getValue().getRideType() != null
                            && mapEntry.getValue().getRideType().intValue() == TripStatus.Pickup.ordinal()
                    )) && mapEntry.getValue().getStartLocation() == null) {
                        logOrderEvent(mapEntry.getKey(), "onLocationChanged() set as start free location");
                        mapEntry.getValue().setStartLocation(currentLocation);
                        saveCalculations(mapEntry.getValue());
                    }
                }

                // set as previous location if null
                if (mapEntry.getValue().getEndLocation() == null) {
                    mapEntry.getValue().setEndLocation(currentLocation);

                    logOrderEvent(mapEntry.getKey(), "onLocationChanged() returning, set as previous location");

                    saveCalculations(mapEntry.getValue());
                } else {
                    float[] distResult = new float[1];
                    Location.distanceBetween(mapEntry.getValue().getEndLocation().getLatitude(), mapEntry.getValue().getEndLocation().getLongitude(), currentLocation.getLatitude(), currentLocation.getLongitude(), distResult);
                    // Both timestamps come from server time, so this delta is the gap between the
                    // intents that carried the two fixes.
                    long deltaTime = currentLocation.getTime() - mapEntry.getValue().getEndLocation().getTime();

                    // A fix under 500 ms after the previous one is counted and reported but still
                    // processed in full.
                    if (deltaTime < 500) {
                        logOrderEvent(mapEntry.getKey(), "notice, update too fast");
                        mapEntry.getValue().incrementWaitCount();
                        if (Flags.TRUE) {
                            FirebaseCrashlytics.getInstance().log("Increasing total number of returns because of updates too fast. timeDelta=" + deltaTime + ", fastest=500");
                            FirebaseCrashlytics.getInstance().log("Previous location=" + (mapEntry.getValue().getEndLocation() != null ? mapEntry.getValue().getEndLocation().toString() : "null"));
                            FirebaseCrashlytics.getInstance().log("Current location=" + currentLocation.toString());
                            FirebaseCrashlytics.getInstance().log("-------------------------------------------------------");

                            FirebaseCrashlytics.getInstance().recordException(new CalculationsUpdateTooFastException());
                        }
                    }

                    // Gaps over 20 s are only logged. The loss-time accounting happens further
                    // down.
                    if (deltaTime > 20000) {
                        logOrderEvent(mapEntry.getKey(), "caution timeDelta > 20000 (ms), timeDelta=" + deltaTime + " (ms)");
                    }

                    // check if computed speed is too fast
                    if (distResult[0] > ((double) deltaTime / 1000 * 42)) {
                        logOrderEvent(mapEntry.getKey(), "notice, distance>timeDelta/1000*42 = " + distResult[0] + " > " + (deltaTime / 1000 * 42));
                        mapEntry.getValue().incrementJumpCount();

                        if (Flags.TRUE) {
                            FirebaseCrashlytics.getInstance().log("Increasing total number of returns because of speed too big.");
                            FirebaseCrashlytics.getInstance().log("Previous location=" + (mapEntry.getValue().getEndLocation() != null ? mapEntry.getValue().getEndLocation().toString() : "null"));
                            FirebaseCrashlytics.getInstance().log("Current location=" + currentLocation.toString());
                            FirebaseCrashlytics.getInstance().log("Distance result=" + distResult[0]);
                            FirebaseCrashlytics.getInstance().log("Time delta=" + deltaTime);
                            FirebaseCrashlytics.getInstance().log("-------------------------------------------------------");

                            FirebaseCrashlytics.getInstance().recordException(new CalculationsSpeedTooBigException());
                        }
                    }

                    // convert m/s to km/h
                    double speedSaved = currentLocation.getSpeed() * 3.6;

                    // The Destination state or ride type means the paid part of the ride, and
                    // Destination is checked before Pickup.
                    if (MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == TripStatus.Destination
                            || (mapEntry.getValue().getRideType() != null && (mapEntry.getValue().getRideType().intValue() == TripStatus.Destination.ordinal()))) {

                        boolean idle = false;
                        // With the default speedForIdle of 0, only a zero speed counts as idle.
                        // With 5, a fix at 1 m/s gives 3.6 km/h and counts as idle.
                        if (speedSaved <= speedForIdle) {
                            mapEntry.getValue().incrementGapCount();
                            // The first idle fix only opens the interval. Later idle fixes add the
                            // time elapsed since the previous one and move the start forward.
                            if (mapEntry.getValue().getIdleStart() == 0) {
                                mapEntry.getValue().setIdleStart(ServerTime.getInstance().getCurrentTime());
                            } else {
                                long currentTimeMillis = ServerTime.getInstance().getCurrentTime();
                                long delta = currentTimeMillis - mapEntry.getValue().getIdleStart();
                                mapEntry.getValue().addIdleTime(delta, false);
                                mapEntry.getValue().setIdleStart(currentTimeMillis);
                            }
                            idle = true;
                        } else {
                            // Leaving idle closes an open interval by adding its remaining time
                            // and resetting the start to 0, which marks no open interval.
                            if (mapEntry.getValue().getIdleStart() > 0) {
                                long currentTimeMillis = ServerTime.getInstance().getCurrentTime();
                                long delta = currentTimeMillis - mapEntry.getValue().getIdleStart();
                                mapEntry.getValue().addIdleTime(delta, false);
                                mapEntry.getValue().setIdleStart(0);
                            }
                        }

                        logOrderEvent(mapEntry.getKey(), "distance(m)=" + distResult[0] + "; isIdle=" + idle + "; speed(km/h)=" + speedSaved + "; timeDelta(ms)=" + deltaTime + "; timeDelta(s) = " + (deltaTime / 1000));

                        mapEntry.getValue().addAccuracy(speedSaved, false);

                        // When EIS is enabled or has been used, distance is paid even while idle.
                        // Otherwise it is paid only when the vehicle is moving. In both cases the
                        // total distance grows only when the reported speed is above 0.
                        if (distResult[0] > 0) {
                            if (mapEntry.getValue().isEisEnabled() || mapEntry.getValue().isEisUsed()) {
                                mapEntry.getValue().addPaidDistance(distResult[0], false);
                                if (speedSaved > 0) {
                                    mapEntry.getValue().addDistanceTotal(distResult[0], false);
                                }
                                mapEntry.getValue().addDistancePay(distResult[0]);
                            } else if (!idle) {
                                mapEntry.getValue().addPaidDistance(distResult[0], false);
                                if (speedSaved > 0) {
                                    mapEntry.getValue().addDistanceTotal(distResult[0], false);
                                }
                                mapEntry.getValue().addDistancePay(distResult[0]);
                            }
                            // The EIS distance grows on every positive step, whether the vehicle
                            // is idle or moving.
                            mapEntry.getValue().addPaidDistanceEis(distResult[0], false);
                        }
                    } else if (MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == TripStatus.Pickup
                            || (mapEntry.getValue().getRideType() != null && mapEntry.getValue().getRideType().intValue() == TripStatus.Pickup.ordinal())) {
                        logOrderEvent(mapEntry.getKey(), "free ride; distance(m)=" + distResult[0] + "; speed(km/h)=" + speedSaved + "; timeDelta(ms)=" + deltaTime + "; timeDelta(s) = " + (deltaTime / 1000));
                        // In the Pickup state speed and GPS distance are accumulated, but no paid
                        // distance.
                        mapEntry.getValue().addSpeed(speedSaved, false);

                        if (distResult[0] > 0) {
                            mapEntry.getValue().addGpsDistance(distResult[0], false);
                        }
                    }

                    // The step distance is added here for every state, including rides that are
                    // neither Destination nor Pickup.
                    mapEntry.getValue().addExtraValue(distResult[0], false);

                    String orderId = mapEntry.getValue().getOrderId();
                    Double feeMinimum = null;
                    try {
                        if (mapEntry.getValue().getRate() != null && mapEntry.getValue().getRate().getPriceMin() != null) {
                            feeMinimum = mapEntry.getValue().getRate().getPriceMin();
                        }
                    } catch (Exception e) {
                    }

                    // This recomputes the total after the distances above, floored at the ride's
                    // minimum price or at the base fee.
                    double payTotal = computePayTotal(mapEntry.getValue(), feeMinimum != null ? feeMinimum : feeMinimumGlobal);

                    Intent intentRide = new Intent("taxometer_update");
                    intentRide.putExtra("orderId", orderId);
                    intentRide.putExtra("payTotal", payTotal);
                    sendBroadcast(intentRide);

                    if (Flags.DEBUG) {
                        String orderState = MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()).name();
                        String lastKnownState = "null";
                        try {
                            lastKnownState = TripStatus.values()[mapEntry.getValue().getRideType().intValue()].name();
                        } catch (Exception e) {
                        }
                        logDebug("orderId=" + mapEntry.getValue().getOrderId()
                                + "; orderState=" + orderState
                                + "; lastKnownState=" + lastKnownState
                                + "; payTotal=" + payTotal
                                + "; rate=" + String.valueOf(mapEntry.getValue().getRate())
                        );
                        logDebug("using feeMinimum=" + (mapEntry.getValue().getRate() != null && mapEntry.getValue().getRate().getPriceMin() != null ? mapEntry.getValue().getRate().getPriceMin() + "(set)" : feeMinimumGlobal + "(base)"));
                    }

                    // A gap over 2,000 ms adds the whole gap to GPS loss time. For example, 3,500
                    // ms adds 3,500, not the 1,500 above the limit.
                    if (deltaTime > 2000) {
                        logOrderEvent(mapEntry.getKey(), "onLocationChanged() timeDelta " + deltaTime + " > (2* update interval) 2000, increasing gps loss time");
                        mapEntry.getValue().addGpsLossTime(deltaTime, false);

                        if (Flags.TRUE) {
                            FirebaseCrashlytics.getInstance().log("Increasing GPS provider loss time. timeDelta=" + deltaTime + ", wanted=2000");
                            FirebaseCrashlytics.getInstance().log("Previous location=" + (mapEntry.getValue().getEndLocation() != null ? mapEntry.getValue().getEndLocation().toString() : "null"));
                            FirebaseCrashlytics.getInstance().log("Current location=" + currentLocation.toString());
                            FirebaseCrashlytics.getInstance().log("-------------------------------------------------------");

                            FirebaseCrashlytics.getInstance().recordException(new CalculationsIncreasingGpsProviderLossTimeException());
                        }
                    }

                    // The end location is advanced only after all measurements, so the next fix is
                    // measured from this one.
                    mapEntry.getValue().setEndLocation(currentLocation);

                    if (MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == TripStatus.Destination || (mapEntry.getValue().getRideType() != null
                            && mapEntry.getValue().getRideType().intValue() == TripStatus.Destination.ordinal()
                    )) {
                        // The fix is also kept as the ride's last location in the Destination
                        // state, or as its GPS location in the Pickup state.
                        mapEntry.getValue().setLastLocation(currentLocation);
                    } else if (MyApplication.getInstance().getOrderStateAnywhere(mapEntry.getValue().getOrderId()) == TripStatus.Pickup || (mapEntry.getValue().getRideType() != null
                            && mapEntry.getValue().getRideType().intValue() == TripStatus.Pickup.ordinal()
                    )) {
                        mapEntry.getValue().setGpsLocation(currentLocation);
                    }
                    // Each processed fix ends with one save of the ride, after all counters and
                    // locations have been updated.
                    saveCalculations(mapEntry.getValue());
                }
            }
        }
    }
}
