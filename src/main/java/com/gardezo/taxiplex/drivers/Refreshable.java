/*
 * A single-method contract for objects that can be asked to refresh.
 */
package com.gardezo.taxiplex.drivers;

interface Refreshable {
    public void refresh();
}
