/*
 * Mutable pair of a title and a subtitle kept in public fields.
 */
package com.gardezo.taxiplex.drivers.containers;

public class TitledText {
    public String subtitle;
    public String title;

    public TitledText(String aTitle, String aSubtitle) {
        this.title = aTitle;
        this.subtitle = aSubtitle;
    }
}
