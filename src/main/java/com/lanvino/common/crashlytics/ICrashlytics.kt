package com.lanvino.common.crashlytics

/**
 * Crash reporting as the app uses it.
 */
interface ICrashlytics {
    /** Sends the reports kept from earlier runs. */
    fun sendPendingReports()

    /** Adds a line of context to the next report. */
    fun logContextInfo(tag: String, message: String)
}
