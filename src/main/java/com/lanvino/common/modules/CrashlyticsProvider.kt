package com.lanvino.common.modules

import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.crashlytics.LogCrashlytics

/**
 * Produces [ICrashlytics]. Crash reports go to the log; no crash reporting service runs here.
 */
internal object CrashlyticsProvider : () -> ICrashlytics {
    override fun invoke(): ICrashlytics = with(BriaGraph) {
        LogCrashlytics()
    }
}
