package com.gardezo.taxiplex.drivers.containers;

import java.util.LinkedHashMap;

/**
 * A LinkedHashMap whose owner calls notifyChanged() after changing the held values in place.
 */
public class ObservableLinkedHashMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * No observer is registered in this app; the order screens refresh on the
     * ACTION_REFRESH_ORDERS_LIST broadcast that follows this call.
     */
    public void notifyChanged() {
    }
}
