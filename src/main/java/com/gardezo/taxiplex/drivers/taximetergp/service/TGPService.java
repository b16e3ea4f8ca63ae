/*
 * Runs as a sticky Android service that requests high-accuracy fused location updates and passes
 * each one to TGPCalculationsService through startService, together with values cached in instance
 * fields. On start it loads the ride calculation objects for the current and next orders from
 * CalculationsStorage into the application's map. It then refreshes their GPS, network and meter
 * flags, saves them, starts location updates and broadcasts a payTotal. Local broadcasts update
 * the trip state, the idle speed, the best location and the stopped flag, and these are attached
 * to later location updates. Static methods let other code change flags or pause and resume
 * pricing on the map entries without a running instance. The static activeInstance marks a running
 * service, so tracking starts once per service lifetime.
 */
package com.gardezo.taxiplex.drivers.taximetergp.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.TripStatus;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStorage;
import com.gardezo.taxiplex.drivers.records.helpers.IdleSpeedStore;
import com.gardezo.taxiplex.drivers.records.helpers.RemoteLogger;
import com.gardezo.taxiplex.drivers.serialization.LocationDeserializer;
import com.gardezo.taxiplex.drivers.serialization.LocationSerializer;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideCalculations;
import com.gardezo.taxiplex.drivers.util.ServerTime;

import java.util.Map;

public class TGPService extends Service
{

    /**
     * Set in onCreate from the "MaxGPSIdleSec" preference times 1000, or 5000 when that gives zero
     * or less, and sent under the extra key max_gps_idle_sec as a millisecond value.
     */
    private int maxGpsIdleMillis;

    /**
     * Built once by createLocationRequestIfNeeded and never cleared, so a restart of updates
     * reuses it.
     */
    private LocationRequest locationRequest;
    /**
     * Null when Google Play services are unavailable or after stopLocationUpdates; while null,
     * startLocationUpdates requests nothing.
     */
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;

    /**
     * Filled by invalidateSpeedForIdle on start and on a rate-change broadcast, then copied into
     * each forwarded location update.
     */
    private float speedForIdle;
    /**
     * Changed only by the "tgp_action_update_is_stopped" broadcast; starts as false for each new
     * instance.
     */
    private boolean isStopped = false;

    /**
     * Replaced by the "tgp_action_update_current_best_location" broadcast and forwarded as is, so
     * it may be null.
     */
    private Location bestLocation = null;

    /**
     * Shared by the static save path and the instance load paths; built lazily by initGson, so
     * every caller runs initGson before use.
     */
    private static Gson gson;

    /**
     * Set at the start of startTracking and cleared in onDestroy; isRunning and onStartCommand
     * rely on it to avoid starting tracking twice.
     */
    private static TGPService activeInstance;

    /**
     * Null until invalidateFeeMinimum first reads the preference; after that this instance keeps
     * the cached value.
     */
    private Double feeMinimum = null;

