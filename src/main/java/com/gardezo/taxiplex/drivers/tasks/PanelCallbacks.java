/*
 * Callbacks to attach a LinearLayout panel and to request a refresh.
 */
package com.gardezo.taxiplex.drivers.tasks;

import android.widget.LinearLayout;

public interface PanelCallbacks {
    void attachPanel(LinearLayout panel);

    void refresh();
}
