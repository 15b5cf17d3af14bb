/*
 * Adds logcat to the log destinations and logs one line giving the build type, the debug flag and
 * the app's package name.
 */
package com.lanvino.common.util

import android.content.Context
import com.lanvino.common.BuildConfig

/** Turns logging on as the build asks for. */
object LogConfigurator {

    private const val TAG = "LogConfigurator"

    fun applyBuildConfigurationAndSettings(context: Context) {
        Log.addDestination(Log.DESTINATION_LOGCAT)
        Log.d(TAG, "logging to logcat; build ${BuildConfig.BUILD_TYPE}, debug ${BuildConfig.DEBUG}, app ${context.packageName}")
    }
}
