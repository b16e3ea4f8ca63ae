/*
 * Holds one taxi-meter tariff and carries it through a Parcel: a name; nullable start,
 * idle-per-minute, idle-per-second, per-km and per-minute prices; and night, country and minivan
 * flags. The public constructor goes through the setters, so the per-second idle price is derived
 * from the per-minute one. The parcel layout is the name, then for each of the five Double fields
 * a presence byte followed by the value only when that byte is 1, then one byte per flag.
 * writeToParcel and the Parcel constructor must keep this exact order.
 */
package com.gardezo.taxiplex.drivers.taximetergp.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class TGPRideRate implements Parcelable {

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<TGPRideRate> CREATOR = new Creator<TGPRideRate>() {
        @Override
        public TGPRideRate createFromParcel(Parcel in) {
            return new TGPRideRate(in);
        }

        @Override
        public TGPRideRate[] newArray(int size) {
            return new TGPRideRate[size];
        }
    };
    private String name;
    private Double priceStart;
    private Double priceIdleMin;
    private Double priceIdleSecond;
    private Double priceKm;
    private Double priceMin;
    private boolean night;
    private boolean country;
    private boolean minivan;

    /**
     * Assigns fields directly rather than through the setters, so priceIdleSecond is restored as
     * written instead of being recomputed.
     */
    protected TGPRideRate(Parcel in) {
        name = in.readString();
        // A 0 byte marks a null Double, and no value follows it.
        if (in.readByte() == 0) {
            priceStart = null;
        } else {
            priceStart = in.readDouble();
        }
        if (in.readByte() == 0) {
            priceIdleMin = null;
        } else {
            priceIdleMin = in.readDouble();
        }
        if (in.readByte() == 0) {
            priceIdleSecond = null;
        } else {
            priceIdleSecond = in.readDouble();
        }
        if (in.readByte() == 0) {
            priceKm = null;
        } else {
            priceKm = in.readDouble();
        }
        if (in.readByte() == 0) {
            priceMin = null;
        } else {
            priceMin = in.readDouble();
        }
        night = in.readByte() != 0;
        country = in.readByte() != 0;
        minivan = in.readByte() != 0;
    }

    /**
     * Takes no per-second price; setPriceIdleMin derives it.
     */
    public TGPRideRate(String name, Double priceStart, Double priceIdleMin,
                       Double priceKm, Double priceMin, boolean night, boolean country, boolean minivan) {
        setName(name);
        setPriceStart(priceStart);
        setPriceIdleMin(priceIdleMin);
        setPriceKm(priceKm);
        setPriceMin(priceMin);
        setNight(night);
        setCountry(country);
        setMinivan(minivan);
    }

    public Double getPriceIdleSecond() {
        return priceIdleSecond;
    }

    public Double getPriceKm() {
        return priceKm;
    }

    public Double getPriceMin() {
        return priceMin;
    }

    public Double getPriceStart() {
        return priceStart;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setCountry(boolean country) {
        this.country = country;
    }

    public void setMinivan(boolean minivan) {
        this.minivan = minivan;
    }

    public void setNight(boolean night) {
        this.night = night;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPriceIdleMin(Double priceIdleMin) {
        this.priceIdleMin = priceIdleMin;
        // 3.0 per minute gives 0.05 per second. A null, zero or negative per-minute price gives
        // 0.0, so this setter never leaves the per-second price null.
        setPriceIdleSecond((priceIdleMin != null && priceIdleMin > 0.0d) ? (priceIdleMin / 60.0d) : 0.0d);
    }

    /**
     * Setting this directly can make it disagree with priceIdleMin until the next setPriceIdleMin
     * call.
     */
    public void setPriceIdleSecond(Double priceIdleSecond) {
        this.priceIdleSecond = priceIdleSecond;
    }

    public void setPriceKm(Double priceKm) {
        this.priceKm = priceKm;
    }

    public void setPriceMin(Double priceMin) {
        this.priceMin = priceMin;
    }

    public void setPriceStart(Double priceStart) {
        this.priceStart = priceStart;
    }

    /**
     * The labels use m-prefixed names that differ from the field names.
     */
    @Override
    public String toString() {
        return "TGPRideRate{" +
                "mName='" + name + '\'' +
                ", mPriceStart=" + priceStart +
                ", mPriceIdleMin=" + priceIdleMin +
                ", mPriceIdleSecond=" + priceIdleSecond +
                ", mPriceKm=" + priceKm +
                ", mPriceMin=" + priceMin +
                ", mIsNight=" + night +
                ", mIsCountry=" + country +
                ", mIsMinivan=" + minivan +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // Each nullable Double is written as a presence byte, plus the value only when present,
        // matching the reads in the Parcel constructor.
        if (priceStart == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(priceStart);
        }
        if (priceIdleMin == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(priceIdleMin);
        }
        if (priceIdleSecond == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(priceIdleSecond);
        }
        if (priceKm == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(priceKm);
        }
        if (priceMin == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeDouble(priceMin);
        }
        // Each flag takes one byte and is read back as true for any non-zero byte.
        dest.writeByte((byte) (night ? 1 : 0));
        dest.writeByte((byte) (country ? 1 : 0));
        dest.writeByte((byte) (minivan ? 1 : 0));
    }
}
