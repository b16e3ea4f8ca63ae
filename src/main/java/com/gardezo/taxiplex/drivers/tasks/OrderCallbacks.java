/*
 * Callbacks for an order being accepted, declined or completed.
 */
package com.gardezo.taxiplex.drivers.tasks;

public interface OrderCallbacks {
        void onAccepted();

        void onDeclined();

        void onCompleted();
}
