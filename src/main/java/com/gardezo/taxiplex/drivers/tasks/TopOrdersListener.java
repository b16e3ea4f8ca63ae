/*
 * Receives the top-ranked order ids; the array or its slots may be null.
 */
package com.gardezo.taxiplex.drivers.tasks;

public interface TopOrdersListener {
    void onTopOrders(String[] ids);
}
