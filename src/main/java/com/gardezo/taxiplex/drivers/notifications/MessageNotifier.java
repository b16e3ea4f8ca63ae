/*
 * Turns incoming driver messages into a notification, a sound, an in-app broadcast or a command. A
 * message with text is queued at the head of the app's primary or secondary queue, chosen by its
 * emergency flag. Then, if MyApplication.isTimerStopped() is true, it is broadcast inside the app.
 * Otherwise, if it carries no command, it is posted as a notification. Messages with no text, or
 * with text and a command while the timer runs, go to handleCommand. The counters are static and
 * shared by all instances; the media player belongs to one instance.
 */
package com.gardezo.taxiplex.drivers.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MessageBodyActivity;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.R;
import com.gardezo.taxiplex.drivers.containers.CodedTimestamp;
import com.gardezo.taxiplex.drivers.protobuf.DriverMessageModel;
import com.gardezo.taxiplex.drivers.rabbit.RabbitServiceNew;

public class MessageNotifier {
    /**
     * Running counts appended to the notification text. Nothing in this class resets them.
     */
    public static int simpleCount = 0;
    public static int emergencyCount = 0;

    private String sender;
    private Context context;
    private MediaPlayer mediaPlayer;
    private NotificationManager notificationManager;
    private MyApplication app;


