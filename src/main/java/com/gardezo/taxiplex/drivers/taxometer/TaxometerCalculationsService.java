/*
 * Runs the fare meter for the orders held in the application's no-GP calculations map, handling
 * one location intent at a time. onHandleIntent reads the fix and its tuning values from the
 * extras, bumps a stop counter on each eligible order and saves them all. It then, for each order
 * still being priced, filters the fix through an accuracy test or isBetterLocation and adds
 * distance, idle time, speed and anomaly counters to that order's TGPRideCalculations. Prices are
 * floored at a minimum fee by calculatePayTotal and, when Play Services are unavailable, broadcast
 * as "taxometer_update". Changes are written as Gson JSON to CalculationsStore through two
 * class-synchronized save methods that share one lazily built Gson instance.
 */
package com.gardezo.taxiplex.drivers.taxometer;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardezo.taxiplex.drivers.GeoUtils;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.TripStatus;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStore;
import com.gardezo.taxiplex.drivers.records.helpers.LocationFormatter;
import com.gardezo.taxiplex.drivers.serialization.LocationDeserializer;
import com.gardezo.taxiplex.drivers.serialization.LocationSerializer;
import com.gardezo.taxiplex.drivers.exceptions.CalculationsIncreasingGpsProviderLossTimeException;
import com.gardezo.taxiplex.drivers.exceptions.CalculationsSpeedTooBigException;
import com.gardezo.taxiplex.drivers.exceptions.CalculationsUpdateTooFastException;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideCalculations;
import com.gardezo.taxiplex.drivers.util.ServerTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * IntentService queues incoming intents and hands them to onHandleIntent one after another on its
 * worker thread. The calculations objects are not copied: they are read from and changed in place
 * in the map returned by MyApplication.getNoGpCalculationsMap().
 */
public class TaxometerCalculationsService extends IntentService {

    /**
     * Built lazily by initGson and shared by both save methods. It is only touched from inside the
     * static synchronized save methods, so it is created and used under the class lock.
     */
    private static Gson gson;

    /**
     * The string passed to the superclass names the worker thread. The same string is used as the
     * log tag throughout the class.
     */
    public TaxometerCalculationsService() {
        super("TNoGPCService");
    }

