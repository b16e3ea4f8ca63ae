/*
 * An exception with no message or cause; callers recognise it by its type alone.
 */
package com.gardezo.taxiplex.drivers.voice

class DownloadFailureException : Exception()
