package com.gardezo.taxiplex.drivers.records.helpers;

import android.util.Log;

import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.records.database.LogStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes taximeter log lines into LogStore under their order id, where the "exportLogs" command
 * picks them up. Failures are swallowed so logging never breaks the meters.
 */
public class RemoteLogger {

    private static RemoteLogger sInstance;
    public static RemoteLogger getInstance(){
        synchronized (RemoteLogger.class){
            if (sInstance == null){
                sInstance = new RemoteLogger();
            }
            return sInstance;
        }
    }

    private final LogStore logStore;

    public RemoteLogger() {
        logStore = new LogStore(MyApplication.getInstance());
    }

    public void log(String orderId, String tag, String message) {
        if (Flags.DEBUG) {
            Log.e(tag, "orderId=" + orderId + "; " + message);
        }
        try {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            logStore.addLog(orderId, time + " " + tag + ": " + message);
        } catch (Exception e) {
            if (Flags.DEBUG) {
                e.printStackTrace();
            }
        }
    }
}
