/*
 * Wraps a list of per-day peak data with two further collections, a list of range labels and a map
 * from each label to its day data, and carries all three across Android components as a
 * Parcelable. The constructor that takes a Parcel reads in the order writeToParcel writes: a
 * presence byte and the day list, then a presence byte and the label list, then an entry count.
 * Each entry follows as its key, a presence byte and its list.
 */
package com.gardezo.taxiplex.drivers.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResponsePeakData implements Parcelable {

    private List<ObjectPeakData> mPeakData = new ArrayList<ObjectPeakData>();
    /**
     * Marked transient, so field-based serializers that honour the modifier skip these two, yet
     * the parcel format still carries them; they start empty and change only through the setters
     * or a parcel.
     */
    private transient ArrayList<String> mPeakHoursRanges = new ArrayList<>();
    private transient HashMap<String, ArrayList<ObjectPeakData>> mPeakHoursRangesData = new HashMap<>();


    public ResponsePeakData() {
    }

    protected ResponsePeakData(Parcel in) {
        if (in.readByte() == 0x01) {
            mPeakData = new ArrayList<ObjectPeakData>();
            in.readList(mPeakData, ObjectPeakData.class.getClassLoader());
        } else {
            mPeakData = null;
        }
        if (in.readByte() == 0x01) {
            mPeakHoursRanges = new ArrayList<String>();
            in.readList(mPeakHoursRanges, String.class.getClassLoader());
        } else {
            mPeakHoursRanges = null;
        }

        // The map is created here even when the count is zero, so getPeakHoursRangesData does not
        // return null right after unparcelling.
        mPeakHoursRangesData = new HashMap<>();

        int i, size = in.readInt();
        for (i = 0; i < size; ++i) {
            String key = in.readString();

            // A list is allocated before the flag is read, and flag 0 replaces it with null so
            // that a null value is kept under its key.
            ArrayList<ObjectPeakData> value = new ArrayList<>();

            if (in.readByte() == 0x01) {

                in.readList(value, ObjectPeakData.class.getClassLoader());

            } else {
                value = null;
            }

            mPeakHoursRangesData.put(key, value);
        }

    }

    public static final Creator<ResponsePeakData> CREATOR = new Creator<ResponsePeakData>() {
        @Override
        public ResponsePeakData createFromParcel(Parcel in) {
            return new ResponsePeakData(in);
        }

        @Override
        public ResponsePeakData[] newArray(int size) {
            return new ResponsePeakData[size];
        }
    };

    public List<ObjectPeakData> getPeakData() {
        return mPeakData;
    }


    public ArrayList<String> getPeakHoursRanges() {
        return mPeakHoursRanges;
    }

    public HashMap<String, ArrayList<ObjectPeakData>> getPeakHoursRangesData() {
        return mPeakHoursRangesData;
    }

    public void setPeakData(List<ObjectPeakData> mPeakData) {
        this.mPeakData = mPeakData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setPeakHoursRanges(ArrayList<String> mPeakHoursRanges) {
        this.mPeakHoursRanges = mPeakHoursRanges;
    }

    public void setPeakHoursRangesData(HashMap<String, ArrayList<ObjectPeakData>> mPeakHoursRangesData) {
        this.mPeakHoursRangesData = mPeakHoursRangesData;
    }

    @Override
    public String toString() {
        return "ResponsePeakData{" +
                "mPeakData=" + mPeakData +
                ", mPeakHoursRanges=" + mPeakHoursRanges +
                ", mPeakHoursRangesData=" + mPeakHoursRangesData +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mPeakData == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(mPeakData);
        }
        if (mPeakHoursRanges == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeList(mPeakHoursRanges);
        }

        // Entries go out in HashMap iteration order, which the reader does not depend on since it
        // puts each key back by name. Example: {"7-9": [day], "late": null} writes 2, "7-9", 1,
        // the list, "late", 0.
        dest.writeInt(mPeakHoursRangesData.size());
        for (Map.Entry<String, ArrayList<ObjectPeakData>> entry : mPeakHoursRangesData.entrySet()) {
            dest.writeString(entry.getKey());
            if (entry.getValue() == null) {
                dest.writeByte((byte) (0));
            } else {
                dest.writeByte((byte) (1));
                dest.writeList(entry.getValue());
            }
        }
    }

}
