/*
 * Shows one ongoing notification announcing an update. Tapping it opens UpdateActivity with the
 * update URL. showUpdate picks a context with the saved locale, stores the URL in a static field
 * and calls showUpdateNotification, which builds the notification and posts it on the silent
 * default channel. cancelUpdateNotification removes it with the same tag and id. All state is
 * static and shared across calls.
 */
package com.gardezo.taxiplex.drivers.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.UpdateActivity;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;

public class UpdateNotifier {

    private static NotificationManager notificationManager;
    /**
     * Serves as the notification id, as its tag in the form "4" and as the PendingIntent request
     * code.
     */
    private static int UPDATE_NOTIFICATION_ID = 4;
    private static int lastNotificationId;
    private static Context context;
    private static String updateUrl = "";
    private static CharSequence contentText = "";

    private static void showUpdateNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,context.getString(R.string.default_notification_channel_id));
        notificationBuilder.setSmallIcon(R.drawable.update);
        notificationBuilder.setTicker(context.getResources().getString(R.string.update_status));
        notificationBuilder.setWhen(System.currentTimeMillis());
        CharSequence contentTitle = context.getResources().getString(R.string.update_status);
        Intent statusIntent = new Intent(context, UpdateActivity.class);
        // FLAG_UPDATE_CURRENT below makes a later call with a new URL replace this extra on the
        // existing PendingIntent.
        statusIntent.putExtra("updateURL", updateUrl);
        lastNotificationId = UPDATE_NOTIFICATION_ID;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, UPDATE_NOTIFICATION_ID, statusIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentTitle(contentTitle);
        notificationBuilder.setContentText(contentText);
        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        // Overwrites the flags set by build, so the notification is ongoing and survives
        // clear-all.
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        new NotificationChannel(
                                context.getString(R.string.default_notification_channel_id),
                                context.getString(R.string.default_notification_channel_title),
                                NotificationManager.IMPORTANCE_DEFAULT);
                // This channel id is shared with ConnectionStatusNotifier's silent channel.
                // Android fixes a channel's sound when the channel is first created, and both
                // classes create it silent.
                channel.setSound(null,null);
                notificationManager.createNotificationChannel(channel);
            }
            // Tag "4" with id 4. cancelUpdateNotification must use the same pair to remove it.
            notificationManager.notify(String.valueOf(UPDATE_NOTIFICATION_ID), lastNotificationId, notification);
        }
    }

    public static void cancelUpdateNotification(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        lastNotificationId = UPDATE_NOTIFICATION_ID;
        try {
            if (notificationManager != null) notificationManager.cancel(String.valueOf(lastNotificationId), lastNotificationId);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every call reposts, with no check for an unchanged URL, and the previous notification is
     * replaced.
     */
    public static void showUpdate(Context context2, String url) {
        Context contextNew = MyApplication.getInstance().getBaseContext();
        if (contextNew != null) {
            context = contextNew;
        } else {
            context = context2;
        }

        context = LocaleHelper.applySavedLocale(context);

        updateUrl = url;
        showUpdateNotification();
    }
}
