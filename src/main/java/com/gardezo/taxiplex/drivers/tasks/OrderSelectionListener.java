/*
 * Callbacks for selecting or deselecting an order, each carrying a millisecond count.
 */
package com.gardezo.taxiplex.drivers.tasks;

import com.gardezo.taxiplex.drivers.containers.OrderHolder;

public interface OrderSelectionListener {
    void onOrderSelected(OrderHolder order, long millisLeft);

    void onOrderDeselected(OrderHolder order, long countDownMillis);
}
