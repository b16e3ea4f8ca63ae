package com.gardezo.taxiplex.drivers.voice

import android.content.Context
import com.gardezo.taxiplex.drivers.R

enum class VoiceDownloadState {
    NONE, DOWNLOADING, DOWNLOADED, ERROR;

    /**
     * The caption shown beside an order's voice clip; screens show it while the clip downloads.
     */
    fun getLabel(context: Context): String = context.getString(R.string.download_message)
}
