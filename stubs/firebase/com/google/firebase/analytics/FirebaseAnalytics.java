// Stand-in for Firebase Analytics (Google's cloud service, which starts only inside a Google
// project): only the members the app calls; each event is written to logcat and nothing is kept.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.i("FirebaseAnalytics", name + "=" + value);
    }

    public void setUserId(String id) {
        Log.i("FirebaseAnalytics", "userId=" + id);
    }
}
