/*
 * Holds one message with an id, title, body and read state, built either from a JSON object or
 * from a Parcel so it can move between Android components. The constructor that takes a Parcel
 * must read in the order writeToParcel writes: id presence byte and value, title, body, then one
 * byte for the three-state read flag.
 */
package com.gardezo.taxiplex.drivers.objects;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class ApiMessage implements Parcelable {

    private Long id;

    private String title;

    private String body;

    private Boolean read;

    public ApiMessage() {
    }

    /**
     * A null object leaves every field null. Otherwise the opt getters supply 0, an empty string
     * or false for absent keys, so id and read are never null on this path.
     */
    public ApiMessage(JSONObject object) {
        if (object != null) {
            setId(object.optLong("ID"));
            setTitle(object.optString("Title"));
            setBody(object.optString("Body"));
            setRead(object.optBoolean("IsRead"));
        }
    }

    protected ApiMessage(Parcel in) {
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        title = in.readString();
        body = in.readString();
        byte readTmpVal = in.readByte();
        // Byte 2 restores a null read flag, 1 restores true and 0 restores false, matching the
        // last byte written by writeToParcel.
        read = readTmpVal == 2 ? null : readTmpVal != 0;
    }

    public static final Creator<ApiMessage> CREATOR = new Creator<ApiMessage>() {
        @Override
        public ApiMessage createFromParcel(Parcel in) {
            return new ApiMessage(in);
        }

        @Override
        public ApiMessage[] newArray(int size) {
            return new ApiMessage[size];
        }
    };

    public String getBody() {
        return body;
    }

    public Long getId() {
        return id;
    }

    /**
     * An unknown read state counts as read.
     */
    public boolean isRead() {
        if (read == null) {
            return true;
        }
        return read;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(title);
        dest.writeString(body);
        dest.writeByte((byte) (read == null ? 2 : read ? 1 : 0));
    }
}
