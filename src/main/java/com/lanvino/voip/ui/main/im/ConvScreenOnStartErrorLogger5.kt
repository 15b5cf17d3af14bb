/*
 * Forwards any Throwable it receives to CrashInDebug, tagged "ConvScreen", for use as an Rx error
 * handler.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.CrashInDebug
import io.reactivex.functions.Consumer

internal object ConvScreenOnStartErrorLogger5 : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        CrashInDebug.with("ConvScreen", t)
    }
}
