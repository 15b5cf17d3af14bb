package com.lanvino.common.ui

import android.os.Looper
import com.lanvino.common.util.CrashInDebug

/**
 * Dialogs must be created on the main thread; a dialog built elsewhere is reported (a crash in
 * debug builds).
 */
object CreateDialogThreadCheck {
    private const val TAG = "CreateDialogThreadCheck"

    @JvmStatic
    fun check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            CrashInDebug.with(TAG, "Dialog created off the main thread: ${Thread.currentThread().name}")
        }
    }
}
