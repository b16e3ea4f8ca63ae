/*
 * Flattens an android Location into a JsonObject of primitive properties under m-prefixed keys,
 * which LocationDeserializer reads back in the same set.
 */
package com.gardezo.taxiplex.drivers.serialization;

import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LocationSerializer implements JsonSerializer<Location> {
    @Override
    public JsonElement serialize(Location src, Type typeOfSrc, JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("mProvider", src.getProvider());
        jsonObject.addProperty("mTime", src.getTime());
        // Elapsed-realtime nanos exist only from API 17, so below that the key is left out, and
        // the deserializer at that API level does not look for it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            jsonObject.addProperty("mElapsedRealtimeNanos", src.getElapsedRealtimeNanos());
        }
        jsonObject.addProperty("mLatitude", src.getLatitude());
        jsonObject.addProperty("mLongitude", src.getLongitude());
        jsonObject.addProperty("mAltitude", src.getAltitude());
        jsonObject.addProperty("mSpeed", src.getSpeed());
        jsonObject.addProperty("mBearing", src.getBearing());
        jsonObject.addProperty("mAccuracy", src.getAccuracy());
        return jsonObject;
    }
}
