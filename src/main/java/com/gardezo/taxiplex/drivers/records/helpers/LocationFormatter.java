package com.gardezo.taxiplex.drivers.records.helpers;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Text forms of fixes, times and durations for the taximeter logs.
 */
public class LocationFormatter {

    /**
     * For example " lat=54.687157; lon=25.279652; acc=5.0; speed=3.2; bearing=90.0; time=1500000000000; provider=gps".
     */
    public static String toLogString(Location location) {
        return " lat=" + location.getLatitude() + "; lon=" + location.getLongitude() + "; acc=" + location.getAccuracy()
                + "; speed=" + location.getSpeed() + "; bearing=" + location.getBearing() + "; time=" + location.getTime()
                + "; provider=" + location.getProvider();
    }

    /**
     * Formats epoch milliseconds with the pattern, in UTC when utc is true, else in the local zone.
     */
    public static String formatTime(long timeMillis, String pattern, boolean utc) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        if (utc) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(timeMillis));
    }

    /**
     * Milliseconds as H:mm:ss, for example 3723000 gives "1:02:03".
     */
    public static String formatDuration(long durationMillis) {
        long seconds = durationMillis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
