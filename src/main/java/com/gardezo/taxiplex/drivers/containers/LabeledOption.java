/*
 * Option pairing a display label and a tag with an int value; toString returns only the label.
 */
package com.gardezo.taxiplex.drivers.containers;

public class LabeledOption {
    public final String label;
    public final String tag;
    public final int value;

    /**
     * The Integer is unboxed here, so a null value throws NullPointerException.
     */
    public LabeledOption(String label, Integer value, String tag) {
        this.label = label;
        this.value = value.intValue();
        this.tag = tag;
    }

    public String toString() {
        return this.label;
    }
}
