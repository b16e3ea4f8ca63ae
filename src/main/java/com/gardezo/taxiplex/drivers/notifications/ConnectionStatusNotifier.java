/*
 * Keeps one ongoing notification that shows the driver's connection state. setStatus chooses a
 * context, records the new state and, only when it differs from the last one, calls
 * showStatusNotification. That method builds the icon, ticker, title and tap target for the state,
 * stores the state in default shared preferences under "connectionStatus", posts the notification
 * and broadcasts "Connection_status". All state lives in static fields shared across calls, so
 * setStatus has to run before showStatusNotification reads context and status.
 * cancelStatusNotification removes the notification with the same null tag and fixed id used to
 * post it.
 */
package com.gardezo.taxiplex.drivers.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.BrowseActivity;
import com.gardezo.taxiplex.drivers.LoginActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;

public class ConnectionStatusNotifier {

    /**
     * State codes passed to setStatus. The same int is written to preferences under
     * "connectionStatus", so changing a number changes what is stored.
     */
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;
    public static final int AWAY = 2;
    public static final int STATUS_INACTIVE = 3;
    /**
     * Used as the notification id, as the PendingIntent request code and as the "ID" extra handed
     * to the opened activity.
     */
    public static int NOTIFICATION_ID = 2;
    private static NotificationManager notificationManager;
    private static int lastNotificationId;
    /**
     * Last status shown. It starts at the int default 0, which equals OFFLINE, so a first
     * setStatus(OFFLINE) sees no change and posts nothing.
     */
    private static int status;
    private static Context context;
    private static Intent statusIntent;
    /**
     * Every case below sets both title and text before they are read when the notification is
     * built.
     */
    private static CharSequence title = "";
    private static CharSequence text = "";

