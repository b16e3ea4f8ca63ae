package com.gardezo.taxiplex.drivers.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.flags.AppFlags;

/**
 * Stores the GP taximeter calculations as JSON in "calc_gp_prefs", one key per order id. The no-GP
 * meter uses CalculationsStore, a separate file, because both meters key by the same order id.
 */
public class CalculationsStorage {

    private static CalculationsStorage sInstance;
    public static CalculationsStorage getInstance(){
        synchronized (CalculationsStorage.class){
            if (sInstance == null){
                sInstance = new CalculationsStorage();
            }
            return sInstance;
        }
    }

    private final SharedPreferences prefs;

    public CalculationsStorage() {
        this("calc_gp_prefs");
    }

    protected CalculationsStorage(String fileName) {
        prefs = MyApplication.getInstance().getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    private void log(String msg){
        if (AppFlags.enabled){
            Log.e(getClass().getSimpleName(), msg);
        }
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * Returns null when nothing is stored for the order id.
     */
    public String get(final String orderId) {
        if (orderId == null || orderId.length() == 0) return null;
        return prefs.getString(orderId, null);
    }

    public void save(final String orderId, final String json) {
        if (orderId == null || orderId.length() == 0) return;
        log("save() orderId=" + orderId);
        prefs.edit().putString(orderId, json).apply();
    }
}
