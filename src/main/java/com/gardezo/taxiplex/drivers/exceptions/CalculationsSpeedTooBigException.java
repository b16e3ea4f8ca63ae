/*
 * Checked exception type with no fields, message or custom constructors.
 */
package com.gardezo.taxiplex.drivers.exceptions;

public class CalculationsSpeedTooBigException extends Exception {
}
