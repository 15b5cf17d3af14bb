package com.lanvino.common.crashlytics

import com.lanvino.common.util.Log

/**
 * Crash reporting of this build: no reporting service is reached; what would be reported goes to
 * the log.
 */
class LogCrashlytics : ICrashlytics {

    override fun sendPendingReports() {
        Log.d(TAG, "sendPendingReports - reports stay in the log")
    }

    override fun logContextInfo(tag: String, message: String) {
        Log.i(TAG, "[$tag] $message")
    }

    companion object {
        private const val TAG = "Crashlytics"
    }
}
