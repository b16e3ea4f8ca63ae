/*
 * Caches per-order values in the private SharedPreferences file "oi_prefs": server distance and
 * duration, estimated km and travel time, fare, a hide-data flag, and list and view messages. Each
 * value's key is a short prefix plus the order id. Getters return null when the id is null or
 * empty or the key is absent, and every setter returns early on such an id. Doubles are stored as
 * their raw long bit pattern because SharedPreferences has no double type. Writes use apply(), so
 * they reach disk asynchronously while later reads in this process already see them.
 */
package com.gardezo.taxiplex.drivers.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gardezo.taxiplex.drivers.MyApplication;
import com.gardezo.taxiplex.drivers.flags.AppFlags;

public class OrderInfoPrefs {

    /**
     * Created lazily under the class lock. The constructor is public, but every instance opens the
     * same file, so extra instances share one set of data.
     */
    private static OrderInfoPrefs sInstance;
    public static OrderInfoPrefs getInstance(){
        synchronized (OrderInfoPrefs.class){
            if (sInstance == null){
                sInstance = new OrderInfoPrefs();
            }
            return sInstance;
        }
    }

    private final SharedPreferences prefs;

    public OrderInfoPrefs() {
        // MyApplication.getInstance() must already return the application when the first instance
        // is built, since the file is opened here.
        prefs = MyApplication.getInstance().getSharedPreferences("oi_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Output goes to Log.e under tag "PrefsOrderInfo" only while AppFlags.enabled is set.
     */
    private void log(String msg){
        if (AppFlags.enabled){
            Log.e("PrefsOrderInfo", msg);
        }
    }

    /**
     * Removes every key of every order in the file, not just one order's entries.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }

    public Double getOrderDistanceByServer(final String orderId) {
        if (orderId == null || orderId.length() == 0) return null;
        if (!prefs.contains("odistbs_" + orderId)) return null;
        // The long holds the double's bits: 12.5 stored through doubleToRawLongBits decodes back
        // to exactly 12.5. A decoded -1.0 is treated as absent and yields null.
        double distByServer = Double.longBitsToDouble(prefs.getLong("odistbs_" + orderId, -1));
        if (distByServer != -1) {
            log( "getOrderDistanceByServer() orderId=" + orderId + "; distanceByServer=" + distByServer);
            return distByServer;
        }
        return null;
    }

    public Integer getOrderDurationByServer(final String orderId) {
        if (orderId == null || orderId.length() == 0) return null;
        if (!prefs.contains("odurbs_" + orderId)) return null;
        // A stored -1 is reported as null, the same as a missing key.
        int durByServer = prefs.getInt("odurbs_" + orderId, -1);
        if (durByServer != -1) {
            log("getOrderDurationByServer() orderId=" + orderId + "; durationByServer=" + durByServer);
            return durByServer;
        }
        return null;
    }

    /**
     * Unlike the server distance getter, any stored value including -1.0 is returned; the -1
     * default only applies to an absent key, which contains() has already ruled out.
     */
    public Double getOrderEstimatedKm(final String orderId) {
        if (orderId == null || orderId.length() == 0) return null;
        if (!prefs.contains("oekm_" + orderId)) return null;
        log( "getOrderEstimatedKmForOrder() orderId=" + orderId + "; estimated km=" +
                Double.longBitsToDouble(prefs.getLong("oekm_" + orderId, -1)));
        return Double.longBitsToDouble(prefs.getLong("oekm_" + orderId, -1));
    }

    /**
     * Any stored int is returned as is, including -1, unlike the server duration getter.
     */
    public Integer getOrderEstimatedTravelTimeSec(final String orderId) {
        if (orderId == null || orderId.length() == 0) return null;
        if (!prefs.contains("oetts_" + orderId)) return null;
        log( "getOrderEstimatedTravelTimeSecForOrder() orderId=" + orderId + "; estimated travel time sec=" +
                prefs.getInt("oetts_" + orderId, -1));
        return prefs.getInt("oetts_" + orderId, -1);
    }

    public Double getOrderFare(final String orderId) {
        if (orderId == null || orderId.length() == 0) return null;
        if (!prefs.contains("of_" + orderId)) return null;
        // The try block turns an exception from reading the key, such as a ClassCastException when
        // the key holds a non-long, into a null result.
        try {
            log( "getOrderFareForOrder() orderId=" + orderId + "; order fare=" +
                    Double.longBitsToDouble(prefs.getLong("of_" + orderId, -1)));
            return Double.longBitsToDouble(prefs.getLong("of_" + orderId, -1));
        } catch (Exception e) {
        }
        return null;
    }

    public Integer getOrderHideData(final String orderId) {
        if (orderId == null || orderId.length() == 0) return null;
        if (!prefs.contains("odh_" + orderId)) return null;
        // As with the server duration, a stored -1 reads back as null.
        int orderHideData = prefs.getInt("odh_" + orderId, -1);
        if (orderHideData != -1) {
            log("getOrderHideData() orderId=" + orderId + "; hideData=" + orderHideData);
            return orderHideData;
        }
        return null;
    }

    /**
     * Strings come back as stored; the message setters never store an empty string.
     */
    public String getOrderListMsg(final String orderId) {
        if (orderId == null || orderId.length() == 0) return null;
        if (!prefs.contains("olm_" + orderId)) return null;
        log( "getOrderListMsgForOrder() orderId=" + orderId + "; list msg=" +
                prefs.getString("olm_" + orderId, null));
        return prefs.getString("olm_" + orderId, null);
    }

    public String getOrderViewMsg(final String orderId) {
        if (orderId == null || orderId.length() == 0) return null;
        if (!prefs.contains("ovm_" + orderId)) return null;
        log( "getOrderViewMsgForOrder() orderId=" + orderId + "; view msg=" +
                prefs.getString("ovm_" + orderId, null));
        return prefs.getString("ovm_" + orderId, null);
    }

    /**
     * Each remover is a no-op when the key is absent and leaves the order's other values alone.
     */
    public void removeOrderDistanceByServer(final String orderId) {
        if (orderId == null || orderId.length() == 0) return;
        log( "removeOrderDistanceByServer() orderId=" + orderId);
        prefs.edit().remove("odistbs_" + orderId).apply();
    }

    public void removeOrderDurationByServer(final String orderId) {
        if (orderId == null || orderId.length() == 0) return;
        log( "removeOrderDurationByServer() orderId=" + orderId);
        prefs.edit().remove("odurbs_" + orderId).apply();
    }

    public void removeOrderEstimatedKm(final String orderId) {
        if (orderId == null || orderId.length() == 0) return;
        log( "removeOrderEstimatedKm() orderId=" + orderId);
        prefs.edit().remove("oekm_" + orderId).apply();
    }

    public void removeOrderEstimatedTravelTimeSec(final String orderId) {
        if (orderId == null || orderId.length() == 0) return;
        log("removeOrderEstimatedTravelTimeSecForOrder() orderId=" + orderId);
        prefs.edit().remove("oetts_" + orderId).apply();
    }

    public void removeOrderFare(final String orderId) {
        if (orderId == null || orderId.length() == 0) return;
        log( "removeOrderFareForOrder() orderId=" + orderId);
        prefs.edit().remove("of_" + orderId).apply();
    }

    public void removeOrderListMsg(final String orderId) {
        if (orderId == null || orderId.length() == 0) return;
        log( "removeOrderListMsgForOrder() orderId=" + orderId);
        prefs.edit().remove("olm_" + orderId).apply();
    }

    public void removeOrderViewMsg(final String orderId) {
        if (orderId == null || orderId.length() == 0) return;
        log( "removeOrderViewMsgForOrder() orderId=" + orderId);
        prefs.edit().remove("ovm_" + orderId).apply();
    }

    /**
     * A null distance removes the key, so null round-trips as a missing value. Negative distances
     * are stored, unlike in setOrderEstimatedKm.
     */
    public void setOrderDistanceByServer(final String orderId, final Double distanceByServer) {
        if (orderId == null || orderId.length() == 0) return;
        log( "setOrderDistanceByServer() orderId=" + orderId + "; distanceByServer=" + distanceByServer);
        if (distanceByServer == null) {
            prefs.edit().remove("odistbs_" + orderId).apply();
        } else {
            prefs.edit().putLong("odistbs_" + orderId, Double.doubleToRawLongBits(distanceByServer)).apply();
        }
    }

    public void setOrderDurationByServer(final String orderId, final Integer durationByServer) {
        if (orderId == null || orderId.length() == 0) return;
        log( "setOrderDurationByServer() orderId=" + orderId + "; durationByServer=" + durationByServer);
        if (durationByServer == null) {
            prefs.edit().remove("odurbs_" + orderId).apply();
        } else {
            prefs.edit().putInt("odurbs_" + orderId, durationByServer).apply();
        }
    }

    /**
     * A null or negative km returns without clearing anything, so an earlier stored value stays;
     * for example, -3.0 is silently ignored.
     */
    public void setOrderEstimatedKm(final String orderId, final Double estimatedKm) {
        if (estimatedKm == null || estimatedKm < 0 || orderId == null || orderId.length() == 0) return;
        try {
            log( "setOrderEstimatedKmForOrder() orderId=" + orderId + "; estimatedKm=" + estimatedKm);
            prefs.edit().putLong("oekm_" + orderId, Double.doubleToRawLongBits(estimatedKm)).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Null or negative travel times are ignored in the same way and leave any earlier value in
     * place.
     */
    public void setOrderEstimatedTravelTimeSec(final String orderId, final Integer estimatedTravelTimeSec) {
        if (estimatedTravelTimeSec == null || estimatedTravelTimeSec < 0 || orderId == null ||
                orderId.length() == 0) return;
        try {
            log("setOrderEstimatedTravelTimeSecForOrder() orderId=" + orderId +
                    "; estimatedTravelTimeSec=" + estimatedTravelTimeSec);
            prefs.edit().putInt("oetts_" + orderId, estimatedTravelTimeSec).apply();
        } catch (Exception e) {
        }
    }

    /**
     * A negative or null fare is ignored. The try swallows any exception from logging or writing,
     * so a failed write goes unnoticed.
     */
    public void setOrderFare(final String orderId, final Double orderFare) {
        if (orderFare == null || orderFare < 0 || orderId == null || orderId.length() == 0) return;
        try {
            log( "setOrderFareForOrder() orderId=" + orderId + "; orderFare=" + orderFare);
            prefs.edit().putLong("of_" + orderId, Double.doubleToRawLongBits(orderFare)).apply();
        } catch (Exception e) {
        }
    }

    /**
     * A null value removes the key. Any int is stored, including -1, although -1 then reads back
     * as null.
     */
    public void setOrderHideData(final String orderId, final Integer orderHideData) {
        if (orderId == null || orderId.length() == 0) return;
        log("setOrderHideData() orderId=" + orderId + "; hideData=" + orderHideData);
        if (orderHideData == null) {
            prefs.edit().remove("odh_" + orderId).apply();
        } else {
            prefs.edit().putInt("odh_" + orderId, orderHideData).apply();
        }
    }

    /**
     * A null or empty message is ignored and leaves an earlier message stored; removeOrderListMsg
     * is the way to clear it.
     */
    public void setOrderListMsg(final String orderId, final String orderListMsg) {
        if (orderListMsg == null || orderListMsg.length() == 0 || orderId == null || orderId.length() == 0) return;
        try {
            log( "setOrderListMsgForOrder() orderId=" + orderId + "; orderListMsg=" + orderListMsg);
            prefs.edit().putString("olm_" + orderId, orderListMsg).apply();
        } catch (Exception e) {
        }
    }

    /**
     * A null or empty message is ignored here too; clearing goes through removeOrderViewMsg.
     */
    public void setOrderViewMsg(final String orderId, final String orderViewMsg) {
        if (orderViewMsg == null || orderViewMsg.length() == 0 || orderId == null || orderId.length() == 0) return;
        try {
            log( "setOrderViewMsgForOrder() orderId=" + orderId + "; orderViewMsg=" + orderViewMsg);
            prefs.edit().putString("ovm_" + orderId, orderViewMsg).apply();
        } catch (Exception e) {
        }
    }
}
