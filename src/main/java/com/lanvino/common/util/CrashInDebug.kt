package com.lanvino.common.util

import com.lanvino.common.BuildConfig
import com.lanvino.common.crashlytics.ICrashlytics

/**
 * Reports a state that should never happen: it is logged, passed to crash reporting once that is
 * set up, and thrown in debug builds so that it is seen at once.
 */
object CrashInDebug {

    @Volatile
    private var crashlytics: ICrashlytics? = null

    fun init(crashlytics: ICrashlytics) {
        this.crashlytics = crashlytics
    }

    @JvmStatic
    fun with(tag: String, message: String) {
        report(tag, IllegalStateException(message))
    }

    @JvmStatic
    fun with(tag: String, throwable: Throwable?) {
        report(tag, throwable ?: IllegalStateException("null throwable"))
    }

    @JvmStatic
    fun with(tag: String, message: String, throwable: Throwable?) {
        report(tag, IllegalStateException(message, throwable))
    }

    private fun report(tag: String, throwable: Throwable) {
        android.util.Log.e(tag, "CrashInDebug: " + throwable.message, throwable)
        crashlytics?.logContextInfo(tag, android.util.Log.getStackTraceString(throwable))
        if (BuildConfig.DEBUG) {
            throw if (throwable is RuntimeException) throwable else RuntimeException(throwable)
        }
    }
}
