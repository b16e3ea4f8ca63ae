/*
 * Keeps a driver device connected to a RabbitMQ broker as an Android service: it receives order
 * and message traffic and sends GPS updates and driver messages. onStartCommand loads server
 * settings, configures the connection factory and starts one background thread. That thread
 * connects, binds a per-driver queue and then drains an in-memory deque of outgoing messages,
 * reconnecting after failures. Incoming deliveries arrive through onResponse and go to a
 * main-thread Handler, which updates the application's order lists and broadcasts intents. A
 * five-second watchdog on the main thread checks the connection and interrupts the worker thread
 * when anything is closed.
 */
package com.gardezo.taxiplex.drivers.rabbit;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.OrderTimer;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.TripStatus;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;
import com.gardezo.taxiplex.drivers.containers.ServerSettings;
import com.gardezo.taxiplex.drivers.flags.AppFlags;
import com.gardezo.taxiplex.drivers.notifications.ConnectionStatusNotifier;
import com.gardezo.taxiplex.drivers.notifications.MessageNotifier;
import com.gardezo.taxiplex.drivers.notifications.UpdateNotifier;
import com.gardezo.taxiplex.drivers.protobuf.DriverMessageModel;
import com.gardezo.taxiplex.drivers.protobuf.DriverUpdateMessage;
import com.gardezo.taxiplex.drivers.protobuf.DriverUpdateMessage.DriverUpdate.OrderInfo;
import com.gardezo.taxiplex.drivers.protobuf.OrderModel;
import com.gardezo.taxiplex.drivers.reservations.ReservedOrderDatabase;
import com.gardezo.taxiplex.drivers.taximetergp.objects.TGPRideCalculations;
import com.gardezo.taxiplex.drivers.util.OrderInfoPrefs;
import com.gardezo.taxiplex.drivers.util.PermissionUtils;
import com.gardezo.taxiplex.drivers.util.Utils;
import com.gardezo.taxiplex.drivers.voice.VoiceFilesManager;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.AuthenticationFailureException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.ExceptionHandler;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.rabbitmq.client.TopologyRecoveryException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Most state is static: the handlers, both runnables, the worker thread, the stop flag, the cancel
 * player and the instance. This lets the static stop and interrupt methods reach the thread
 * started by the newest instance. onCreate must run before onStartCommand, because it creates the
 * handlers and runnables that startRabbitService and the connection thread post to.
 */
public class RabbitServiceNew extends Service implements RabbitResponseConsumer.ResponseListener
{
    // message types from server:
    public enum MessageType
    {
        /**
         * Chosen by position: params.getMessageType() of 0 selects ORDER, 1 selects MESSAGE and 2
         * selects ADMIN_MESSAGE. Any other value makes values()[...] throw, and the catch in
         * onMessageReceivedInternal prints and drops that delivery.
         */
        ORDER,
        MESSAGE,
        ADMIN_MESSAGE
    }

    /**
     * Set at the start of startRabbitService and cleared in onDestroy. isRunning reports it, so
     * onStartCommand starts a connection only once per service instance.
     */
    private static RabbitServiceNew instance = null;

    // rabbit fields
    private ServerSettings mServerSettings;
    /**
     * One factory per service object; configureConnectionFactory rewrites its host, credentials
     * and recovery settings on each start.
     */
    private final ConnectionFactory mConnectionFactory = new ConnectionFactory();
    /**
     * Copied from ServerSettings by loadServerSettings. mQueueName is "D" followed by the user ID,
     * so user ID 42 gives queue D42.
     */
    private String mHost, mExchangeName, mVirtualHost, mUsername, mPassword, mQueueName;
    private Connection mRabbitConnection;
    /**
     * mChannel declares, binds and consumes the driver's queue. mDriverChannel is used only for
     * publishing to the "Drivers" exchange. Both are recreated on every connection attempt.
     */
    private Channel mChannel, mDriverChannel;
    /**
     * Shared between producers on the main thread (sendGpsUpdate, sendMessage) and the worker
     * thread, which takes from the front. It outlives reconnects, so messages queued while
     * disconnected are published once the next connection is up. Driver updates that fail to
     * publish are put back at the front.
     */
    private final BlockingDeque<RabbitServiceNewMessage> mQueue = new LinkedBlockingDeque<>();
    /**
     * Created in initHandlers on the thread running onCreate, which for a service is the main
     * thread, so everything they run happens there. handler runs the status runnables,
     * statusHandler shows send-result toasts and messageHandler processes incoming deliveries.
     */
    private static Handler handler, statusHandler, messageHandler;
    /**
     * isConnectionOK is written by the worker thread and onResponse and read by both status
     * runnables. mStatusRequested is true only for an explicit start. It makes the first
     * connection outcome be reported once through connectionStatusRunnable, and is cleared as soon
     * as that happens.
     */
    private boolean isConnectionOK, mStatusRequested;
    /**
     * Static, and replaced on every connectToRabbit. Interrupts always go to the most recently
     * started thread.
     */
    private static Thread rabbitThread;

    private BroadcastReceiver mGpsReceiver; // broadcast receiver for GPS updates and messages
    private NotificationCompat.Builder mBuilder; // foreground notification builder

    /**
     * connectionStatusRunnable reports a single connect result, while repeatedStatusRunnable
     * reposts itself every five seconds while the link is healthy. Both are rebuilt by
     * createRunnables on each onCreate.
     */
    private static Runnable connectionStatusRunnable, repeatedStatusRunnable; // runnables for status update

    /**
     * Non-null while a cancel sound is playing. The pending-order cancel path plays a sound only
     * when this is null, and releasePlayer clears it on completion.
     */
    private static MediaPlayer cancelPlayer;

    /**
     * Set by stopRabbitService and onDestroy, cleared by onCreate and onStartCommand. The worker
     * thread ends on an interrupt only while this is true, and publishMessageInternal drops new
     * messages while it is true.
     */
    private static boolean stopRequested;

