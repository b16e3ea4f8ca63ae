/*
 * Holds one message for RabbitServiceNew: a routing key, AMQP properties, and a protobuf payload
 * that is a driver update, a driver message, or both, since nothing stops both being set. Callers
 * test hasDriverUpdate or hasDriverMessage to decide which payload to use.
 */
package com.gardezo.taxiplex.drivers.rabbit;

import com.gardezo.taxiplex.drivers.protobuf.DriverMessageModel;
import com.gardezo.taxiplex.drivers.protobuf.DriverUpdateMessage;
import com.rabbitmq.client.AMQP;

public class RabbitServiceNewMessage {
    private String routingKey;
    private DriverMessageModel.DriverMessage driverMessage;
    private DriverUpdateMessage.DriverUpdate driverUpdate;

    private AMQP.BasicProperties properties;

    /**
     * Starts with the key and both payloads null, so both has methods return false until a setter
     * runs; properties keep the field default of null.
     */
    public RabbitServiceNewMessage() {
        this.setRoutingKey(null);
        this.setDriverUpdate(null);
        this.setDriverMessage(null);
    }

    public DriverMessageModel.DriverMessage getDriverMessage() {
        return this.driverMessage;
    }

    public DriverUpdateMessage.DriverUpdate getDriverUpdate() {
        return this.driverUpdate;
    }

    public AMQP.BasicProperties getProperties() {
        return this.properties;
    }

    public String getRoutingKey() {
        return this.routingKey;
    }

    /**
     * True only after setDriverMessage has received a non-null value.
     */
    public boolean hasDriverMessage() {
        return (this.driverMessage != null);
    }

    public boolean hasDriverUpdate() {
        return (this.driverUpdate != null);
    }

    public void setDriverMessage(DriverMessageModel.DriverMessage driverMessage) {
        this.driverMessage = driverMessage;
    }

    public void setDriverUpdate(DriverUpdateMessage.DriverUpdate driverUpdate) {
        this.driverUpdate = driverUpdate;
    }

    public void setProperties(AMQP.BasicProperties value) {
        this.properties = value;
    }

    public void setRoutingKey(String value) {
        this.routingKey = value;
    }

    @Override
    public String toString() {
        String result;

        // driverUpdate is checked first, so when both payloads are set only the update appears in
        // the text.
        if (this.driverUpdate != null) {
            result = "RabbitServiceNewMessage: mRoutingKey=" + this.routingKey + "; mDriverUpdateMessage=" + this.driverUpdate.toString();
        } else if (this.driverMessage != null) {
            result = "RabbitServiceNewMessage: mRoutingKey=" + this.routingKey + "; mDriverUpdateMessage=" + this.driverMessage.toString();
        } else {
            result = "RabbitServiceNewMessage: mRoutingKey=" + this.routingKey + "; message=null";
        }

        // properties may still be null if setProperties was never called.
        result += "; mProperties=" + String.valueOf(this.properties);
        return result;
    }
}
