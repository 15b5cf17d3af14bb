/*
 * Shows long toasts through ThreadExecutors.scheduleForegroundWork, either only when the app is in
 * the foreground or regardless of its state.
 */
package com.lanvino.common.modules.android

import android.content.Context
import android.widget.Toast

import com.lanvino.common.util.ThreadExecutors

class Toaster(private val context: Context, private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable) {
    fun toastLongWhenInForeground(message: String) {
        // Reads the undebounced currentState at call time, so a message sent while the app is in
        // the background is dropped, not queued.
        if (backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Foreground) {
            ThreadExecutors.scheduleForegroundWork(Runnable { Toast.makeText(context, message, Toast.LENGTH_LONG).show() })
        }
    }

    fun toastLongWhenInBackgroundOrForeground(message: String) {
        ThreadExecutors.scheduleForegroundWork(Runnable { Toast.makeText(context, message, Toast.LENGTH_LONG).show() })
    }
}
