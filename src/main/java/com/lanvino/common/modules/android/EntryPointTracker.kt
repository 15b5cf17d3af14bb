package com.lanvino.common.modules.android

import android.os.SystemClock
import com.lanvino.common.util.Log

/** Logs which of the app's entry points (application, activities, services) ran first, and when. */
object EntryPointTracker {

    private const val TAG = "EntryPointTracker"

    @Volatile
    private var first: String? = null

    fun track(entryPoint: String) {
        synchronized(this) {
            if (first == null) {
                first = entryPoint
            }
        }
        Log.d(TAG, "entered $entryPoint at ${SystemClock.elapsedRealtime()} ms since boot; first entry point: $first")
    }
}
