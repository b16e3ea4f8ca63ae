package com.gardezo.taxiplex.drivers.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.flags.AppFlags;

/**
 * Stores the no-GP taximeter calculations as JSON in "calc_nogp_prefs", one key per order id. The GP
 * meter uses CalculationsStorage, a separate file, because both meters key by the same order id.
 */
public class CalculationsStore {

    private static CalculationsStore sInstance;
    public static CalculationsStore getInstance(){
        synchronized (CalculationsStore.class){
            if (sInstance == null){
                sInstance = new CalculationsStore();
            }
            return sInstance;
        }
    }

    private final SharedPreferences prefs;

    public CalculationsStore() {
        prefs = MyApplication.getInstance().getSharedPreferences("calc_nogp_prefs", Context.MODE_PRIVATE);
    }

    private void log(String msg){
        if (AppFlags.enabled){
            Log.e("CalculationsStore", msg);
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
