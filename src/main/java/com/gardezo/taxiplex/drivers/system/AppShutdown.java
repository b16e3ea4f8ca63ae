package com.gardezo.taxiplex.drivers.system;

import android.app.Activity;
import android.content.Intent;

import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.TripStatus;
import com.gardezo.taxiplex.drivers.notifications.UpdateNotifier;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;

/**
 * Runs before the process is ended with System.exit: the same steps as MyApplication's crash path
 * (and MainActivity.logout), without the crash record.
 */
public class AppShutdown {

    public static void prepare(Activity activity) {
        MyApplication app = (MyApplication) activity.getApplication();

        RabbitServiceNew.stopRabbitService();
        activity.stopService(new Intent(activity, RabbitServiceNew.class));

        // Before clearActiveOrders, which empties the current order key.
        app.setCurrentOrderStatus(TripStatus.Empty);
        app.clearActiveOrders();
        app.cancelPendingOrders();
        app.clearOrderLists();

        UpdateNotifier.cancelUpdateNotification(activity);
        app.stopRefreshTimer();
    }
}
