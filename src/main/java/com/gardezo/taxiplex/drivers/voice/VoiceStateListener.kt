package com.gardezo.taxiplex.drivers.voice

/**
 * Told by VoiceFilesManager when the voice clip of an order changes its download state.
 */
interface VoiceStateListener {
    fun onStatusChanged(key: String, status: VoiceDownloadState)
}
