package com.gardezo.taxiplex.drivers;

/**
 * Boxed boolean and integer constants; in the code here, DEBUG gates stack traces and TRUE gates
 * Crashlytics reporting.
 */
public final class Flags {
    public static final Boolean FALSE = false;
    public static final Boolean TRUE = true;
    public static final Boolean DEBUG = FALSE;
    public static final Integer LEVEL = 2;
}