    /**
     * Registered with LocalBroadcastManager in onCreate and removed in onDestroy, so it only gets
     * local broadcasts with the four actions added to the filter there.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            // Broadcasts without an intent or action are ignored.
            if (intent != null && intent.getAction() != null)
            {
                switch (intent.getAction())
                {
                    case "ACTION_STATE_CHANGED":
                    {
                        logMessage("onReceive() ACTION_STATE_CHANGED");
                        // Copies the application's current order state into the current
                        // calculation object and saves it.
                        handleStateChanged();
                        break;
                    }
                    case "ACTION_SELECTED_RATE_CHANGED":
                    {
                        logMessage("onReceive() ACTION_SELECTED_RATE_CHANGED");
                        // Recomputes the idle speed at once; the next location update then carries
                        // the new value.
                        invalidateSpeedForIdle();
                        break;
                    }
                    case "tgp_action_update_current_best_location":
                    {
                        logMessage("onReceive() ACTION_UPDATE_CURRENT_BEST_LOCATION");
                        // When the extra key is missing, the old bestLocation stays; when the key
                        // is present with a null value, bestLocation is cleared.
                        if (intent.getExtras() != null && intent.getExtras()
                                .containsKey("current_best_location"))
                        {
                            bestLocation = intent.getParcelableExtra("current_best_location");
                        }
                        break;
                    }
                    case "tgp_action_update_is_stopped":
                    {
                        logMessage("onReceive() ACTION_UPDATE_IS_STOPPED");
                        if (intent.getExtras() != null && intent.getExtras().containsKey("is_stopped"))
                        {
                            // The key is checked first, so the false default only applies when the
                            // extra is present but holds no boolean.
                            isStopped = intent.getBooleanExtra("is_stopped", false);
                        }
                        break;
                    }
                }
            }
        }
    };


    /**
     * Keeps only entries that have a non-null value, a non-empty order id and a known order state,
     * and skips those whose state is Empty with a rideType that is null or Empty. The same test is
     * used by the other loops in this class. For example, state Empty with rideType equal to the
     * Destination ordinal still passes, while state Empty with a null rideType is skipped.
     */
    public static void onNetworkToggled(final boolean networkEnabled)
    {
        for (Map.Entry<String, TGPRideCalculations> k : MyApplication.getInstance().getGpCalculationsMap().entrySet())
        {
            if (k.getValue() != null && k.getValue().getOrderId() != null && k.getValue().getOrderId().length() != 0
                    && MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) != null &&
                    !(MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) == TripStatus.Empty &&
                            (k.getValue().getRideType() == null || k.getValue().getRideType() != null &&
                                    k.getValue().getRideType().equals(TripStatus.Empty.ordinal()))))
            {
                logOrderMessage(k.getKey(), "networkToggled() " + "networkAvailable=" + networkEnabled);
                k.getValue().setNetworkEnabled(networkEnabled);
                // Each matching entry is saved one by one as it changes, unlike checkGpsProvider
                // and checkNetworkInfo, which leave saving to their caller.
                MyApplication.getInstance().saveGpCalculations(k.getKey());
            }
        }
    }

    /**
     * Any exception in either block is swallowed: a missing rideType or calculation object leaves
     * oldState as "not known", and a failure in the second block leaves newState or the stored
     * rideType unchanged. The log line is written in every case.
     */
    private void handleStateChanged()
    {
        String oldState = "not known";
        String newState = "not known";

        try
        {
            // The rideType is stored as a TripStatus ordinal, so a value outside the enum range
            // throws here and is caught.
            oldState = TripStatus.values()[MyApplication.getInstance().getCurrentGpCalculations().getRideType()]
                    .name();
        }
        catch (Exception ignore)
        {
        }

        try
        {
            newState = MyApplication.getInstance().getCurrentOrderState().name();
            // The state is stored by ordinal in the saved JSON, so the order of the TripStatus
            // constants decides how stored rideType values are read back.
            MyApplication.getInstance().getCurrentGpCalculations()
                    .setRideType(MyApplication.getInstance().getCurrentOrderState().ordinal());
            MyApplication.getInstance().saveCurrentGpCalculations();
        }
        catch (Exception ignore)
        {
        }

        logMessage("onStateChanged() " + "lastKnownState=" + oldState + "; " + "currentState=" + newState);
    }

    /**
     * Sets priceFinal to true on the current order's object only, but saveCalculations then writes
     * every entry that passes the filter.
     */
    public static void resumeCalculations()
    {
        MyApplication.getInstance().getCurrentGpCalculations().setPriceFinal(true);
        saveCalculations();
    }

    /**
     * Any non-zero status counts as connected: 0 gives false, and 1 or 2 give true.
     */
    public static void onRabbitConnectionToggled(final int connectStatus)
    {

        for (Map.Entry<String, TGPRideCalculations> k : MyApplication.getInstance().getGpCalculationsMap().entrySet())
        {
            if (k.getValue() != null && k.getValue().getOrderId() != null && k.getValue().getOrderId().length() != 0
                    && MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) != null &&
                    !(MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) == TripStatus.Empty &&
                            (k.getValue().getRideType() == null || k.getValue().getRideType() != null &&
                                    k.getValue().getRideType().equals(TripStatus.Empty.ordinal()))))
            {
                logOrderMessage(k.getKey(), "rabbitConnectionToggled() " + "status=" + connectStatus);
                k.getValue().setRabbitConnected(connectStatus != 0);
                MyApplication.getInstance().saveGpCalculations(k.getKey());
            }
        }
    }

    /**
     * Unlike checkCalculationsObjects, it does not compare the stored order id with the key and
     * does not reset priceFinal. Every failure (no JSON, a null parse result or a parse exception)
     * ends in stopSelf, and a successful put returns early.
     */
    private synchronized void restoreCalculations()
    {
        initGson();

        String jsonGP = CalculationsStorage.getInstance().get(MyApplication.getInstance().getCurrentOrderKey());

        if (jsonGP != null)
        {
            try
            {
                TGPRideCalculations calculationsGP = gson.fromJson(jsonGP, TGPRideCalculations.class);
                if (calculationsGP != null)
                {

                    MyApplication.getInstance().putGpCalculations(calculationsGP);
                    logOrderMessage(calculationsGP.getOrderId(), "restoreCalculationsObject() success restoring");

                    return;
                }
                else
                {
                    logMessage("restoreCalculationsObject() failed restoring calculationsGP == null, stopping self");
                }
            }
            catch (Exception ignore)
            {
                logMessage("restoreCalculationsObject() failed restoring, stopping self");
            }
        }
        else
        {
            logMessage("restoreCalculationsObject() " + "app prefs null, stopping self");
        }
        stopSelf();
    }

    /**
     * Sets priceFinal to false on the current order's object, then saves every entry that passes
     * the filter.
     */
    public static void pauseCalculations()
    {
        MyApplication.getInstance().getCurrentGpCalculations().setPriceFinal(false);
        saveCalculations();
    }

    /**
     * Only the given order's object is changed, but saveCalculations writes every entry that
     * passes the filter, not just this one.
     */
    public static void pauseOrderCalculations(final String orderKey)
    {
        MyApplication.getInstance().getGpCalculations(orderKey).setPriceFinal(false);
        saveCalculations();
    }

    /**
     * Being static synchronized, it locks the class, while restoreCalculations and
     * checkCalculationsObjects lock the instance, so the two kinds of method can run at the same
     * time. Each entry is stored as JSON under its map key.
     */
    private synchronized static void saveCalculations()
    {
        initGson();
        for (Map.Entry<String, TGPRideCalculations> k : MyApplication.getInstance().getGpCalculationsMap().entrySet())
        {
            if (k.getValue() != null && k.getValue().getOrderId() != null && k.getValue().getOrderId().length() != 0
                    && MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) != null &&
                    !(MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) == TripStatus.Empty &&
                            (k.getValue().getRideType() == null || k.getValue().getRideType() != null &&
                                    k.getValue().getRideType().equals(TripStatus.Empty.ordinal()))))
            {
                try
                {
                    String message;
                    if (k.getValue() != null)
                    {
                        CalculationsStorage.getInstance().save(k.getKey(),
                                gson.toJson(k.getValue(), TGPRideCalculations.class));
                        message = "saveCalculationsObject() successfully saved";
                    }
                    else
                    {
                        message = "saveCalculationsObject() error saving, object is null";
                    }

                    logOrderMessage(k.getKey(), message);
                }
                catch (Exception ignore)
                {
                    logOrderMessage(k.getKey(), "saveCalculationsObject() error saving");
                }
            }
        }
    }

    /**
     * If the permission is missing, the exception thrown by requestLocationUpdates is caught and
     * only logged when verbose logging is on, so the service keeps running without updates.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates()
    {
        logMessage("startLocationUpdates()");
        try
        {
            if (locationClient != null)
            {
                // With a null looper, callbacks are delivered on the calling thread's looper,
                // which here is the main thread because onStartCommand calls this through
                // startTracking.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            }
            else if (MyApplication.isVerboseLogging())
            {
                logMessage("Error starting location updates fused location client == null");
            }
        }
        catch (Exception e)
        {
            if (MyApplication.isVerboseLogging())
            {
                logMessage("Error starting location updates:" + e.getMessage());
            }
        }
    }

    /**
     * activeInstance is set first so that isRunning is already true while the rest runs. The fee
     * minimum and idle speed are loaded before any object is touched. Stored objects are then
     * reloaded, and the location client, request and callback are prepared in that order before
     * updates are requested.
     */
    @SuppressLint("NewApi")
    private void startTracking(final boolean isReboot)
    {
        activeInstance = this;
        invalidateFeeMinimum();
        invalidateSpeedForIdle();
        checkCalculationsObjects();
        // With START_STICKY, the system recreates a killed service and passes a null intent, and
        // onStartCommand turns that into isReboot.
        if (isReboot)
        {
            // On a reboot the current order's stored object is put again after
            // checkCalculationsObjects, without the order-id check and with its stored
            // priceFinal.
            restoreCalculations();

            logMessage("startService() " +
                    "serviceRestarted=" + true + ", " + "restored RideCalculations object");
        }
        else
        {
            logMessage("startService() serviceRestarted=" + false);
            for (Map.Entry<String, TGPRideCalculations> k : MyApplication.getInstance().getGpCalculationsMap().entrySet())
            {
                if (Flags.DEBUG)
                {
                    logMessage("Current rate=" + (k.getValue().getRate() != null ?
                            k.getValue().getRate().toString() : "null"));
                }
                // rides already at the destination start counting idle time now
                if (k.getValue() != null && k.getValue().getOrderId() != null && k.getValue().getOrderId().length() != 0
                        && MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) != null &&
                        (MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) ==
                                TripStatus.Destination || (k.getValue().getRideType() != null && k.getValue().getRideType()
                                .equals(TripStatus.Destination.ordinal()))) && k.getValue().getIdleStart() == 0)
                {
                    // The check on idleStart being 0 keeps an earlier idle start, so starting
                    // again does not reset time already counted.
                    k.getValue().setIdleStart(ServerTime.getInstance().getCurrentTime());
                }
            }
            // Flags are set on the in-memory objects only; the saveCalculations below writes them.
            checkShowMeterOrIsDriver();


            checkGpsProvider();
            checkNetworkInfo();
            // checkGpsProvider and checkNetworkInfo change only the in-memory objects, so this
            // save persists what they and checkShowMeterOrIsDriver set.
            saveCalculations();
        }

        // startLocationUpdates needs the client, the request and the callback; if Play services
        // are unavailable, the client stays null and no updates are requested.
        buildFusedLocationClientIfNeeded();
        createLocationRequestIfNeeded();
        createLocationCallback();
        startLocationUpdates();

        // Sent through sendBroadcast on the context, not through LocalBroadcastManager, so
        // receivers registered only with LocalBroadcastManager do not get it.
        Intent intent = new Intent("taxometer_update");
        intent.putExtra("payTotal",calculatePayTotal());
        sendBroadcast(intent);
    }


    /**
     * Called from onDestroy; exceptions are only logged when verbose logging is on, and in that
     * case locationClient keeps its old value.
     */
    private void stopLocationUpdates()
    {
        logMessage("stopLocationUpdates()");
        try
        {
            if (locationClient != null)
            {
                locationClient.removeLocationUpdates(locationCallback);
            }
            // The client is dropped so that the next start builds a fresh one through
            // buildFusedLocationClientIfNeeded.
            locationClient = null;
        }
        catch (Exception e)
        {
            if (MyApplication.isVerboseLogging())
            {
                logMessage("Error stopping location updates:" + e.getMessage());
            }
        }
    }

    /**
     * Delegates to resumeCalculations, so only the current order's object gets priceFinal set to
     * true.
     */
    public static void resumeAllCalculations()
    {
        TGPService.resumeCalculations();
    }

    /**
     * Same filter and per-entry save as onNetworkToggled, applied to the GPS flag.
     */
    public static void onGpsProviderToggled(final boolean providerEnabled)
    {
        for (Map.Entry<String, TGPRideCalculations> k : MyApplication.getInstance().getGpCalculationsMap().entrySet())
        {
            if (k.getValue() != null && k.getValue().getOrderId() != null && k.getValue().getOrderId().length() != 0
                    && MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) != null &&
                    !(MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) == TripStatus.Empty &&
                            (k.getValue().getRideType() == null || k.getValue().getRideType() != null &&
                                    k.getValue().getRideType().equals(TripStatus.Empty.ordinal()))))
            {
                logOrderMessage(k.getKey(), "GPSProviderToggled() " + "providerEnabled=" + providerEnabled);
                k.getValue().setGpsProviderEnabled(providerEnabled);
                MyApplication.getInstance().saveGpCalculations(k.getKey());
            }
        }
    }

    /**
     * An existing client is kept. When the Play services check returns anything other than
     * SUCCESS, the client stays null and the service runs without location updates.
     */
    private synchronized void buildFusedLocationClientIfNeeded()
    {
        logMessage("buildFusedLocationClientIfNeeded()");

        if (locationClient == null)
        {
            final int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            if (code == ConnectionResult.SUCCESS)
            {
                locationClient = LocationServices.getFusedLocationProviderClient(this);
            }
            else
            {
                locationClient = null;
                logMessage("buildFusedLocationClientIfNeeded() unable to connect to google play " +
                        "services");
            }
        }
    }


    /**
     * For the current order key and then the next order key, it reads the stored JSON, parses it,
     * and puts the object into the map only when its order id equals the key, with priceFinal
     * reset to false. For example, the key "A" holding JSON with order id "B" is ignored. Failures
     * are only logged and do not stop the service, unlike restoreCalculations.
     */
    private synchronized void checkCalculationsObjects()
    {
        logMessage("checkCalculationsObjects()");

        initGson();

        String json = CalculationsStorage.getInstance().get(MyApplication.getInstance().getCurrentOrderKey());
        if (json != null)
        {
            try
            {
                TGPRideCalculations calculationsGP = gson.fromJson(json, TGPRideCalculations.class);
                if (calculationsGP != null)
                {
                    String orderId = MyApplication.getInstance().getCurrentOrderKey();
                    if (orderId != null && orderId.equals(calculationsGP.getOrderId()))
                    {
                        calculationsGP.setPriceFinal(false);
                        MyApplication.getInstance().putGpCalculations(calculationsGP);

                        logOrderMessage(calculationsGP.getOrderId(),
                                "checkCalculationsObjects() current success restoring");
                    }
                    else
                    {
                        logMessage("checkCalculationsObjects() current wrong order id in prefs, " +
                                "nothing to do");
                    }
                }
                else
                {
                    logMessage("checkCalculationsObjects() current failed restoring " +
                            "calculationsGP == null, nothing to do");
                }
            }
            catch (Exception ignore)
            {
                logMessage("checkCalculationsObjects() current failed restoring, nothing to do");
            }
        }
        else
        {
            logMessage("checkCalculationsObjects() current object in prefs is null, nothing to do");
        }


        // The next order is handled on its own, so a failure on the current order does not skip
        // it.
        String nextOrderJson = CalculationsStorage.getInstance().get(MyApplication.getInstance().getNextOrderKey());
        if (nextOrderJson != null)
        {
            try
            {
                TGPRideCalculations calculationsGP = gson.fromJson(nextOrderJson, TGPRideCalculations.class);
                if (calculationsGP != null)
                {
                    String orderId = MyApplication.getInstance().getNextOrderKey();
                    if (orderId != null && orderId.equals(calculationsGP.getOrderId()))
                    {
                        calculationsGP.setPriceFinal(false);
                        MyApplication.getInstance().putGpCalculations(calculationsGP);

                        logOrderMessage(calculationsGP.getOrderId(),
                                "checkCalculationsObjects() next success restoring");
                    }
                    else
                    {
                        logMessage("checkCalculationsObjects() next wrong order id in prefs, " +
                                "nothing to do");
                    }
                }
                else
                {
                    logMessage("checkCalculationsObjects() next failed restoring " +
                            "calculationsGP == null, nothing to do");
                }
            }
            catch (Exception ignore)
            {
                logMessage("checkCalculationsObjects() next failed restoring, nothing to do");
            }
        }
        else
        {
            logMessage("checkCalculationsObjects() next object in prefs is null, nothing to do");
        }

    }

    /**
     * Reads whether GPS_PROVIDER is enabled once and applies that value to every entry that passes
     * the filter, without saving.
     */
    private void checkGpsProvider()
    {
        LocationManager manager = (LocationManager) MyApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null)
        {

            boolean isEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            for (Map.Entry<String, TGPRideCalculations> k : MyApplication.getInstance().getGpCalculationsMap().entrySet())
            {
                if (k.getValue() != null && k.getValue().getOrderId() != null && k.getValue().getOrderId().length() != 0
                        && MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) != null &&
                        !(MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) == TripStatus.Empty &&
                                (k.getValue().getRideType() == null || k.getValue().getRideType() != null &&
                                        k.getValue().getRideType().equals(TripStatus.Empty.ordinal()))))
                {
                    logOrderMessage(k.getKey(), "checkGPSProvider() " + "isEnabled=" + isEnabled);
                    k.getValue().setGpsProviderEnabled(isEnabled);
                }
            }
        }
        else
        {
            logMessage("checkGPSProvider() " + "manager == null");
        }
    }

    private void checkNetworkInfo()
    {
        ConnectivityManager cm =
                (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null)
        {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network counts as disconnected, so every entry that passes the filter
            // gets networkEnabled set to false.
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
            if (activeNetwork == null)
            {
                logMessage("checkNetworkInfo() " + "activeNetworkInfo == null");
            }
            for (Map.Entry<String, TGPRideCalculations> k : MyApplication.getInstance().getGpCalculationsMap().entrySet())
            {
                if (k.getValue() != null && k.getValue().getOrderId() != null && k.getValue().getOrderId().length() != 0
                        && MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) != null &&
                        !(MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) == TripStatus.Empty &&
                                (k.getValue().getRideType() == null || k.getValue().getRideType() != null &&
                                        k.getValue().getRideType().equals(TripStatus.Empty.ordinal()))))
                {
                    logOrderMessage(k.getKey(), "checkNetworkInfo() " + "activeNetworkInfo " +
                            "isConnected=" + isConnected);
                    k.getValue().setNetworkEnabled(isConnected);
                }
            }
        }
        else
        {
            logMessage("checkNetworkInfo() " + "connectivityManager == null");
        }
    }

    /**
     * Both preferences default to 0, so missing keys give false for both flags. For example,
     * ShowMeter 4 with showMeterExtended 0 sets EisEnabled to true and EisUsed to false. Nothing
     * is saved here.
     */
    private void checkShowMeterOrIsDriver()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        int showMeter = prefs.getInt("ShowMeter", 0);
        int showMeterExtended = prefs.getInt("showMeterExtended", 0);
        boolean isEnabled = showMeter == 4;

        for (Map.Entry<String, TGPRideCalculations> k : MyApplication.getInstance().getGpCalculationsMap().entrySet())
        {
            if (k.getValue() != null && k.getValue().getOrderId() != null && k.getValue().getOrderId().length() != 0
                    && MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) != null &&
                    !(MyApplication.getInstance().getOrderStateAnywhere(k.getValue().getOrderId()) == TripStatus.Empty &&
                            (k.getValue().getRideType() == null || k.getValue().getRideType() != null &&
                                    k.getValue().getRideType().equals(TripStatus.Empty.ordinal()))))
            {
                logOrderMessage(k.getKey(), "checkShowMeterOrIfIsDriver() " +
                        "showMeter=" + showMeter +
                        ", extendedShowMeter=" + showMeterExtended +
                        ", isDriver=" + isEnabled);
                k.getValue().setEisEnabled(isEnabled);
                k.getValue().setEisUsed(showMeterExtended == 11);
            }
        }
    }

    private void createLocationCallback()
    {
        logMessage("createLocationCallback()");
        // A new callback is created on every start. stopLocationUpdates removes whichever
        // callback is current.
        locationCallback = new LocationCallback()
        {

            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                String message;
                if (locationResult != null)
                {
                    // Only the last location of the batch is forwarded; any earlier locations in
                    // the same result are dropped.
                    if (locationResult.getLastLocation() != null)
                    {
                        logMessage("onLocationResult() " + "onLocationChanged");
                        if (Flags.DEBUG || MyApplication.isVerboseLogging())
                            Log.e("TGPService",
                                    "Total calculations GP size=" + MyApplication.getInstance().getGpCalculationsMap().size());
                        // Each location update becomes its own startService intent, carrying the
                        // values of bestLocation, isStopped, speedForIdle and feeMinimum at that
                        // moment.
                        Intent intent =
                                new Intent(getApplicationContext(), TGPCalculationsService.class);
                        intent.putExtra("current_location",
                                locationResult.getLastLocation());
                        intent.putExtra("current_best_location", bestLocation);
                        // Loads the fee minimum only if it is still null, so this does not read
                        // preferences on every update.
                        invalidateFeeMinimum();
                        intent.putExtra("fee_minimum_base", feeMinimum);
                        intent.putExtra("speed_for_idle", speedForIdle);
                        intent.putExtra("max_gps_idle_sec", maxGpsIdleMillis);
                        intent.putExtra("is_stopped", isStopped);
                        startService(intent);
                        return;
                    }
                    else
                    {
                        message = "onLocationResult() " + "getLastLocation == null";
                    }
                }
                else
                {
                    message = "onLocationResult() " + "locationResult == null";
                }
                logMessage(message);
            }
        };
    }

    private void createLocationRequestIfNeeded()
    {
        logMessage("createLocationRequestIfNeeded()");
        if (locationRequest == null)
        {
            locationRequest = LocationRequest.create();
            // Updates are requested every 1000 ms, and updates arriving sooner than 500 ms apart
            // are not accepted.
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(500);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Takes the logged total and raises it to the rate's minimum price when there is one,
     * otherwise to the cached fee minimum. For example, a total of 3.5 with priceMin 5.0 returns
     * 5.0, and a total of 7.0 returns 7.0. Any exception while reading the rate leaves min null,
     * so the fee minimum is used instead.
     */
    private double calculatePayTotal()
    {
        double total = MyApplication.getInstance().getCurrentGpCalculations().getPriceTotalLogged(true);
        Double min = null;
        try
        {

            if (MyApplication.getInstance().getCurrentGpCalculations().getRate() != null && MyApplication.getInstance().getCurrentGpCalculations().getRate().getPriceMin() != null)
                min = MyApplication.getInstance().getCurrentGpCalculations().getRate().getPriceMin();
        }
        catch (Exception ignore)
        {
        }

        if (min != null)
        {
            if (total < min) total = min;
        }
        else
        {
            invalidateFeeMinimum();
            // invalidateFeeMinimum has just made feeMinimum non-null, so the unboxing here has a
            // value. A missing preference gives 0.0, which does not raise a non-negative total.
            if (total < feeMinimum) total = feeMinimum;
        }
        return total;
    }

    /**
     * Creates the Gson instance only once. Location values are written with LocationSerializer and
     * read with LocationDeserializer.
     */
    private static void initGson()
    {
        if (gson == null)
        {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Location.class, new LocationDeserializer());
            builder.registerTypeAdapter(Location.class, new LocationSerializer());
            gson = builder.create();
        }
    }

    /**
     * Loads the value only while it is null, so later changes to the "fee_m" preference are not
     * seen by this instance. The long is read as the raw bits of a double.
     */
    private void invalidateFeeMinimum()
    {
        logMessage("invalidateFeeMinimum()");
        if (feeMinimum == null)
            feeMinimum = Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(this).getLong("fee_m", 0));
    }

    /**
     * Tries sources in order: the server value if it is positive, then the per-unit rate times 12
     * divided by the selected rate's price, then the saved value, then 10.0f. For example, a
     * per-unit rate of 120 and a price of 2.0 give 120 * 12 / 2.0 = 720.0.
     */
    private void invalidateSpeedForIdle()
    {
        logMessage("invalidateSpeedForIdle()");
        speedForIdle = IdleSpeedStore.getInstance().getServerSpeedForIdle();
        if (speedForIdle > 0)
        {
            logMessage("invalidateSpeedForIdle() mSpeedForIdle == " + speedForIdle +
                    ", set from server");
            // Storing the server value as the saved value lets the fallback path reuse it if a
            // later calculation fails.
            IdleSpeedStore.getInstance().setSpeedForIdle(speedForIdle);
        }
        else
        {
            try
            {
                speedForIdle = (float) (MyApplication.getInstance().getPerUnitRate() * 12.0 / MyApplication.getInstance().getSelectedRate().getPrice());
                logMessage("invalidateSpeedForIdle() mSpeedForIdle == 0, calculating from " +
                        "pricePerHour/kmPrice " + MyApplication.getInstance().getPerUnitRate() + "* 12 / " + MyApplication.getInstance().getSelectedRate().getPrice() +
                        "=" + speedForIdle);

                IdleSpeedStore.getInstance().setSpeedForIdle(speedForIdle);
            }
            catch (Exception e)
            {
                speedForIdle = IdleSpeedStore.getInstance().getSavedSpeedForIdle();
                if (speedForIdle > 0)
                {
                    logMessage("invalidateSpeedForIdle() caught exception during calculations, " +
                            "speed for idle restored, mSpeedForIdle=" + speedForIdle);
                }
                else
                {
                    logMessage("invalidateSpeedForIdle() caught exception during calculations, " +
                            "setting speed for idle for default");
                    // This default is not stored with setSpeedForIdle, so the next call still
                    // tries the other sources first.
                    speedForIdle = 10.0f;
                    // The exception is reported to Crashlytics only when both the calculation and
                    // the saved value fail.
                    if (Flags.TRUE) FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    public static boolean isRunning()
    {
        return activeInstance != null;
    }

    /**
     * Writes to Logcat only with verbose logging, and then sends the message to RemoteLogger under
     * the current calculation object's order id.
     */
    private static void logMessage(final String message)
    {
        if (MyApplication.isVerboseLogging())
        {
            Log.e("TGPService", message);
        }
        RemoteLogger.getInstance().log(MyApplication.getInstance().getCurrentGpCalculations().getOrderId(), "TGPService", message);
    }

    /**
     * Same as logMessage, but tagged with the given order id so loops can log per map entry.
     */
    private static void logOrderMessage(final String orderId, final String message)
    {
        if (MyApplication.isVerboseLogging())
        {
            Log.e("TGPService", "orderId=" + orderId + "; " + message);
        }
        RemoteLogger.getInstance().log(orderId, "TGPService", message);
    }

    /**
     * Returning null means the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        logMessage("onBind()");
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        logMessage("onCreate()");
        initGson();

        // For example, a preference of 3 gives 3000, and a missing key or 0 gives the 5000
        // fallback.
        maxGpsIdleMillis = PreferenceManager.getDefaultSharedPreferences(this).getInt("MaxGPSIdleSec", 0) * 1000;
        if (maxGpsIdleMillis <= 0) maxGpsIdleMillis = 5 * 1000;

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_SELECTED_RATE_CHANGED");
        filter.addAction("ACTION_STATE_CHANGED");
        filter.addAction("tgp_action_update_current_best_location");
        filter.addAction("tgp_action_update_is_stopped");

        // The receiver is registered before onStartCommand runs, so broadcasts sent during
        // startTracking are already received.
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        logMessage("onDestroy()");
        // Clearing activeInstance first lets a later start run startTracking again.
        activeInstance = null;
        stopLocationUpdates();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        logMessage("onLowMemory()");
        super.onLowMemory();
    }

    /**
     * Starts while already running only log and return; extras in the intent are never read.
     * START_STICKY asks the system to recreate the service with a null intent, which is handled as
     * a reboot.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (!TGPService.isRunning())
        {
            logMessage("onStartCommand() " + (intent != null ? "intent != null" : "intent == null"));
            startTracking(intent == null);
        }
        else
        {
            logMessage("onStartCommand() returning, already running, " + (intent != null ?
                    "intent != null" : "intent == null"));
        }

        return Service.START_STICKY;
    }
}
