/*
 * Supplies the chunk size for grouping peak data and receives the loaded result.
 */
package com.gardezo.taxiplex.drivers.tasks;

import com.gardezo.taxiplex.drivers.objects.ResponsePeakData;

public interface PeakDataListener {
    int getPeakSize();

    void onPeakDataLoaded(ResponsePeakData peakData);
}
