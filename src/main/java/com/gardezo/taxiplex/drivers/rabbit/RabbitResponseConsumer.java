/*
 * Turns each delivery from a RabbitMQ queue into a RabbitServiceNewResponseParams and passes it,
 * with the raw body, to a ResponseListener. handleDelivery reads the order fields from the AMQP
 * message headers through three typed lookups. Each lookup tries the given header name first, then
 * its lowercase form, and falls back to -1 or an empty string. The message type is chosen from the
 * content type, the params are filled, and only then is the listener called.
 */
package com.gardezo.taxiplex.drivers.rabbit;

import com.gardezo.taxiplex.drivers.Flags;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.util.Locale;

public class RabbitResponseConsumer extends DefaultConsumer {
    /**
     * Set once in the constructor; when null, deliveries are still parsed but nobody receives
     * them.
     */
    private ResponseListener listener;

    public interface ResponseListener {
        void onResponse(byte[] message, RabbitServiceNewResponseParams responseParams);
    }

    public RabbitResponseConsumer(Channel channel, ResponseListener responseListener) {
        super(channel);
        listener = responseListener;
    }

    private void logDebug(String debug) {
    }

    /**
     * Returns the header as a double, or -1 when it is absent under both spellings, cannot be
     * parsed, or the headers map is null (the NullPointerException is caught). Commas become dots
     * first, so "12,5" parses as 12.5. A value found under the exact name that fails to parse is
     * not retried under the lowercase name, because object is then non-null.
     */
    private double getDoubleHeader(final AMQP.BasicProperties properties, String header) {
        double d = -1;
        Object object = null;
        try {
            object = properties.getHeaders().get(header);
            if (object != null)
                d = Double.parseDouble(object.toString().replaceAll(",", "."));
        } catch (Exception e1) {
        }
        if (object == null) {
            try {
                object = properties.getHeaders().get(header.toLowerCase(Locale.ROOT));
                if (object != null)
                    d = Double.parseDouble(object.toString().replaceAll(",", "."));
            } catch (Exception e) {
            }
        }
        return d;
    }

    /**
     * Works like getDoubleHeader but accepts only values the client already decoded as a Number,
     * truncating through intValue (7.9 gives 7); a string such as "7" fails the cast and yields
     * -1.
     */
    private int getIntHeader(final AMQP.BasicProperties properties, String header) {
        int d = -1;
        Object object = null;
        try {
            object = properties.getHeaders().get(header);
            if (object != null)
                d = ((Number) object).intValue();
        } catch (Exception e1) {
        }
        if (object == null) {
            try {
                object = properties.getHeaders().get(header.toLowerCase(Locale.ROOT));
                if (object != null)
                    d = ((Number) object).intValue();
            } catch (Exception e) {
            }
        }
        return d;
    }

    /**
     * Any header object becomes text through toString; a missing header or a null map gives an
     * empty string, never null, so callers can chain string methods on the result.
     */
    private String getStringHeader(final AMQP.BasicProperties properties, String header) {
        String str = "";
        Object object = null;
        try {
            object = properties.getHeaders().get(header);
            if (object != null)
                str = object.toString();
        } catch (Exception e1) {
        }
        if (object == null) {
            try {
                object = properties.getHeaders().get(header.toLowerCase(Locale.ROOT));
                if (object != null)
                    str = object.toString();
            } catch (Exception e) {
            }
        }
        return str;
    }

    /**
     * Every header is looked up whatever the message type, so the listener always gets a fully
     * populated params object, with sentinels where data was absent.
     */
    @Override
    public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
        logDebug("[r] " + new String(body));
        RabbitServiceNewResponseParams params = new RabbitServiceNewResponseParams();
        String orderId = getStringHeader(properties, "OrderID");
        // orderStatus, fare, estimatedTravelTimeSec and estimatedKm keep -1 when missing. Only
        // distance, duration and hideData turn -1 back into null.
        Integer orderStatus = getIntHeader(properties, "OrderStatus");
        // Plus signs become spaces, so "Client+cancelled" turns into "Client cancelled".
        String cancelReason = getStringHeader(properties, "CancelReason").replace("+", " ");
        String updateUrl = getStringHeader(properties, "UpdateURL");
        String orderViewMsg = getStringHeader(properties, "OrderViewMsg");
        String orderListMsg = getStringHeader(properties, "OrderListMsg");
        Double fare = getDoubleHeader(properties, "Fare");
        Integer estimatedTravelTimeSec = getIntHeader(properties, "EstimatedTravelTimeSec");
        Double estimatedKm = getDoubleHeader(properties, "EstimatedKM");
        Double distance = getDoubleHeader(properties, "Distance");
        // The comparison unboxes to a double, so a header that really carries -1 is also turned
        // into null.
        if (distance == -1) {
            distance = null;
        }
        Integer duration = null;
        try {
            // The cast truncates toward zero: 93.7 becomes 93, and a missing header's -1 stays -1
            // and is nulled below.
            duration = (int) getDoubleHeader(properties, "Duration");
        } catch (Exception e) {
            if (Flags.DEBUG) {
                e.printStackTrace();
            }
        }
        if (duration != null && duration == -1) {
            duration = null;
        }
        Integer hideData = getIntHeader(properties, "HideData");
        if (hideData == -1) {
            hideData = null;
        }

        // a missing content type counts as an order
        int messageType = RabbitServiceNew.MessageType.MESSAGE.ordinal();
        // Matching is by substring, so a content type containing both markers counts as an order.
        // The stored value is the enum ordinal, which changes if the MessageType constants are
        // reordered.
        if (properties.getContentType() == null || properties.getContentType().contains("OrderDetails")) {
            messageType = RabbitServiceNew.MessageType.ORDER.ordinal();
        } else if (properties.getContentType().contains("AdminMessage")) {
            messageType = RabbitServiceNew.MessageType.ADMIN_MESSAGE.ordinal();
        }

        params.setOrderId(orderId);
        params.setOrderStatus(orderStatus);
        params.setMessageType(messageType);
        params.setUpdateUrl(updateUrl);
        params.setCancelReason(cancelReason);
        params.setOrderViewMsg(orderViewMsg);
        params.setOrderListMsg(orderListMsg);
        params.setFare(fare);
        params.setEstimatedTravelTimeSec(estimatedTravelTimeSec);
        params.setEstimatedKm(estimatedKm);
        params.setDistance(distance);
        params.setDuration(duration);
        params.setHideData(hideData);

        // The body array is handed over exactly as it was delivered, next to the parsed params.
        if (this.listener != null) {
            listener.onResponse(body, params);
        }
    }
}
