/*
 * Holds one order's pickup and destination addresses, price, commission, and created and completed
 * values, mapped from JSON by Gson through the SerializedName keys and carried across Android
 * components as a Parcelable. The constructor that takes a Parcel and writeToParcel share one
 * fixed layout of two strings followed by four nullable numbers. Adding or reordering a field
 * means changing both in step.
 */
package com.gardezo.taxiplex.drivers.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ObjectOrder implements Parcelable {

    @SerializedName("pickupAddress")
    private String mPickupAddress;
    @SerializedName("destinationAddress")
    private String mDestinationAddress;
    /**
     * Price and commission are boxed so a JSON response without them leaves null rather than zero.
     */
    @SerializedName("price")
    private Double mPrice;
    @SerializedName("commission")
    private Double mCommission;
    @SerializedName("created")
    private Long mCreated;
    @SerializedName("completed")
    private Long mCompleted;

    public ObjectOrder() {
    }

    /**
     * Strings are read directly because Parcel strings carry null themselves, while each number is
     * preceded by a presence byte.
     */
    protected ObjectOrder(Parcel in) {
        mPickupAddress = in.readString();
        mDestinationAddress = in.readString();
        if (in.readByte() == 0) {
            mPrice = null;
        } else {
            mPrice = in.readDouble();
        }
        if (in.readByte() == 0) {
            mCommission = null;
        } else {
            mCommission = in.readDouble();
        }
        if (in.readByte() == 0) {
            mCreated = null;
        } else {
            mCreated = in.readLong();
        }
        if (in.readByte() == 0) {
            mCompleted = null;
        } else {
            mCompleted = in.readLong();
        }
    }

    public static final Creator<ObjectOrder> CREATOR = new Creator<ObjectOrder>() {
        @Override
        public ObjectOrder createFromParcel(Parcel in) {
            return new ObjectOrder(in);
        }

        @Override
        public ObjectOrder[] newArray(int size) {
            return new ObjectOrder[size];
        }
    };

    public Double getCommission() {
        return mCommission;
    }

    public Long getCompleted() {
        return mCompleted;
    }

    public Long getCreated() {
        return mCreated;
    }

    public String getDestinationAddress() {
        return mDestinationAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPickupAddress() {
        return mPickupAddress;
    }

    public Double getPrice() {
        return mPrice;
    }

    /**
     * Addresses are quoted in the output, and null numbers print as null.
     */
    @Override
    public String toString() {
        return "ObjectOrder{" +
                "mPickupAddress='" + mPickupAddress + '\'' +
                ", mDestinationAddress='" + mDestinationAddress + '\'' +
                ", mPrice=" + mPrice +
                ", mCommission=" + mCommission +
                ", mCreated=" + mCreated +
                ", mCompleted=" + mCompleted +
                '}';
    }

    /**
     * Example: price 12.5, commission null, created 1000 and completed null produce the two
     * address strings, then 1, 12.5, 0, 1, 1000, 0. The reader treats any nonzero flag as a value
     * that follows.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPickupAddress);
        dest.writeString(mDestinationAddress);
        if (mPrice == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(mPrice);
        }
        if (mCommission == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(mCommission);
        }
        if (mCreated == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(mCreated);
        }
        if (mCompleted == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeLong(mCompleted);
        }
    }
}
