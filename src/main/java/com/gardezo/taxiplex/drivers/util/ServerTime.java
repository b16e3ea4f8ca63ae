/*
 * Derives a server-based current time in milliseconds. It adds the elapsed-since-boot time since
 * the last sync to the server timestamp received at that sync, so changes to the device wall clock
 * do not shift it. The sync point is held in fields, and its elapsed value is also persisted
 * through SecureTimePrefs.
 */
package com.gardezo.taxiplex.drivers.util;

import android.os.SystemClock;

import com.gardezo.taxiplex.drivers.Flags;

public class ServerTime {

    private static final ServerTime INSTANCE = new ServerTime();
    public static ServerTime getInstance(){
        return INSTANCE;
    }

    private void log(String text){
        // Logging is switched off for this class; only the flag is read.
        if (Flags.DEBUG){
        }
    }

    private Long mServerTimestamp = null;
    private Long mElapsedRealtimeOnSync = null;

    /**
     * Example: a sync at elapsedRealtime 5,000 with server time 1,000,000, read at elapsedRealtime
     * 8,000, returns 1,000,000 + 3,000 = 1,003,000. With nothing stored, both prefs give 0 and the
     * result equals elapsedRealtime.
     */
    public long getCurrentTime() {
        // If either field is null, both are reloaded from SecureTimePrefs; this also happens after
        // setServerTime(null).
        if (mServerTimestamp == null || mElapsedRealtimeOnSync == null){
            mServerTimestamp = SecureTimePrefs.getInstance().getPrimaryTime();
            mElapsedRealtimeOnSync = SecureTimePrefs.getInstance().getSecondaryTime();
        }
        final long result = (mServerTimestamp == null)?SystemClock.elapsedRealtime():
                (mServerTimestamp + (SystemClock.elapsedRealtime() - mElapsedRealtimeOnSync));
        log("currentTimeMillis() " + result);
        return result;
    }

    public void setServerTime(Long serverTimestamp) {
        mElapsedRealtimeOnSync = SystemClock.elapsedRealtime();
        mServerTimestamp = serverTimestamp;
        SecureTimePrefs.getInstance().setSecondaryTime(mElapsedRealtimeOnSync);
        log("initServerTime() mElapsedRealtimeOnSync=" + mElapsedRealtimeOnSync + "; mServerTimestamp=" + serverTimestamp);
    }
}
