/*
 * Callback receiving the scrolled view plus its new and previous scroll offsets.
 */
package com.gardezo.taxiplex.drivers.extensions;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView,
                                        int x, int y, int oldX, int oldY);
}
