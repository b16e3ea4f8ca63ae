package com.gardezo.taxiplex.drivers.records.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.flags.AppFlags;

/**
 * Stores the taximeter idle speed (km/h) in "idle_speed_prefs": the server value from login and,
 * under a separate key, the last value the meters used, so a value the meters compute never turns
 * into the server value. Also keeps the maximum number of order logs.
 */
public class IdleSpeedStore {

    private static IdleSpeedStore sInstance;
    public static IdleSpeedStore getInstance(){
        synchronized (IdleSpeedStore.class){
            if (sInstance == null){
                sInstance = new IdleSpeedStore();
            }
            return sInstance;
        }
    }

    private final SharedPreferences prefs;

    public IdleSpeedStore() {
        prefs = MyApplication.getInstance().getSharedPreferences("idle_speed_prefs", Context.MODE_PRIVATE);
    }

    private void log(String msg){
        if (AppFlags.enabled){
            Log.e("IdleSpeedStore", msg);
        }
    }

    /**
     * Defaults to 5 when login has not set it.
     */
    public int getMaxOrderLogsCount() {
        return prefs.getInt("max_logs", 5);
    }

    /**
     * Returns 0 when nothing is stored.
     */
    public float getSavedSpeedForIdle() {
        return prefs.getFloat("saved_speed", 0);
    }

    /**
     * Returns 0 when the server sent none.
     */
    public float getServerSpeedForIdle() {
        return prefs.getFloat("server_speed", 0);
    }

    public void setMaxLogsCount(int count) {
        log("setMaxLogsCount() count=" + count);
        prefs.edit().putInt("max_logs", count).apply();
    }

    public void setServerSpeedForIdle(float speed) {
        log("setServerSpeedForIdle() speed=" + speed);
        prefs.edit().putFloat("server_speed", speed).apply();
    }

    public void setSpeedForIdle(float speed) {
        log("setSpeedForIdle() speed=" + speed);
        prefs.edit().putFloat("saved_speed", speed).apply();
    }
}