    /**
     * Reads the static context and status that setStatus set, then builds, posts and announces the
     * matching notification.
     */
    private static void showStatusNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each of the four cases assigns a builder, and the null check further down guards the
        // posting step.
        NotificationCompat.Builder notificationBuilder = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        switch (status) {
            case OFFLINE: {
                notificationBuilder = new NotificationCompat.Builder(context,context.getString(R.string.default_notification_channel_id));
                notificationBuilder.setSmallIcon(R.drawable.taxi_off);
                notificationBuilder.setTicker(context.getResources().getString(R.string.offline_caption));
                notificationBuilder.setWhen(System.currentTimeMillis());
                title = context.getResources().getString(R.string.offline_text);
                text = "";
                // Tapping an OFFLINE notification opens LoginActivity. Tapping any other state
                // opens BrowseActivity.
                statusIntent = new Intent(context, LoginActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity and
                // drops the activities above it, instead of stacking a new copy.
                statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                editor.putInt("connectionStatus", OFFLINE);
                break;
            }
            case AWAY: {
                notificationBuilder = new NotificationCompat.Builder(context,context.getString(R.string.default_notification_channel_id));
                notificationBuilder.setSmallIcon(R.drawable.taxi_away);
                notificationBuilder.setTicker(context.getResources().getString(R.string.away_caption));
                notificationBuilder.setWhen(System.currentTimeMillis());
                title = context.getResources().getString(R.string.away_text);
                text = "";
                statusIntent = new Intent(context, BrowseActivity.class);
                statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                editor.putInt("connectionStatus", AWAY);
                break;
            }
            case ONLINE: {
                notificationBuilder = new NotificationCompat.Builder(context,context.getString(R.string.default_notification_channel_id));
                notificationBuilder.setSmallIcon(R.drawable.taxi_on);
                notificationBuilder.setTicker(context.getResources().getString(R.string.online_caption));
                notificationBuilder.setWhen(System.currentTimeMillis());
                title = context.getResources().getString(R.string.online_text);
                text = "";
                statusIntent = new Intent(context, BrowseActivity.class);
                statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                editor.putInt("connectionStatus", ONLINE);
                break;
            }
            case STATUS_INACTIVE: {
                notificationBuilder = new NotificationCompat.Builder(context,context.getString(R.string.default_notification_channel_id));
                notificationBuilder.setSmallIcon(R.drawable.taxi_off);
                // Ticker priority: if vibrationEnabled is false it uses the background-activity
                // caption; otherwise, if orderListEnabled is false, the battery-optimization
                // caption; otherwise the GPS caption.
                if (!MyApplication.getInstance().vibrationEnabled) {
                    notificationBuilder.setTicker(context.getResources().getString(R.string.background_activity_caption));
                } else if (!MyApplication.getInstance().orderListEnabled) {
                    notificationBuilder.setTicker(context.getResources().getString(R.string.battery_optimization_caption));
                } else {
                    notificationBuilder.setTicker(context.getResources().getString(R.string.gps_signal_caption));
                }
                notificationBuilder.setWhen(System.currentTimeMillis());
                // The title is always the GPS caption. The text names the first false flag in the
                // order vibrationEnabled, then orderListEnabled, and is empty when both are true.
                // Example: vibrationEnabled true and orderListEnabled false gives the
                // battery-optimization text.
                if (!MyApplication.getInstance().vibrationEnabled) {
                    title = context.getResources().getString(R.string.gps_signal_caption);
                    text = context.getResources().getString(R.string.background_activity_caption);
                } else if (MyApplication.getInstance().orderListEnabled) {
                    title = context.getResources().getString(R.string.gps_signal_caption);
                    text = "";
                } else {
                    title = context.getResources().getString(R.string.gps_signal_caption);
                    text = context.getResources().getString(R.string.battery_optimization_caption);
                }
                statusIntent = new Intent(context, BrowseActivity.class);
                statusIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                editor.putInt("connectionStatus", STATUS_INACTIVE);
                break;
            }
        }
        // apply writes asynchronously the status that the chosen case put into the editor.
        editor.apply();
        lastNotificationId = NOTIFICATION_ID;
        statusIntent.putExtra("ID", lastNotificationId);
        // The request code is the notification id, and the intent is immutable, so the tap target
        // cannot be altered by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, statusIntent, PendingIntent.FLAG_IMMUTABLE);

        if (notificationBuilder != null) {
            // Sound is wanted when the app is in the background or either MyApplication flag is
            // false. Example: foreground with both flags true gives false, so the silent channel
            // is used.
            boolean needSound = (MyApplication.inBackground || !MyApplication.getInstance().orderListEnabled || !MyApplication.getInstance().vibrationEnabled);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Two channels exist, one with sound and one silent. Android fixes a channel's
                // sound when the channel is first created, so setSound(null) here only matters on
                // that first creation.
                String channelId = needSound ? context.getString(R.string.default_notification_channel_id_sound) :
                                context.getString(R.string.default_notification_channel_id );
                String channelName = context.getString(needSound ? R.string.default_notification_channel_title_sound :
                        R.string.default_notification_channel_title);
                NotificationChannel channel =
                        new NotificationChannel(
                                channelId,
                               channelName,
                                NotificationManager.IMPORTANCE_DEFAULT);
                if(!needSound){
                    channel.setSound(null,null);
                }
                notificationManager.createNotificationChannel(channel);
                // Replaces the default channel id given to the builder's constructor with the
                // channel picked above.
                notificationBuilder.setChannelId(channelId);
            }
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
            notificationBuilder.setContentIntent(pendingIntent);
            // The expanded view shows the full text. With an empty text it has no body line.
            NotificationCompat.BigTextStyle bstyle = new NotificationCompat.BigTextStyle();
            bstyle.bigText(text);
            notificationBuilder.setStyle(bstyle);

            // DEFAULT_ALL asks for default sound, vibration and lights. On Android O and later the
            // channel's settings govern instead.
            if (needSound) {
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            }
            Notification notification = notificationBuilder.build();
            // Overwrites the flags set by build, making the notification ongoing and not removable
            // by clear-all or a swipe.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            // A null tag and a fixed id make each post replace the previous status notification
            // instead of adding another.
            notificationManager.notify(null, NOTIFICATION_ID, notification);
            Intent intent = new Intent("Connection_status");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Must cancel with the same null tag and id used in notify. Any other pair would leave the
     * status notification on screen.
     */
    public static void cancelStatusNotification(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        lastNotificationId = NOTIFICATION_ID;
        try {
            if (notificationManager != null) notificationManager.cancel(null, lastNotificationId);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The context picked first is then replaced by a wrapper of context2 with the saved locale, so
     * notification strings come from that locale.
     */
    public static void setStatus(int newStatus, Context context2) {

        Context contextNew = MyApplication.getInstance().getBaseContext();
        if (contextNew != null) {
            context = contextNew;
        } else {
            context = context2;
        }

        context = LocaleHelper.applySavedLocale(context2);

        // Only a change of status reposts. status is updated before posting, so if posting throws,
        // the exception is printed and swallowed, and repeating the same status will not retry.
        if (status != newStatus) {
            try {
                status = newStatus;
                showStatusNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