    // selected rate change broadcast receiver, sends a location update
    private final BroadcastReceiver mRateChangeReceiver = new BroadcastReceiver(){
        // Registered through LocalBroadcastManager in onCreate. It rebuilds the extras that an
        // ACTION_GPS_UPDATE intent carries from the application's last known location, using the
        // same keys sendGpsUpdate reads, including "Longtitude". A rate change therefore queues an
        // update without needing a new fix. Nothing is sent when no location is known yet.
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                if (intent != null && intent.getAction() != null)
                {
                    if (intent.getAction().equals("ACTION_SELECTED_RATE_CHANGED")) {
                        Location location = MyApplication.getInstance().lastLocation;
                        if (location != null)
                        {
                            logDebug("mRateChangeReceiver() onReceive() sending update");
                            Intent updateIntent = new Intent();
                            updateIntent.putExtra("Accuracy", location.getAccuracy());
                            updateIntent.putExtra("Direction", location.getBearing());
                            updateIntent.putExtra("Latitude", location.getLatitude());
                            updateIntent.putExtra("Longtitude", location.getLongitude());
                            updateIntent.putExtra("Speed", location.getSpeed());
                            sendGpsUpdate(updateIntent);
                        }
                    }
                }
            }catch (Exception e){
                // Any exception while building or queueing the update is swallowed; the trace is
                // printed only in debug builds.
                if (Flags.DEBUG)
                    e.printStackTrace();
            }
        }
    };

    /**
     * The body is empty, so calls have no effect, but their arguments are still evaluated. An
     * argument expression that throws, like the isOpen() checks in repeatedStatusRunnable, still
     * throws at the call site.
     */
    private static void logDebug(String message)
    {
    }


    /**
     * Also empty; the same argument-evaluation rule applies to every logStatus call.
     */
    private static void logStatus(String message)
    {
    }

    /**
     * Cancels the VoiceFilesManager download for the given order ID. It is called right after each
     * ACTION_ORDER_TIMEOUT broadcast in onMessageReceivedInternal.
     */
    private static void logToService(String orderid)
    {
        VoiceFilesManager.Companion.getInstance().cancelDownload(orderid);
    }

    /**
     * Prepares the foreground notification. It is shown only when connectionStatusRunnable calls
     * startForeground after a successful connection. Tapping it brings BrowseActivity forward with
     * CLEAR_TOP and SINGLE_TOP, so an existing instance is reused rather than stacked.
     */
    private void createForegroundNotification()
    {
        mBuilder = new NotificationCompat.Builder(MyApplication.getInstance().getApplicationContext(), getString(R.string.default_notification_channel_id));
        // Notification channels exist only from Android O. The channel is created with its sound
        // disabled, so the persistent notification stays silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.default_notification_channel_title), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        mBuilder.setSmallIcon(R.drawable.taxi_off);
        mBuilder.setTicker(MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.gps_signal_caption));
        mBuilder.setWhen(System.currentTimeMillis());

        int resultCode = ConnectionStatusNotifier.NOTIFICATION_ID;
        Intent resultIntent = new Intent(getApplicationContext(), BrowseActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification ID doubles as the PendingIntent request code. FLAG_IMMUTABLE satisfies
        // the mutability flag that newer Android versions require.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, resultCode, resultIntent, PendingIntent.FLAG_IMMUTABLE);

        mBuilder.setContentTitle( getText(R.string.gps_signal_caption));
        mBuilder.setContentText("");
        mBuilder.setContentIntent(contentPendingIntent);
    }

    /**
     * The receiver is created here, registered unexported in onCreate and unregistered in
     * onDestroy. ACTION_GPS_UPDATE intents become queued driver updates and ACTION_SEND_MESSAGE
     * intents become queued driver messages; other actions are ignored.
     */
    private void createGpsReceiver()
    {
        mGpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null && intent.getAction() != null)
                {
                    if (intent.getAction().equals("ACTION_GPS_UPDATE"))
                    {
                        logStatus("Rabbit gps update receiver onReceive");
                        sendGpsUpdate(intent);
                    }
                    else if (intent.getAction().equals("ACTION_SEND_MESSAGE"))
                    {
                        sendMessage(intent);
                    }
                }
            }
        };
    }

    /**
     * Must run on the main thread, because the no-argument Handler() binds to the calling thread's
     * looper. These static fields are replaced on every service creation.
     */
    private void initHandlers()
    {
        statusHandler = new StatusHandler(); // result of sending message to server through rabbitmq
        messageHandler = new MessageHandler(); // message received through rabbitmq
        handler = new Handler();
    }

    /**
     * Runs on the main thread via MessageHandler. It dispatches on message type, and for orders on
     * the server status: 2 is a reserved-order update, 3 or 4 a removal, 8 a cancellation. Every
     * other value, including a missing status turned into -1, takes the new-or-updated order path.
     * Any exception, such as a protobuf parse failure or an out-of-range type, is printed and
     * dropped rather than propagated to the caller.
     */
    private static void onMessageReceivedInternal(byte[] message, RabbitServiceNewResponseParams params)
    {
        try
        {
            // This log line already indexes values() before the switch, so an unknown type throws
            // here.
            logDebug("onMessageReceivedInternal() " + MessageType.values()[params.getMessageType()].toString() +" | "+ params.getOrderStatus());
            switch (MessageType.values()[params.getMessageType()])
            {
                case ORDER:
                    logDebug("Message type=ORDER");
                    if (params.getOrderStatus() == null)
                        params.setOrderStatus(-1);
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());
                    final String orderKey = params.getOrderId();
                    // The default label is written first but matches only values other than 2, 3,
                    // 4 and 8; for example status 5 or -1 lands there.
                    switch (params.getOrderStatus())
                    {
                        default:
                        {
                            // A delivery on this path without payload bytes has nothing to parse
                            // and is ignored.
                            if (message == null)
                                return;
                            // The server extras in params are laid over the parsed details below.
                            // Each is applied only when present and not a sentinel: non-empty
                            // text, or a number above -1. Each accepted value is also persisted
                            // through OrderInfoPrefs under the order key.
                            OrderModel.OrderDetails orderDetails = OrderModel.OrderDetails.parseFrom(message);
                            final OrderHolder order = new OrderHolder(orderDetails, MyApplication.getInstance().getApplicationContext(), MyApplication.getInstance());
                            logDebug("Model string ="+orderDetails.toString());
                            MyApplication.getInstance().saveLastAction(MyApplication.getInstance().getApplicationContext(), "new order");

                            if (params.getOrderViewMsg() != null && params.getOrderViewMsg().length() > 0)
                            {
                                order.setNotes(params.getOrderViewMsg());
                                OrderInfoPrefs.getInstance().setOrderViewMsg(orderKey, params.getOrderViewMsg());
                            }
                            if (params.getOrderListMsg() != null && params.getOrderListMsg().length() > 0)
                            {
                                order.setTariffName(params.getOrderListMsg());
                                OrderInfoPrefs.getInstance().setOrderListMsg(orderKey, params.getOrderListMsg());
                            }
                            // The test is strictly greater than -1, so a fare of 0 or -0.5 is
                            // applied while -1 is skipped; the travel-time and kilometre checks
                            // follow the same rule.
                            if (params.getFare() != null && params.getFare() > -1.0)
                            {
                                order.setPrice(params.getFare());
                                OrderInfoPrefs.getInstance().setOrderFare(orderKey, params.getFare());
                            }
                            if (params.getEstimatedTravelTimeSec() != null && params.getEstimatedTravelTimeSec() > -1)
                            {
                                order.setRating(params.getEstimatedTravelTimeSec());
                                OrderInfoPrefs.getInstance().setOrderEstimatedTravelTimeSec(orderKey, params.getEstimatedTravelTimeSec());
                            }
                            if (params.getEstimatedKm() != null && params.getEstimatedKm() > -1.0)
                            {
                                order.setDistanceHint(params.getEstimatedKm());
                                OrderInfoPrefs.getInstance().setOrderEstimatedKm(orderKey, params.getEstimatedKm());
                            }
                            // Distance, duration and hide-data are applied and persisted without
                            // any presence check, unlike the optional extras above.
                            order.setPriceHint(params.getDistance());
                            OrderInfoPrefs.getInstance().setOrderDistanceByServer(orderKey, params.getDistance());
                            order.updateEstimate(params.getDuration());
                            OrderInfoPrefs.getInstance().setOrderDurationByServer(orderKey, params.getDuration());
                            order.setAutoAccepted(params.getHideData());
                            OrderInfoPrefs.getInstance().setOrderHideData(orderKey, params.getHideData());

                            // An order already found in the all, active or pending collections is
                            // treated as an update. The pending copy is re-activated and listeners
                            // are refreshed, and the freshly built holder is not stored. Only
                            // orders missing from those collections are added below.
                            if (MyApplication.getInstance().getOrderFromAll(orderDetails.getOrderIDString()) != null || MyApplication.getInstance().getActiveOrder(orderDetails.getOrderIDString()) != null || orderDetails.toString().equals("") || MyApplication.getInstance().getPendingOrder(orderDetails.getOrderIDString()) != null)
                            {
                                if (!params.getOrderId().equals(""))
                                {
                                    //Activate existing order in pending mode
                                    MyApplication.getInstance().activatePendingOrder(params.getOrderId(), false);
                                    // The refresh broadcast goes out only when the order is in the
                                    // all-orders list. If it is only active or pending,
                                    // activatePendingOrder still runs but no broadcast follows.
                                    final OrderHolder temp_order = MyApplication.getInstance().getOrderFromAll(params.getOrderId());
                                    if (temp_order != null)
                                    {
                                        temp_order.setEnabled(true);
                                        final Intent refreshIntent = new Intent("ACTION_REFRESH_CONTENT");
                                        refreshIntent.putExtra("key", params.getOrderId());
                                        boolean notificationToast = false;
                                        // is_in_to_show tells listeners whether the order is
                                        // currently in the to-show list.
                                        if (MyApplication.getInstance().getOrderToShow(order.getOrderId()) != null)
                                            notificationToast = true;
                                        refreshIntent.putExtra("is_in_to_show", notificationToast);
                                        MyApplication.getInstance().getApplicationContext().sendBroadcast(refreshIntent);
                                        break;
                                    }

                                }
                            }
                            else
                            {
                                //Order does not exist
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted to the main looper although this code already
                                        // runs there, so the insertion happens after the current
                                        // message is finished. tryAddOrderToShow's result, whether
                                        // the order went straight into the to-show list, is
                                        // forwarded as is_in_to_show.
                                        MyApplication.getInstance().putOrderInAll(orderKey, order);
                                        boolean immediate = MyApplication.getInstance().tryAddOrderToShow(orderKey, order, true);
                                        //send message to listener
                                        final Intent intent = new Intent("ACTION_REFRESH_CONTENT");
                                        intent.putExtra("key", order.getOrderId());
                                        intent.putExtra("is_in_to_show", immediate);
                                        MyApplication.getInstance().getApplicationContext().sendBroadcast(intent);
                                    }
                                });
                            }
                            break;

                        }
                        case 2:
                        {
                            MyApplication.getInstance().saveLastAction(MyApplication.getInstance().getApplicationContext(), "new reserved order");
                            logDebug("CASE 2: Reserved");
                            // The reservation length preference is in seconds. For example 900
                            // gives 900000 ms and a start date 15 minutes from now, since the GMT
                            // zone's raw offset is zero. The int multiplication stays in range
                            // only for lengths up to 2147483 seconds.
                            int lengthMillis = prefs.getInt("reservationLength", 0) * 1000;
                            long nowMillis = new Date().getTime();
                            Date startDate = new Date(nowMillis + lengthMillis + TimeZone.getTimeZone("GMT").getRawOffset());
                            // A reservation for an order missing from the all-orders list is
                            // ignored. Otherwise the same overlay of server extras used for new
                            // orders is applied to the existing holder before its reservation
                            // timer starts.
                            if (MyApplication.getInstance().getOrderFromAll(params.getOrderId()) != null)
                            {

                                OrderHolder temp_order = MyApplication.getInstance().getOrderFromAll(params.getOrderId());
                                if (params.getOrderViewMsg() != null && params.getOrderViewMsg().length() > 0)
                                {
                                    temp_order.setNotes(params.getOrderViewMsg());
                                    OrderInfoPrefs.getInstance().setOrderViewMsg(temp_order.getOrderId(), params.getOrderViewMsg());
                                }
                                if (params.getOrderListMsg() != null && params.getOrderListMsg().length() > 0)
                                {
                                    temp_order.setTariffName(params.getOrderListMsg());
                                    OrderInfoPrefs.getInstance().setOrderListMsg(temp_order.getOrderId(), params.getOrderListMsg());
                                }
                                if (params.getFare() != null && params.getFare() > -1.0)
                                {
                                    temp_order.setPrice(params.getFare());
                                    OrderInfoPrefs.getInstance().setOrderFare(temp_order.getOrderId(), params.getFare());
                                }
                                if (params.getEstimatedTravelTimeSec() != null && params.getEstimatedTravelTimeSec() > -1)
                                {
                                    temp_order.setRating(params.getEstimatedTravelTimeSec());
                                    OrderInfoPrefs.getInstance().setOrderEstimatedTravelTimeSec(temp_order.getOrderId(), params.getEstimatedTravelTimeSec());
                                }
                                if (params.getEstimatedKm() != null && params.getEstimatedKm() > -1.0)
                                {
                                    temp_order.setDistanceHint(params.getEstimatedKm());
                                    OrderInfoPrefs.getInstance().setOrderEstimatedKm(temp_order.getOrderId(), params.getEstimatedKm());
                                }
                                temp_order.setPriceHint(params.getDistance());
                                OrderInfoPrefs.getInstance().setOrderDistanceByServer(temp_order.getOrderId(), params.getDistance());
                                temp_order.updateEstimate(params.getDuration());
                                OrderInfoPrefs.getInstance().setOrderDurationByServer(temp_order.getOrderId(), params.getDuration());
                                temp_order.setAutoAccepted(params.getHideData());
                                OrderInfoPrefs.getInstance().setOrderHideData(temp_order.getOrderId(), params.getHideData());
                                temp_order.startReservation(lengthMillis, startDate);

                            }
                            break;
                        }
                        case 3:
                        case 4:
                        {
                            MyApplication.getInstance().saveLastAction(MyApplication.getInstance().getApplicationContext(), "order details");
                            logDebug("Removal 1");
                            if (!params.getOrderId().equals(""))
                            {
                                logDebug("Removal 2");
                                final OrderHolder order = MyApplication.getInstance().getOrderFromAll(params.getOrderId());
                                // Orders whose reservation is active are kept. The removal is
                                // posted and runs after this handler returns, while the timeout
                                // broadcast goes out at once with the address read from the
                                // still-present holder.
                                if (order != null && !order.isReservationActive())//Order is in ALL ORDERS list but not in active
                                {
                                    logDebug("Removal 3");

                                    logDebug("Order before removal "+order.isReservationActive());
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyApplication.getInstance().removeOrderFromAll(orderKey);
                                            MyApplication.getInstance().removeOrderToShow(orderKey);
                                        }
                                    });

                                    //send message to listener
                                    Intent ACTION_ORDER_TIMEOUT = new Intent("ACTION_ORDER_TIMEOUT");
                                    ACTION_ORDER_TIMEOUT.putExtra("key", params.getOrderId());
                                    ACTION_ORDER_TIMEOUT.putExtra("address", order.getAddressLabel());
                                    MyApplication.getInstance().getApplicationContext().sendBroadcast(ACTION_ORDER_TIMEOUT);
                                    logToService(params.getOrderId());
                                }
                                else if (MyApplication.getInstance().getPendingOrder(params.getOrderId()) != null)//Order is in Pending
                                {
                                    // A pending order is dropped only when its reservation is not
                                    // active: its reservation timer is cancelled, then it is
                                    // removed from memory and from the reserved-order database. No
                                    // broadcast is sent on this path.
                                    if (!MyApplication.getInstance().getPendingOrder(params.getOrderId()).isReservationActive()) //Order is in pending not active
                                    {
                                        if (MyApplication.getInstance().getPendingOrder(params.getOrderId()).getReservationTimer() != null) MyApplication.getInstance().getPendingOrder(params.getOrderId()).getReservationTimer().cancel();
                                        MyApplication.getInstance().removePendingOrder(params.getOrderId());

                                        try {
                                            ReservedOrderDatabase resDb = new ReservedOrderDatabase(MyApplication.getInstance().getApplicationContext());
                                            resDb.deleteReservedOrderById(MyApplication.getInstance().getApplicationContext(), params.getOrderId());
                                        } catch (Exception e) {
                                            if (Flags.DEBUG)
                                                e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // The pending list is checked first, then, independently, the all-orders
                        // list or else the active list. An order found both in pending and in
                        // all-orders therefore produces two ACTION_ORDER_TIMEOUT broadcasts.
                        // notification is 1 for pending and active orders and 0 for the all-orders
                        // list.
                        case 8: {
                            MyApplication.getInstance().saveLastAction(MyApplication.getInstance().getApplicationContext(), "order canceled");
                            if (MyApplication.getInstance().getPendingOrder(params.getOrderId()) != null)//Order is in Pending
                            {
                                String orderAddress = "";
                                try {
                                    // The address lookup, the timer cancel plus removal, and the
                                    // database delete each have their own try. A failure in one
                                    // does not skip the later steps or the broadcast.
                                    orderAddress = MyApplication.getInstance().getPendingOrder(params.getOrderId()).getAddressLabel();
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    MyApplication.getInstance().getPendingOrder(params.getOrderId()).getReminderTimer().cancel();
                                    MyApplication.getInstance().removePendingOrder(params.getOrderId());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //delete from database
                                try {
                                    ReservedOrderDatabase resDb = new ReservedOrderDatabase(MyApplication.getInstance().getApplicationContext());
                                    resDb.deleteReservedOrderById(MyApplication.getInstance().getApplicationContext(), params.getOrderId());
                                } catch (Exception e) {
                                    if (Flags.DEBUG)
                                        e.printStackTrace();
                                }
                                //play sound
                                if (cancelPlayer == null) { //only if no other cancel sound was started
                                    try {
                                        cancelPlayer = MediaPlayer.create(MyApplication.getInstance().getApplicationContext(), R.raw.cancel);
                                        cancelPlayer.start();
                                        // On completion the player is stopped if needed, reset and
                                        // released. releasePlayer then clears cancelPlayer so a
                                        // later cancellation can play again; its second release
                                        // attempt is caught.
                                        MediaPlayer.OnCompletionListener onCompletion2 = new MediaPlayer.OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                if (mp != null)
                                                {
                                                    try
                                                    {
                                                        if (mp.isPlaying())
                                                            mp.stop();
                                                        mp.reset();
                                                        mp.release();
                                                    }catch (Exception ignored){}
                                                }
                                                releasePlayer();
                                            }
                                        };
                                        cancelPlayer.setOnCompletionListener(onCompletion2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                //send message to listener
                                Intent ACTION_ORDER_TIMEOUT = new Intent("ACTION_ORDER_TIMEOUT");
                                ACTION_ORDER_TIMEOUT.putExtra("key", params.getOrderId());
                                ACTION_ORDER_TIMEOUT.putExtra("reason", params.getCancelReason());
                                ACTION_ORDER_TIMEOUT.putExtra("address", orderAddress);
                                ACTION_ORDER_TIMEOUT.putExtra("notification", 1);
                                MyApplication.getInstance().getApplicationContext().sendBroadcast(ACTION_ORDER_TIMEOUT);
                                logToService(params.getOrderId());
                            }
                            if (MyApplication.getInstance().getOrderFromAll(params.getOrderId()) != null)//Order is in ALL ORDERS list
                            {
                                //remove from list
                                String orderAddress = MyApplication.getInstance().getOrderFromAll(params.getOrderId()).getAddressLabel();
                                // The removal is deferred until after this message, so
                                // getOrderToShow below still finds the order if it was being
                                // shown, and notification_toast reflects that.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyApplication.getInstance().removeOrderFromAll(orderKey);
                                        MyApplication.getInstance().removeOrderToShow(orderKey);

                                    }
                                });
                                //send message to listener
                                Intent ACTION_ORDER_TIMEOUT = new Intent("ACTION_ORDER_TIMEOUT");
                                ACTION_ORDER_TIMEOUT.putExtra("key", params.getOrderId());
                                ACTION_ORDER_TIMEOUT.putExtra("reason", params.getCancelReason());
                                ACTION_ORDER_TIMEOUT.putExtra("address", orderAddress);
                                ACTION_ORDER_TIMEOUT.putExtra("notification", 0);
                                boolean notificationToast = false;
                                if (MyApplication.getInstance().getOrderToShow(params.getOrderId()) != null)
                                    notificationToast = true;
                                ACTION_ORDER_TIMEOUT.putExtra("notification_toast", notificationToast);
                                MyApplication.getInstance().getApplicationContext().sendBroadcast(ACTION_ORDER_TIMEOUT);
                                logToService(params.getOrderId());

                            } else if (MyApplication.getInstance().getActiveOrder(params.getOrderId()) != null) //Order is in Active
                            {

                                //make cancel sound
                                try {
                                    // Unlike the pending path, this sound starts without checking
                                    // cancelPlayer, which is reassigned to the new player.
                                    cancelPlayer = MediaPlayer.create(MyApplication.getInstance().getApplicationContext(), R.raw.cancel);
                                    cancelPlayer.start();
                                    MediaPlayer.OnCompletionListener onCompletion2 = new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            if (mp != null)
                                            {
                                                try
                                                {
                                                    if (mp.isPlaying())
                                                        mp.stop();
                                                    mp.reset();
                                                    mp.release();
                                                }catch (Exception ignored){}
                                            }
                                            releasePlayer();
                                        }
                                    };
                                    cancelPlayer.setOnCompletionListener(onCompletion2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Cancelling the current order sends ACTION_ORDER_CANCEL first,
                                // then the timeout broadcast. When no main activity class is
                                // registered, this code also tears down the current order itself;
                                // otherwise no teardown happens here.
                                if (params.getOrderId().equals(MyApplication.getInstance().getCurrentOrderKey())) {

                                    final Intent reason = new Intent("ACTION_ORDER_CANCEL");
                                    MyApplication.getInstance().getApplicationContext().sendBroadcast(reason);

                                    //send message to listener
                                    Intent ACTION_ORDER_TIMEOUT = new Intent("ACTION_ORDER_TIMEOUT");
                                    ACTION_ORDER_TIMEOUT.putExtra("key", params.getOrderId());
                                    ACTION_ORDER_TIMEOUT.putExtra("reason", params.getCancelReason());
                                    ACTION_ORDER_TIMEOUT.putExtra("notification", 1);
                                    ACTION_ORDER_TIMEOUT.putExtra("address", MyApplication.getInstance().getActiveOrder(params.getOrderId()).getAddressLabel());
                                    MyApplication.getInstance().getApplicationContext().sendBroadcast(ACTION_ORDER_TIMEOUT);
                                    logToService(params.getOrderId());

                                    if (MyApplication.getInstance().mainActivityClass == null) {

                                        // The timer is stopped and the cancel reason is stored,
                                        // and the order is kept as selectedOrder. Its calculations
                                        // are removed by the current order key before the order
                                        // leaves the active list. Afterwards the status becomes
                                        // Pickup when other active orders remain, with the timer
                                        // of the order getCurrentOrder then returns set to show
                                        // time, or Empty when none remain.
                                        OrderTimer orderTimer = MyApplication.getInstance().getCurrentOrder().getProfile();
                                        if (orderTimer != null) {
                                            orderTimer.cancel();
                                            orderTimer.started = false;
                                        }


                                        MyApplication.getInstance().getCurrentOrder().setStatusText(params.getCancelReason());

                                        MyApplication.getInstance().selectedOrder = MyApplication.getInstance().getCurrentOrder();
                                        MyApplication.getInstance().selectedOrder.setVehicleType(1);

                                        // Failures while removing calculations are ignored, so the
                                        // order is still removed from the active list.
                                        try {
                                            MyApplication.getInstance().removeGpCalculations(MyApplication.getInstance().getCurrentOrderKey());
                                        } catch (Exception e) {
                                        }

                                        //remove no gps too
                                        try {
                                            MyApplication.getInstance().removeNoGpCalculations(MyApplication.getInstance().getCurrentOrderKey());
                                        } catch (Exception e) {
                                        }
                                        MyApplication.getInstance().removeActiveOrder(MyApplication.getInstance().getCurrentOrderKey());

                                        //check if there are other orders in active list
                                        if (MyApplication.getInstance().getActiveOrdersCount() > 0) {
                                            MyApplication.getInstance().setCurrentOrderStatus(TripStatus.Pickup);
                                            OrderHolder order = MyApplication.getInstance().getCurrentOrder();
                                            if (order != null) {
                                                OrderTimer newTimer = order.getProfile();
                                                if (newTimer != null) {
                                                    newTimer.setShowTime(true);
                                                }
                                            }

                                        } else {
                                            MyApplication.getInstance().setCurrentOrderStatus(TripStatus.Empty);

                                            logDebug("Cancel active, set state empty");
                                        }

                                    }


                                } else {
                                    // A cancelled active order that is not the current one is
                                    // detached, and the next-order key is reset before the timeout
                                    // broadcast.
                                    String orderAddress = MyApplication.getInstance().getActiveOrder(params.getOrderId()).getAddressLabel();
                                    MyApplication.getInstance().detachActiveOrder(params.getOrderId());
                                    MyApplication.getInstance().setNextOrderKey("");

                                    //send message to listener
                                    Intent ACTION_ORDER_TIMEOUT = new Intent("ACTION_ORDER_TIMEOUT");
                                    ACTION_ORDER_TIMEOUT.putExtra("key", params.getOrderId());
                                    ACTION_ORDER_TIMEOUT.putExtra("reason", params.getCancelReason());
                                    ACTION_ORDER_TIMEOUT.putExtra("address", orderAddress);
                                    ACTION_ORDER_TIMEOUT.putExtra("notification", 1);
                                    MyApplication.getInstance().getApplicationContext().sendBroadcast(ACTION_ORDER_TIMEOUT);
                                    logToService(params.getOrderId());

                                }


                            }
                            break;
                        }


                    }
                    break;
                // A plain driver message is parsed as DriverMessage and shown through
                // MessageNotifier, keyed by the message's driver ID.
                case MESSAGE:
                    logDebug("Message type=MESSAGE");
                    MyApplication.getInstance().saveLastAction(MyApplication.getInstance().getApplicationContext(), "new message message");
                    DriverMessageModel.DriverMessage driverMessage = DriverMessageModel.DriverMessage.parseFrom(message);
                    MessageNotifier notifier = new MessageNotifier(
                            MyApplication.getInstance(),
                            MyApplication.getInstance().getApplicationContext(),
                            driverMessage.getDriverID());
                    notifier.showMessage(driverMessage);
                    break;
                case ADMIN_MESSAGE:
                    logDebug("Message type=ADMIN_MESSAGE");
                    MyApplication.getInstance().saveLastAction(MyApplication.getInstance().getApplicationContext(), "new admin message");
                    DriverMessageModel.DriverMessage admMesModel = DriverMessageModel.DriverMessage.parseFrom(message);
                    // An admin message with an empty update URL is shown like a driver message. A
                    // non-empty URL shows an update notice instead, and the parsed text is not
                    // displayed.
                    if (params.getUpdateUrl().length() == 0) {
                        MessageNotifier updateNotifier = new MessageNotifier(
                                MyApplication.getInstance(),
                                MyApplication.getInstance().getApplicationContext(),
                                admMesModel.getDriverID());
                        updateNotifier.showMessage(admMesModel);
                    }
                    else
                        UpdateNotifier.showUpdate(MyApplication.getInstance().getApplicationContext(), params.getUpdateUrl());
                    MyApplication.getInstance().saveLastAction(MyApplication.getInstance().getApplicationContext(), "new admin message");
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // message handler
    private static class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            // Reads the two bundle keys that onResponse writes, "message" for the payload bytes
            // and "params" for the parsed properties; the keys must match on both sides.
            byte[] msgBytes = msg.getData().getByteArray("message");
            RabbitServiceNewResponseParams params = msg.getData().getParcelable("params");
            RabbitServiceNew.onMessageReceivedInternal(msgBytes, params);
        }
    }

    /**
     * Called from the cancel-sound completion listeners on the main thread. The release is wrapped
     * because the listener has just released the player it was given, which is this same object
     * unless cancelPlayer was reassigned meanwhile.
     */
    private static void releasePlayer()
    {
        if (cancelPlayer != null)
        {
            try
            {
                cancelPlayer.release();
            }catch (Exception ignored){}
            cancelPlayer = null;
        }
    }

    private static class StatusHandler extends Handler {
        @Override
        public void handleMessage(Message msg)
        {
            // arg1 carries the publish result. The worker sends Message.obtain(statusHandler, 0,
            // 1, 0) after a driver message is published and arg1 0 after a failure, giving the
            // sent or failed toast.
            if (msg.arg1 == 1)
                Utils.showToast(MyApplication.getInstance().getApplicationContext(), MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.message_sent_caption));
            else
                Utils.showToast(MyApplication.getInstance().getApplicationContext(), MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.message_failed_caption));
        }
    }

    /**
     * Returns whether settings are available. A "Settings" extra replaces any held settings.
     * Without one, the held settings are kept, and the saved copy is loaded only when none are
     * held. On success the connection fields are copied, so configureConnectionFactory must run
     * afterwards.
     */
    private boolean loadServerSettings(Intent intent)
    {
        if (intent != null && intent.hasExtra("Settings"))
        {
            try
            {
                // A bad cast or deserialization failure is printed, and the method falls through
                // to the checks below with whatever settings were already held.
                mServerSettings = (ServerSettings) intent.getSerializableExtra("Settings");
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // try loading server settings
        if (mServerSettings == null)
        {
            mServerSettings = ServerSettings.load(MyApplication.getInstance());
        }
        if (mServerSettings != null)
        {
            this.mHost = mServerSettings.getServer();
            this.mExchangeName = mServerSettings.getExchange();
            String mExchangeType = mServerSettings.getExchangeType();
            this.mVirtualHost = mServerSettings.getRealm();
            this.mUsername = mServerSettings.getUsername();
            this.mPassword = mServerSettings.getPassword();
            this.mQueueName = "D" + mServerSettings.getUserID();
            return true;
        }
        return false;
    }

    private void sendGpsUpdate(Intent intent) // only sends gps updates if server settings are saved
    {
        if (mServerSettings != null)
        {
            RabbitServiceNewMessage rabbitServiceNewMessage = new RabbitServiceNewMessage();
            // For company 7 and user 42 the routing key is "GPSUpdates.7.42". The worker thread
            // publishes it to the "Drivers" exchange.
            rabbitServiceNewMessage.setRoutingKey("GPSUpdates." + mServerSettings.getCompanyID() + "." + mServerSettings.getUserID());

            // Float extras are truncated to ints, so accuracy 12.9 becomes 12, and coordinates are
            // sent as decimal strings. Missing extras default to 0.
            DriverUpdateMessage.DriverUpdate.Builder builder = DriverUpdateMessage.DriverUpdate.newBuilder()
                            .setAccuracy((int)intent.getFloatExtra("Accuracy", 0))
                            .setDirection((int)intent.getFloatExtra("Direction", 0))
                            .setLat(String.valueOf(intent.getDoubleExtra("Latitude", 0)))
                            .setLon(String.valueOf(intent.getDoubleExtra("Longtitude", 0)))
                            .setSpeed((int)intent.getFloatExtra("Speed", 0))
                            .setUserID(mServerSettings.getUserID());
            logDebug("getIsAvailable() = "+((MyApplication)getApplication()).isDriverAvailable());
            logDebug("getAcceptedOrderCount() = "+((MyApplication)getApplication()).getActiveOrdersCount());
            // Reported as available only when the driver is marked available and holds no active
            // orders. An available driver with one active order sends false.
            boolean status = ((MyApplication)getApplication()).isDriverAvailable() && ((MyApplication)getApplication()).getActiveOrdersCount() == 0;
            builder.setIsAvailable(status);

            if (((MyApplication)this.getApplication()).getCurrentOrderKey() != null)
            {
                String currentOrderKey = ((MyApplication)this.getApplication()).getCurrentOrderKey();
                // map the trip state ordinal to the server's order status
                Integer currentOrderStatus = ((MyApplication)this.getApplication()).getCurrentOrderState().ordinal();
                // Ordinal 0 means no status is sent, and ordinals 1, 2 and 3 become server
                // statuses 4, 5 and 6. Any other ordinal passes through unchanged. The same
                // mapping is repeated for the next order below.
                switch (currentOrderStatus)
                {
                    case 0:
                        currentOrderStatus = null;
                        break;
                    case 1:
                        currentOrderStatus = 4;
                        break;
                    case 2:
                        currentOrderStatus = 5;
                        break;
                    case 3:
                        currentOrderStatus = 6;
                        break;
                }

                // The GP calculation is used when it carries an order ID, otherwise the no-GP one,
                // and with neither no order info is attached. A failure while fetching sets
                // noGpCalcs to null, and currCalc keeps whatever was fetched before the failure.
                OrderHolder nextOrder = ((MyApplication)this.getApplication()).getNextOrder();
                TGPRideCalculations currCalc = null;
                TGPRideCalculations noGpCalcs = null;
                try
                {
                    currCalc = ((MyApplication)getApplication()).getCurrentGpCalculations();
                    noGpCalcs = ((MyApplication)getApplication()).getCurrentNoGpCalculations();
                } catch (Exception e)
                {
                    if (AppFlags.enabled)
                    {
                        e.printStackTrace();
                    }
                    noGpCalcs = null;
                }
                try
                {
                    if (currentOrderKey != null && currentOrderKey.length() > 0)
                    {
                        OrderInfo.Builder orderInfoBuilder;
                        if (currCalc != null && currCalc.getOrderId() != null && currCalc.getOrderId().length() > 0)
                        {
                            orderInfoBuilder = OrderInfo.newBuilder();
                            orderInfoBuilder.setOrderID(currentOrderKey);
                            if (currentOrderStatus != null)
                            {
                                orderInfoBuilder.setOrderStatus(currentOrderStatus);
                                boolean update = false;
                                // Ride figures are sent only in status 6, and each only when it
                                // differs from the value last sent. That value is cached on the
                                // calculation object. getSpeedLimit/1000 goes to PayKM (5230 gives
                                // 5.23), getAverageSpeed/1000 to TotalKM, and getPriceTime in ms,
                                // divided by 1000 and truncated, to PaySec (125900 gives 125).
                                if (currentOrderStatus == 6) {
                                    float maxSpeed = currCalc.getSpeedLimit();
                                    if (currCalc.getMaxSpeed() == null || !(currCalc.getMaxSpeed().equals(maxSpeed))) {
                                        orderInfoBuilder.setPayKM(maxSpeed / 1000f);
                                        ((MyApplication) getApplication()).getCurrentGpCalculations().setMaxSpeed(maxSpeed);
                                        update = true;
                                    }

                                    float minSpeed = currCalc.getAverageSpeed();
                                    if (currCalc.getMinSpeed() == null || !(currCalc.getMinSpeed().equals(minSpeed))) {
                                        orderInfoBuilder.setTotalKM(minSpeed / 1000f);
                                        ((MyApplication) getApplication()).getCurrentGpCalculations().setMinSpeed(minSpeed);
                                        update = true;
                                    }

                                    long extraTime = currCalc.getPriceTime();
                                    if (currCalc.getExtraTime() == null || !(currCalc.getExtraTime().equals(extraTime))) {
                                        orderInfoBuilder.setPaySec(extraTime / 1000);
                                        ((MyApplication) getApplication()).getCurrentGpCalculations().setExtraTime(extraTime);
                                        update = true;
                                    }

                                    // The "fee_m" preference holds a double as its raw long bits,
                                    // and the rate's own minimum overrides it. The total is raised
                                    // to the minimum, so a total of 3.20 with a minimum of 4.50
                                    // sends 4.50.
                                    double minPrice = Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).getLong("fee_m", 0));
                                    if (currCalc.getRate() != null && currCalc.getRate().getPriceMin() != null) {
                                        minPrice = currCalc.getRate().getPriceMin();
                                    }
                                    double rate = currCalc.getPriceTotal();
                                    if (rate < minPrice) {
                                        rate = minPrice;
                                    }
                                    if (currCalc.getRateFactor() == null || !(currCalc.getRateFactor().equals(rate))) {
                                        orderInfoBuilder.setPriceTotal(rate);
                                        ((MyApplication) getApplication()).getCurrentGpCalculations().setRateFactor(rate);
                                        update = true;
                                    }

                                    try {
                                        // If getRate() is null, this throws. The catch below then
                                        // skips Fee1Km while keeping the other fields.
                                        Double discount = currCalc.getRate().getPriceKm();
                                        if (discount != null && (currCalc.getDiscount() == null || !(currCalc.getDiscount().equals(discount)))) {
                                            orderInfoBuilder.setFee1Km(currCalc.getRate().getPriceKm());
                                            ((MyApplication) getApplication()).getCurrentGpCalculations().setDiscount(discount);
                                            update = true;
                                        }
                                    } catch (Exception ex) {
                                        if (Flags.DEBUG)
                                            ex.printStackTrace();
                                    }
                                    // The cached last-sent values are persisted only when at least
                                    // one field changed, so unchanged updates do not write
                                    // storage.
                                    if (update) {
                                        try {
                                            ((MyApplication) getApplication()).saveCurrentGpCalculations();
                                        } catch (Exception e) {
                                            if (Flags.DEBUG)
                                                e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // The zone and status-time lookups fail when the key is not in the
                            // active list. Each is skipped on its own, and the OrderInfo is still
                            // added.
                            try {
                                orderInfoBuilder.setPushTag(((MyApplication) getApplication()).getActiveOrder(currentOrderKey).getZone());
                            } catch (Exception e) {
                            }
                            try {
                                orderInfoBuilder.setStatusLogID(((MyApplication) getApplication()).getActiveOrder(currentOrderKey).getStatusTime());
                            } catch (Exception e) {
                            }
                            orderInfoBuilder.setSendPush(true);
                            builder.addOrderInfo(orderInfoBuilder);

                            // The next order is appended only alongside a current order with
                            // calculations. It carries its ID, mapped status, zone and status
                            // time, but no ride figures.
                            if (nextOrder != null)
                            {
                                orderInfoBuilder = OrderInfo.newBuilder();
                                orderInfoBuilder.setOrderID(nextOrder.getOrderId());
                                currentOrderStatus = nextOrder.getSessionRef().ordinal();
                                switch (currentOrderStatus)
                                {
                                    case 0:
                                        currentOrderStatus = null;
                                        break;
                                    case 1:
                                        currentOrderStatus = 4;
                                        break;
                                    case 2:
                                        currentOrderStatus = 5;
                                        break;
                                    case 3:
                                        currentOrderStatus = 6;
                                        break;
                                }
                                if (currentOrderStatus != null)
                                    orderInfoBuilder.setOrderStatus(currentOrderStatus);
                                try {
                                    orderInfoBuilder.setPushTag(((MyApplication) getApplication()).getActiveOrder(nextOrder.getOrderId()).getZone());
                                } catch (Exception e) {
                                }
                                try {
                                    orderInfoBuilder.setStatusLogID(((MyApplication) getApplication()).getActiveOrder(nextOrder.getOrderId()).getStatusTime());
                                } catch (Exception e) {
                                }
                                orderInfoBuilder.setSendPush(true);
                                builder.addOrderInfo(orderInfoBuilder);
                            }
                        } else if (noGpCalcs != null && noGpCalcs.getOrderId() != null && noGpCalcs.getOrderId().length() > 0) {
                            // Same construction as the branch above, using the no-GP calculations
                            // and their own save method.
                            orderInfoBuilder = OrderInfo.newBuilder();
                            orderInfoBuilder.setOrderID(currentOrderKey);
                            if (currentOrderStatus != null)
                            {
                                orderInfoBuilder.setOrderStatus(currentOrderStatus);
                                boolean update = false;
                                if (currentOrderStatus == 6) {
                                    float maxSpeed = noGpCalcs.getSpeedLimit();
                                    if (noGpCalcs.getMaxSpeed() == null || !(noGpCalcs.getMaxSpeed().equals(maxSpeed))) {
                                        orderInfoBuilder.setPayKM(maxSpeed / 1000f);
                                        ((MyApplication) getApplication()).getCurrentNoGpCalculations().setMaxSpeed(maxSpeed);
                                        update = true;
                                    }

                                    float minSpeed = noGpCalcs.getAverageSpeed();
                                    if (noGpCalcs.getMinSpeed() == null || !(noGpCalcs.getMinSpeed().equals(minSpeed))) {
                                        orderInfoBuilder.setTotalKM(minSpeed / 1000f);
                                        ((MyApplication) getApplication()).getCurrentNoGpCalculations().setMinSpeed(minSpeed);
                                        update = true;
                                    }


                                    long extraTime = noGpCalcs.getPriceTime();
                                    if (noGpCalcs.getExtraTime() == null || !(noGpCalcs.getExtraTime().equals(extraTime))) {
                                        orderInfoBuilder.setPaySec(extraTime / 1000);
                                        ((MyApplication) getApplication()).getCurrentNoGpCalculations().setExtraTime(extraTime);
                                        update = true;
                                    }

                                    double minPrice = Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance()).getLong("fee_m", 0));
                                    if (noGpCalcs.getRate() != null && noGpCalcs.getRate().getPriceMin() != null) {
                                        minPrice = noGpCalcs.getRate().getPriceMin();
                                    }
                                    double rate = noGpCalcs.getPriceTotal();
                                    if (rate < minPrice) {
                                        rate = minPrice;
                                    }
                                    if (noGpCalcs.getRateFactor() == null || !(noGpCalcs.getRateFactor().equals(rate))) {
                                        orderInfoBuilder.setPriceTotal(rate);
                                        ((MyApplication) getApplication()).getCurrentNoGpCalculations().setRateFactor(rate);
                                        update = true;
                                    }

                                    try {
                                        Double discount = noGpCalcs.getRate().getPriceKm();
                                        if (discount != null && (noGpCalcs.getDiscount() == null || !(noGpCalcs.getDiscount().equals(discount)))) {
                                            orderInfoBuilder.setFee1Km(noGpCalcs.getRate().getPriceKm());
                                            ((MyApplication) getApplication()).getCurrentNoGpCalculations().setDiscount(discount);
                                            update = true;
                                        }
                                    } catch (Exception ex) {
                                        if (Flags.DEBUG)
                                            ex.printStackTrace();
                                    }
                                    if (update) {
                                        try {
                                            ((MyApplication) getApplication()).saveCurrentNoGpCalculations();
                                        } catch (Exception e) {
                                            if (Flags.DEBUG)
                                                e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            try {
                                orderInfoBuilder.setPushTag(((MyApplication) getApplication()).getActiveOrder(currentOrderKey).getZone());
                            } catch (Exception e) {
                            }
                            try {
                                orderInfoBuilder.setStatusLogID(((MyApplication) getApplication()).getActiveOrder(currentOrderKey).getStatusTime());
                            } catch (Exception e) {
                            }
                            orderInfoBuilder.setSendPush(true);
                            builder.addOrderInfo(orderInfoBuilder);

                            if (nextOrder != null)
                            {
                                orderInfoBuilder = OrderInfo.newBuilder();
                                orderInfoBuilder.setOrderID(nextOrder.getOrderId());
                                currentOrderStatus = nextOrder.getSessionRef().ordinal();
                                switch (currentOrderStatus)
                                {
                                    case 0:
                                        currentOrderStatus = null;
                                        break;
                                    case 1:
                                        currentOrderStatus = 4;
                                        break;
                                    case 2:
                                        currentOrderStatus = 5;
                                        break;
                                    case 3:
                                        currentOrderStatus = 6;
                                        break;
                                }
                                if (currentOrderStatus != null)
                                    orderInfoBuilder.setOrderStatus(currentOrderStatus);
                                try {
                                    orderInfoBuilder.setPushTag(((MyApplication) getApplication()).getActiveOrder(nextOrder.getOrderId()).getZone());
                                } catch (Exception e) {
                                }
                                try {
                                    orderInfoBuilder.setStatusLogID(((MyApplication) getApplication()).getActiveOrder(nextOrder.getOrderId()).getStatusTime());
                                } catch (Exception e) {
                                }
                                orderInfoBuilder.setSendPush(true);
                                builder.addOrderInfo(orderInfoBuilder);
                            }
                        }
                    }
                } catch (Exception e)
                {
                    if (Flags.DEBUG)
                        e.printStackTrace();
                }

            }

            // The update is built even when no order info was added, so position and availability
            // go out on every call.
            rabbitServiceNewMessage.setDriverUpdate(builder.build());
            // The per-message TTL of 60000 ms lets the broker discard a stale position after one
            // minute, and delivery mode 1 is non-persistent. Driver messages get neither setting.
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .contentType("DriverUpdate")
                    .expiration("60000")
                    .deliveryMode(1)
                    .build();
            rabbitServiceNewMessage.setProperties(properties);
            logDebug("sendGPSUpdate() rabbitServiceNewMessage="+rabbitServiceNewMessage.toString());
            logStatus("Rabbit sendGpsUpdate");
            // Only enqueues; the worker thread publishes. The message is dropped if a stop was
            // requested.
            publishMessageInternal(rabbitServiceNewMessage, true);
        }
        else
        {
            logStatus("Rabbit sendGpsUpdate server settings null");
            logDebug("sendGPSUpdate() mServerSettings==null");
        }
    }

    /**
     * Builds a DriverMessage from the "Message" and "IsEmergency" extras, with the settings' call
     * ID as driver ID and the username as sender. Company 7 gives routing key "7.Messages".
     * StatusHandler toasts report whether the publish succeeded.
     */
    private void sendMessage(Intent intent)
    {
        if (mServerSettings != null)
        {
            RabbitServiceNewMessage rabbitServiceNewMessage = new RabbitServiceNewMessage();
            rabbitServiceNewMessage.setRoutingKey(mServerSettings.getCompanyID()+".Messages");
            AMQP.BasicProperties properties = new AMQP.BasicProperties.Builder()
                    .contentType("DriverMessage")
                    .build();
            rabbitServiceNewMessage.setProperties(properties);

            DriverMessageModel.DriverMessage messageModel = DriverMessageModel.DriverMessage.newBuilder()
                    .setDriverID(mServerSettings.getCallID())
                    .setSender(mServerSettings.getUsername())
                    .setMessage(intent.getStringExtra("Message"))
                    .setIsEmergency(intent.getBooleanExtra("IsEmergency", false))
                    .build();

            rabbitServiceNewMessage.setDriverMessage(messageModel);

            publishMessageInternal(rabbitServiceNewMessage, false);
        }
        else
            logDebug("sendMessage() mServerSettings==null");

    }

    /**
     * Both runnables use instance fields of this service but are stored in static fields. They are
     * rebuilt on each onCreate and so refer to the newest instance.
     */
    private void createRunnables()
    {
        // status runnable to be launched as soon as status is known or after connection to rabbitmq (not on every loopback, unlike repeated below)
        connectionStatusRunnable = new Runnable() {
            @SuppressLint("CommitPrefEdits")
            @Override
            public void run() {
                logDebug("isConnectionOK="+isConnectionOK);
                final Intent intent = new Intent("ACTION_CONNECT");
                // On success, listeners get status 0 and the service goes foreground with the
                // prepared notification. The saved connectionStatus becomes 1 when the driver is
                // available and 2 when not. On failure only status 1 is broadcast; the caller has
                // already stored the reason in the "errorMessage" preference.
                if (isConnectionOK) {
                    intent.putExtra("status", 0);
                    ConnectionStatusNotifier.setStatus(1, MyApplication.getInstance().getApplicationContext());

                    if (mBuilder != null) {
                        startForeground(ConnectionStatusNotifier.NOTIFICATION_ID, mBuilder.build());
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());
                        boolean isAvailable = prefs.getBoolean("isAvailable", true);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (isAvailable) {
                            editor.putInt("connectionStatus", 1);
                        } else {
                            editor.putInt("connectionStatus", 2);
                        }
                        editor.apply();
                    }
                } else {
                    intent.putExtra("status", 1);
                }
                MyApplication.getInstance().getApplicationContext().sendBroadcast(intent);
            }
        };

        // runnable launched repeatedly to check rabbitmq connection and restart the service if needed
        repeatedStatusRunnable = new Runnable() {
            @Override
            public void run()
            {
                // A null or closed connection or channel, or isConnectionOK being false, lands in
                // the catch; a null one throws already in the log arguments. The loop continues
                // only by reposting itself on the healthy path. After a failure it stays stopped
                // until launchRepeatedStatusRunnable posts it again.
                try
                {
                    logDebug("Repeated status runnable run()");
                    logDebug("mRabbitConnection="+mRabbitConnection.isOpen()+"; mChannel="+mChannel.isOpen()+"; mDriverChannel="+mDriverChannel.isOpen()+"; isConnectionOK="+isConnectionOK);
                    logStatus("Rabbit repeated status mRabbitConnection="+mRabbitConnection.isOpen()+"; mChannel="+mChannel.isOpen()+"; mDriverChannel="+mDriverChannel.isOpen()+"; isConnectionOK="+isConnectionOK);
                    // on every loopback, check connection status and broadcast it
                    if (isConnectionOK && mRabbitConnection.isOpen() && mChannel.isOpen() && mDriverChannel.isOpen())
                    {
                        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());

                        boolean isAvailable = prefs.getBoolean("isAvailable", true);
                        int connectionStatus = prefs.getInt("connectionStatus", 0);

                        // The order list is enabled when battery optimizations are ignored, or
                        // below Android M. On Android P and newer, vibration is enabled unless the
                        // app is background restricted while the order list is disabled; otherwise
                        // vibration is set to true.
                        MyApplication.getInstance().orderListEnabled = PermissionUtils.isIgnoringBatteryOptimizations(getApplicationContext()) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
                        ActivityManager activityManager = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                        if (activityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        {
                            //check if vibration and notifications are allowed
                            boolean bgRestricted = activityManager.isBackgroundRestricted();
                            MyApplication.getInstance().vibrationEnabled = MyApplication.getInstance().orderListEnabled || !bgRestricted;
                        }
                        else
                        {
                            MyApplication.getInstance().vibrationEnabled = true;
                        }

                        // Status 1 (available) or 2 (unavailable) needs both flags plus either a
                        // saved connectionStatus of 0 or an uncentered map; otherwise status 3 is
                        // set. For example, active battery optimizations on Android M or newer
                        // lead to 3.
                        if (MyApplication.getInstance().vibrationEnabled && MyApplication.getInstance().orderListEnabled && (connectionStatus == 0 || !MyApplication.getInstance().mapCentered)) {
                            if (isAvailable) {
                                ConnectionStatusNotifier.setStatus(1, MyApplication.getInstance());
                            } else {
                                ConnectionStatusNotifier.setStatus(2, MyApplication.getInstance());
                            }
                        } else {
                            ConnectionStatusNotifier.setStatus(3, MyApplication.getInstance());
                        }
                        // try rescheduling run after a delay of 5sec
                        handler.postDelayed(repeatedStatusRunnable, 5000);
                    }
                    else
                    {
                        logDebug("mRabbitConnection not ok");
                        throw new Exception();
                    }
                } catch (Exception e)
                {
                    // in case of connection fault, try interrupting the pending thread
                    logStatus("Rabbit repeated status failed");
                    try
                    {
                        // The interrupt breaks the worker out of its blocking take and sends it
                        // through its failure handling to close and reconnect. A null thread here
                        // throws and is caught.
                        rabbitThread.interrupt();
                    } catch (Exception ex)
                    {

                    }
                }
            }
        };
    }

    /**
     * Called from onStartCommand. isServiceRestarted is true when the system restarted the sticky
     * service with a null intent. In that case the connection outcome is not reported through
     * connectionStatusRunnable. The order is settings, then factory, then thread.
     */
    private void startRabbitService(Intent intent, boolean isServiceRestarted)
    {
        instance = this;

        logStatus("Rabbit startService");
        logDebug(isServiceRestarted ? "startService() isServiceRestarted=true" : "startService() serviceRestarted=false");

        if (!isServiceRestarted)
            mStatusRequested = true;
        else
            mStatusRequested = false;

        // Without settings, status 0 is set and the error is reported only for explicit starts.
        // Then the static stop runs and the service stops itself; stopSelf leads to onDestroy,
        // which clears instance.
        if (!loadServerSettings(intent))
        {
            logStatus("Rabbit startService off");
            ConnectionStatusNotifier.setStatus(0, MyApplication.getInstance().getApplicationContext());
            if (mStatusRequested)
            {
                mStatusRequested = false;
                final Context context = MyApplication.getInstance().getApplicationContext();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                // The error text is stored before connectionStatusRunnable is posted, so it is in
                // place when that runnable broadcasts status 1.
                editor.putString("errorMessage", context.getResources().getString(R.string.connecting_failed_conn_no_server_parameters));
                editor.apply();
                handler.post(connectionStatusRunnable);
                if (Flags.TRUE)
                {
                    FirebaseCrashlytics.getInstance().log("Error login, startService() error getting server settings");
                }
                Bundle bundle = new Bundle();
                bundle.putString("error", "startService() error getting server settings");
                FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("Error", bundle);
            }
            stopRabbitService();
            stopSelf();
            return;
        }

        logStatus("Rabbit startService ok");
        configureConnectionFactory();

        // commence actual run
        connectToRabbit();
    }

    /**
     * Uses a 10 s heartbeat, a 20 s connect timeout, and automatic connection and topology
     * recovery retried every 5 s. Recovery failures and unexpected driver failures set status 0.
     * Only a topology recovery failure also interrupts the worker, which leads it, while it waits
     * on the queue, into the full reconnect path that redeclares the queue and bindings.
     */
    private void configureConnectionFactory()
    {
        mConnectionFactory.setHost(mHost);
        mConnectionFactory.setUsername(mUsername);
        mConnectionFactory.setPassword(mPassword);
        mConnectionFactory.setVirtualHost(mVirtualHost);
        mConnectionFactory.setRequestedHeartbeat(10);
        mConnectionFactory.setConnectionTimeout(20000);
        mConnectionFactory.setNetworkRecoveryInterval(5000);

        /*
         * RabbitMQ connection tweaks
         */
        mConnectionFactory.setAutomaticRecoveryEnabled(true);
        mConnectionFactory.setTopologyRecoveryEnabled(true);
        mConnectionFactory.setExceptionHandler(new ExceptionHandler()
        {
            @Override
            public void handleUnexpectedConnectionDriverException(Connection connection, Throwable exception) {
                logDebug("handleUnexpectedConnectionDriverException()");
                if (Flags.DEBUG && exception != null)
                    exception.printStackTrace();
                ConnectionStatusNotifier.setStatus(0, MyApplication.getInstance().getApplicationContext());
            }

            @Override
            public void handleReturnListenerException(Channel channel, Throwable exception) {
               logDebug("handleReturnListenerException()");
            }

            @Override
            public void handleConfirmListenerException(Channel channel, Throwable exception) {
                logDebug("handleConfirmListenerException()");
            }

            @Override
            public void handleBlockedListenerException(Connection connection, Throwable exception) {
                logDebug("handleBlockedListenerException()");
            }

            @Override
            public void handleConsumerException(Channel channel, Throwable exception, Consumer consumer, String consumerTag, String methodName) {
                logDebug("handleConsumerException()");
            }

            @Override
            public void handleConnectionRecoveryException(Connection conn, Throwable exception) {
                logDebug("handleConnectionRecoveryException()");
                ConnectionStatusNotifier.setStatus(0, MyApplication.getInstance().getApplicationContext());
            }

            @Override
            public void handleChannelRecoveryException(Channel ch, Throwable exception) {
                logDebug("handleChannelRecoveryException()");
                ConnectionStatusNotifier.setStatus(0, MyApplication.getInstance().getApplicationContext());
            }

            @Override
            public void handleTopologyRecoveryException(Connection conn, Channel ch, TopologyRecoveryException exception) {
                logDebug("handleTopologyRecoveryException()");
                ConnectionStatusNotifier.setStatus(0, MyApplication.getInstance().getApplicationContext());
                try
                {
                    rabbitThread.interrupt();
                } catch (Exception e){

                }
            }

            public void handleFlowListenerException(Channel channel, Throwable exception) {
                logDebug("handleFlowListenerException()");
            }
        });
    }

    /**
     * Starts a new worker and replaces rabbitThread; a previous thread is not stopped here.
     */
    private void connectToRabbit()
    {
        logDebug("connectToRabbit()");
        logStatus("Rabbit connect to rabbit");
        rabbitThread = new Thread(new Runnable() {

            // Attached to the connection and both channels. On the first shutdown it detaches
            // itself from all three, so later shutdowns of the others do not reach it, and then
            // rethrows the cause.
            private final ShutdownListener shutdownListener = new ShutdownListener() {
                @Override
                public void shutdownCompleted(ShutdownSignalException cause) {
                    logDebug("shutDownCompleted() "+cause.getReason());
                    mRabbitConnection.removeShutdownListener(this);
                    mChannel.removeShutdownListener(this);
                    mDriverChannel.removeShutdownListener(this);
                    throw cause;
                }
            };

            // Each teardown step has its own try, so a failure such as an already closed channel
            // does not skip the rest. The steps are: detach the listener, delete the queue and
            // remove its bindings, abort both channels, close the connection.
            private void closeConnection()
            {
                logDebug("closeConnection()");
                logStatus("Rabbit closeConnection");
                try
                {
                    mRabbitConnection.removeShutdownListener(shutdownListener);
                    mChannel.removeShutdownListener(shutdownListener);
                    mDriverChannel.removeShutdownListener(shutdownListener);
                }catch (Exception ignored)
                {

                }
                try
                {
                    mChannel.queueDelete(mQueueName);
                    mChannel.queueUnbind(mQueueName, mExchangeName, "eTaxi." + mServerSettings.getDistrictID());
                    mChannel.queueUnbind(mQueueName, "Drivers", mServerSettings.getUserID());
                    mChannel.queueUnbind(mQueueName, "Drivers", mServerSettings.getCompanyID());
                    mChannel.queueUnbind(mQueueName, "Drivers", mServerSettings.getCompanyID() + ".Messages.#");
                }catch (Exception e){

                }

                try
                {
                    mChannel.abort();
                    mDriverChannel.abort();
                } catch (Exception ignored)
                {

                }
                try
                {
                    mRabbitConnection.close();
                } catch (Exception ignored)
                {

                }
            }

            @SuppressLint("CommitPrefEdits")
            @Override
            public void run()
            {
                // connect loop only reactivated after connection failure
                while (true) {

                    try
                    {
                        logDebug("creating rabbit connection");
                        // With both flags set and notifications muted, no connection is attempted.
                        // The thrown InterruptedException takes the same path as an external
                        // interrupt.
                        if (AppFlags.disabled && MyApplication.getInstance().notificationsMuted)
                        {
                            throw new InterruptedException();
                        }

                        // Each attempt opens a fresh connection and two channels, and the shared
                        // listener is attached to all three.
                        mRabbitConnection = mConnectionFactory.newConnection();
                        mRabbitConnection.addShutdownListener(shutdownListener);
                        mChannel = mRabbitConnection.createChannel();
                        mChannel.addShutdownListener(shutdownListener);
                        mDriverChannel = mRabbitConnection.createChannel();
                        mDriverChannel.addShutdownListener(shutdownListener);
                        // try redeclaring queue/exchange and rebiding the routenkeys in case of reconnection
                        mChannel.queueDeclare(mQueueName, false, true, true, null);
                        // The queue is non-durable, exclusive to this connection and auto-deleted.
                        // Because of the exclusivity, a second connection for the same driver
                        // fails with RESOURCE_LOCKED, which the error handling below turns into
                        // its own message. The queue gets the district route on the configured
                        // exchange plus the user, company and company-messages routes on
                        // "Drivers".
                        mChannel.queueBind(mQueueName, mExchangeName, "eTaxi." + mServerSettings.getDistrictID());
                        mChannel.queueBind(mQueueName, "Drivers", mServerSettings.getUserID());
                        mChannel.queueBind(mQueueName, "Drivers", mServerSettings.getCompanyID());
                        mChannel.queueBind(mQueueName, "Drivers", mServerSettings.getCompanyID() + ".Messages.#");
                        // assign consumer who listens for messages from the rabbit
                        RabbitResponseConsumer consumer = new RabbitResponseConsumer(mChannel, RabbitServiceNew.this);
                        // With auto-acknowledge, deliveries count as acknowledged on receipt, so a
                        // message that fails in onMessageReceivedInternal is not redelivered.
                        mChannel.basicConsume(mQueueName, true, consumer);
                        // if success, update status flag
                        isConnectionOK = true;
                        // launch connection success runnable and start sending queued messages
                        if (mStatusRequested)
                        {
                            mStatusRequested = false;
                            handler.post(connectionStatusRunnable);
                        }
                        else
                        {
                            // On the first start the watchdog is not posted here. It only begins
                            // with the first successful publish or the first received message,
                            // both of which call launchRepeatedStatusRunnable.
                            launchRepeatedStatusRunnable();
                        }
                        // loop for sending queued messages
                        while (true) {

                            // Blocks until a message is queued. An interrupt here throws
                            // InterruptedException into the outer catch.
                            RabbitServiceNewMessage message = mQueue.takeFirst();
                            try {
                                // check whether message from queue is orderupdate or message and handle it accordingly
                                if (message.hasDriverUpdate()) {

                                    // Both kinds are published on mDriverChannel to "Drivers" with
                                    // the routing key and properties their builder method set. A
                                    // queued message with neither payload is taken and discarded
                                    // without error.
                                    mDriverChannel.basicPublish("Drivers", message.getRoutingKey(), message.getProperties(), message.getDriverUpdate().toByteArray());
                                    logDebug("[s-driverUpdate] " + message.toString());
                                } else if (message.hasDriverMessage()) {

                                    mDriverChannel.basicPublish("Drivers", message.getRoutingKey(), message.getProperties(), message.getDriverMessage().toByteArray());
                                    logDebug("[s-driverMessage] " + message.toString());
                                    Message msg = new Message();
                                    statusHandler.sendMessage(Message.obtain(statusHandler, 0, 1, 0));
                                }
                                // if success, relaunch repeated runnable again in order to reset loop
                                isConnectionOK = true;
                                // Each successful publish restarts the watchdog from now. On the
                                // first explicit start this is what begins it.
                                launchRepeatedStatusRunnable();
                            } catch (Exception e)
                            {
                                // if message wasn't sent, put update messages back at the front of the queue
                                // also send message back to ui in case of failed delivery of message
                                if (!message.hasDriverUpdate())
                                {
                                    if (message.hasDriverMessage())
                                    {
                                        logDebug("[f] " + message.getDriverMessage().toString());
                                        Message msg = new Message();
                                        statusHandler.sendMessage(Message.obtain(statusHandler, 0, 0, 0));
                                    } else
                                    {
                                        logDebug("[f] unknown message type");
                                    }
                                }
                                else
                                {
                                    logDebug("[f] "+ message.getDriverUpdate().toString());
                                    mQueue.putFirst(message);
                                }
                                // throw exception again to relaunch runnable
                                throw e;
                            }
                        }
                    }
                    catch (Exception e) {
                        // means the connection was disrupted somewhere
                        logStatus("Rabbit connection broke");
                        if (e instanceof InterruptedException && stopRequested) // if service was stopped, dont restart it again from here
                        {
                            closeConnection();
                            return;
                        }
                        else
                        {
                            // A failure without a stop request marks the link down, tears it down
                            // and sets status 0. Then the thread either reports and ends (first
                            // explicit start) or sleeps and retries.
                            logDebug("Connection broken: "+e.getClass().getName());
                            isConnectionOK = false;
                            // close channel and connection
                            closeConnection();
                            ConnectionStatusNotifier.setStatus(0, MyApplication.getInstance().getApplicationContext());
                        }
                        // if service was just launched and something broke, relaunch service gui
                        if (mStatusRequested)
                        {
                            // Only a failure of the first connection after an explicit start ends
                            // the thread. The cause selects the saved error text and whether a
                            // system check number is shown; wrong credentials, for example, give
                            // the credentials message without one. Timeouts, refused connections
                            // and unclassified errors are also logged to Crashlytics and
                            // Analytics.
                            mStatusRequested = false;
                            // set localized error message key based on fail cause
                            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            if (e instanceof SocketTimeoutException) {
                                editor.putString("errorMessage", MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.connecting_failed));
                                editor.putBoolean("shouldShowSystemCheckNumber", true);
                                if (Flags.TRUE)
                                {
                                    FirebaseCrashlytics.getInstance().log("Error login, connectToRabbit() socket timeout");
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("error", "connectToRabbit() socket timeout");
                                FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("Error", bundle);

                            } else if (e instanceof AuthenticationFailureException) {
                                editor.putString("errorMessage", MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.connecting_failed_creds));
                                editor.putBoolean("shouldShowSystemCheckNumber", false);
                            } else if (e instanceof ConnectException) {
                                editor.putString("errorMessage", MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.connecting_failed));
                                editor.putBoolean("shouldShowSystemCheckNumber", true);
                                if (Flags.TRUE)
                                {
                                    FirebaseCrashlytics.getInstance().log("Error login, connectToRabbit() connect exception");
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("error", "connectToRabbit() connect exception");
                                FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("Error", bundle);
                            } else if ((e.getCause() != null && e.getCause() instanceof ShutdownSignalException && e.getCause().getMessage() != null && e.getCause().getMessage().contains("RESOURCE_LOCKED"))) {
                                // The exclusive-queue conflict arrives as a
                                // ShutdownSignalException cause whose message contains
                                // RESOURCE_LOCKED.
                                editor.putString("errorMessage", MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.connecting_failed_exclus));
                                editor.putBoolean("shouldShowSystemCheckNumber", false);
                            } else {
                                editor.putString("errorMessage", MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.connecting_failed_conn));
                                editor.putBoolean("shouldShowSystemCheckNumber", true);
                                if (Flags.TRUE)
                                {
                                    FirebaseCrashlytics.getInstance().log("Error login, connectToRabbit() server problems");
                                }
                                Bundle bundle = new Bundle();
                                bundle.putString("error", "connectToRabbit() server problems");
                                FirebaseAnalytics.getInstance(MyApplication.getInstance()).logEvent("Error", bundle);
                            }
                            editor.apply();
                            // relaunch service gui
                            handler.post(connectionStatusRunnable);
                            return;
                        }
                        // retry reconnecting after failure
                        try
                        {
                            logDebug("sleeping before trying to recreate rabbit connection");
                            // Fixed 2.5 second pause between reconnect attempts. An interrupt
                            // during the pause ends the thread only when a stop was requested.
                            Thread.sleep(2500);
                            logStatus("Rabbit connection recreate");
                        } catch (InterruptedException i)
                        {
                            // Without a stop request the interrupt only cuts the pause short, and
                            // the loop retries at once.
                            if (stopRequested)
                                return;
                        }
                    }
                }
            }
        });
        rabbitThread.start();
    }

    /**
     * Cancels any pending run and posts a fresh one, so the five-second cycle restarts from now.
     * Does nothing before initHandlers has run.
     */
    private void launchRepeatedStatusRunnable()
    {
        logDebug("launchRepeatedStatusRunnable()");
        if (handler != null)
        {
            handler.removeCallbacks(repeatedStatusRunnable);
            handler.post(repeatedStatusRunnable);
        }
    }

    /**
     * True between startRabbitService and onDestroy of the current instance.
     */
    public static boolean isRunning()
    {
        return instance != null;
    }
    /**
     * Unlike stopRabbitService, this leaves stopRequested untouched, so the worker treats the
     * interrupt as a failure and reconnects after its pause. The watchdog is removed and restarts
     * only with the next successful publish or delivery.
     */
    public static void interruptService()
    {
        logStatus("Rabbit interruptService");
        if (rabbitThread != null)
        {
            if (handler != null)
            {
                try {
                    handler.removeCallbacks(repeatedStatusRunnable);
                } catch (Exception ignored) {

                }
            }
            try {
                    rabbitThread.interrupt();
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Sets stopRequested before interrupting, so the worker ends instead of reconnecting and
     * publishMessageInternal drops new messages. After rabbitThread is cleared, interrupts from
     * the watchdog or the recovery handler hit null and are caught. The Service itself keeps
     * running.
     */
    public static void stopRabbitService()
    {
        logDebug("stopService()");
        logStatus("Rabbit stopService");
        stopRequested = true;
        if (rabbitThread != null)
        {
            try {
                 rabbitThread.interrupt();
            } catch (Exception ignored) {

            }
        }
        if (handler != null)
        {
            try {
                handler.removeCallbacks(repeatedStatusRunnable);
            } catch (Exception ignored) {

            }
        }
        rabbitThread = null;
    }

    /**
     * The deque is unbounded, so putLast does not wait in practice. The flag only decides whether
     * the stopped case is logged.
     */
    private void publishMessageInternal(RabbitServiceNewMessage rabbitServiceNewMessage, boolean suppressLog)
    {
        if (stopRequested)
        {
            if (suppressLog)
                logStatus("Rabbit publishMessageInternal stopped");
            return;
        }
        try
        {
            logDebug("[q] " + rabbitServiceNewMessage.toString());
            mQueue.putLast(rabbitServiceNewMessage);
        } catch (InterruptedException e)
        {
            // suppress interruptedexception stack trace
        }
    }

    /**
     * Started service only; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Clears the stop flag and creates the handlers, notification, receiver and runnables before
     * anything can post to them. The GPS and message receiver is registered unexported, so only
     * this app's broadcasts reach it. A failure registering the rate-change receiver is ignored.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        stopRequested = false;
        logDebug("onCreate()");
        logStatus("Rabbit onCreate");
        initHandlers();
        createForegroundNotification();
        createGpsReceiver();
        createRunnables();
        // register gps and message broadcast receiver
        IntentFilter intentFilter = new IntentFilter("ACTION_GPS_UPDATE");
        intentFilter.addAction("ACTION_SEND_MESSAGE");
        ContextCompat.registerReceiver(this, mGpsReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRateChangeReceiver, new IntentFilter("ACTION_SELECTED_RATE_CHANGED"));
        }catch (Exception e){
        }
    }

    /**
     * Clears instance so a later start command connects again, sets the stop flag and interrupts
     * the worker so it closes the connection and ends. Then it unregisters both receivers, removes
     * the watchdog and sets status 0.
     */
    @Override
    public void onDestroy()
    {
        logDebug("onDestroy()");
        instance = null;
        logStatus("Rabbit onDestroy");
        stopRequested = true;
        if (rabbitThread != null)
        {
            try {
                rabbitThread.interrupt();
            } catch (Exception e) {

            }
        }
        unregisterReceiver(mGpsReceiver);
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mRateChangeReceiver);
        }catch (Exception e){
        }

        if (handler != null)
        {
            try{
                handler.removeCallbacks(repeatedStatusRunnable);
            }catch (Exception e) {
            }
        }
        ConnectionStatusNotifier.setStatus(0, MyApplication.getInstance().getApplicationContext());
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        logDebug("onLowMemory()");
        logStatus("Rabbit onLowMemory");
        super.onLowMemory();
    }

    /**
     * stopRequested is cleared on every start command, even when already running, which lets
     * publishing resume after a stop. START_STICKY makes the system restart the service after it
     * is killed and pass a null intent, which startRabbitService treats as a restart.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        stopRequested = false;
        logStatus("Rabbit onStartCommand");
        if (!isRunning()) {
            logDebug("onStartCommand() " + (intent != null ? "intent != null" : "intent == null"));
            startRabbitService(intent, intent == null);
        }
        else
            logDebug("onStartCommand() returning, already running, "+(intent != null ? "intent != null" : "intent == null"));

        return START_STICKY;
    }

    /**
     * Called by RabbitResponseConsumer for each delivery. A delivery shows the link works, so the
     * flag is set and the watchdog restarted. The payload and params are bundled and passed to
     * messageHandler, so processing runs on the main thread.
     */
    @Override
    public void onResponse(byte[] response, RabbitServiceNewResponseParams params) {

        isConnectionOK = true;
        launchRepeatedStatusRunnable(); // relaunch repeated status runnable in order to reset loop
        Message msg = messageHandler.obtainMessage(); //send message in ui thread
        Bundle bundle = new Bundle();
        bundle.putByteArray("message", response);
        bundle.putParcelable("params", params);
        msg.setData(bundle);
        messageHandler.sendMessage(msg);

    }
}
