/*
 * Gson-mapped holder for a push message's title, msg and type fields, where title and msg are kept
 * as raw JSON objects.
 */
package com.gardezo.taxiplex.drivers.fcm;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class FcmMessage {

    @SerializedName("title")
    private JsonObject mTitle;

    @SerializedName("msg")
    private JsonObject mMessage;

    @SerializedName("type")
    private Long mType;

    @Override
    public String toString() {
        return "FcmMessage{" +
                "mTitle='" + (mTitle != null ? mTitle.toString() : "null") + '\'' +
                ", mMessage='" + (mMessage != null ? mMessage.toString() : "null") + '\'' +
                ", mType='" + (mType != null ? mType : "null") + '\'' +
                '}';
    }

}
