/*
 * Holds an order with optional start and end times. startTracking gives the order a profile: an
 * OrderTimer built from the start time, 1000L, the context and the order id. finish starts the
 * order's reminder at the end time.
 */
package com.gardezo.taxiplex.drivers.tasks;

import android.content.Context;

import com.gardezo.taxiplex.drivers.OrderTimer;
import com.gardezo.taxiplex.drivers.containers.OrderHolder;

public class OrderTracker {

    private OrderHolder order = null;
    private Long startTime = null;
    private Long endTime = null;

    public OrderTracker() {
    }


    public Long getEndTime() {
        return endTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setOrder(OrderHolder order) {
        this.order = order;
    }

    public void startTracking(Context ctx) {
        // Does nothing until setOrder and setStartTime have supplied non-null values; finish
        // likewise needs the order and an end time.
        if (startTime != null && order != null) {
            order.setProfile(new OrderTimer(startTime, 1000L, ctx, order.getOrderId()));
        }
    }

    public void finish() {
        if (endTime != null && order != null) {
            order.startReminder(endTime);
        }
    }
}
