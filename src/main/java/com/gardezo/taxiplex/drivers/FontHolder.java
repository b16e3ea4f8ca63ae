/*
 * Loads the digitalism.ttf asset into a Typeface once and shares it through a lazily built
 * singleton; getInstance is synchronized so concurrent first calls build one instance, and later
 * calls ignore their context.
 */
package com.gardezo.taxiplex.drivers;

import android.content.Context;
import android.graphics.Typeface;

public class FontHolder {
    // single instance procedures
    private static FontHolder instance;
    
    private final Typeface typeface;

    private FontHolder(Context context) {
    	typeface = Typeface.createFromAsset(context.getAssets(), "digitalism.ttf");
    }

    public static synchronized FontHolder getInstance(Context context) {
        if (instance == null) {
            instance = new FontHolder(context);
        }
        return instance;
    }

    public Typeface getTypeface() {
        return typeface;
    }
}
