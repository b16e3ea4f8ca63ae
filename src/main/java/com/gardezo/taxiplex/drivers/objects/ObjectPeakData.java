/*
 * Groups the hourly figures for one day, built by Gson from the day and hours JSON keys and passed
 * between Android components as a Parcelable. The parcel holds the day string, then a presence
 * byte followed by the hour list when that byte is 1.
 */
package com.gardezo.taxiplex.drivers.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ObjectPeakData implements Parcelable {

    @SerializedName("day")
    private String mDay;

    /**
     * Empty by default, but a parcel written with a null list restores null here.
     */
    @SerializedName("hours")
    private List<ObjectHour> mHours = new ArrayList<ObjectHour>();

    public ObjectPeakData() {
    }

    protected ObjectPeakData(Parcel in) {
        mDay = in.readString();
        if (in.readByte() == 0x01) {
            mHours = new ArrayList<ObjectHour>();
            // ObjectHour's class loader lets readList rebuild each hour, which in turn reads its
            // own nested orders.
            in.readList(mHours, ObjectHour.class.getClassLoader());
        } else {
            mHours = null;
        }
    }

    public static final Creator<ObjectPeakData> CREATOR = new Creator<ObjectPeakData>() {
        @Override
        public ObjectPeakData createFromParcel(Parcel in) {
            return new ObjectPeakData(in);
        }

        @Override
        public ObjectPeakData[] newArray(int size) {
            return new ObjectPeakData[size];
        }
    };

    public String getDay() {
        return mDay;
    }

    public List<ObjectHour> getHours() {
        return mHours;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ObjectPeakData{" +
                "mDay='" + mDay + '\'' +
                ", mHours=" + mHours +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDay);
        if (mHours == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(mHours);
        }
    }
}
