/*
 * Firebase messaging service that logs incoming push messages and stores refreshed device tokens
 * in the default shared preferences. A data payload is parsed into FcmMessage and logged, while a
 * notification payload only has its body logged. All logging goes through log, which stays silent
 * unless the debug flag is on.
 */
package com.gardezo.taxiplex.drivers.fcm;

import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.gardezo.taxiplex.drivers.Flags;

public class FcmService extends FirebaseMessagingService {

    private void log(String message) {
        // Null messages are skipped because Log.e rejects a null message.
        if (Flags.DEBUG && message != null){
            Log.e("FcmService", message);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        log("onMessageReceived()");
        log("onMessageReceived() from=" + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            log("onMessageReceived() message data payload:=" + remoteMessage.getData());
            // A parse failure is caught so that a malformed payload cannot crash the service, and
            // its stack trace is printed only in debug builds.
            try {
                FcmMessage fcmMessage = new Gson().fromJson(remoteMessage.getData().toString(), FcmMessage.class);
            } catch (Exception e){
                if (Flags.DEBUG) {
                    e.printStackTrace();
                }
            }

            log("onMessageReceived() functionality disabled");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            log("onMessageReceived() message notification body=" + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        log("onNewToken() refreshed token=" + token);
        // An empty token writes nothing; otherwise the token and a cleared fcm_token_sent flag are
        // saved together in one asynchronous apply.
        if (token.length() > 0) {

            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .edit()
                    .putString("fcm_token", token)
                    .putBoolean("fcm_token_sent", false)
                    .apply();

            log("onNewToken() functionality disabled");
        }
    }

}
