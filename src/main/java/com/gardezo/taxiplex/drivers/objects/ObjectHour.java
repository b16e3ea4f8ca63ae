/*
 * Describes one hour's figures, namely its hour number, opd and peak values and the orders inside
 * it, mapped from JSON keys by Gson and passed between Android components as a Parcelable. The
 * constructor that takes a Parcel must read exactly what writeToParcel writes, in the same order.
 * Each field is preceded by a presence byte, 1 when a value follows and 0 for null, so nulls
 * survive the round trip.
 */
package com.gardezo.taxiplex.drivers.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ObjectHour implements Parcelable {


    @SerializedName("hour")
    private Integer mHour;

    @SerializedName("opd")
    private Double mOpd;

    @SerializedName("peak")
    private Double mPeak;

    /**
     * Starts as an empty list, but a parcel written with a null list restores it as null, so
     * callers of getOrders should allow for both.
     */
    @SerializedName("orders")
    private List<ObjectOrder> mOrders = new ArrayList<ObjectOrder>();

    public ObjectHour() {
    }

    protected ObjectHour(Parcel in) {
        if (in.readByte() == 0) {
            mHour = null;
        } else {
            mHour = in.readInt();
        }
        if (in.readByte() == 0) {
            mOpd = null;
        } else {
            mOpd = in.readDouble();
        }
        if (in.readByte() == 0) {
            mPeak = null;
        } else {
            mPeak = in.readDouble();
        }
        // The list is read with ObjectOrder's class loader so the nested Parcelable orders can be
        // recreated.
        if (in.readByte() == 0x01) {
            mOrders = new ArrayList<ObjectOrder>();
            in.readList(mOrders, ObjectOrder.class.getClassLoader());
        } else {
            mOrders = null;
        }
    }

    public static final Creator<ObjectHour> CREATOR = new Creator<ObjectHour>() {
        @Override
        public ObjectHour createFromParcel(Parcel in) {
            return new ObjectHour(in);
        }

        @Override
        public ObjectHour[] newArray(int size) {
            return new ObjectHour[size];
        }
    };

    public Integer getHour() {
        return mHour;
    }

    public Double getOpd() {
        return mOpd;
    }

    public List<ObjectOrder> getOrders() {
        return mOrders;
    }

    public Double getPeak() {
        return mPeak;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "ObjectHour{" +
                "mHour=" + mHour +
                ", mOpd=" + mOpd +
                ", mPeak=" + mPeak +
                ", mOrders=" + mOrders +
                '}';
    }

    /**
     * Example: hour 9, opd null, peak 1.5 and a null orders list write 1, 9, 0, 1, 1.5, 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mHour == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(mHour);
        }
        if (mOpd == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(mOpd);
        }
        if (mPeak == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(mPeak);
        }
        if (mOrders == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(mOrders);
        }
    }
}
