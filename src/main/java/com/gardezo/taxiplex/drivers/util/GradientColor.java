/*
 * Blends each ARGB channel linearly from opaque white toward a fixed yellow end colour, according
 * to a fraction.
 */
package com.gardezo.taxiplex.drivers.util;

import android.graphics.Color;

public class GradientColor {
    private static int startColor = Color.WHITE;
    private static int endColor = Color.parseColor("#FFFFED00");

    /**
     * Example: a=255, b=0, t=0.5 gives 255 + round(-127.5) = 255 - 127 = 128.
     */
    private static int lerpChannel(int a, int b, float t) {
        return a + Math.round(t * (b - a));
    }

    /**
     * Fraction 0 returns the start colour and 1 returns the end colour; the fraction is not
     * clamped.
     */
    public static int getGradientColor(double fraction) {
        return Color.argb(
                lerpChannel(Color.alpha(startColor), Color.alpha(endColor), (float) fraction),
                lerpChannel(Color.red(startColor), Color.red(endColor), (float) fraction),
                lerpChannel(Color.green(startColor), Color.green(endColor), (float) fraction),
                lerpChannel(Color.blue(startColor), Color.blue(endColor), (float) fraction));
    }
}
