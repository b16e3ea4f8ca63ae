/*
 * Holds one tariff: a name, four optional prices, and night, country and minivan flags. As a
 * Parcelable it can be passed between Android components. writeToParcel writes the fields in a
 * fixed order, and the Parcel constructor, called through CREATOR, reads them back in that same
 * order. Each nullable price is preceded by a presence byte, so null survives the round trip.
 */
package com.gardezo.taxiplex.drivers.containers;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Контейнер для тарифа.
 */
public class Rate implements Parcelable {
    /**
     * Required by the Parcelable contract; the platform uses it to rebuild single Rate objects and
     * arrays from a Parcel.
     */
    public static final Creator<Rate> CREATOR = new Creator<Rate>() {
        @Override
        public Rate createFromParcel(Parcel in) {
            return new Rate(in);
        }

        @Override
        public Rate[] newArray(int size) {
            return new Rate[size];
        }
    };
    private Double idlePrice;
    private boolean isCountry;
    private boolean isMinivan;
    private boolean isNight;
    private String mName;
    private Double mPrice;
    private Double mPriceMin;
    private Double mStartPrice;

    /**
     * Reads must mirror writeToParcel exactly. The name comes first. Then price, start price, idle
     * price and minimum price each come as a flag byte, followed by a double only when the flag is
     * not 0. The three boolean bytes come last. Changing one side without the other shifts every
     * later field.
     */
    protected Rate(Parcel in) {
        mName = in.readString();
        if (in.readByte() == 0) {
            mPrice = null;
        } else {
            mPrice = in.readDouble();
        }
        if (in.readByte() == 0) {
            mStartPrice = null;
        } else {
            mStartPrice = in.readDouble();
        }
        if (in.readByte() == 0) {
            idlePrice = null;
        } else {
            idlePrice = in.readDouble();
        }
        if (in.readByte() == 0) {
            mPriceMin = null;
        } else {
            mPriceMin = in.readDouble();
        }
        // Any non-zero byte reads as true.
        this.isNight = in.readByte() != 0;
        this.isCountry = in.readByte() != 0;
        this.isMinivan = in.readByte() != 0;
    }

    /**
     * Only delegates to the setters, which store the values unchecked, so any price may be null.
     */
    public Rate(String aName, Double aPrice, Double aStartPrice, Double idlePrice, Double aPriceMin, boolean isNight, boolean aIsCountry, boolean aIsMinivan) {
        setName(aName);
        setPrice(aPrice);
        setStartPrice(aStartPrice);
        setIdlePrice(idlePrice);
        setPriceMin(aPriceMin);
        setNight(isNight);
        setCountry(aIsCountry);
        setMinivan(aIsMinivan);
    }

    public Double getIdlePrice() {
        return idlePrice;
    }

    public boolean isCountry() {
        return isCountry;
    }

    public boolean isMinivan() {
        return isMinivan;
    }

    public boolean isNight() {
        return isNight;
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return mName;
    }

    public Double getPrice() {
        return mPrice;
    }

    public Double getPriceMin() {
        return mPriceMin;
    }

    public Double getStartPrice() {
        return mStartPrice;
    }

    public void setIdlePrice(Double aIdlePrice) {
        this.idlePrice = aIdlePrice;
    }

    public void setCountry(boolean aIsCountry) {
        this.isCountry = aIsCountry;
    }

    public void setMinivan(boolean aIsMinivan) {
        this.isMinivan = aIsMinivan;
    }

    public void setNight(boolean aIsNight) {
        this.isNight = aIsNight;
    }

    public void setName(String aName) {
        this.mName = aName;
    }

    public void setPrice(Double aPrice) {
        this.mPrice = aPrice;
    }

    public void setPriceMin(Double aPriceMin) {
        this.mPriceMin = aPriceMin;
    }

    public void setStartPrice(Double aStartPrice) {
        this.mStartPrice = aStartPrice;
    }

    public String toString() {
        return "Rate{mName='" + this.mName + '\'' + ", mPrice=" + this.mPrice + ", mStartPrice=" + this.mStartPrice + ", mIdlePrice=" + this.idlePrice + ", mPriceMin=" + this.mPriceMin + ", mIsNight=" + this.isNight + ", mIsCountry=" + this.isCountry + ", mIsMinivan=" + this.isMinivan + '}';
    }

    /**
     * Writes in the order the Parcel constructor reads. A null price writes only the byte 0 and no
     * double. So a Rate with only name and price set writes the string, byte 1 and a double, three
     * 0 bytes, and then the three flag bytes.
     */
    public void writeToParcel(Parcel dest, int flags) {
        int i;
        int i2 = 1;
        dest.writeString(this.mName);
        if (this.mPrice == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.mPrice);
        }
        if (this.mStartPrice == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.mStartPrice);
        }
        if (this.idlePrice == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.idlePrice);
        }
        if (this.mPriceMin == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(this.mPriceMin);
        }
        // i is reused for the night and country flags, while i2 starts at 1 and is cleared only
        // when the minivan flag is off. Each flag is stored as a single byte, 1 or 0.
        if (this.isNight) {
            i = 1;
        } else {
            i = 0;
        }
        dest.writeByte((byte) i);
        if (this.isCountry) {
            i = 1;
        } else {
            i = 0;
        }
        dest.writeByte((byte) i);
        if (!this.isMinivan) {
            i2 = 0;
        }
        dest.writeByte((byte) i2);
    }
}
