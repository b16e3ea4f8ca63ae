/*
 * Holds the driver app's process-wide state and sets it up at startup. Incoming orders pass from
 * pendingOrders into allOrders; a subset of them is shown through ordersToShow; accepted ones go
 * into activeOrders, with currentOrderKey and nextOrderKey pointing at the trip in progress and
 * the one queued after it. A scheduled refresh loop expires unconfirmed orders past their
 * deadline, promotes the nearest hidden order once every shown one has been visible long enough,
 * and trims the list back to the configured maximum. Per-order taximeter calculations are cached
 * in two maps and kept as JSON in the preference stores, restored lazily on lookup. Code that
 * takes more than one order lock nests them as allOrders, then ordersToShow, then activeOrders.
 */
package com.gardezo.taxiplex.drivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.gardezo.taxiplex.drivers.containers.CodedTimestamp;
import com.gardezo.taxiplex.drivers.containers.ObservableLinkedHashMap;
import com.gardezo.taxiplex.drivers.containers.ObservableLinkedList;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.containers.Rate;
import com.gardezo.taxiplex.drivers.flags.AppFlags;
import com.gardezo.taxiplex.drivers.notifications.ConnectionStatusNotifier;
import com.gardezo.taxiplex.drivers.notifications.UpdateNotifier;
import com.gardezo.taxiplex.drivers.objects.ApiMessage;
import com.gardezo.taxiplex.drivers.objects.Notification2;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;
import com.gardezo.taxiplex.drivers.reservations.ReservedOrderDatabase;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStorage;
import com.gardezo.taxiplex.drivers.storage.prefs.CalculationsStore;
import com.gardezo.taxiplex.drivers.records.helpers.RateStore;
import com.gardezo.taxiplex.drivers.serialization.LocationDeserializer;
import com.gardezo.taxiplex.drivers.serialization.LocationSerializer;
import com.gardezo.taxiplex.drivers.systemalert.SystemAlertService;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideCalculations;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideRate;
import com.gardezo.taxiplex.drivers.taximetergp.receiver.TGPPhoneStateTracker;
import com.gardezo.taxiplex.drivers.taximetergp.service.TGPService;
import com.gardezo.taxiplex.drivers.taxometer.TaxometerService;
import com.gardezo.taxiplex.drivers.tasks.FindTopOrdersTask;
import com.gardezo.taxiplex.drivers.tasks.TopOrdersListener;
import com.gardezo.taxiplex.drivers.tasks.UpdateDriverTask;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;
import com.gardezo.taxiplex.drivers.util.OrderInfoPrefs;
import com.gardezo.taxiplex.drivers.voice.VoiceFilesManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.osmdroid.util.GeoPoint;

/**
 * Implements TopOrdersListener so that a FindTopOrdersTask started by findTopOrders can hand back
 * a ranking through onTopOrders, which records each order's rank with setPassengerLimit.
 */
public class MyApplication extends MultiDexApplication implements TopOrdersListener {
    private static final String TAG = MyApplication.class.getSimpleName();

    // ------------- Logging and debugging --------------------
    private static boolean verboseLogging = false;
    /**
     * Together with verboseLogging, turns on logDebug and the current/next order logging even when
     * AppFlags.enabled is off; onCreate sets both back to false.
     */
    private static boolean traceLogging = false;

    // ------------- State --------------------
    public static boolean inBackground = true;

    // ------------- Application/Driver/Order --------------------
    private static MyApplication instance;
    /**
     * Set when the class loads and reset by restartUptime; getUptime measures the milliseconds
     * since this moment.
     */
    private static long appStartTime = System.currentTimeMillis();
    /**
     * Start point for getTimerElapsed. pauseTimer and resumeTimer both move it to the current
     * time, so elapsed time counts from the last pause or resume: a pause at 1000 ms read at 4000
     * ms gives 3000.
     */
    private static long timerStartTime = 0;
    /**
     * Checked by the order-timeout receiver: while the timer is paused, ChangeDriverStatus
     * timeouts no longer change the driver's availability.
     */
    private static boolean timerStopped = false;
    /**
     * Non-null only when onCreate found a saved language that differs from the system one;
     * onConfigurationChanged then reapplies it.
     */
    public Locale locale = null;
    /**
     * Result of the Google Play services check in onCreate; any exception during that check leaves
     * it false.
     */
    private boolean playServicesAvailable = false;
    // Gp calculations for orders per order Id
    private final ConcurrentMap<String, TGPRideCalculations> gpCalculations = new ConcurrentHashMap<String, TGPRideCalculations>();
    // No Gp calculations for orders per order Id
    private final ConcurrentMap<String, TGPRideCalculations> noGpCalculations = new ConcurrentHashMap<String, TGPRideCalculations>();
    // Available rates
    private ArrayList<Rate> rates;
    // Selected rate object
    private Rate selectedRate;

    /**
     * Orders received but not yet activated, in arrival order. The refresh loop, tryAddOrderToShow
     * and onTopOrders all read it, and it is the outer lock whenever ordersToShow is also locked.
     */
    private final ObservableLinkedHashMap<String, OrderHolder> allOrders = new ObservableLinkedHashMap<>();
    /**
     * The subset of allOrders currently shown to the driver. tryAddOrderToShow and the refresh
     * loop add to it; expiry, trimming, activation and removeOrderToShow remove from it.
     */
    private final ObservableLinkedHashMap<String, OrderHolder> ordersToShow = new ObservableLinkedHashMap<>();

    public final ObservableLinkedList<CodedTimestamp> primaryOrderQueue = new ObservableLinkedList<CodedTimestamp>();
    public final ObservableLinkedList<CodedTimestamp> secondaryOrderQueue = new ObservableLinkedList<CodedTimestamp>();

    // Active orders
    public final LinkedHashMap<String, OrderHolder> activeOrders = new LinkedHashMap<String, OrderHolder>();

    /**
     * Plain lists, so an id added twice needs two removals; onCreate replaces both with new empty
     * lists.
     */
    private List<String> blockedOrderIds = new ArrayList<String>();
    private List<String> rejectedOrderIds = new ArrayList<String>();

    // Order start and end times
    private LinkedHashMap<String, Long> orderStartTimes = new LinkedHashMap<String, Long>();
    /**
     * Start and end timestamps per order id; removeActiveOrder drops both entries for the order it
     * finishes.
     */
    private LinkedHashMap<String, Long> orderEndTimes = new LinkedHashMap<String, Long>();

    public Class<?> mainActivityClass;
    /**
     * Guarded by its own monitor in addPendingItem and removePendingItem.
     */
    private final List<Notification2> pendingItems = new ArrayList<Notification2>();
    private final List<ApiMessage> apiMessages = new ArrayList<>();
    /**
     * A value of -1 means "not read yet". Each invalidate* method loads its preference once, and
     * nothing in this class resets it, so a changed preference takes effect only in a new process.
     */
    private int minOrdersInList = -1;
    private int maxOrdersInList = -1;
    private int minOrderShowTime = -1;
    private int minOrderR = -1;

    // ------------- Other --------------------
    private ScheduledExecutorService refreshExecutor = null;
    /**
     * One runnable is reused each time the executor is recreated; refreshExecutor is null whenever
     * the loop is stopped.
     */
    private final OrderListRefreshRunnable orderRefreshTask = new OrderListRefreshRunnable();

    private RefreshTimer refreshTimer;
    /**
     * Prevents a second RefreshTimer from starting and prevents stopRefreshTimer from touching a
     * timer that was never created.
     */
    private boolean refreshTimerStarted;

    /**
     * Created in onCreate; it receives the server result of sendAvailabilityMessage.
     */
    protected Handler statusHandler;
    /**
     * Only one ranking task is kept; findTopOrders cancels the previous one before starting
     * another.
     */
    private FindTopOrdersTask findTopOrdersTask = null;
    // Shared gson instance
    private Gson gson;

