// Stand-in for Firebase Cloud Messaging's service base class (Google's cloud service, which starts
// only inside a Google project): only the members the app overrides; they log to logcat.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i("FirebaseMessaging", "message from " + remoteMessage.getFrom());
    }

    public void onNewToken(String token) {
        Log.i("FirebaseMessaging", "new token");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
