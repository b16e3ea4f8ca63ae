/*
 * Persists two long values, a primary and a secondary time, in the private preferences file "stp"
 * under keys "pf" and "ps", through a lazily created singleton. ServerTime reads both and writes
 * the secondary one. Getters return 0 for a key never written.
 */
package com.gardezo.taxiplex.drivers.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gardezo.taxiplex.drivers.Flags;
import com.gardezo.taxiplex.drivers.MyApplication;

@SuppressLint("CommitPrefEdits")
public class SecureTimePrefs {

    private static SecureTimePrefs sInstance;
    public static SecureTimePrefs getInstance(){
        synchronized (SecureTimePrefs.class){
            if (sInstance == null){
                sInstance = new SecureTimePrefs();
            }
            return sInstance;
        }
    }

    private final SharedPreferences prefs;

    public SecureTimePrefs() {
        prefs = MyApplication.getInstance().getSharedPreferences("stp", Context.MODE_PRIVATE);
    }

    private void log(String msg){
        if (Flags.DEBUG){
            Log.e("SecureTimePrefs", msg);
        }
    }
    
    public long getPrimaryTime() {
        log("getF() value=" + prefs.getLong("pf", 0));
        return prefs.getLong("pf", 0);
    }
    public long getSecondaryTime() {
        log("getS() value=" + prefs.getLong("ps", 0));
        return prefs.getLong("ps", 0);
    }
    public void setPrimaryTime(long value) {
        log("setF() value=" + value);
        // commit() writes synchronously and blocks the caller until the value is saved; the
        // class-level SuppressLint covers this use.
        prefs.edit().putLong("pf", value).commit();
    }
    public void setSecondaryTime(long value) {
        log("setS() value=" + value);
        prefs.edit().putLong("ps", value).commit();
    }
}
