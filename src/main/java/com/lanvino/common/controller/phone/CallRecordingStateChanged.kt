package com.lanvino.common.controller.phone

/**
 * Recording of a call started (recording = true) or stopped.
 */
data class CallRecordingStateChanged(val callId: Int, val recording: Boolean)