    /**
     * Registered with ProcessLifecycleOwner in onCreate, so these callbacks follow the app as a
     * whole, not a single activity; inBackground starts as true until the first ON_START.
     */
    private LifecycleObserver lifecycleObserver = new LifecycleObserver() {

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onEnterBackground() {
            inBackground = true;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onEnterForeground() {
            inBackground = false;
        }
    };

    /**
     * Orders held back before they enter allOrders; each can carry a reminder timer that
     * cancelPendingOrders cancels. The map is already a synchronizedMap, but the methods here also
     * lock it explicitly so that reads followed by removals happen as one step.
     */
    Map<String, OrderHolder> pendingOrders = Collections.synchronizedMap(new LinkedHashMap<String, OrderHolder>());
    /**
     * Reference point for distance ranking when no trip is in progress, or when the current
     * order's destination has no coordinates.
     */
    public Location lastLocation;
    public Rate currentRate;
    /**
     * perUnitRate and baseFare supply the fallback prices in setSelectedRate when the selected
     * Rate leaves a price null.
     */
    private double perUnitRate;
    private double baseFare;
    private double extraCost;
    /**
     * Filled by addRoutePoint, which turns each Location into an osmdroid GeoPoint; cleared by
     * clearRoutePoints and resetRoutePoints.
     */
    public LinkedList<GeoPoint> routePoints = new LinkedList<GeoPoint>();

    /**
     * Registered in onCreate for ACTION_ORDER_TIMEOUT; kept in a field so the receiver object
     * stays referenced.
     */
    private BroadcastReceiver orderTimeoutReceiver;
    public OrderHolder selectedOrder = null;
    public boolean mapCentered = true;
    public boolean notificationsMuted = false;
    public boolean orderListEnabled = true;
    public boolean vibrationEnabled = true;
    /**
     * An empty string means "no order". activateOrder fills currentOrderKey first and nextOrderKey
     * after it, and removeActiveOrder moves next into current.
     */
    private String currentOrderKey = "";
    private String nextOrderKey = "";
    private boolean refreshPending;
    /**
     * Empty until setBasicAuth stores a value with the "Basic " prefix.
     */
    private String basicAuth = "";
    private String statusMessage;

    /**
     * Static, so it works without an instance. It wipes the rate store, both calculation stores
     * and the per-order info preferences in one call.
     */
    public static void cleanUp() {
        if (Flags.DEBUG || verboseLogging || traceLogging) {
            Log.e(TAG, "cleanUP()");
        }

        RateStore.getInstance().clear();
        CalculationsStorage.getInstance().clear();
        CalculationsStore.getInstance().clear();

        OrderInfoPrefs.getInstance().clear();
    }

    /**
     * Cancels any voice-file download started for this order key; the refresh loop calls it when
     * an order expires.
     */
    public void removeOrderNotification(String key) {
        VoiceFilesManager vfm = VoiceFilesManager.Companion.getInstance();
        vfm.cancelDownload(key);
    }

    /**
     * One pass of the order-list loop, run on the executor thread every minOrderShowTime seconds.
     * Each pass expires orders, promotes at most one hidden order, removes at most one shown
     * order, and then decides whether the loop is still needed.
     */
    private class OrderListRefreshRunnable implements Runnable {
        @Override
        public void run() {
            // A single timestamp for the whole pass, so the expiry checks and the active-time
            // checks agree with each other.
            long nowMillis = System.currentTimeMillis();

            // Without RabbitServiceNew running, the pass does nothing and the loop shuts itself
            // down.
            if (RabbitServiceNew.isRunning()) {
                // Every exception is caught below because a ScheduledExecutorService cancels all
                // later runs of a fixed-rate task once one run throws.
                try {
                    // Lock order is allOrders then ordersToShow, the same nesting used by
                    // onTopOrders; taking them the other way round elsewhere
                    // could deadlock against this thread.
                    synchronized (allOrders) {
                        synchronized (ordersToShow) {
                            if (Flags.DEBUG)
                                Log.e("OLRefreshRunnable", "-------------------------------------");
                            if (Flags.DEBUG)
                                Log.e("OLRefreshRunnable", "ordersListAll.size=" + allOrders.size() + "; ordersListToShow.size=" + ordersToShow.size());

                            // Copies of the key sets let the loops remove entries from the maps
                            // without a ConcurrentModificationException. orderIdsToShow records
                            // what was shown at the start of the pass.
                            ArrayList<String> allOrderIds = new ArrayList<>(allOrders.keySet());
                            ArrayList<String> orderIdsToShow = new ArrayList<>(ordersToShow.keySet());

                            if (Flags.DEBUG)
                                Log.e("OLRefreshRunnable", "recheck expired orders");

                            boolean atLeastOneRemoved = false;

                            for (Iterator<String> allOrdersIterator = allOrderIds.iterator(); allOrdersIterator.hasNext(); ) {
                                String key = allOrdersIterator.next();
                                // Confirmed orders never expire here. An unconfirmed order expires
                                // once its accept deadline has passed: a deadline of 50000 expires
                                // at a now of 50001.
                                if ((!allOrders.get(key).isConfirmed()) && (allOrders.get(key).getAcceptDeadline() < nowMillis)) {
                                    if (Flags.DEBUG)
                                        Log.e("OLRefreshRunnable", "removing key=" + key);
                                    // Read before the removals below, because the timeout
                                    // broadcast needs the pickup address and whether the order was
                                    // being shown.
                                    String pickupAddress = allOrders.get(key).getAddressLabel();
                                    boolean inToShow = ordersToShow.get(key) != null;

                                    allOrders.remove(key);
                                    ordersToShow.remove(key);
                                    // Removing the key from both copies too keeps the expired
                                    // order out of the later ranking and out of the final
                                    // "everything shown" check.
                                    allOrdersIterator.remove();
                                    orderIdsToShow.remove(key);

                                    // This broadcast carries no ChangeDriverStatus extra, so this
                                    // app's own orderTimeoutReceiver ignores it; setPackage keeps
                                    // it inside the app.
                                    Intent intent = new Intent("ACTION_ORDER_TIMEOUT");
                                    intent.setPackage(getPackageName());
                                    intent.putExtra("key", key);
                                    intent.putExtra("address", pickupAddress);
                                    intent.putExtra("notification", 0);
                                    intent.putExtra("notification_toast", inToShow);
                                    MyApplication.getInstance().getApplicationContext().sendBroadcast(intent);

                                    removeOrderNotification(key);

                                    // Only the removal of a shown order triggers a list refresh,
                                    // since expiring hidden orders changes nothing on screen.
                                    if ((inToShow) && (!atLeastOneRemoved)) {
                                        atLeastOneRemoved = true;
                                    }
                                }
                            }

                            if (atLeastOneRemoved) {
                                LocalBroadcastManager
                                        .getInstance(MyApplication.this.getApplicationContext())
                                        .sendBroadcast(new Intent("ACTION_REFRESH_ORDERS_LIST"));
                                findTopOrders(true);
                            }

                            if (Flags.DEBUG)
                                Log.e("OLRefreshRunnable", "recheck expired orders end");

                            if (Flags.DEBUG)
                                Log.e("OLRefreshRunnable", "check if all orders to show is with active >= minOrderReadTime");

                            // Makes sure minOrderShowTime holds the preference value and not the
                            // -1 sentinel before it is used in the comparison below.
                            invalidateMinOrderShowTime();

                            boolean allOrdersToShowIsWithRequiredActive = true;

                            for (Iterator<String> orderIdsToShowIterator = orderIdsToShow.iterator(); orderIdsToShowIterator.hasNext(); ) {
                                String key = orderIdsToShowIterator.next();
                                OrderHolder order = ordersToShow.get(key);
                                if (order == null) {
                                    continue;
                                }
                                // Time since the order arrived, taking the deadline minus the
                                // accept window as the arrival time. For example, deadline 100000,
                                // window 30000 and now 85000 give 15000 ms, which passes a
                                // 10-second minimum of 10000 ms.
                                long activeFor = nowMillis - (order.getAcceptDeadline() - order.getTimeToAccept());
                                if (Flags.DEBUG)
                                    Log.e("OLRefreshRunnable", "order key=" + order.getOrderId() + "; activeFor=" + activeFor + " ms");
                                // A single shown order that is still too new blocks both promotion
                                // and trimming for this whole pass.
                                if (activeFor < (minOrderShowTime * 1000)) {
                                    allOrdersToShowIsWithRequiredActive = false;
                                    break;
                                }
                            }

                            if (Flags.DEBUG)
                                Log.e("OLRefreshRunnable", "allOrdersToShowIsWithRequiredActive=" + allOrdersToShowIsWithRequiredActive);

                            if (allOrdersToShowIsWithRequiredActive) {
                                Location currentLoc;

                                // The reference point is lastLocation when no trip is in progress;
                                // during a trip it is the current order's destination when that
                                // has coordinates.
                                if (getCurrentOrderState() == TripStatus.Empty) {
                                    currentLoc = lastLocation;
                                } else {
                                    // The destination address's getPrice() value is used as
                                    // latitude and its getDistance() value as longitude; a zero in
                                    // either one falls back to lastLocation.
                                    if ((getCurrentOrder() != null) && (getCurrentOrder().getDestinationAddress() != null) && (getCurrentOrder().getDestinationAddress().getPrice() != 0) && (getCurrentOrder().getDestinationAddress().getDistance() != 0)) {
                                        currentLoc = new Location("currentOrderDestinationLocation");
                                        currentLoc.setLatitude(getCurrentOrder().getDestinationAddress().getPrice());
                                        currentLoc.setLongitude(getCurrentOrder().getDestinationAddress().getDistance());
                                    } else {
                                        currentLoc = lastLocation;
                                    }
                                }

                                if (Flags.DEBUG)
                                    Log.e("OLRefreshRunnable", "finding minROrToA");

                                // -1 means "distance unknown". An order's own getDistanceHint() above
                                // -1 takes precedence over a straight-line distanceTo() in metres.
                                float minROrToA = -1;
                                OrderHolder minROrToAOrderHolder = null;

                                // Only hidden orders are candidates. The first candidate is taken
                                // even if its distance is unknown, an unknown minimum is replaced
                                // by whatever comes next, and after that only a smaller known
                                // value wins. With hidden A unknown, B at 500 and C at 300, the
                                // pick goes A, then B, then C.
                                for (Iterator<String> orderIdsIterator = allOrderIds.iterator(); orderIdsIterator.hasNext(); ) {
                                    String orderId = orderIdsIterator.next();
                                    if (!ordersToShow.containsKey(orderId)) {
                                        OrderHolder orderHolder = allOrders.get(orderId);
                                        if (orderHolder != null) {
                                            float valueToUse = -1;
                                            if (orderHolder.getDistanceHint() > -1) {
                                                valueToUse = orderHolder.getDistanceHint();
                                            } else {
                                                // The straight-line metres from Location.distanceTo
                                                // are used only when both the reference point and
                                                // the pickup have non-zero coordinates; otherwise
                                                // the value stays -1 (unknown).
                                                if ((currentLoc != null) && (currentLoc.getLatitude() != 0) && (currentLoc.getLongitude() != 0) && (orderHolder.getFromAddress() != null) && (orderHolder.getFromAddress().getPrice() != 0) && (orderHolder.getFromAddress().getDistance() != 0)) {
                                                    Location location = new Location("notShownOrderPickupLocation");
                                                    location.setLatitude(orderHolder.getFromAddress().getPrice());
                                                    location.setLongitude(orderHolder.getFromAddress().getDistance());
                                                    valueToUse = currentLoc.distanceTo(location);
                                                }
                                            }

                                            if (((minROrToAOrderHolder == null) || (minROrToA == -1)) || ((valueToUse != -1) && (minROrToA > valueToUse))) {
                                                minROrToA = valueToUse;
                                                minROrToAOrderHolder = orderHolder;
                                            }
                                        }
                                    }
                                }

                                if (minROrToAOrderHolder != null) {
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    boolean isActive = preferences.getBoolean("isAvailable", true);
                                    // The order is promoted when the driver is available or
                                    // PREFS_IS_ACTIVE_FOR_ORDERS_DISABLED is set. Both default to
                                    // true when missing, the same test tryAddOrderToShow uses.
                                    boolean isNoRefuseDisabled = preferences.getBoolean("PREFS_IS_ACTIVE_FOR_ORDERS_DISABLED", true);

                                    if (isActive || isNoRefuseDisabled) {
                                        if (Flags.DEBUG)
                                            Log.e("OLRefreshRunnable", "minROrToA found minROrToA=" + minROrToA + "; adding key=" + minROrToAOrderHolder.getOrderId());

                                        // Added only to ordersToShow; the orderIdsToShow copy is
                                        // left unchanged, so the order just promoted cannot be
                                        // picked for trimming in the same pass.
                                        ordersToShow.put(minROrToAOrderHolder.getOrderId(), minROrToAOrderHolder);

                                        minROrToAOrderHolder.playNewOrderSound();
                                        minROrToAOrderHolder.startSystemAlert();

                                        Intent intent = new Intent("ACTION_REFRESH_CONTENT");
                                        intent.setPackage(getPackageName());
                                        intent.putExtra("key", minROrToAOrderHolder.getOrderId());
                                        intent.putExtra("is_in_to_show", true);
                                        MyApplication.getInstance().getApplicationContext().sendBroadcast(intent);

                                        LocalBroadcastManager
                                                .getInstance(MyApplication.this.getApplicationContext())
                                                .sendBroadcast(new Intent("ACTION_REFRESH_ORDERS_LIST"));
                                        // Unlike the other calls in this loop, the ranking after a
                                        // promotion is started with restart set to false.
                                        findTopOrders(false);
                                    } else {
                                        if (Flags.DEBUG)
                                            Log.e("OLRefreshRunnable", "minROrToA found minROrToA=" + minROrToA + "; but driver is not active");
                                    }
                                } else {
                                    if (Flags.DEBUG)
                                        Log.e("OLRefreshRunnable", "minROrToA not found");
                                }

                                // Loads maxOrdersInList from preferences on first use (default 3)
                                // before the comparison below.
                                invalidateMaxOrdersInList();

                                if (Flags.DEBUG)
                                    Log.e("OLRefreshRunnable", "mMaxOrdersInList=" + maxOrdersInList);

                                // Only orders with zero reservation lead count toward the maximum,
                                // so delayed orders never cause trimming. With a maximum of 3,
                                // four undelayed and two delayed shown orders lead to one
                                // undelayed order being removed.
                                if (countUndelayedOrdersToShow() > maxOrdersInList) {
                                    if (Flags.DEBUG)
                                        Log.e("OLRefreshRunnable", "finding maxR");

                                    OrderHolder maxROrToAOrderHolder = null;
                                    float maxROrToA = -1;

                                    long maxActiveTime = -1;
                                    OrderHolder maxActiveTimeOrderHolder = null;

                                    // Two candidates are tracked at once: the farthest shown
                                    // undelayed order with a known distance, and the one shown the
                                    // longest. The farthest wins; the longest-shown order is the
                                    // fallback when no distance is known.
                                    for (Iterator<String> orderIdsIterator = orderIdsToShow.iterator(); orderIdsIterator.hasNext(); ) {
                                        String orderId = orderIdsIterator.next();
                                        OrderHolder orderHolder = ordersToShow.get(orderId);
                                        if ((orderHolder != null) && (orderHolder.getReservationLeadMillis() == 0)) {
                                            float valueToUse = -1;

                                            if (orderHolder.getDistanceHint() > -1) {
                                                valueToUse = orderHolder.getDistanceHint();
                                            } else {
                                                if ((currentLoc != null) && (currentLoc.getLatitude() != 0) && (currentLoc.getLongitude() != 0) && (orderHolder.getFromAddress() != null) && (orderHolder.getFromAddress().getPrice() != 0) && (orderHolder.getFromAddress().getDistance() != 0)) {
                                                    Location location = new Location("shownOrderPickupLocation");
                                                    location.setLatitude(orderHolder.getFromAddress().getPrice());
                                                    location.setLongitude(orderHolder.getFromAddress().getDistance());
                                                    valueToUse = currentLoc.distanceTo(location);
                                                }
                                            }

                                            long orderActiveTime = nowMillis - (orderHolder.getAcceptDeadline() - orderHolder.getTimeToAccept());

                                            if ((valueToUse != -1) && ((maxROrToAOrderHolder == null) || (maxROrToA < valueToUse))) {
                                                maxROrToA = valueToUse;
                                                maxROrToAOrderHolder = orderHolder;
                                            }

                                            if ((maxActiveTimeOrderHolder == null) || (maxActiveTime == -1) || ((orderActiveTime != -1) && (maxActiveTime < orderActiveTime))) {
                                                maxActiveTime = orderActiveTime;
                                                maxActiveTimeOrderHolder = orderHolder;
                                            }
                                        }
                                    }

                                    // At most one order is removed per pass; if the list is still
                                    // over the maximum, later passes keep trimming one at a time.
                                    if (maxROrToAOrderHolder != null) {
                                        if (Flags.DEBUG)
                                            Log.e("OLRefreshRunnable", "maxROrToA found maxROrToA=" + maxROrToA + "; removing key=" + maxROrToAOrderHolder.getOrderId());

                                        ordersToShow.remove(maxROrToAOrderHolder.getOrderId());

                                        LocalBroadcastManager
                                                .getInstance(getApplicationContext())
                                                .sendBroadcast(new Intent("ACTION_REFRESH_ORDERS_LIST"));

                                        findTopOrders(true);
                                    } else {
                                        if (Flags.DEBUG)
                                            Log.e("OLRefreshRunnable", "maxROrToA not found");

                                        if (maxActiveTimeOrderHolder == null) {
                                            if (Flags.DEBUG)
                                                Log.e("OLRefreshRunnable", "maxActiveTime not found");
                                        } else {
                                            if (Flags.DEBUG)
                                                Log.e("OLRefreshRunnable", "maxActiveTime found maxActiveTime=" + maxActiveTime + "; removing key=" + maxActiveTimeOrderHolder.getOrderId());

                                            ordersToShow.remove(maxActiveTimeOrderHolder.getOrderId());

                                            LocalBroadcastManager
                                                    .getInstance(getApplicationContext())
                                                    .sendBroadcast(new Intent("ACTION_REFRESH_ORDERS_LIST"));

                                            findTopOrders(true);
                                        }
                                    }
                                } else {
                                    if (Flags.DEBUG)
                                        Log.e("OLRefreshRunnable", "no need to find maxR or maxActiveTime");
                                }
                            }

                            ArrayList<String> orderIdsToShowAfter = new ArrayList<>(ordersToShow.keySet());

                            // Once every remaining order is shown there is nothing left to
                            // promote, so the loop stops. Both the sizes and the keys are
                            // compared, so the two maps must hold the same set of orders.
                            if ((allOrders.size() == ordersToShow.size()) && orderIdsToShowAfter.containsAll(allOrderIds)) {
                                if (Flags.DEBUG)
                                    Log.e("OLRefreshRunnable", "stop");
                                // Stopping from inside the task shuts down the executor that is
                                // running it; the current pass still finishes.
                                MyApplication.this.startStopOrderListRefresh(false);
                            } else {
                                if (Flags.DEBUG)
                                    Log.e("OLRefreshRunnable", "run");
                            }
                        }
                    }

                    if (Flags.DEBUG)
                        Log.e("OLRefreshRunnable", "took " + (System.currentTimeMillis() - nowMillis) + " ms");

                    if (Flags.DEBUG)
                        Log.e("OLRefreshRunnable", "-------------------------------------");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (Flags.DEBUG)
                    Log.e("OLRefreshRunnable", "stop because service not running");
                // Also clears refreshExecutor, so a later startOrderRefresh can build a new
                // executor once the service is back.
                MyApplication.this.startStopOrderListRefresh(false);
            }
        }
    }

    /**
     * Synchronized on the application object, so start and stop requests from different threads
     * cannot create two executors. Starting while an executor exists, or stopping while none does,
     * does nothing.
     */
    private synchronized void startStopOrderListRefresh(boolean start) {
        logDebug("startStopOrderListRefreshIfNeeded() start=" + start);

        if (start) {
            if (refreshExecutor == null) {
                // scheduleAtFixedRate needs a positive period, so the interval is read from
                // preferences (default 10 seconds) before scheduling; the first pass runs at once,
                // with zero initial delay.
                invalidateMinOrderShowTime();

                refreshExecutor = Executors.newSingleThreadScheduledExecutor();
                refreshExecutor.scheduleAtFixedRate(orderRefreshTask, 0, minOrderShowTime, TimeUnit.SECONDS);
            }
        } else {
            if (refreshExecutor != null) {
                // shutdown lets a running pass finish but stops further runs; a later start
                // creates a new executor.
                refreshExecutor.shutdown();
                refreshExecutor = null;
            }
        }
    }

    public static boolean isTimerStopped() {
        return timerStopped;
    }

    /**
     * Reports low storage only when external storage is mounted. In that case any SDK below
     * GINGERBREAD counts as low; otherwise low means the internal data directory has 104857600
     * bytes or less free. With no external storage mounted it returns false whatever the free
     * space.
     */
    @SuppressLint("NewApi")
    public static boolean isStorageLow() {
        boolean isStorageLow = false;

        // Check if we have memory card
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                return true;
            }

            if (Environment.getDataDirectory().getFreeSpace() <= 104857600) {
                isStorageLow = true;
            }
        }

        return isStorageLow;
    }

