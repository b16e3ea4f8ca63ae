/*
 * Rebuilds an android.location.Location from the JsonObject that LocationSerializer writes. It
 * creates the Location with the stored provider, then sets time, coordinates, altitude, speed,
 * bearing and accuracy from m-prefixed keys.
 */
package com.gardezo.taxiplex.drivers.serialization;

import android.location.Location;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class LocationDeserializer implements JsonDeserializer<Location> {
    @Override
    public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // A non-object input throws IllegalStateException here. Each key read below must be
        // present: getAsJsonPrimitive returns null for a missing key, and the getAs call after it
        // then throws a NullPointerException.
        final JsonObject jsonObject = json.getAsJsonObject();
        final JsonPrimitive providerPrim = jsonObject.getAsJsonPrimitive("mProvider");
        final String provider = providerPrim.getAsString();
        final Location location = new Location(provider);
        location.setTime(jsonObject.getAsJsonPrimitive("mTime").getAsLong());
        // Elapsed-realtime nanos exist only from API 17, so on older releases this key is neither
        // read nor needed, matching the serializer's guard.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            location.setElapsedRealtimeNanos(jsonObject.getAsJsonPrimitive("mElapsedRealtimeNanos").getAsLong());
        }
        location.setLatitude(jsonObject.getAsJsonPrimitive("mLatitude").getAsDouble());
        location.setLongitude(jsonObject.getAsJsonPrimitive("mLongitude").getAsDouble());
        location.setAltitude(jsonObject.getAsJsonPrimitive("mAltitude").getAsDouble());
        location.setSpeed(jsonObject.getAsJsonPrimitive("mSpeed").getAsFloat());
        location.setBearing(jsonObject.getAsJsonPrimitive("mBearing").getAsFloat());
        location.setAccuracy(jsonObject.getAsJsonPrimitive("mAccuracy").getAsFloat());
        return location;
    }
}
