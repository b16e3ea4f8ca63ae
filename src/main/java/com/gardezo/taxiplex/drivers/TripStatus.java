/*
 * Four trip phases; their ordinal order follows the declaration, starting at Empty.
 */
package com.gardezo.taxiplex.drivers;

public enum TripStatus {
    Empty,
    Pickup,
    Waiting,
    Destination
}
