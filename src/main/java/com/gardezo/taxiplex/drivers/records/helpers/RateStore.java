/*
 * Keeps one Rate per order in a private SharedPreferences file, stored as Gson JSON with the order
 * id as key. Access goes through a lazily created process-wide instance. Each read parses the
 * stored JSON again. Every method that takes an order id ignores a null or empty one.
 */
package com.gardezo.taxiplex.drivers.records.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.containers.Rate;
import com.gardezo.taxiplex.drivers.flags.AppFlags;
import com.google.gson.Gson;

/**
 * Stores the rate of each order as JSON in "rate_prefs", one key per order id.
 */
public class RateStore {

    private static RateStore sInstance;
    /**
     * Locking on the class means only one instance is created even when the first callers race.
     */
    public static RateStore getInstance(){
        synchronized (RateStore.class){
            if (sInstance == null){
                sInstance = new RateStore();
            }
            return sInstance;
        }
    }

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public RateStore() {
        prefs = MyApplication.getInstance().getSharedPreferences("rate_prefs", Context.MODE_PRIVATE);
    }

    private void log(String msg){
        if (AppFlags.enabled){
            Log.e("RateStore", msg);
        }
    }

    /**
     * Removes the stored rate of every order at once.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * Returns null when no rate is stored for the order id.
     */
    public Rate getRate(final String orderId) {
        if (orderId == null || orderId.length() == 0) return null;
        String json = prefs.getString(orderId, null);
        log("getRate() orderId=" + orderId + "; rate=" + json);
        // A new Rate is parsed on each call, so changes made to the returned object are not stored
        // until saveRate is called.
        return json == null ? null : gson.fromJson(json, Rate.class);
    }

    public void removeRate(final String orderId) {
        if (orderId == null || orderId.length() == 0) return;
        log("removeRate() orderId=" + orderId);
        prefs.edit().remove(orderId).apply();
    }

    public void saveRate(final Rate rate, final String orderId) {
        // A null rate is ignored, so a stored rate can only be removed through removeRate.
        if (rate == null || orderId == null || orderId.length() == 0) return;
        log("saveRate() orderId=" + orderId + "; rate=" + rate);
        // Replaces any rate already stored under the id; apply writes to disk in the background.
        prefs.edit().putString(orderId, gson.toJson(rate)).apply();
    }
}
