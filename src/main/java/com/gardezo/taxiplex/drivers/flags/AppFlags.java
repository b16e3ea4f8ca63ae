/*
 * Mirrors Flags.DEBUG as enabled and exposes the negation of Flags.FALSE as disabled.
 */
package com.gardezo.taxiplex.drivers.flags;

import com.gardezo.taxiplex.drivers.Flags;

public class AppFlags {
    public static final boolean enabled = Flags.DEBUG;
    public static final boolean disabled = !Flags.FALSE;
}