    /**
     * The sender passed here becomes the notification tag and is added to the intent extras and
     * the queued entries.
     */
    public MessageNotifier(MyApplication app, Context context, String sender) {
        this.context = context;
        this.sender = sender;
        this.app = app;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * "logout" is the only command acted on; any other is only logged in debug builds. While the
     * timer is stopped the logout is broadcast locally at once. Otherwise a preference flag marks
     * that a re-login is due.
     */
    private void handleCommand(DriverMessageModel.DriverMessage dm) {
        if (dm == null) {
            return;
        }
        if (dm.getCmd() != null && dm.getCmd().length() > 0) {
            if ("logout".equals(dm.getCmd())) {
                if (MyApplication.isTimerStopped()) {
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).sendBroadcast(new Intent("ACTION_LOGOUT"));
                } else {
                    if (Flags.DEBUG) {
                        Log.e("MessageNotification", "Got CMD=" + dm.getCmd() + "; marking for re login from background");
                    }
                    PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance().getApplicationContext()).edit().putBoolean("PREFS_SHOULD_RELOGIN_FROM_BACKGROUND", true).apply();
                }
            } else {
                if (Flags.DEBUG) {
                    Log.e("MessageNotification", "Unknown CMD=" + dm.getCmd());
                }
            }
        }
    }

    /**
     * Nulls the field so the next simple message creates a fresh player. Release errors are
     * ignored.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
            }
            mediaPlayer = null;
        }
    }

    /**
     * Routes one message to the queue and then to a broadcast, a notification or handleCommand, as
     * the checks below decide. A null message does nothing.
     */
    public void showMessage(DriverMessageModel.DriverMessage dm) {
        if (dm != null) {
            String text = dm.getMessage();
            boolean hasCmd = (dm.getCmd() != null && dm.getCmd().length() > 0);
            // Empty or null text skips the whole notification path and goes straight to
            // handleCommand.
            if (text != null && text.length() > 0) {
                boolean isEmergency = dm.getIsEmergency();
                // This id picks the channel with sound for emergencies. The same id is used for
                // the channel created below on Android O and later.
                String channelId = context.getString(isEmergency ? R.string.default_notification_channel_id_sound : R.string.default_notification_channel_id);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,channelId);
                String title = context.getResources().getString(R.string.notification_title);
                String titleText = context.getResources().getString(R.string.notification_message);
                Intent notificationIntent = new Intent(context, MessageBodyActivity.class);
                notificationIntent.putExtra("Sender", sender);
                notificationIntent.putExtra("Message", dm.getMessage());
                notificationIntent.putExtra("Type", RabbitServiceNew.MessageType.MESSAGE.toString());
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Fixed ids, 2 for emergency and 1 for simple, together with the sender as tag:
                // each sender has at most one of each kind on screen, and a new one replaces the
                // old. ConnectionStatusNotifier also uses id 2 but with a null tag, so the two
                // stay apart while sender is non-null.
                int notificationId;
                if (isEmergency) {
                    notificationId = 2;
                    notificationBuilder.setSmallIcon(R.drawable.emergency_notification);
                    notificationBuilder.setTicker(context.getResources().getString(R.string.emergency_notification));
                    notificationBuilder.setWhen(System.currentTimeMillis());

                    // Counts rise only while the timer runs, so messages delivered by broadcast do
                    // not bump them. Example: the third emergency gives the notification text
                    // followed by " 3".
                    if (!MyApplication.isTimerStopped()) {
                        emergencyCount++;
                    }
                    titleText += " " + emergencyCount;
                    notificationIntent.putExtra("ID", 2);
                    // addFirst keeps the newest entry at the head. The label joins the message's
                    // sender and this notifier's sender with a space.
                    app.secondaryOrderQueue.addFirst(new CodedTimestamp(dm.getSender() + " " + sender, dm.getMessage(), System.currentTimeMillis()));

                } else {
                    notificationId = 1;
                    notificationBuilder.setSmallIcon(R.drawable.simple_notification);
                    notificationBuilder.setTicker(context.getResources().getString(R.string.simple_notification));
                    notificationBuilder.setWhen(System.currentTimeMillis());

                    if (!MyApplication.isTimerStopped()) {
                        simpleCount++;
                    }
                    titleText += " " + simpleCount;
                    notificationIntent.putExtra("ID", 1);
                    app.primaryOrderQueue.addFirst(new CodedTimestamp(dm.getSender() + " " + sender, dm.getMessage(), System.currentTimeMillis()));
                }

                // FLAG_UPDATE_CURRENT swaps in the new extras on an existing PendingIntent with
                // the same request code, so tapping opens the latest message.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(titleText);
                notificationBuilder.setContentIntent(pendingIntent);

                // With the timer stopped, the message goes out as a broadcast limited to this
                // package, with any command as an extra. The method returns before posting or
                // calling handleCommand.
                if (MyApplication.isTimerStopped()) {
                    Intent i = new Intent("Show_emergency_message_intent");
                    i.setPackage(context.getPackageName());
                    i.putExtra("message", dm.getMessage());
                    i.putExtra("sender", dm.getSender());
                    i.putExtra("isEmergency", dm.getIsEmergency());
                    if (hasCmd) {
                        i.putExtra("cmd", dm.getCmd());
                    }
                    context.sendBroadcast(i);
                    return;
                }
                // Only messages without a command are posted. With a command the notification is
                // dropped and execution falls through to handleCommand.
                if (!hasCmd) {
                    Notification notification = notificationBuilder.build();
                    if (dm.getIsEmergency()) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                        // This overwrites the flags set by build. FLAG_INSISTENT repeats the alert
                        // sound until the user responds, and FLAG_NO_CLEAR keeps the notification
                        // through clear-all.
                        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
                    } else {
                        notification.flags = Notification.FLAG_INSISTENT;
                        // A simple message plays its own sound, and only when no player exists, so
                        // overlapping messages do not start a second playback.
                        if (mediaPlayer == null) {
                            try {
                                // MediaPlayer.create returns null on failure. start then throws,
                                // the catch below prints it, and the field stays null.
                                mediaPlayer = MediaPlayer.create(context, R.raw.notif);
                                mediaPlayer.start();
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        if (mp != null) {
                                            try {
                                                if (mp.isPlaying()) {
                                                    mp.stop();
                                                }
                                                mp.reset();
                                                mp.release();
                                            } catch (Exception e) {
                                            }
                                        }
                                        // Also clears the field. Releasing the same player a
                                        // second time throws inside releasePlayer, which ignores
                                        // it.
                                        releasePlayer();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (notificationManager != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            NotificationChannel channel =
                                    new NotificationChannel(
                                            channelId,
                                            context.getString(isEmergency ? R.string.default_notification_channel_title_sound : R.string.default_notification_channel_title),
                                            NotificationManager.IMPORTANCE_DEFAULT);
                            // An emergency goes to the channel with sound, since a channel's sound
                            // overrides the notification's. The other channel is silent; a simple
                            // message's sound comes from the MediaPlayer above.
                            if (!isEmergency) {
                                channel.setSound(null,null);
                            }
                            notificationManager.createNotificationChannel(channel);
                        }
                        // The sender is the tag, so the notifications of different senders with
                        // the same id coexist.
                        notificationManager.notify(sender, notificationId, notification);
                    }
                    return;
                }
            }
            // Reached when the text is empty, or when text and a command arrive while the timer
            // runs.
            handleCommand(dm);
        }
    }
}
