/*
 * Keeps the connection and driver settings as plain fields and copies them to and from a private
 * SharedPreferences file. Because the class is Serializable, the whole object can be passed at
 * once. save writes every field in one apply. load builds a fresh instance from the same keys and
 * treats the presence of "UserID" as proof that anything was saved. The getters and setters hold
 * no logic, so a new field needs a matching key in both save and load, or it is silently lost
 * between runs.
 */
package com.gardezo.taxiplex.drivers.containers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gardezo.taxiplex.drivers.Flags;

import java.io.Serializable;

/**
 * The AMQP connection settings from the login reply. Passed to RabbitServiceNew as an intent extra
 * and kept in "ss_prefs", so a restarted service can connect without a new login.
 */
public class ServerSettings implements Serializable {
    private String userID;
    private String companyID;
    private String server;
    private String exchange;
    private String exchangeType;
    private String username;
    private String password;
    private String realm;
    private String query;
    private String callID;
    private String districtID;
    /**
     * Stays 0 after load when the key was never written, which is the same value as an unset
     * field.
     */
    private int gpMaxLogsCount;
    private int gpSpeedForIdle;
    private boolean receivePeakPush;
    private boolean receivePeakSms;

    /**
     * save and load both open the file through this method, so its name and private mode are set
     * in one place.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ss_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Overwrites the settings saved before.
     */
    public void save(Context context) {
        // The user id is logged only in debug builds.
        if (Flags.DEBUG) {
            Log.e("ServerSettings", "save() userID=" + userID);
        }
        // Every key is rewritten. A null string is stored as a removal, so with a null userID the
        // "UserID" key disappears and the next load returns null. apply updates the in-memory copy
        // at once and writes to disk in the background.
        getPrefs(context).edit()
                .putString("UserID", userID)
                .putString("CompanyID", companyID)
                .putString("Server", server)
                .putString("Exchange", exchange)
                .putString("ExchangeType", exchangeType)
                .putString("Username", username)
                .putString("Password", password)
                .putString("Realm", realm)
                .putString("Query", query)
                .putString("CallID", callID)
                .putString("DistrictID", districtID)
                .putInt("GPMaxLogsCount", gpMaxLogsCount)
                .putInt("GPSpeedForIdle", gpSpeedForIdle)
                .putBoolean("ReceivePeakPush", receivePeakPush)
                .putBoolean("ReceivePeakSms", receivePeakSms)
                .apply();
    }

    /**
     * Returns null when nothing was saved yet.
     */
    public static ServerSettings load(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Only "UserID" is checked; any other key that is missing falls back to the null, 0 or
        // false defaults below.
        if (!prefs.contains("UserID")) {
            return null;
        }
        ServerSettings settings = new ServerSettings();
        settings.userID = prefs.getString("UserID", null);
        settings.companyID = prefs.getString("CompanyID", null);
        settings.server = prefs.getString("Server", null);
        settings.exchange = prefs.getString("Exchange", null);
        settings.exchangeType = prefs.getString("ExchangeType", null);
        settings.username = prefs.getString("Username", null);
        settings.password = prefs.getString("Password", null);
        settings.realm = prefs.getString("Realm", null);
        settings.query = prefs.getString("Query", null);
        settings.callID = prefs.getString("CallID", null);
        settings.districtID = prefs.getString("DistrictID", null);
        // A missing int reads as 0, and a missing boolean further down reads as false. Neither
        // default comes from the server.
        settings.gpMaxLogsCount = prefs.getInt("GPMaxLogsCount", 0);
        settings.gpSpeedForIdle = prefs.getInt("GPSpeedForIdle", 0);
        settings.receivePeakPush = prefs.getBoolean("ReceivePeakPush", false);
        settings.receivePeakSms = prefs.getBoolean("ReceivePeakSms", false);
        return settings;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getCompanyID() {
        return companyID;
    }

    public void setCompanyID(String companyID) {
        this.companyID = companyID;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getCallID() {
        return callID;
    }

    public void setCallID(String callID) {
        this.callID = callID;
    }

    public String getDistrictID() {
        return districtID;
    }

    public void setDistrictID(String districtID) {
        this.districtID = districtID;
    }

    /**
     * Returns 0 when the value came from load and was never saved.
     */
    public int getGPMaxLogsCount() {
        return gpMaxLogsCount;
    }

    public void setGPMaxLogsCount(int gpMaxLogsCount) {
        this.gpMaxLogsCount = gpMaxLogsCount;
    }

    public int getGPSpeedForIdle() {
        return gpSpeedForIdle;
    }

    public void setGPSpeedForIdle(int gpSpeedForIdle) {
        this.gpSpeedForIdle = gpSpeedForIdle;
    }

    public boolean isReceivePeakPush() {
        return receivePeakPush;
    }

    public void setReceivePeakPush(boolean receivePeakPush) {
        this.receivePeakPush = receivePeakPush;
    }

    public boolean isReceivePeakSms() {
        return receivePeakSms;
    }

    public void setReceivePeakSms(boolean receivePeakSms) {
        this.receivePeakSms = receivePeakSms;
    }
}
