/*
 * Single no-argument callback, onTick, for tick notifications.
 */
package com.gardezo.taxiplex.drivers.tasks;

public interface TickListener {
    void onTick();
}