    /**
     * Calls setEnabled(false) on the order and broadcasts a list refresh; keys not in allOrders
     * are ignored. The next and previous navigation methods call it on the key they return.
     */
    private void markOrderForRefresh(String orderKey) {
        synchronized (allOrders) {
            OrderHolder order = allOrders.get(orderKey);

            if (order != null) {
                order.setEnabled(false);
                LocalBroadcastManager
                        .getInstance(this)
                        .sendBroadcast(new Intent("ACTION_REFRESH_ORDERS_LIST"));
            }
        }
    }

    /**
     * Builds the path Android/data/<package>/ under the external storage root. Only when that
     * directory does not exist yet does it run mkdirs and createNewFile for a .nomedia path
     * beneath it. The directory File is returned either way.
     */
    public static File getAppExternalDir(Context context) throws IOException {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/");

        if (!f.exists()) {
            File f2 = new File(f.getAbsolutePath() + "/" + ".nomedia");
            f2.mkdirs();
            f2.createNewFile();
        }

        return f;
    }

    /**
     * Logs at error level so the output shows under any log filter; a null message is dropped.
     */
    private void logDebug(String msg) {
        if ((AppFlags.enabled || verboseLogging || traceLogging) && (msg != null)) {
            Log.e(TAG, msg);
        }
    }

    /**
     * Last-resort crash path, run on the main thread. It reports the throwable, stops the
     * RabbitServiceNew service, clears all order state, marks the crash in preferences and ends
     * the process with exit code 1.
     */
    private void handleUncaughtException(Throwable throwable) {
        logDebug("onUncaughtException()");

        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(Flags.TRUE);
        } catch (Exception e) {
        }

        Bundle params = new Bundle();
        params.putString("from", "uncaught exception");
        FirebaseAnalytics.getInstance(this).logEvent("Crashed", params);

