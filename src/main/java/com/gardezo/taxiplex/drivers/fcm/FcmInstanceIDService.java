/*
 * Stores each refreshed Firebase instance-ID token in default shared preferences, flagging it as
 * not yet sent; logging goes through a helper gated by the debug setting.
 */
package com.gardezo.taxiplex.drivers.fcm;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.gardezo.taxiplex.drivers.AppConfig;

public class FcmInstanceIDService extends FirebaseInstanceIdService {

    private void logDebug(String s) {
        // Logs at error level, only when debugging is on and the message is non-null.
        if (AppConfig.debugEnabled && s != null) {
            Log.e(FcmInstanceIDService.class.getSimpleName(), s);
        }
    }

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        logDebug("onTokenRefresh()");

        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        logDebug("onTokenRefresh() refreshed token " + (refreshedToken != null ? "received" : "null"));

        // A null or empty token leaves stored values unchanged.
        if ((refreshedToken != null) && (refreshedToken.length() > 0)) {

            // Save token to shared-prefs if != null.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Token and cleared sent flag are written together in one synchronous commit.
            prefs.edit().putString("fcm_token", refreshedToken).putBoolean("fcm_token_sent",false).commit();

            logDebug("onTokenRefresh() functionality disabled");
        }
    }
}
