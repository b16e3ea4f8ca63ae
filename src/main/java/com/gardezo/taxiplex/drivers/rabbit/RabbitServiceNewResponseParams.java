/*
 * Carries the fields parsed from one RabbitMQ response so they can pass between Android components
 * as a Parcelable. writeToParcel and the Parcel constructor form a matched pair. Each boxed number
 * is written as a presence byte, 0 for null and 1 for set, followed by its value only when set.
 * Strings are written directly, because writeString accepts null. Both methods must list the
 * fields in exactly the same order, or every field after the first mismatch is read from the wrong
 * bytes.
 */
package com.gardezo.taxiplex.drivers.rabbit;

import android.os.Parcel;
import android.os.Parcelable;

public class RabbitServiceNewResponseParams implements Parcelable {
    /**
     * RabbitResponseConsumer stores a RabbitServiceNew.MessageType ordinal here, not the enum
     * constant itself.
     */
    private Integer messageType;
    private Integer orderStatus;
    private String orderId;
    private String cancelReason;
    private String updateUrl;
    private String orderViewMsg;
    private String orderListMsg;
    private Double fare;
    private Integer estimatedTravelTimeSec;
    private Double estimatedKm;
    private Double distance;
    private Integer duration;
    private Integer hideData;

    public RabbitServiceNewResponseParams() {
    }

    /**
     * Reads fields in the order writeToParcel wrote them. Any non-zero presence byte counts as
     * set, so only 0 restores null; a fare written as byte 1 followed by 12.5 reads back as 12.5.
     */
    protected RabbitServiceNewResponseParams(Parcel in) {
        if (in.readByte() == 0) {
            messageType = null;
        } else {
            messageType = in.readInt();
        }
        if (in.readByte() == 0) {
            orderStatus = null;
        } else {
            orderStatus = in.readInt();
        }
        // Strings need no presence byte, because readString returns null for a string that was
        // written as null.
        orderId = in.readString();
        cancelReason = in.readString();
        updateUrl = in.readString();
        orderViewMsg = in.readString();
        orderListMsg = in.readString();
        if (in.readByte() == 0) {
            fare = null;
        } else {
            fare = in.readDouble();
        }
        if (in.readByte() == 0) {
            estimatedTravelTimeSec = null;
        } else {
            estimatedTravelTimeSec = in.readInt();
        }
        if (in.readByte() == 0) {
            estimatedKm = null;
        } else {
            estimatedKm = in.readDouble();
        }
        if (in.readByte() == 0) {
            distance = null;
        } else {
            distance = in.readDouble();
        }
        if (in.readByte() == 0) {
            duration = null;
        } else {
            duration = in.readInt();
        }
        if (in.readByte() == 0) {
            hideData = null;
        } else {
            hideData = in.readInt();
        }
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays from a Parcel; createFromParcel only
     * delegates to the protected constructor.
     */
    public static final Creator<RabbitServiceNewResponseParams> CREATOR = new Creator<RabbitServiceNewResponseParams>() {
        @Override
        public RabbitServiceNewResponseParams createFromParcel(Parcel in) {
            return new RabbitServiceNewResponseParams(in);
        }

        @Override
        public RabbitServiceNewResponseParams[] newArray(int size) {
            return new RabbitServiceNewResponseParams[size];
        }
    };

    public String getCancelReason() {
        return cancelReason;
    }

    /**
     * When filled by RabbitResponseConsumer, a missing Distance header shows up here as null
     * rather than -1.
     */
    public Double getDistance() {
        return distance;
    }

    public Integer getDuration() {
        return duration;
    }

    public Double getEstimatedKm() {
        return estimatedKm;
    }

    /**
     * 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getEstimatedTravelTimeSec() {
        return estimatedTravelTimeSec;
    }

    public Double getFare() {
        return fare;
    }

    public Integer getHideData() {
        return hideData;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderListMsg() {
        return orderListMsg;
    }

    /**
     * When filled by RabbitResponseConsumer, a missing OrderStatus header shows up as -1, not
     * null.
     */
    public Integer getOrderStatus() {
        return orderStatus;
    }

    public String getOrderViewMsg() {
        return orderViewMsg;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setCancelReason(String _reason) {
        cancelReason = _reason;
    }

    public void setDistance(Double _distance) {
        distance = _distance;
    }

    public void setDuration(Integer _duration) {
        duration = _duration;
    }

    public void setEstimatedKm(Double km) {
        estimatedKm = km;
    }

    public void setEstimatedTravelTimeSec(Integer estimatedTime) {
        estimatedTravelTimeSec = estimatedTime;
    }

    public void setFare(Double _fare) {
        fare = _fare;
    }

    public void setHideData(Integer _hidedata) {
        hideData = _hidedata;
    }

    public void setOrderId(String _orderid) {
        orderId = _orderid;
    }

    public void setOrderListMsg(String _msg) {
        orderListMsg = _msg;
    }

    public void setOrderStatus(Integer _orderstatus) {
        orderStatus = _orderstatus;
    }

    public void setOrderViewMsg(String _msg) {
        orderViewMsg = _msg;
    }

    public void setMessageType(Integer _msgtype) {
        messageType = _msgtype;
    }

    public void setUpdateUrl(String _updateurl) {
        updateUrl = _updateurl;
    }

    /**
     * Example: a null fare writes one 0 byte and nothing else, while a fare of 3.5 writes a 1 byte
     * and then the double; the constructor needs that byte to know whether a value follows. flags
     * is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (messageType == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(messageType);
        }
        if (orderStatus == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(orderStatus);
        }
        // The five strings sit between orderStatus and fare in both methods; moving one here means
        // moving it in the constructor as well.
        dest.writeString(orderId);
        dest.writeString(cancelReason);
        dest.writeString(updateUrl);
        dest.writeString(orderViewMsg);
        dest.writeString(orderListMsg);
        if (fare == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(fare);
        }
        if (estimatedTravelTimeSec == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(estimatedTravelTimeSec);
        }
        if (estimatedKm == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(estimatedKm);
        }
        if (distance == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeDouble(distance);
        }
        if (duration == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(duration);
        }
        if (hideData == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(hideData);
        }
    }
}