        if (Flags.TRUE) {
            FirebaseCrashlytics.getInstance().log("onUncaughtException()");

            if (throwable != null) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
            }
        }

        // The service is stopped both through its static stopRabbitService helper and through
        // stopService on its intent.
        Intent rabbitIntent = new Intent(getApplicationContext(), RabbitServiceNew.class);
        RabbitServiceNew.stopRabbitService();
        stopService(rabbitIntent);

        logDebug("onUncaughtException() 1");

        // This must run before clearActiveOrders, because it finds the current order through
        // currentOrderKey, which clearActiveOrders empties.
        setCurrentOrderStatus(TripStatus.Empty);

        clearActiveOrders();
        cancelPendingOrders();
        clearOrderLists();

        UpdateNotifier.cancelUpdateNotification(getApplicationContext());

        logDebug("onUncaughtException() 2");

        stopRefreshTimer();

        logDebug("onUncaughtException() 3");

        SharedPreferences mainPrefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor mainEditor = mainPrefs.edit();
        // commit, unlike apply, writes synchronously, so the "crashed" flag is on disk before
        // System.exit ends the process.
        mainEditor.putBoolean("crashed", true).commit();

        logDebug("onUncaughtException() 4");

        System.exit(1);

        logDebug("onUncaughtException() 5");
    }

    public static boolean isVerboseLogging() {
        return verboseLogging;
    }

    public static boolean isTraceLogging() {
        return traceLogging;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    /**
     * Serializes one calculation object to JSON and stores it under the order id: the GP variant
     * goes to CalculationsStorage, the other to CalculationsStore. Null or empty ids and null
     * objects are not written, and every failure is only logged. The method is synchronized like
     * the restore methods, so a save and a restore cannot interleave.
     */
    private synchronized void saveCalculationsInternal(String orderId, TGPRideCalculations calculationsGP, boolean isCalculationsGP) {
        String str = null;

        if ((orderId != null) && (orderId.length() > 0)) {
            initGson();

            try {
                if (calculationsGP != null) {
                    String settings = gson.toJson(calculationsGP, TGPRideCalculations.class);

                    if (isCalculationsGP) {
                        CalculationsStorage.getInstance().save(orderId, settings);
                    } else {
                        CalculationsStore.getInstance().save(orderId, settings);
                    }

                    str = "saveCalculationsInternal() successfully saved, isCalculationsGP=" + isCalculationsGP;
                } else {
                    str = "saveCalculationsInternal() error saving, object is null, isCalculationsGP=" + isCalculationsGP;
                }
            } catch (Exception e) {
                if (AppFlags.enabled) {
                    e.printStackTrace();
                }

                str = "saveCalculationsInternal() error saving, isCalculationsGP=" + isCalculationsGP;
            }
        } else {
            str = "saveCalculationsInternal() error saving, isCalculationsGP=" + isCalculationsGP + "; orderId=" + orderId;
        }

        logDebug(str);
    }

    /**
     * Counts shown orders with zero reservation lead and skips null values. tryAddOrderToShow's
     * minimum and the refresh loop's maximum both use this count, so orders with a lead time never
     * fill up the list.
     */
    private int countUndelayedOrdersToShow() {
        int count = 0;

        synchronized (ordersToShow) {
            for (Iterator<Map.Entry<String, OrderHolder>> it = ordersToShow.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, OrderHolder> iterator = it.next();
                if (iterator.getValue() == null) {
                    continue;
                }
                if (iterator.getValue().getReservationLeadMillis() == 0) {
                    count++;
                }
            }
        }

        if (Flags.DEBUG)
            Log.e("OLRefreshRunnable", "getOrderListToShow2SizeWithoutDelayed() count=" + count);

        return count;
    }

    public static void setVerboseLogging(boolean value) {
        MyApplication.verboseLogging = value;
    }

    /**
     * Milliseconds since class load or since the last restartUptime.
     */
    public static long getUptime() {
        return System.currentTimeMillis() - MyApplication.appStartTime;
    }

    public static void setTraceLogging(boolean value) {
        MyApplication.traceLogging = value;
    }

    /**
     * resumeTimer and pauseTimer differ only in the flag; both restart the elapsed count from now.
     */
    public static void resumeTimer() {
        MyApplication.timerStopped = false;
        MyApplication.timerStartTime = System.currentTimeMillis();
    }

    public static void pauseTimer() {
        MyApplication.timerStopped = true;
        MyApplication.timerStartTime = System.currentTimeMillis();
    }

    public static long getTimerElapsed() {
        return System.currentTimeMillis() - MyApplication.timerStartTime;
    }

    /**
     * Installed as the default handler in onCreate. A crash on a background thread is posted to
     * the main looper, so all crash handling runs on the main thread; the background handler
     * returns right after posting.
     */
    private void handleUncaughtThrowable(Thread thread, Throwable ex) {
        if (Flags.DEBUG) {
            ex.printStackTrace();
        }

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            handleUncaughtException(ex);
        } else {
            final Throwable throwable = ex;

            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    handleUncaughtException(throwable);
                }
            });
        }
    }

    /**
     * Built on first use and then shared. All callers in this class are synchronized methods, so
     * only one instance is built. The Location adapters handle the Location values inside the
     * serialized calculations.
     */
    private void initGson() {
        if (gson == null) {
            GsonBuilder builder = new GsonBuilder();

            builder.registerTypeAdapter(Location.class, new LocationDeserializer());
            builder.registerTypeAdapter(Location.class, new LocationSerializer());

            gson = builder.create();
        }
    }

    // Cleans active orders
    public void clearActiveOrders() {
        // Both keys are reset to the empty "no order" value inside the lock, so getCurrentOrder
        // and getNextOrder return null afterwards.
        synchronized (activeOrders) {
            activeOrders.clear();
            this.currentOrderKey = "";
            this.nextOrderKey = "";
        }
    }

    /**
     * Uses the stored calculations for the order when they match it; otherwise starts new ones
     * with type code 1 and the given rate. putGpCalculations skips them if orderId is null or
     * empty.
     */
    public void restoreOrCreateGpCalculations(String orderId, TGPRideRate rate) {
        if (!restoreGpCalculations(orderId)) {
            putGpCalculations(new TGPRideCalculations(1, orderId, rate));
        }
    }

    public void setRates(ArrayList<Rate> rates) {
        this.rates = rates;
    }

    /**
     * Locks in the usual order, allOrders then ordersToShow, so it cannot deadlock against the
     * refresh loop.
     */
    public void clearOrderLists() {
        synchronized (allOrders) {
            synchronized (ordersToShow) {
                allOrders.clear();
                ordersToShow.clear();
            }
        }
    }

    /**
     * The no-GP counterpart of restoreOrCreateGpCalculations, using type code 2 and the
     * noGpCalculations cache.
     */
    public void restoreOrCreateNoGpCalculations(String orderId, TGPRideRate rate) {
        if (!restoreNoGpCalculations(orderId)) {
            putNoGpCalculations(new TGPRideCalculations(2, orderId, rate));
        }
    }

    /**
     * Stores the rate. While a meter service is running, it also copies the rate into that meter's
     * current calculations, updating the existing TGPRideRate in place or creating one, and then
     * saves them. Listeners receive ACTION_SELECTED_RATE_CHANGED even when the rate is null.
     */
    public void setSelectedRate(Rate selectedRate) {
        this.selectedRate = selectedRate;

        if (selectedRate != null) {
            if (TGPService.isRunning()) {
                try {
                    if (getCurrentGpCalculations().getRate() != null) {
                        getCurrentGpCalculations().getRate().setName(selectedRate.getName());
                        getCurrentGpCalculations().getRate().setPriceStart(selectedRate.getStartPrice() != null ? selectedRate.getStartPrice() : this.baseFare);
                        // The idle price is multiplied by 60; when the rate has no idle price the
                        // fallback is perUnitRate / 5, so a perUnitRate of 10.0 gives 2.0.
                        getCurrentGpCalculations().getRate().setPriceIdleMin(selectedRate.getIdlePrice() != null ? selectedRate.getIdlePrice() * 60 : this.perUnitRate / 5);
                        // The fallback is taken only when getPrice() is null, and then
                        // getEffectiveBaseFare falls through to baseFare.
                        getCurrentGpCalculations().getRate().setPriceKm(selectedRate.getPrice() != null ? selectedRate.getPrice() : getEffectiveBaseFare());
                        getCurrentGpCalculations().getRate().setPriceMin(selectedRate.getPriceMin() != null ? selectedRate.getPriceMin() : null);
                        getCurrentGpCalculations().getRate().setNight(selectedRate.isNight());
                        getCurrentGpCalculations().getRate().setCountry(selectedRate.isCountry());
                        getCurrentGpCalculations().getRate().setMinivan(selectedRate.isMinivan());
                    } else {
                        getCurrentGpCalculations().setRate(new TGPRideRate(
                                selectedRate.getName(),
                                selectedRate.getStartPrice() != null ? selectedRate.getStartPrice() : this.baseFare,
                                selectedRate.getIdlePrice() != null ? selectedRate.getIdlePrice() * 60 : this.perUnitRate / 5,
                                selectedRate.getPrice() != null ? selectedRate.getPrice() : getEffectiveBaseFare(),
                                selectedRate.getPriceMin() != null ? selectedRate.getPriceMin() : null,
                                selectedRate.isNight(),
                                selectedRate.isCountry(),
                                selectedRate.isMinivan()));
                    }
                } catch (Exception e) {
                }

                // The save runs even when the copy above threw, so whatever was updated gets
                // stored.
                saveCurrentGpCalculations();
            }

            // The same copy for the no-GP calculations; both blocks run when both services are up.
            if (TaxometerService.isRunning()) {
                try {
                    if (getCurrentNoGpCalculations().getRate() != null) {
                        getCurrentNoGpCalculations().getRate().setName(selectedRate.getName());
                        getCurrentNoGpCalculations().getRate().setPriceStart(selectedRate.getStartPrice() != null ? selectedRate.getStartPrice() : this.baseFare);
                        getCurrentNoGpCalculations().getRate().setPriceIdleMin(selectedRate.getIdlePrice() != null ? selectedRate.getIdlePrice() * 60 : this.perUnitRate / 5);
                        getCurrentNoGpCalculations().getRate().setPriceKm(selectedRate.getPrice() != null ? selectedRate.getPrice() : getEffectiveBaseFare());
                        getCurrentNoGpCalculations().getRate().setPriceMin(selectedRate.getPriceMin() != null ? selectedRate.getPriceMin() : null);
                        getCurrentNoGpCalculations().getRate().setNight(selectedRate.isNight());
                        getCurrentNoGpCalculations().getRate().setCountry(selectedRate.isCountry());
                        getCurrentNoGpCalculations().getRate().setMinivan(selectedRate.isMinivan());
                    } else {
                        getCurrentNoGpCalculations().setRate(new TGPRideRate(
                                selectedRate.getName(),
                                selectedRate.getStartPrice() != null ? selectedRate.getStartPrice() : this.baseFare,
                                selectedRate.getIdlePrice() != null ? selectedRate.getIdlePrice() * 60 : this.perUnitRate / 5,
                                selectedRate.getPrice() != null ? selectedRate.getPrice() : getEffectiveBaseFare(),
                                selectedRate.getPriceMin() != null ? selectedRate.getPriceMin() : null,
                                selectedRate.isNight(),
                                selectedRate.isCountry(),
                                selectedRate.isMinivan()));
                    }
                } catch (Exception e) {
                }

                saveCurrentNoGpCalculations();
            }
        }

        Intent intent = new Intent("ACTION_SELECTED_RATE_CHANGED");
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(intent);
    }

    /**
     * Cancels the reminder timer of every pending order, then empties the map. A missing holder or
     * timer raises a NullPointerException, which is swallowed so the remaining timers are still
     * cancelled.
     */
    public void cancelPendingOrders() {
        synchronized (pendingOrders) {
            Set<String> orderIdsSet = pendingOrders.keySet();
            ArrayList<String> orderIdsToClear = new ArrayList<>(orderIdsSet);
            for (int i = 0; i != orderIdsToClear.size(); i++) {
                try {
                    pendingOrders
                            .get(orderIdsToClear.get(i))
                            .getReminderTimer()
                            .cancel();
                } catch (NullPointerException e) {
                }
            }
            pendingOrders.clear();
        }
    }

    /**
     * Default 3 when the preference is missing; it is the cap the refresh loop trims shown
     * undelayed orders down to.
     */
    public void invalidateMaxOrdersInList() {
        if (maxOrdersInList == -1) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
            maxOrdersInList = settings.getInt("maxOrdersInListCount", 3);

            if (Flags.DEBUG)
                Log.e("OLRefreshRunnable", "invalidateMaxOrdersInList() mMaxOrdersInList=" + maxOrdersInList);
        }
    }

    /**
     * Stores the status on the current active order through setSessionRef; with no current order
     * it does nothing. getCurrentOrderState reads the same value back.
     */
    public void setCurrentOrderStatus(TripStatus status) {
        OrderHolder orderHolder = null;
        synchronized (activeOrders) {
            orderHolder = activeOrders.get(currentOrderKey);
        }
        if (orderHolder != null)
            orderHolder.setSessionRef(status);
    }

    public void resetExtraCost() {
        setDrivenDistance(getPerUnitRate() * 100.0 / 30000.0);
        this.setExtraCost(0.0);
    }

    /**
     * The default of -2 keeps the radius rule in tryAddOrderToShow switched off. A value of 0
     * accepts any distance, and a positive value is a limit in the same units as the distance
     * values.
     */
    public void invalidateMinOrderR() {
        if (minOrderR == -1) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
            minOrderR = settings.getInt("minOrderR", -2);

            if (Flags.DEBUG)
                Log.e("OLRefreshRunnable", "invalidateMinOrderR() mMinOrderR=" + minOrderR);
        }
    }

    /**
     * Null and empty ids are ignored. Duplicates are kept, and removeRejectedOrderId drops only
     * one copy per call.
     */
    public void addRejectedOrderId(String orderId) {
        if ((orderId != null) && (orderId.length() != 0)) {
            if (rejectedOrderIds == null) {
                rejectedOrderIds = new ArrayList<String>();
            }
            rejectedOrderIds.add(orderId);
        }
    }

    /**
     * Default 10 seconds. The value serves both as the minimum time an order must be shown before
     * the list changes and as the refresh loop's period.
     */
    public void invalidateMinOrderShowTime() {
        if (minOrderShowTime == -1) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
            minOrderShowTime = settings.getInt("minOrderShowTime", 10);

            if (Flags.DEBUG)
                Log.e("OLRefreshRunnable", "invalidateMinOrderReadTime() mMinOrderShowTime=" + minOrderShowTime);
        }
    }

    /**
     * Converts minutes to milliseconds in int arithmetic and stores the result with setPriority,
     * so 5 becomes 300000; values above 35791 minutes overflow the int. Unknown ids are ignored,
     * and getOrderProgress reads the value back.
     */
    public void setOrderTimeout(int timeout, String orderId) {
        OrderHolder orderHolder = null;
        synchronized (activeOrders) {
            orderHolder = activeOrders.get(orderId);
        }
        if (orderHolder != null)
            orderHolder.setPriority(timeout * 1000 * 60);
    }

    /**
     * Default 1. A value of 0 or less switches off the minimum check in tryAddOrderToShow.
     */
    public void invalidateMinOrdersInList() {
        if (minOrdersInList == -1) {
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(this);
            minOrdersInList = settings.getInt("minOrdersInListCount", 1);

            if (Flags.DEBUG)
                Log.e("OLRefreshRunnable", "invalidateMinOrdersInList() mMinOrdersInList=" + minOrdersInList);
        }
    }

    /**
     * Any running ranking task is cancelled before a new one starts. The task receives the live
     * ordersToShow map, not a copy.
     */
    public void findTopOrders(boolean restart) {
        if (Flags.DEBUG)
            Log.e(TAG, "findTopOrders()");

        if (findTopOrdersTask != null) {
            findTopOrdersTask.cancel(true);
            findTopOrdersTask = null;
        }

        findTopOrdersTask = new FindTopOrdersTask(this, ordersToShow, restart);
        // From HONEYCOMB on, plain execute runs AsyncTasks one after another, so the thread pool
        // is used to let the ranking run alongside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            findTopOrdersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            findTopOrdersTask.execute();
        }
    }

    /**
     * Creates a RefreshTimer with a 30000 ms interval; the flag turns repeated calls into no-ops
     * until stopRefreshTimer.
     */
    public void startRefreshTimer() {
        if (!refreshTimerStarted) {
            refreshTimerStarted = true;
            refreshTimer = new RefreshTimer(1000 * 30, this, this);
            refreshTimer.start();
        }
    }

    /**
     * Read under the activeOrders lock, like every other access to that map here.
     */
    public int getActiveOrdersCount() {
        synchronized (activeOrders) {
            return activeOrders.size();
        }
    }

    public boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * Stops both the timer and its location updates, then clears the flag so startRefreshTimer can
     * create a new timer.
     */
    public void stopRefreshTimer() {
        if (refreshTimerStarted) {
            refreshTimer.stopTimer();
            refreshTimer.stopLocationUpdates();
            refreshTimerStarted = false;
        }
    }

    /**
     * Gives the 1-based position of the id in the map's iteration order, or 0 when it is absent,
     * since indexOf returns -1 and 1 is added.
     */
    public int getOrderPosition(String orderID, Map<String, OrderHolder> orderList) {
        Set<String> orderIdsSet = orderList.keySet();
        ArrayList<String> orderIds = new ArrayList<>(orderIdsSet);
        int index = orderIds.indexOf(orderID);
        return index + 1;
    }

    public boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }

    /**
     * Also resets the refresh timer's idle count, when a timer exists.
     */
    public void restartUptime() {
        // Update app start time, which is used to calculate how much time application works
        MyApplication.appStartTime = System.currentTimeMillis();

        if (refreshTimer != null) {
            refreshTimer.resetIdleTimer();
        }
    }

    /**
     * Returns the base context from attachBaseContext, which carries the locale applied there, not
     * the application context.
     */
    public Context getAppContext() {
        return this.getBaseContext();
    }

    /**
     * Null and empty ids are never reported as blocked.
     */
    public boolean isBlockedOrder(String orderId) {
        if ((orderId == null) || (orderId.length() == 0))
            return false;

        return (blockedOrderIds != null) && (blockedOrderIds.contains(orderId));
    }

    /**
     * Moves a pending order into allOrders and offers it to the shown list. A pushed order is
     * offered without the new-order sound and system alert; otherwise those play if the order is
     * shown. The stored reservation row is then deleted, with failures only logged.
     */
    public boolean activatePendingOrder(String key, boolean isFromPush) {
        boolean result = false;

        synchronized (pendingOrders) {
            OrderHolder orderHolder = pendingOrders.get(key);

            if (orderHolder == null) {
                result = false;
            } else {
                pendingOrders.remove(key);
                synchronized (allOrders) {
                    allOrders.put(key, orderHolder);
                    // result holds !isFromPush only long enough to act as the notificationToast
                    // argument below.
                    result = !isFromPush;
                }
                // Called while pendingOrders is still locked; tryAddOrderToShow takes the
                // allOrders and ordersToShow locks inside it, so pendingOrders sits outside both
                // in the lock order.
                tryAddOrderToShow(key, orderHolder, result);
                try {
                    new ReservedOrderDatabase(this).deleteReservedOrderById(this, key);
                } catch (Exception e) {
                    if (Flags.DEBUG)
                        e.printStackTrace();
                }

                // Reset to true here, so callers learn only that the key was pending, not whether
                // the order ended up shown.
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns the live list, the same object that addPendingItem and removePendingItem lock on.
     */
    public synchronized List<Notification2> getPendingItems() {
        return pendingItems;
    }

    public boolean isRejectedOrderId(String orderId) {
        if ((orderId == null) || (orderId.length() == 0))
            return false;

        return (rejectedOrderIds != null) && (rejectedOrderIds.contains(orderId));
    }

    /**
     * Returns the cached calculations. When they are missing, it first tries the stored JSON for
     * the id and otherwise caches a blank type-1 object with no order id or rate. A first call for
     * an order with stored JSON loads and caches it; later calls hit the map.
     */
    public TGPRideCalculations getGpCalculations(String orderId) {
        if ((!gpCalculations.containsKey(orderId)) || (orderId == null) || (orderId.length() == 0)) {
            if (!restoreGpCalculations(orderId)) {
                gpCalculations.put(orderId, new TGPRideCalculations(1, null, null));
            }
        }
        return gpCalculations.get(orderId);
    }

    public ConcurrentMap<String, TGPRideCalculations> getGpCalculationsMap() {
        return this.gpCalculations;
    }

    public OrderHolder getOrderFromAll(String orderId) {
        synchronized (allOrders) {
            return allOrders.get(orderId);
        }
    }

    /**
     * The same lookup for the current order; restoreGpCalculations treats null as the current
     * order key.
     */
    public TGPRideCalculations getCurrentGpCalculations() {
        if ((!gpCalculations.containsKey(getCurrentOrderKey())) || (getCurrentOrderKey() == null) || (getCurrentOrderKey().length() == 0)) {
            if (!restoreGpCalculations(null)) {
                gpCalculations.put(getCurrentOrderKey(), new TGPRideCalculations(1, null, null));
            }
        }
        return gpCalculations.get(getCurrentOrderKey());
    }

    /**
     * Adds the order without offering it to the shown list, so it stays hidden until something
     * promotes it.
     */
    public void putOrderInAll(String key, OrderHolder value) {
        synchronized (allOrders) {
            allOrders.put(key, value);
        }
    }

    /**
     * The no-GP counterpart of getGpCalculations; a blank object here gets type code 2.
     */
    public TGPRideCalculations getNoGpCalculations(String orderId) {
        if ((!noGpCalculations.containsKey(orderId)) || (orderId == null) || (orderId.length() == 0)) {
            if (!restoreNoGpCalculations(orderId)) {
                noGpCalculations.put(orderId, new TGPRideCalculations(2, null, null));
            }
        }
        return noGpCalculations.get(orderId);
    }

    public void removeOrderFromAll(String key) {
        synchronized (allOrders) {
            allOrders.remove(key);
        }
    }

    public ConcurrentMap<String, TGPRideCalculations> getNoGpCalculationsMap() {
        return this.noGpCalculations;
    }

    /**
     * A null result means the order is not being shown, though it may still be in allOrders.
     */
    public OrderHolder getOrderToShow(String key) {
        synchronized (ordersToShow) {
            return ordersToShow.get(key);
        }
    }

    public TGPRideCalculations getCurrentNoGpCalculations() {
        if ((!noGpCalculations.containsKey(getCurrentOrderKey())) || (getCurrentOrderKey() == null) || (getCurrentOrderKey().length() == 0)) {
            if (!restoreNoGpCalculations(null)) {
                noGpCalculations.put(getCurrentOrderKey(), new TGPRideCalculations(2, null, null));
            }
        }
        return noGpCalculations.get(getCurrentOrderKey());
    }

    /**
     * Decides whether a newly arrived order is shown now. For an available driver, an order with a
     * reservation lead is shown at once, and an undelayed one is shown while fewer than
     * minOrdersInList undelayed orders are visible. Failing that, an order within minOrderR of the
     * reference point is still shown if no other order in allOrders is as close or closer. A null
     * holder returns false without a broadcast.
     */
    public boolean tryAddOrderToShow(String key, OrderHolder orderHolder, boolean notificationToast) {
        boolean add = false;
        if (orderHolder != null) {
            /* Show order if settings allow this */
            invalidateMinOrdersInList();
            SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean availability = mainPrefs.getBoolean("isAvailable", true);
            boolean available = mainPrefs
                    .getBoolean("PREFS_IS_ACTIVE_FOR_ORDERS_DISABLED",
                            true) || availability;

            add = available;

            if (available) {
                if (orderHolder.getReservationLeadMillis() == 0) {
                    // For example, with a minimum of 1 and one undelayed order already shown, the
                    // count 1 is not below 1, so the order is held back and the radius rule below
                    // decides.
                    add = !((countUndelayedOrdersToShow() >= minOrdersInList) && (minOrdersInList > 0));
                }
            }

            if ((!add) && (available)) {
                invalidateMinOrderR();

                // The radius rule is skipped when minOrderR is negative or the pickup has no
                // coordinates; add then stays false.
                if ((minOrderR < 0) || (orderHolder.getFromAddress() == null) || (orderHolder.getFromAddress().getPrice() == 0) || (orderHolder.getFromAddress().getDistance() == 0)) {
                } else {
                    Location location = null;
                    // The same choice of reference point as the refresh loop: lastLocation when
                    // idle, otherwise the current order's destination when it has coordinates.
                    if (getCurrentOrderState() == TripStatus.Empty) {
                        location = this.lastLocation;
                    } else {
                        if ((getCurrentOrder() == null) || (getCurrentOrder().getDestinationAddress() == null) || (getCurrentOrder().getDestinationAddress().getPrice() == 0) || (getCurrentOrder().getDestinationAddress().getDistance() == 0)) {
                            location = this.lastLocation;
                        } else {
                            location = new Location("currentOrderDestinationLocation");
                            location.setLatitude(getCurrentOrder().getDestinationAddress().getPrice());
                            location.setLongitude(getCurrentOrder().getDestinationAddress().getDistance());
                        }
                    }

                    if ((location == null) || (location.getLatitude() == 0) || (location.getLongitude() == 0)) {
                    } else {
                        float valueToUse = 0;
                        // A non-negative distance hint from the order takes precedence over the
                        // straight-line distance from the reference point.
                        if (orderHolder.getDistanceHint() > -1) {
                            valueToUse = orderHolder.getDistanceHint();
                        } else {
                            Location orderLocation = new Location("newOrderPickupLocation");
                            orderLocation.setLatitude(orderHolder.getFromAddress().getPrice());
                            orderLocation.setLongitude(orderHolder.getFromAddress().getDistance());
                            valueToUse = location.distanceTo(orderLocation);
                        }

                        // A minOrderR of 0 accepts any distance. With minOrderR 1000 and this
                        // order at 400, other orders at 600 and 900 let it be shown, while one at
                        // 350, or another at exactly 400, holds it back.
                        if ((valueToUse >= 0) && ((minOrderR == 0) || (valueToUse <= minOrderR))) {
                            synchronized (allOrders) {
                                add = true;
                                for (Iterator<Map.Entry<String, OrderHolder>> it = allOrders.entrySet().iterator(); it.hasNext(); ) {
                                    Map.Entry<String, OrderHolder> obj = it.next();
                                    if (obj == null) {
                                        continue;
                                    }
                                    OrderHolder orderHolder2 = obj.getValue();
                                    // The order itself is skipped by id, and so are orders without
                                    // pickup coordinates.
                                    if ((orderHolder2 == null) || (orderHolder.getOrderId() == null) || (orderHolder2.getOrderId() == null) || (orderHolder.getOrderId().equals(orderHolder2.getOrderId())) || (orderHolder2.getFromAddress() == null) || (orderHolder2.getFromAddress().getPrice() == 0) || (orderHolder2.getFromAddress().getDistance() == 0)) {
                                        continue;
                                    }
                                    float valueToUse2 = 0;
                                    if (orderHolder2.getDistanceHint() > -1) {
                                        valueToUse2 = orderHolder2.getDistanceHint();
                                    } else {
                                        Location orderLocation = new Location("singleOrderPickupLocation");
                                        orderLocation.setLatitude(orderHolder2.getFromAddress().getPrice());
                                        orderLocation.setLongitude(orderHolder2.getFromAddress().getDistance());
                                        valueToUse2 = location.distanceTo(orderLocation);
                                    }

                                    if ((valueToUse2 >= 0) && (valueToUse2 <= valueToUse)) {
                                        add = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (add) {
                // Sound and system alert play only when the caller asks for them;
                // activatePendingOrder turns them off for pushed orders.
                if (notificationToast) {
                    orderHolder.playNewOrderSound();
                    orderHolder.startSystemAlert();
                }

                synchronized (ordersToShow) {
                    ordersToShow.put(key, orderHolder);
                }

                add = true;
            } else {
                // Held back, or the driver is unavailable: the refresh loop is started so that
                // expiry and later promotion keep running.
                startStopOrderListRefresh(true);
                add = false;
            }
        }
        if (add) {
            Intent intent = new Intent("ACTION_REFRESH_ORDERS_LIST");
            LocalBroadcastManager
                    .getInstance(this)
                    .sendBroadcast(intent);
        }
        return add;
    }

    /**
     * Returns null when currentOrderKey is empty or names no active order.
     */
    public OrderHolder getCurrentOrder() {
        if (AppFlags.enabled || verboseLogging || traceLogging) {
            Log.e("MyApplication", "Current order: " + currentOrderKey);
        }
        synchronized (activeOrders) {
            return activeOrders.get(currentOrderKey);
        }
    }

    /**
     * Hides the order without removing it from allOrders, so a running refresh loop may show it
     * again later if it becomes the nearest hidden order.
     */
    public void removeOrderToShow(String key) {
        synchronized (ordersToShow) {
            ordersToShow.remove(key);
        }

        LocalBroadcastManager
                .getInstance(this)
                .sendBroadcast(new Intent("ACTION_REFRESH_ORDERS_LIST"));

        findTopOrders(true);
    }

    public String getCurrentOrderKey() {
        return currentOrderKey;
    }

    public void startOrderRefresh() {
        startStopOrderListRefresh(true);
    }

    /**
     * An index at or beyond the current size is ignored.
     */
    public void removePendingItem(int indexToDelete) {
        synchronized (pendingItems) {
            if (pendingItems.size() > indexToDelete) {
                pendingItems.remove(indexToDelete);
            }
        }
    }

    /**
     * Drops only the cached copy; the stored JSON stays, and getGpCalculations can restore it.
     */
    public void removeGpCalculations(String key) {
        if ((key != null) && (key.length() > 0)) {
            this.gpCalculations.remove(key);
        }
    }

    public String getBasicAuth() {
        return basicAuth;
    }

    public void removeNoGpCalculations(String key) {
        if ((key != null) && (key.length() > 0)) {
            this.noGpCalculations.remove(key);
        }
    }

    /**
     * Never returns null; an unset message reads as "".
     */
    public String getStatusMessage() {
        if (statusMessage == null) {
            return "";
        } else {
            return statusMessage;
        }
    }

    public void removeOrderStartTime(String orderId) {
        if (((orderStartTimes != null) && (orderStartTimes.size() != 0)) && ((orderStartTimes != null) && (orderStartTimes.size() > 0))) {
            if (orderStartTimes.containsKey(orderId)) {
                orderStartTimes.remove(orderId);
            }
        }
    }

    /**
     * 0 stands for "no time" and is returned for null or empty ids, unknown ids and null values.
     */
    public long getOrderStartTime(String orderId) {
        if ((orderId == null) || (orderId.length() <= 0)) {
            return 0;
        }
        if (orderStartTimes == null) {
            orderStartTimes = new LinkedHashMap<String, Long>();
        }
        if (orderStartTimes.containsKey(orderId)) {
            Long startTime = orderStartTimes.get(orderId);
            if (startTime != null) {
                return startTime;
            } else {
                return 0;
            }
        }
        return 0;
    }

    public void removeOrderEndTime(String orderId) {
        if (((orderEndTimes != null) && (orderEndTimes.size() != 0)) && ((orderEndTimes != null) && (orderEndTimes.size() > 0))) {
            if (orderEndTimes.containsKey(orderId)) {
                orderEndTimes.remove(orderId);
            }
        }
    }

    public double getPerUnitRate() {
        return perUnitRate;
    }

    /**
     * Applies a ranking. Every order in allOrders loses its rank, then each key gets its array
     * index through setPassengerLimit: {"b","a",null,"c"} ranks b as 0 and a as 1 and stops at the
     * null, leaving c unranked. A key not in allOrders throws and is skipped. A null array leaves
     * all ranks unchanged.
     */
    @Override
    public void onTopOrders(String[] topOrderKeys) {
        if (topOrderKeys != null) {
            synchronized (allOrders) {
                synchronized (ordersToShow) {
                    try {
                        for (Map.Entry<String, OrderHolder> entry : allOrders.entrySet()) {
                            if (entry != null) {
                                OrderHolder orderHolder = entry.getValue();
                                if (orderHolder != null) {
                                    orderHolder.setPassengerLimit(null);
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (Flags.DEBUG)
                            e.printStackTrace();
                    }

                    for (int i = 0; i < topOrderKeys.length; i++) {
                        try {
                            if (topOrderKeys[i] == null) {
                                break;
                            }
                            // getOrderFromAll locks allOrders again, which is allowed because the
                            // lock is already held by this thread.
                            getOrderFromAll(topOrderKeys[i]).setPassengerLimit(i);
                        } catch (Exception e) {
                            if (Flags.DEBUG)
                                e.printStackTrace();
                        }
                    }

                    logDebug("onTopOrders() updated");
                    // Ranks changed but no entry was added or removed, so ordersToShow is told of
                    // the change explicitly.
                    ordersToShow.notifyChanged();
                    LocalBroadcastManager
                            .getInstance(this)
                            .sendBroadcast(new Intent("ACTION_REFRESH_ORDERS_LIST"));
                }
            }
        } else {
            logDebug("onTopOrders() not updating");
        }
    }

    /**
     * List.remove drops only the first copy of a duplicated id.
     */
    public void removeBlockedOrder(String orderId) {
        if ((orderId == null) || (orderId.length() == 0))
            return;

        if ((blockedOrderIds != null) && (blockedOrderIds.size() > 0)) {
            if (blockedOrderIds.contains(orderId)) {
                blockedOrderIds.remove(orderId);
            }
        }
    }

    /**
     * The saved locale is applied to the base context before any resources are read; MultiDex is
     * installed here so that classes in secondary dex files can be loaded during the rest of
     * startup.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(base));
        MultiDex.install(this);
    }

    public void addRoutePoint(Location location) {
        GeoPoint point = new GeoPoint(location);
        routePoints.add(point);
    }

    public void stopSystemAlertService() {
        Intent systemAlertIntent = new Intent(this, SystemAlertService.class);
        stopService(systemAlertIntent);
    }

    public void clearRoutePoints() {
        routePoints.clear();
    }

    /**
     * Reads the preference on each call instead of caching it; a missing value counts as
     * available.
     */
    public boolean isDriverAvailable() {
        return PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext()).getBoolean("isAvailable", true);
    }

    /**
     * Finishes an active order. The next order becomes current and the next slot empties, and
     * everything stored for the order is dropped: its rate, the per-order info preferences, its
     * blocked and rejected marks, and its start and end times. Unknown keys change nothing.
     */
    public void removeActiveOrder(String key) {
        synchronized (activeOrders) {
            OrderHolder orderHolder = activeOrders.get(key);

            if (orderHolder != null) {
                orderHolder.setProfile(null);
                activeOrders.remove(key);

                // For example, with A current and B next, removing A leaves B current and next
                // empty.
                currentOrderKey = nextOrderKey;
                nextOrderKey = "";

                RateStore.getInstance().removeRate(orderHolder.getOrderId());

                OrderInfoPrefs.getInstance().removeOrderDurationByServer(orderHolder.getOrderId());
                OrderInfoPrefs.getInstance().removeOrderEstimatedTravelTimeSec(orderHolder.getOrderId());
                OrderInfoPrefs.getInstance().removeOrderEstimatedKm(orderHolder.getOrderId());
                OrderInfoPrefs.getInstance().removeOrderFare(orderHolder.getOrderId());
                OrderInfoPrefs.getInstance().removeOrderViewMsg(orderHolder.getOrderId());
                OrderInfoPrefs.getInstance().removeOrderListMsg(orderHolder.getOrderId());
                OrderInfoPrefs.getInstance().removeOrderDistanceByServer(orderHolder.getOrderId());

                // Failures in these four clean-ups are swallowed, so the order is still removed
                // from activeOrders.
                try {
                    removeBlockedOrder(orderHolder.getOrderId());
                    removeRejectedOrderId(orderHolder.getOrderId());
                    removeOrderStartTime(orderHolder.getOrderId());
                    removeOrderEndTime(orderHolder.getOrderId());
                } catch (Exception e) {
                }
            }
        }
    }

    public void removeRejectedOrderId(String orderId) {
        if ((rejectedOrderIds == null) || (rejectedOrderIds.size() == 0))
            return;

        if ((rejectedOrderIds != null) && (rejectedOrderIds.size() > 0)) {
            if (rejectedOrderIds.contains(orderId)) {
                rejectedOrderIds.remove(orderId);
            }
        }
    }

    /**
     * Moves an order from allOrders into activeOrders and off the visible list, then recomputes
     * the top orders. Unknown keys are ignored. Lock nesting is allOrders, then ordersToShow, then
     * activeOrders.
     */
    public void activateOrder(String key) {
        OrderHolder orderHolder = null;
        synchronized (allOrders) {
            orderHolder = allOrders.get(key);
        }
        if (orderHolder != null) {
            // The order is looked up again under the full lock set, so the move into activeOrders
            // happens with no other thread changing the lists in between.
            synchronized (allOrders) {
            synchronized (ordersToShow) {
            synchronized (activeOrders) {

                activeOrders.put(key, orderHolder);

                allOrders.remove(key);

                if (ordersToShow.containsKey(key)) {
                    ordersToShow.remove(key);

                    LocalBroadcastManager
                            .getInstance(MyApplication.this)
                            .sendBroadcast(new Intent("ACTION_REFRESH_ORDERS_LIST"));
                }

                findTopOrders(true);

                // The first activated order becomes current; any later one replaces nextOrderKey.
                if ("".equals(currentOrderKey)) {
                    currentOrderKey = key;
                } else {
                    nextOrderKey = key;
                }

                // With two or more active orders, every order not yet activated is dropped from
                // both lists; clearOrderLists takes locks this thread already holds, which Java
                // allows.
                if (activeOrders.size() > 1)
                    clearOrderLists();
            }
            }
            }
        }
    }

    public List<ApiMessage> getApiMessages() {
        return apiMessages;
    }

    public OrderHolder getPendingOrder(Object key) {
        synchronized (pendingOrders) {
            return pendingOrders.get(key);
        }
    }

    public OrderHolder getActiveOrder(Object key) {
        synchronized (activeOrders) {
            return activeOrders.get(key);
        }
    }

    /**
     * Iterates the live list without a lock; a setApiMessages call from another thread at the same
     * moment can make the count inconsistent.
     */
    public int getUnreadMessageCount() {
        int count = 0;

        for (ApiMessage msg : apiMessages) {
            if (!msg.isRead()) {
                count++;
            }
        }

        return count;
    }

    /**
     * The reservation row is deleted even when the key is not in pendingOrders; the removed
     * holder, or null, is returned. The key is cast to String for the database call.
     */
    public OrderHolder removePendingOrder(Object key) {
        try {
            new ReservedOrderDatabase(getApplicationContext()).deleteReservedOrderById(getApplicationContext(), (String) key);
        } catch (Exception e) {
            if (Flags.DEBUG)
                e.printStackTrace();
        }

        synchronized (pendingOrders) {
            return pendingOrders.remove(key);
        }
    }

    /**
     * Unlike removeActiveOrder, it leaves currentOrderKey, nextOrderKey and the per-order stores
     * untouched.
     */
    public OrderHolder detachActiveOrder(Object key) {
        synchronized (activeOrders) {
            return activeOrders.remove(key);
        }
    }

    public long getOrderEndTime(String orderId) {
        if ((orderId == null) || (orderId.length() <= 0)) {
            return 0;
        }
        if (orderEndTimes == null) {
            orderEndTimes = new LinkedHashMap<String, Long>();
        }
        if (orderEndTimes.containsKey(orderId)) {
            Long endTime = orderEndTimes.get(orderId);
            if (endTime != null) {
                return endTime;
            } else {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Stores the action with the time formatted as yy/MM/dd h:mmaa, overwriting the previous
     * entry; commit writes synchronously.
     */
    public void saveLastAction(Context context, String action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last action",
                action
                        + " "
                        + DateFormat.format("yy/MM/dd h:mmaa",
                        System.currentTimeMillis()));
        editor.commit();
    }

    /**
     * Returns the key after orderID in the map's order, wrapping from last to first, and disables
     * that order through markOrderForRefresh. An id not in the map gives the first key, since
     * indexOf returns -1 and that becomes 0. For an empty map, -1 equals size - 1, so get(0) is
     * tried, throws, and "" is returned.
     */
    public String getNextOrderInMap(String orderID, Map<String, OrderHolder> orderList) {
        Set<String> orderIdsSet = orderList.keySet();
        ArrayList<String> orderIdsToNavigate = new ArrayList<>(orderIdsSet);
        int index = orderIdsToNavigate.indexOf(orderID);
        if (index == (orderIdsToNavigate.size() - 1)) {
            index = 0;
        } else {
            index++;
        }
        String key = null;
        try {
            key = orderIdsToNavigate.get(index);
        } catch (Exception e) {
            return "";
        }

        markOrderForRefresh(key);

        return key;
    }

    /**
     * Goes through getGpCalculations, so a missing object is first restored or created blank and
     * then written.
     */
    public void saveGpCalculations(String orderId) {
        saveCalculationsInternal(orderId, getGpCalculations(orderId), true);
    }

    public OrderHolder getNextOrder() {
        if (AppFlags.enabled || verboseLogging || traceLogging) {
            Log.e("MyApplication", "Next order: " + nextOrderKey);
        }
        synchronized (activeOrders) {
            return activeOrders.get(nextOrderKey);
        }
    }

    public void saveCurrentGpCalculations() {
        saveCalculationsInternal(getCurrentOrderKey(), getGpCalculations(getCurrentOrderKey()), true);
    }

    public String getNextOrderKey() {
        return nextOrderKey;
    }

    /**
     * Note: this returns __mutable__ map of orders: should not touch!
     *
     * @return Map of all non active orders
     */
    public ObservableLinkedHashMap<String, OrderHolder> getAllOrdersMap() {
        // The lock is released on return; code in this class guards use of the map by
        // synchronizing on this same object.
        synchronized (allOrders) {
            return allOrders;
        }
    }

    public void saveNoGpCalculations(String orderId) {
        saveCalculationsInternal(orderId, getNoGpCalculations(orderId), false);
    }

    /**
     * The same 1-based position rule as getOrderPosition, read under the ordersToShow lock.
     */
    public int getOrderPositionToShow(String orderID) {
        synchronized (ordersToShow) {
            Set<String> orderIdsSet = ordersToShow.keySet();
            ArrayList<String> orderIds = new ArrayList<>(orderIdsSet);
            int index = orderIds.indexOf(orderID);
            return index + 1;
        }
    }

    public void saveCurrentNoGpCalculations() {
        saveCalculationsInternal(getCurrentOrderKey(), getNoGpCalculations(getCurrentOrderKey()), false);
    }

    public ObservableLinkedHashMap<String, OrderHolder> getOrdersToShowMap() {
        synchronized (ordersToShow) {
            return ordersToShow;
        }
    }

    /**
     * Objects without an order id are not cached, so the blank objects made by getGpCalculations
     * never pass through here.
     */
    public void putGpCalculations(TGPRideCalculations calculations) {
        if ((calculations != null) && (calculations.getOrderId() != null) && (calculations.getOrderId().length() > 0)) {
            gpCalculations.put(calculations.getOrderId(), calculations);
        }
    }

    public int getOrdersToShowCount() {
        synchronized (ordersToShow) {
            return ordersToShow.size();
        }
    }

    public void putNoGpCalculations(TGPRideCalculations calculations) {
        if ((calculations != null) && (calculations.getOrderId() != null) && (calculations.getOrderId().length() > 0)) {
            noGpCalculations.put(calculations.getOrderId(), calculations);
        }
    }

    /**
     * Reapplies the locale chosen in onCreate, since a system configuration change would otherwise
     * bring back the device language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (locale != null) {
            Locale.setDefault(locale);
            newConfig.locale = locale;
            getBaseContext().getResources().updateConfiguration(newConfig,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

    /**
     * Sets up process-wide state in this order: the static instance, crash reporting, the Play
     * services check, fresh id lists and time maps, the saved locale, the status handler and
     * receivers, the crash handler, and finally the lifecycle observer.
     */
    @Override
    public void onCreate() {
        // From here on getInstance() returns this object, including for code run during the rest
        // of startup.
        instance = this;

        super.onCreate();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(Flags.TRUE);

        try {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int code = apiAvailability.isGooglePlayServicesAvailable(this);

            // Any result other than SUCCESS counts as unavailable.
            playServicesAvailable = code == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            if (Flags.TRUE) {
                FirebaseCrashlytics.getInstance().log("Exception during isGooglePlayServicesAvailable check");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            playServicesAvailable = false;
        }

        blockedOrderIds = new ArrayList<String>();
        rejectedOrderIds = new ArrayList<String>();

        orderStartTimes = new LinkedHashMap<String, Long>();
        orderEndTimes = new LinkedHashMap<String, Long>();

        SharedPreferences mainPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        if (Flags.DEBUG)
            logDebug("FCM token present=" + !"NONE".equals(mainPrefs.getString("fcm_token", "NONE")));

        Locale locale;
        Configuration config = getBaseContext().getResources().getConfiguration();

        // Only a non-empty saved language that differs from the current one replaces the default
        // locale and the resources' configuration.
        String lang = mainPrefs.getString("locale", "lt");

        if (!"".equals(lang) && !config.locale.getLanguage().equals(lang)) {
            locale = new Locale(lang);
            this.locale = locale;
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }

        // Created on the main thread without a Looper argument, so it handles messages on the main
        // looper. sendAvailabilityMessage's worker thread posts the server result here, and only a
        // result of 0 flips the stored isAvailable value.
        statusHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                if (msg.arg1 == 0) {
                    SharedPreferences mainPrefs = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor mainEditor = mainPrefs.edit();
                    boolean currentStatus = mainPrefs.getBoolean("isAvailable",
                            true);

                    try {
                        // ConnectionStatusNotifier gets 1 when the stored value is false and 2
                        // when it is true, before the value is flipped below.
                        if (!currentStatus) {
                            ConnectionStatusNotifier
                                    .setStatus(1,
                                            getApplicationContext());
                        } else {
                            ConnectionStatusNotifier
                                    .setStatus(2,
                                            getApplicationContext());
                        }
                    } catch (Exception e) {
                    }
                    currentStatus = !currentStatus;

                    if (Flags.DEBUG)
                        Log.e("Status commit", currentStatus + "");
                    mainEditor.putBoolean("isAvailable", currentStatus);
                    mainEditor.commit();
                }
            }
        };

        IntentFilter orderTimeoutFilter = new IntentFilter("ACTION_ORDER_TIMEOUT");

        // Acts only on timeout broadcasts with ChangeDriverStatus set, and only while the timer is
        // not paused and the driver is available. It then resets NoAdsDate to 0 and sends an
        // availability change, which requests the unavailable state.
        orderTimeoutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context broadcastContext, Intent intent) {
                if (!isTimerStopped() && intent.getBooleanExtra(
                        "ChangeDriverStatus", false)) {
                    SharedPreferences mainPrefs = PreferenceManager
                            .getDefaultSharedPreferences(broadcastContext);

                    if (mainPrefs.getBoolean("isAvailable", true)) {

                        SharedPreferences.Editor mainEditor = mainPrefs.edit();
                        mainEditor.putLong("NoAdsDate", 0);
                        mainEditor.commit();

                        sendAvailabilityMessage();
                    }
                }
            }
        };

        // Not exported, so only broadcasts from inside this app, such as the refresh loop's
        // package-scoped ones, reach it.
        ContextCompat.registerReceiver(this, orderTimeoutReceiver, orderTimeoutFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // GPS, network and broker changes for the running meters. Registered here because these
        // implicit broadcasts are not delivered to receivers declared in the manifest.
        IntentFilter phoneStateFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
        phoneStateFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        phoneStateFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        phoneStateFilter.addAction("Connection_status");
        ContextCompat.registerReceiver(this, new TGPPhoneStateTracker(), phoneStateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(
                    Thread thread,
                    Throwable ex) {
                handleUncaughtThrowable(thread, ex);
            }
        });

        setVerboseLogging(false);
        setTraceLogging(false);
        // Makes sure no refresh executor exists at startup; the loop starts only when
        // tryAddOrderToShow or startOrderRefresh asks for it.
        startStopOrderListRefresh(false);

        // osmdroid sends this value as the HTTP user agent when it requests map tiles.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.gardezo.taxiplex.drivers");

        ProcessLifecycleOwner
                .get()
                .getLifecycle()
                .addObserver(lifecycleObserver);

        VoiceFilesManager vfm = VoiceFilesManager.Companion.getInstance();
        // Downloads left over from an earlier process are removed at startup.
        vfm.removeAllDownloads();
    }

    /**
     * Stores the value with the "Basic " scheme prefix; getBasicAuth returns "" until this is
     * called.
     */
    public void setBasicAuth(String basicAuth) {
        this.basicAuth = "Basic " + basicAuth;
    }

    /**
     * Android calls onTerminate only in emulated process environments, never on production
     * devices, so the currentURL reset here does not happen on real phones.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor mainEditor = mainPrefs.edit();
        mainEditor.putInt("currentURL", 0).commit();

        if (Flags.DEBUG)
            Log.e("MyApplication", "stop Taxometer");
    }

    /**
     * Returns the first rate whose night, country and minivan flags all match, or null. setRates
     * must have been called first, because iterating a null list throws.
     */
    public Rate findRateByFlags(boolean isNight, boolean isCountry, boolean isMinivan) {
        ArrayList<Rate> rates = getRates();
        for (Rate rate : rates) {
            if ((rate.isNight() == isNight) && (rate.isCountry() == isCountry) && (rate.isMinivan() == isMinivan)) {
                return rate;
            }
        }
        return null;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public ArrayList<Rate> getRates() {
        return rates;
    }

    public void putOrderStartTime(String orderId, long time) {
        if ((orderId == null) || (orderId.length() <= 0)) {
            return;
        }
        if (orderStartTimes == null) {
            orderStartTimes = new LinkedHashMap<String, Long>();
        }
        orderStartTimes.put(orderId, time);
    }

    /**
     * Items missing a code or a label are dropped without notice.
     */
    public void addPendingItem(Notification2 item) {
        if ((item == null) || (item.getCode() == null) || (item.getLabel() == null)) {
            return;
        }
        synchronized (pendingItems) {
            pendingItems.add(item);
        }
    }

    public int getPendingOrderCount() {
        synchronized (pendingOrders) {
            return pendingOrders.size();
        }
    }

    public void setPerUnitRate(double perUnitRate) {
        this.perUnitRate = perUnitRate;
    }

    /**
     * Replaces the contents of the existing list instead of the list itself, so references
     * returned by getApiMessages stay current. A null argument just empties it, and
     * ACTION_MESSAGES_UPDATED is broadcast either way.
     */
    public void setApiMessages(ArrayList<ApiMessage> messages) {
        apiMessages.clear();

        if (messages != null) {
            apiMessages.addAll(messages);
        }

        LocalBroadcastManager
                .getInstance(this)
                .sendBroadcast(new Intent("ACTION_MESSAGES_UPDATED"));
    }

    public Rate getSelectedRate() {
        return selectedRate;
    }

    public void setBaseFare(double baseFare) {
        this.baseFare = baseFare;
    }

    /**
     * Null and empty ids are ignored; duplicates are kept.
     */
    public void addBlockedOrder(String orderId) {
        if ((orderId == null) || (orderId.length() == 0))
            return;

        if (blockedOrderIds == null) {
            blockedOrderIds = new ArrayList<String>();
        }
        blockedOrderIds.add(orderId);
    }

    /**
     * Returns Empty when there is no current order, when it has no status yet, or when an
     * exception occurs.
     */
    public TripStatus getCurrentOrderState() {
        try {
            OrderHolder orderHolder = null;
            synchronized (activeOrders) {
                orderHolder = activeOrders.get(currentOrderKey);
            }
            if ((orderHolder != null) && (orderHolder.getSessionRef() != null)) {
                return orderHolder.getSessionRef();
            }
        } catch (Exception e) {
        }
        return TripStatus.Empty;
    }

    public void resetRoutePoints() {
        clearRoutePoints();
    }

    /**
     * Requests a change of the driver's availability, only with no trip in progress. The request
     * carries the opposite of the stored isAvailable value and is posted on a new thread. The
     * stored value changes only when statusHandler receives a result of 0: a stored true sends
     * false and stays true until the call returns 0.
     */
    protected void sendAvailabilityMessage() {
        if (getCurrentOrderState() != TripStatus.Empty) {
            return;
        }

        SharedPreferences mainPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);

        final boolean currentStatus = mainPrefs.getBoolean("isAvailable", true);

        if (Flags.TRUE) {
            FirebaseCrashlytics.getInstance().log("Changed status isAvailable=" + currentStatus);
            FirebaseCrashlytics.getInstance().setCustomKey("Changed status", "isAvailable=" + currentStatus);

            FirebaseAnalytics.getInstance(this).setUserProperty("isAvailable", String.valueOf(currentStatus));

            Bundle params = new Bundle();
            params.putString("isAvailable", String.valueOf(currentStatus));
            FirebaseAnalytics.getInstance(this).logEvent("Changed_status", params);
        }

        UpdateDriverTask updateTask = new UpdateDriverTask();
        updateTask.setIsAvailable(!currentStatus);

        final String json = updateTask.getJson();
        final ApiClient2 client = new ApiClient2(this);

        Thread t = new Thread() {
            @Override
            public void run() {
                android.os.Message msg = new android.os.Message();
                // The network call runs off the main thread; the result goes back to the main
                // thread through statusHandler.
                msg.arg1 = client.postDriverUpdate(json);
                statusHandler.sendMessage(msg);
            }
        };

        t.start();
    }

    /**
     * Looks for a status in activeOrders, then pendingOrders, then allOrders, and returns the
     * first non-null one; if none is found, or only exceptions occur, it returns Empty.
     */
    public TripStatus getOrderStateAnywhere(String key) {
        try {
            OrderHolder orderHolder = null;
            synchronized (activeOrders) {
                orderHolder = activeOrders.get(key);
            }
            if ((orderHolder != null) && (orderHolder.getSessionRef() != null)) {
                return orderHolder.getSessionRef();
            }
        } catch (Exception e) {
        }

        try {
            OrderHolder orderHolder = null;
            synchronized (pendingOrders) {
                orderHolder = pendingOrders.get(key);
            }
            if ((orderHolder != null) && (orderHolder.getSessionRef() != null)) {
                return orderHolder.getSessionRef();
            }
        } catch (Exception e) {
        }

        try {
            OrderHolder orderHolder = null;
            synchronized (allOrders) {
                orderHolder = allOrders.get(key);
            }
            if ((orderHolder != null) && (orderHolder.getSessionRef() != null)) {
                return orderHolder.getSessionRef();
            }
        } catch (Exception e) {
        }

        return TripStatus.Empty;
    }

    public void putOrderEndTime(String orderId, long time) {
        if ((orderId == null) || (orderId.length() <= 0)) {
            return;
        }
        if (orderEndTimes == null) {
            orderEndTimes = new LinkedHashMap<String, Long>();
        }
        orderEndTimes.put(orderId, time);
    }

    /**
     * Reloads both kinds of calculations for the current order (null falls back to the current
     * key) and, when a next order is set, for that one too, replacing cached copies with the
     * stored ones.
     */
    public void refreshCalculationKeys() {
        restoreGpCalculations(null);
        restoreNoGpCalculations(null);

        if ((getNextOrderKey() != null) && (getNextOrderKey().length() > 0)) {
            restoreGpCalculations(getNextOrderKey());
            restoreNoGpCalculations(getNextOrderKey());
        }
    }

    /**
     * The no-GP half of refreshCalculationKeys, run when TaxometerService starts.
     */
    public void onTaxometerServiceCreated() {
        restoreNoGpCalculations(null);

        if ((getNextOrderKey() != null) && (getNextOrderKey().length() > 0)) {
            restoreNoGpCalculations(getNextOrderKey());
        }
    }

    /**
     * Returns the value stored by setOrderTimeout, or 0 for an order that is not active.
     */
    public int getOrderProgress(String key) {
        OrderHolder orderHolder = null;
        synchronized (activeOrders) {
            orderHolder = activeOrders.get(key);
        }
        if (orderHolder != null) {
            return orderHolder.getPriority();
        }
        return 0;
    }

    public void setNextOrderKey(String key) {
        this.nextOrderKey = key;
    }

    public void setCurrentOrderKey(String key) {
        currentOrderKey = key;
    }

    /**
     * Returns the key before orderID, wrapping from first to last, and disables that order through
     * markOrderForRefresh. An unknown id gives the first key; for an empty map get(0) throws and
     * "" comes back.
     */
    public String getPreviousOrderInMap(String orderID, Map<String, OrderHolder> orderList) {
        Set<String> orderIdsSet = orderList.keySet();
        ArrayList<String> orderIdsToNavigate = new ArrayList<>(orderIdsSet);
        int index = orderIdsToNavigate.indexOf(orderID);
        if (index == -1) {
            index = 0;
        } else if (index == 0) {
            index = orderIdsToNavigate.size() - 1;
        } else {
            index--;
        }
        String key = null;
        try {
            key = orderIdsToNavigate.get(index);
        } catch (Exception e) {
            return "";
        }

        markOrderForRefresh(key);

        return key;
    }

    /**
     * Loads the stored JSON for orderId, or for the current order when orderId is null or empty.
     * It caches the result only when the stored object's order id matches the one asked for.
     * Missing data, a mismatch or a parse failure is logged and returns false, leaving the cache
     * as it was.
     */
    public synchronized boolean restoreGpCalculations(String orderId) {
        if ((orderId == null) || (orderId.length() == 0))
            orderId = getCurrentOrderKey();

        String str = null;
        String settings = CalculationsStorage.getInstance().get(orderId);

        if (settings != null) {
            try {
                initGson();

                TGPRideCalculations calculationsGP = gson.fromJson(settings, TGPRideCalculations.class);

                if ((calculationsGP != null)) {
                    // The id check keeps an object stored under one key from being cached as the
                    // calculations for a different order.
                    if ((orderId != null) && orderId.equals(calculationsGP.getOrderId())) {
                        putGpCalculations(calculationsGP);
                        logDebug("checkTaximeterGPCalculations() success restoring");
                        return true;
                    } else {
                        str = "checkTaximeterGPCalculations() wrong order id in prefs";
                    }
                } else {
                    str = "checkTaximeterGPCalculations() failed restoring calculationsGP == null";
                }
            } catch (Exception e) {
                if (AppFlags.enabled) {
                    e.printStackTrace();
                }

                str = "checkTaximeterGPCalculations() failed restoring";
            }
        } else {
            str = "checkTaximeterGPCalculations() object in prefs is null";
        }

        logDebug(str);

        return false;
    }

    /**
     * Mirrors restoreGpCalculations, reading CalculationsStore into noGpCalculations.
     */
    public synchronized boolean restoreNoGpCalculations(String orderId) {
        if ((orderId == null) || (orderId.length() == 0))
            orderId = getCurrentOrderKey();

        String str = null;
        String settings = CalculationsStore.getInstance().get(orderId);

        if (settings != null) {
            try {
                initGson();

                TGPRideCalculations calculationsNoGP = gson.fromJson(settings, TGPRideCalculations.class);

                if ((calculationsNoGP != null)) {
                    if ((orderId != null) && orderId.equals(calculationsNoGP.getOrderId())) {
                        putNoGpCalculations(calculationsNoGP);
                        logDebug("checkTaximeterNoGPCalculations() success restoring");
                        return true;
                    } else {
                        str = "checkTaximeterNoGPCalculations() wrong order id in prefs";
                    }
                } else {
                    str = "checkTaximeterNoGPCalculations() failed restoring calculationsNoGP == null";
                }
            } catch (Exception e) {
                if (AppFlags.enabled) {
                    e.printStackTrace();
                }

                str = "checkTaximeterNoGPCalculations() failed restoring";
            }
        } else {
            str = "checkTaximeterNoGPCalculations() object in prefs is null";
        }

        logDebug(str);

        return false;
    }

    public double getExtraCost() {
        return extraCost;
    }

    /**
     * Returns the selected rate's price when it has one, otherwise baseFare; with no selected rate
     * and a baseFare of 2.5 it returns 2.5.
     */
    public double getEffectiveBaseFare() {
        if (this.selectedRate != null && this.selectedRate.getPrice() != null) {
            return this.selectedRate.getPrice();
        }
        return this.baseFare;
    }

    public void setExtraCost(double extraCost) {
        this.extraCost = extraCost;
    }

    public void setDrivenDistance(double drivenDistanceM) {

    }

    public double getBaseFare() {
        return baseFare;
    }
}
