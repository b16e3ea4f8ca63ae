/*
 * Parses latitude and longitude from text, accepting a comma as the decimal separator, and marks
 * the pair valid only when both values are non-zero.
 */
package com.gardezo.taxiplex.drivers.containers;

import android.util.Log;

import com.gardezo.taxiplex.drivers.Flags;

/**
 * Описание координат
 */
public class Coordinates {
    private double latitude;
    private double longitude;
    private boolean valid;

    public Coordinates(String aLatitudeString, String aLongitudeString) {
        parseCoordinates(aLatitudeString, aLongitudeString);
    }

    /**
     * Each value is parsed on its own, and text that is not a number gives 0.0 instead of an
     * exception: "55,75" becomes 55.75 and "abc" becomes 0.0. A null argument is not caught,
     * because replace runs before the try can help.
     */
    private void parseCoordinates(String aLatitude, String aLongitude) {
        try {
            aLatitude = aLatitude.replace(",", ".");
            this.latitude = Double.parseDouble(aLatitude);
        } catch (NumberFormatException e) {
            this.latitude = 0.0d;
        }
        try {
            aLongitude = aLongitude.replace(",", ".");
            this.longitude = Double.parseDouble(aLongitude);
        } catch (NumberFormatException e2) {
            this.longitude = 0.0d;
        }
        if (Flags.DEBUG) {
            Log.e("Driver", aLatitude + " " + aLongitude);
            Log.e("Driver", this.latitude + " " + this.longitude);
        }
        // Zero also serves as the failure marker, so a real coordinate of exactly 0 on either axis
        // is reported as not valid.
        setValid(this.latitude != 0.0d && this.longitude != 0.0d);
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public boolean isValid() {
        return this.valid;
    }

    public void setValid(boolean aValid) {
        this.valid = aValid;
    }
}