    /**
     * Starts from getPriceTotalLogged(true) and raises it to the minimum fee when it is lower. For
     * example, a total of 3.2 with a minimum of 5.0 returns 5.0, while a total of 7.5 is returned
     * unchanged. A null minimum falls back to the "fee_m" preference, which is stored as the raw
     * long bits of a double. When that key is missing, its 0L default becomes 0.0, so any
     * non-negative total passes through unchanged.
     */
    private double calculatePayTotal(TGPRideCalculations calculations, Double feeMinimumBase) {
        double payTotal = calculations.getPriceTotalLogged(true);
        if(feeMinimumBase == null) {
            feeMinimumBase = Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(this).getLong("fee_m", 0L));
        }
        if(payTotal < feeMinimumBase) {
            payTotal = feeMinimumBase;
        }
        return payTotal;
    }

    /**
     * Registers the two Location adapters so that Location fields inside TGPRideCalculations go
     * through them when objects are turned into JSON. The null check means the builder runs only
     * on the first save.
     */
    private static void initGson() {
        if(gson == null) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Location.class, new LocationDeserializer());
            gsonBuilder.registerTypeAdapter(Location.class, new LocationSerializer());
            gson = gsonBuilder.create();
        }
    }

    /**
     * Returns true when there is no previous fix, when the time gap exceeds maxGpsIdleMillis, when
     * speed is zero while not marked stopped, when bearing changes by more than 15 degrees, or
     * when the fixes are more than 500 m apart. Returns false for a zero bearing or accuracy over
     * 21. The checks run in this order, so the first match decides.
     */
    protected boolean isBetterLocation(Location newLocation, Location previousLocation, int maxGpsIdleMillis, boolean isStopped) {
        if (previousLocation == null)
            return true;
        // The millisecond difference of the two fix times is compared directly with maxGpsIdleMillis.
        // With the default of 0 from onHandleIntent, any positive gap returns true here.
        if (newLocation.getTime() - previousLocation.getTime() > maxGpsIdleMillis) {
            return true;
        }
        // The stopped state is reported only through this local broadcast; the isStopped argument
        // itself is not changed. A fix at speed 0 while isStopped is already true does not return
        // here and goes on to the later checks.
        if(newLocation.getSpeed() == 0 && !isStopped) {
            Intent isStoppedIntent = new Intent("tnogp_action_update_is_stopped").putExtra("is_stopped", true);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(isStoppedIntent);
            return true;
        }
        // Speeds above 5 (Location.getSpeed is in m/s) broadcast is_stopped=false but do not
        // return, so the bearing, accuracy and distance checks still decide the result. Speeds
        // from just above 0 up to 5 broadcast nothing.
        if(newLocation.getSpeed() > 5) {
            Intent isStoppedIntent = new Intent("tnogp_action_update_is_stopped").putExtra("is_stopped", false);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(isStoppedIntent);
        }
        // Location.getBearing returns 0.0 when a fix has no bearing, so such fixes are rejected
        // here unless the gap or stopped checks above already accepted them.
        if(newLocation.getBearing() == 0) {
            return false;
        }
        // onHandleIntent only calls this method when accuracy is 21 or more. Past the first
        // checks, only a fix with accuracy of exactly 21 gets beyond this line to the bearing and
        // distance tests.
        if(newLocation.getAccuracy() > 21) {
            return false;
        }
        float currBearing = newLocation.getBearing();
        float prevBearing = previousLocation.getBearing();
        currBearing = GeoUtils.normalizeAngle(currBearing);
        prevBearing = GeoUtils.normalizeAngle(prevBearing);
        // The bearing change is the plain absolute difference of the two normalized angles,
        // compared with a fixed limit of 15 degrees.
        double diffAngle = Math.abs(currBearing - prevBearing);
        double maxAngle = 15;
        if(diffAngle > maxAngle)
            return true;
        // Reached only when the bearing has changed by 15 degrees or less; the fix is then
        // accepted only if the jump from the previous fix is more than 500.
        double distance = GeoUtils.distanceMeters(newLocation.getLatitude(), newLocation.getLongitude(), previousLocation.getLatitude(), previousLocation.getLongitude());
        return distance > 500;
    }

    /**
     * Expected extras are current_location, current_best_location, fee_minimum_base,
     * speed_for_idle, max_gps_idle_sec and is_stopped. Any extra that is missing keeps the default
     * set just below. The best location is not kept between intents; it arrives only through the
     * extras.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        logDebug("onHandleIntent()");

        double feeMinimumBase = 0f;
        Location currentLocation = null;
        Location currentBestLocation = null;
        float speedForIdle = 0f;
        // The integer from "max_gps_idle_sec" is used as given, with no conversion, as the
        // millisecond bound in isBetterLocation.
        int maxGpsIdleMillis = 0;
        boolean isStopped = false;

        // A null intent, or one with no extras, leaves every default in place. currentLocation
        // then stays null, so each eligible order only gets its stop count bumped and the
        // "currentLocation == null" log.
        if(intent != null && intent.getExtras() != null) {
            if(intent.getExtras().containsKey("current_location")) {
                currentLocation = intent.getParcelableExtra("current_location");
            }
            if(intent.getExtras().containsKey("current_best_location")) {
                currentBestLocation = intent.getParcelableExtra("current_best_location");
            }
            if(intent.getExtras().containsKey("fee_minimum_base")) {
                feeMinimumBase = intent.getDoubleExtra("fee_minimum_base", 0f);
            }
            if(intent.getExtras().containsKey("speed_for_idle")) {
                speedForIdle = intent.getFloatExtra("speed_for_idle", 0f);
            }
            if(intent.getExtras().containsKey("max_gps_idle_sec")) {
                maxGpsIdleMillis = intent.getIntExtra("max_gps_idle_sec", 0);
            }
            if(intent.getExtras().containsKey("is_stopped")) {
                isStopped = intent.getBooleanExtra("is_stopped", false);
            }
        }
        // Read once per intent. The fix's own time is replaced with this server time, both here
        // under trace logging and again inside the loop. Each timeDelta below is therefore the gap
        // between the server times at which successive fixes were handled, not between the GPS
        // timestamps.
        long currentTime = ServerTime.getInstance().getCurrentTime();

        if (MyApplication.isTraceLogging()) {
            if (currentLocation != null) {
                currentLocation.setTime(currentTime);
            }
            try {
                // Both times are formatted in UTC so the two logged values can be compared
                // directly. Any formatting failure is only printed and does not stop the handling
                // of the fix.
                SimpleDateFormat sdfGMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                sdfGMT.setTimeZone(TimeZone.getTimeZone("UTC"));
                String locationTime = "null";
                if (currentLocation != null) {
                    locationTime = sdfGMT.format(new Date(currentLocation.getTime()));
                }
                String logText = "onLocationChanged() NoGP location time=" + locationTime + "; systemTime=" + sdfGMT.format(new Date(ServerTime.getInstance().getCurrentTime()));
                Log.e("TNoGPCService", logText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // First pass. Orders with no known state are skipped, and so are orders whose state is
        // Empty with a null or Empty ride type. An order whose state is Empty but whose stored
        // ride type is something else is still counted. The empty branches exist only to skip
        // those cases.
        for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {
            if (entry.getValue() != null && entry.getValue().getOrderId() != null && entry.getValue().getOrderId().length() != 0) {
                if(MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == null) {

                } else if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Empty &&
                        ((entry.getValue().getRideType() == null ||
                                (entry.getValue().getRideType() != null && entry.getValue().getRideType() == TripStatus.Empty.ordinal())))) {

                } else {
                    // Incremented once per handled intent for each eligible order, before any
                    // filtering. This happens even when the price is final or the intent carries
                    // no location.
                    entry.getValue().incrementStopCount();
                }
            }
        }

        // Persists the stop counts of all eligible orders before the second pass. The second pass
        // then saves each order individually as it changes.
        saveAllCalculations();

        // Second pass, using the same eligibility filter as the first, and also leaving untouched
        // any order whose price is already final.
        for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {

            if(entry.getValue() != null && entry.getValue().getOrderId() != null && entry.getValue().getOrderId().length() != 0) {
                if(MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == null) {

                } else if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Empty &&
                        ((entry.getValue().getRideType() == null ||
                                (entry.getValue().getRideType() != null && entry.getValue().getRideType() == TripStatus.Empty.ordinal())))) {

                } else if (entry.getValue().isPriceFinal()) {
                    logDebug("onLocationChanged() returning, calculations paused for orderId=" + entry.getValue().getOrderId());
                } else {
                    double payTotal;
                    Double feeMinimum;
                    if (currentLocation != null) {
                        // Stamped again here because, when trace logging is off, the block above
                        // did not set the time.
                        currentLocation.setTime(currentTime);

                        // isFromMockProvider exists from API 18 on. A mocked fix sets the ride
                        // flag once and saves it. The flag is never cleared here, and the mocked
                        // fix is still processed as normal.
                        if (Build.VERSION.SDK_INT >= 18 && currentLocation.isFromMockProvider() && !entry.getValue().isRideFlag()) {
                            entry.getValue().setRideFlag(true);
                            saveCalculations(entry.getValue());
                        }

                        // LocationFormatter may throw on an odd fix; the plain log keeps one bad
                        // value from ending the pass.
                        try {
                            logDebug("onLocationChanged()" + LocationFormatter.toLogString(currentLocation));
                        } catch (Exception e) {
                            logDebug("onLocationChanged()");
                        }
                        // Fixes with accuracy under 21 are always processed; any other fix is
                        // processed only when isBetterLocation returns true.
                        if (currentLocation.getAccuracy() < 21 || isBetterLocation(currentLocation, currentBestLocation, maxGpsIdleMillis, isStopped)) {
                            // Sent inside the per-order loop, so with two accepted active orders
                            // the same best-location broadcast goes out twice.
                            Intent intentCurrentBest = new Intent("tnogp_action_update_current_best_location")
                                    .putExtra("current_best_location", currentLocation);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intentCurrentBest);
                            // The live order state or the stored ride type can select a branch.
                            // Destination is tested first, so it wins when one of them says Pickup
                            // and the other says Destination. Only the first accepted fix is kept,
                            // because the setters run only while the field is still null.
                            if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Destination ||
                                    (entry.getValue().getRideType() != null && entry.getValue().getRideType() == TripStatus.Destination.ordinal())) {
                                if (entry.getValue().getNetworkLocation() == null) {
                                    logDebug("onLocationChanged() set as start location");
                                    entry.getValue().setNetworkLocation(currentLocation);
                                    saveCalculations(entry.getValue());
                                }
                            } else if ((MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Pickup ||
                                    (entry.getValue().getRideType() != null && entry.getValue().getRideType() == TripStatus.Pickup.ordinal())) &&
                                    entry.getValue().getStartLocation() == null) {
                                logDebug("onLocationChanged() set as start free location");
                                entry.getValue().setStartLocation(currentLocation);
                                saveCalculations(entry.getValue());
                            }
                            // Distance needs two fixes. The first accepted fix for an order only
                            // becomes its end location, is saved, and then the loop moves on to
                            // the next order.
                            if (entry.getValue().getEndLocation() == null) {
                                entry.getValue().setEndLocation(currentLocation);
                                logDebug("onLocationChanged() returning, set as previous location");
                                saveCalculations(entry.getValue());
                                continue;
                            }
                            // Location.distanceBetween writes the distance in meters into
                            // results[0] and leaves the array length unchanged.
                            float[] results = new float[1];
                            Location.distanceBetween(entry.getValue().getEndLocation().getLatitude(),
                                    entry.getValue().getEndLocation().getLongitude(),
                                    currentLocation.getLatitude(),
                                    currentLocation.getLongitude(),
                                    results);
                            long timeDelta = currentLocation.getTime() - entry.getValue().getEndLocation().getTime();
                            int currentWantedGpsProviderLossTimeMs = 500;
                            // A gap under 500 ms is only counted in the wait count and reported to
                            // Crashlytics when Flags.TRUE is set. The fix is not dropped: its
                            // distance is still added below. For example, a 300 ms gap is counted
                            // and still measured.
                            if (timeDelta < currentWantedGpsProviderLossTimeMs) {
                                logDebug("notice, update too fast");
                                entry.getValue().incrementWaitCount();
                                Boolean shouldTrack = Flags.TRUE;
                                if (Flags.TRUE && shouldTrack) {
                                    Location previousLocation = entry.getValue().getEndLocation();
                                    FirebaseCrashlytics.getInstance().log("Increasing total number of returns because of updates too fast. " +
                                            "timeDelta=" + timeDelta + ", fastest=" + currentWantedGpsProviderLossTimeMs);
                                    FirebaseCrashlytics.getInstance().log("Previous location=" + (previousLocation != null ? previousLocation.toString() : "null"));
                                    FirebaseCrashlytics.getInstance().log("Current location=" + currentLocation.toString());
                                    FirebaseCrashlytics.getInstance().log("-------------------------------------------------------");
                                    FirebaseCrashlytics.getInstance().recordException(new CalculationsUpdateTooFastException());
                                }
                            }
                            // Long gaps are only logged here; the loss-time accounting for them
                            // comes later, after pricing.
                            if (timeDelta > 20000)
                                logDebug("caution timeDelta > 20000 (ms), timeDelta=" + timeDelta + " (ms)");
                            // The limit is 42 m per second of gap. For example, a 2000 ms gap
                            // allows 84 m, so a 100 m move bumps the jump count and is reported.
                            // The distance is still added afterwards.
                            if (results[0] > ((double)(timeDelta)/1000.) * 42) {//notice, 42m/s = 151.2km/h
                                logDebug("notice, distance>timeDelta/1000*42 = " + results[0] + " > " + timeDelta/1000*42);
                                entry.getValue().incrementJumpCount();
                                Boolean shouldTrack = Flags.TRUE;
                                if (Flags.TRUE && shouldTrack) {
                                    Location previousLocation = entry.getValue().getEndLocation();
                                    FirebaseCrashlytics.getInstance().log("Increasing total number of returns because of speed too big.");
                                    FirebaseCrashlytics.getInstance().log("Previous location=" + (previousLocation != null ? previousLocation.toString() : "null"));
                                    FirebaseCrashlytics.getInstance().log("Current location=" + currentLocation.toString());
                                    FirebaseCrashlytics.getInstance().log("Distance result=" + results[0]);
                                    FirebaseCrashlytics.getInstance().log("Time delta=" + timeDelta);
                                    FirebaseCrashlytics.getInstance().log("-------------------------------------------------------");
                                    FirebaseCrashlytics.getInstance().recordException(new CalculationsSpeedTooBigException());
                                }
                            }
                            // Converts m/s to km/h, for example 10 m/s becomes 36 km/h.
                            // speedForIdle is therefore compared in km/h; its default of 0 treats
                            // only a speed of exactly 0 as idle.
                            double speed = 3.6 * currentLocation.getSpeed();
                            if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Destination ||
                                    (entry.getValue().getRideType() != null && entry.getValue().getRideType() == TripStatus.Destination.ordinal())) {
                                boolean isIdle = false;
                                // Idle time builds up in slices, so no time is counted twice. The
                                // first idle fix records a start time; each later idle fix adds
                                // the time since that start and moves the start to now. For
                                // example, a start at 10000 and an idle fix at 13000 add 3000 and
                                // move the start to 13000. A moving fix at 15000 then adds the
                                // last 2000 and resets the start to 0.
                                if (speed <= speedForIdle) {
                                    isIdle = true;
                                    entry.getValue().incrementGapCount();
                                    if (entry.getValue().getIdleStart() == 0) {
                                        entry.getValue().setIdleStart(ServerTime.getInstance().getCurrentTime());
                                    } else {
                                        long idleEnd = ServerTime.getInstance().getCurrentTime();
                                        long idleDurationToAdd = idleEnd - entry.getValue().getIdleStart();
                                        entry.getValue().addIdleTime(idleDurationToAdd, false);
                                        entry.getValue().setIdleStart(idleEnd);
                                    }
                                } else if (entry.getValue().getIdleStart() > 0) {
                                    long idleEnd = ServerTime.getInstance().getCurrentTime();
                                    long idleDurationToAdd = idleEnd - entry.getValue().getIdleStart();
                                    entry.getValue().addIdleTime(idleDurationToAdd, false);
                                    entry.getValue().setIdleStart(0);
                                }
                                logDebug("distance(m)=" + results[0] + "; isIdle=" + isIdle + "; speed(km/h)=" + speed + "; timeDelta(ms)=" + timeDelta + "; timeDelta(s) = " + timeDelta / 1000);
                                // Every Destination fix passes its km/h speed to addAccuracy,
                                // whether or not it is idle.
                                entry.getValue().addAccuracy(speed, false);
                                if (results[0] > 0) {
                                    float distanceToAdd = results[0];
                                    // When isEisEnabled or isEisUsed is true, the distance is paid
                                    // even while idle; otherwise idle fixes add no paid distance.
                                    // Total distance needs a speed above 0, and addPaidDistanceEis
                                    // always gets the full distance. For example, an idle 4 m at 3
                                    // km/h with both flags false adds 4 only to the Eis total.
                                    if (entry.getValue().isEisEnabled() || entry.getValue().isEisUsed()) {
                                        entry.getValue().addPaidDistance(distanceToAdd, false);
                                        if (speed > 0) {
                                            entry.getValue().addDistanceTotal(distanceToAdd, false);
                                        }
                                        entry.getValue().addDistancePay(distanceToAdd);
                                    } else if (!isIdle) {
                                        entry.getValue().addPaidDistance(distanceToAdd, false);
                                        if (speed > 0) {
                                            entry.getValue().addDistanceTotal(distanceToAdd, false);
                                        }
                                        entry.getValue().addDistancePay(distanceToAdd);
                                    }
                                    entry.getValue().addPaidDistanceEis(distanceToAdd, false);
                                }
                            } else if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Pickup ||
                                    (entry.getValue().getRideType() != null && entry.getValue().getRideType() == TripStatus.Pickup.ordinal())) {
                                logDebug("free ride; distance(m)=" + results[0] + "; speed(km/h)=" + speed + "; timeDelta(ms)=" + timeDelta + "; timeDelta(s) = " + timeDelta / 1000);
                                entry.getValue().addSpeed(speed, false);
                                if (results[0] > 0) {
                                    entry.getValue().addGpsDistance(results[0], false);
                                }
                            }
                            // Runs for every accepted, non-first fix in any order state, including
                            // states that are neither Destination nor Pickup.
                            entry.getValue().addExtraValue(results[0], false);
                            // With Play Services available, the total is only recomputed through
                            // getPriceTotalLogged and nothing is broadcast. Otherwise the price is
                            // floored and sent with the system-wide Context.sendBroadcast, not the
                            // local broadcast manager.
                            if (MyApplication.getInstance().isPlayServicesAvailable()) {
                                entry.getValue().getPriceTotalLogged(true);
                            } else {
                                try {
                                    // The rate's own minimum takes priority. Any exception while
                                    // reading it counts as no rate, and the fee_minimum_base extra
                                    // (default 0) is used instead.
                                    if (entry.getValue().getRate() != null && entry.getValue().getRate().getPriceMin() != null) {
                                        feeMinimum = entry.getValue().getRate().getPriceMin();
                                    } else {
                                        feeMinimum = null;
                                    }
                                } catch (Exception e) {
                                    feeMinimum = null;
                                }

                                if(feeMinimum != null) {
                                    payTotal = calculatePayTotal(entry.getValue(), feeMinimum);
                                } else {
                                    payTotal = calculatePayTotal(entry.getValue(), feeMinimumBase);
                                }
                                Intent i = new Intent("taxometer_update");
                                i.putExtra("orderId", entry.getValue().getOrderId());
                                i.putExtra("payTotal", payTotal);
                                sendBroadcast(i);
                                if(Flags.DEBUG) {
                                    String orderStateName = MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()).name();
                                    String lastKnownTripStateName;
                                    try {
                                        // getRideType is an Integer, so a null value or an index
                                        // outside TripStatus.values() ends in the catch and is
                                        // logged as "null".
                                        lastKnownTripStateName = TripStatus.values()[entry.getValue().getRideType()].name();
                                    } catch(Exception e) {
                                        lastKnownTripStateName = "null";
                                    }
                                    logDebugOrTest("orderId=" + entry.getValue().getOrderId() +
                                            "; orderState=" + orderStateName +
                                            "; lastKnownState=" + lastKnownTripStateName +
                                            "; payTotal=" + payTotal + "; rate=" + String.valueOf(entry.getValue().getRate()));
                                    logDebugOrTest("using feeMinimum=" + ((entry.getValue().getRate() != null && entry.getValue().getRate().getPriceMin() != null) ? entry.getValue().getRate().getPriceMin() + "(set)" : feeMinimumBase + "(base)"));
                                }
                            }
                            long gpsProviderLossTimeMs = timeDelta;
                            int wantedGpsProviderLossTimeMs = 1000;
                            // A gap longer than twice the 1000 ms interval adds the whole gap, not
                            // just the excess, to the GPS loss time. For example, 3500 ms adds
                            // 3500, while exactly 2000 ms adds nothing.
                            if (gpsProviderLossTimeMs > 2L * wantedGpsProviderLossTimeMs) {
                                logDebug("onLocationChanged() timeDelta " + gpsProviderLossTimeMs + " > (2* update interval) " + 2L * wantedGpsProviderLossTimeMs + ", increasing gps loss time");
                                entry.getValue().addGpsLossTime(gpsProviderLossTimeMs, false);
                                Boolean shouldTrack = Flags.TRUE;
                                if (Flags.TRUE && shouldTrack) {
                                    Location previousLocation = entry.getValue().getEndLocation();
                                    FirebaseCrashlytics.getInstance().log("Increasing GPS provider loss time. " +
                                            "timeDelta=" + gpsProviderLossTimeMs + ", wanted=" + (2L * wantedGpsProviderLossTimeMs));
                                    FirebaseCrashlytics.getInstance().log("Previous location=" + (previousLocation != null ? previousLocation.toString() : "null"));
                                    FirebaseCrashlytics.getInstance().log("Current location=" + currentLocation.toString());
                                    FirebaseCrashlytics.getInstance().log("-------------------------------------------------------");
                                    FirebaseCrashlytics.getInstance().recordException(new CalculationsIncreasingGpsProviderLossTimeException());
                                }
                            }
                            // The end location becomes the base for the next fix's distance and
                            // timeDelta, so it must be updated only after all measurements from
                            // the old value.
                            entry.getValue().setEndLocation(currentLocation);
                            if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Destination ||
                                    (entry.getValue().getRideType() != null && entry.getValue().getRideType() == TripStatus.Destination.ordinal())) {
                                entry.getValue().setLastLocation(currentLocation);
                            } else if (MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Pickup ||
                                    (entry.getValue().getRideType() != null && entry.getValue().getRideType() == TripStatus.Pickup.ordinal())) {
                                entry.getValue().setGpsLocation(currentLocation);
                            }
                            saveCalculations(entry.getValue());
                        } else {
                            // A rejected fix leaves the distance and end location unchanged. If a
                            // Destination order is idling, the idle slice still runs up to now and
                            // the price is refreshed the same way as for an accepted fix.
                            if ((MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Destination ||
                                    (entry.getValue().getRideType() != null && entry.getValue().getRideType() == TripStatus.Destination.ordinal())) &&
                                    entry.getValue().getIdleStart() != 0) {
                                logDebug("onLocationChanged() returning, accuracy " + currentLocation.getAccuracy() + " >= 21 && !isBetter, continuing idle");

                                long idleEnd = ServerTime.getInstance().getCurrentTime();
                                long idleDurationToAdd = idleEnd - entry.getValue().getIdleStart();
                                entry.getValue().addIdleTime(idleDurationToAdd, false);
                                entry.getValue().setIdleStart(idleEnd);
                                if (MyApplication.getInstance().isPlayServicesAvailable()) {
                                    entry.getValue().getPriceTotalLogged(true);
                                } else {
                                    String orderId = entry.getValue().getOrderId();
                                    try {
                                        if (entry.getValue().getRate() != null && entry.getValue().getRate().getPriceMin() != null) {
                                            feeMinimum = entry.getValue().getRate().getPriceMin();
                                        } else {
                                            feeMinimum = null;
                                        }
                                    } catch (Exception e) {
                                        feeMinimum = null;
                                    }
                                    if (feeMinimum != null) {
                                        payTotal = calculatePayTotal(entry.getValue(), feeMinimum);
                                    } else {
                                        payTotal = calculatePayTotal(entry.getValue(), feeMinimumBase);
                                    }
                                    Intent i = new Intent("taxometer_update");
                                    i.putExtra("orderId", orderId);
                                    i.putExtra("payTotal", payTotal);
                                    sendBroadcast(i);
                                    if (Flags.DEBUG) {
                                        String orderStateName = MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()).name();
                                        String lastKnownTripStateName;
                                        try {
                                            lastKnownTripStateName = TripStatus.values()[entry.getValue().getRideType()].name();
                                        } catch (Exception e) {
                                            lastKnownTripStateName = "null";
                                        }
                                        logDebugOrTest("orderId=" + entry.getValue().getOrderId() +
                                                "; orderState=" + orderStateName +
                                                "; lastKnownState=" + lastKnownTripStateName +
                                                "; payTotal=" + payTotal + "; rate=" + String.valueOf(entry.getValue().getRate()));
                                        logDebugOrTest("using feeMinimum=" + ((entry.getValue().getRate() != null && entry.getValue().getRate().getPriceMin() != null) ? entry.getValue().getRate().getPriceMin() + "(set)" : feeMinimumBase + "(base)"));
                                    }
                                }
                            } else {
                                logDebug("onLocationChanged() returning, accuracy " + currentLocation.getAccuracy() + " >= 21 && !isBetter");
                            }
                            // Every rejected fix bumps the turn count and is saved, in any order
                            // state.
                            entry.getValue().incrementTurnCount();
                            saveCalculations(entry.getValue());
                        }
                    } else {
                        // Without a location, nothing beyond the first pass's stop count is
                        // recorded for the order.
                        logDebug("onLocationChanged() returning, currentLocation == null");
                    }
                }
            }
        }
    }

    /**
     * Writes only when trace logging is on, and uses error level so the lines show under default
     * log filters.
     */
    private static void logDebug(String log) {
        if (MyApplication.isTraceLogging()) {
            Log.e("TNoGPCService", log);
        }
    }

    /**
     * Also writes in DEBUG builds. A null message is skipped.
     */
    private static void logDebugOrTest(String log) {
        if ((Flags.DEBUG || MyApplication.isTraceLogging()) && log != null) {
            Log.e("TNoGPCService", log);
        }
    }

    /**
     * static synchronized shares the class lock with saveAllCalculations, so writes to the store
     * and the lazy Gson set-up do not overlap. Orders with no state, or Empty with a null or Empty
     * ride type, are not written. The JSON is stored under the order id, and save failures are
     * only logged.
     */
    private static synchronized void saveCalculations(TGPRideCalculations calculationsObject) {
        initGson();
        if (calculationsObject != null && calculationsObject.getOrderId() != null && calculationsObject.getOrderId().length() != 0) {
            if(MyApplication.getInstance().getOrderStateAnywhere(calculationsObject.getOrderId()) == null) {
                return;
            }
            if(MyApplication.getInstance().getOrderStateAnywhere(calculationsObject.getOrderId()) == TripStatus.Empty &&
                    ((calculationsObject.getRideType() == null ||
                            (calculationsObject.getRideType() != null && calculationsObject.getRideType() == TripStatus.Empty.ordinal())))) {
                return;
            }
            try {
                CalculationsStore.getInstance().save(calculationsObject.getOrderId(), gson.toJson(calculationsObject, TGPRideCalculations.class));
                logDebug("saveCalculationsObject() successfully saved");
            } catch (Exception e) {
                logDebug("saveCalculationsObject() error saving");
            }
        }
    }

    /**
     * Uses the same filter as saveCalculations, but stores each entry under its map key rather
     * than under getOrderId(). A failure on one entry is logged, and the loop goes on to the next.
     */
    private static synchronized void saveAllCalculations() {
        initGson();
        for (Map.Entry<String, TGPRideCalculations> entry : MyApplication.getInstance().getNoGpCalculationsMap().entrySet()) {
            if (entry.getValue() != null && entry.getValue().getOrderId() != null && entry.getValue().getOrderId().length() != 0) {
                if(MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == null) {
                    continue;
                }
                if(MyApplication.getInstance().getOrderStateAnywhere(entry.getValue().getOrderId()) == TripStatus.Empty &&
                        ((entry.getValue().getRideType() == null ||
                                (entry.getValue().getRideType() != null && entry.getValue().getRideType() == TripStatus.Empty.ordinal())))) {
                    continue;
                }
                try {
                    String logText;
                    if (entry.getValue() != null) {
                        CalculationsStore.getInstance().save(entry.getKey(), gson.toJson(entry.getValue(), TGPRideCalculations.class));
                        logText = "saveCalculationsObject() successfully saved";
                    } else {
                        logText = "saveCalculationsObject() error saving, object is null";
                    }
                    logDebug(logText);
                } catch (Exception e) {
                    logDebug("saveCalculationsObject() error saving");
                }
            }
        }
    }
}
