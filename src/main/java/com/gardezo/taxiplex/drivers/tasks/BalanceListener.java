/*
 * Callbacks for balance loading: a start notice, then the loaded value, which may be null.
 */
package com.gardezo.taxiplex.drivers.tasks;

public interface BalanceListener {
    void onLoadStarted();

    void onBalanceLoaded(Double balance);
}
