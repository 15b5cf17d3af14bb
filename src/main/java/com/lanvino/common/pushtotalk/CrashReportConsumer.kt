/*
 * RxJava error consumer that hands each throwable to CrashInDebug under the PttConversations tag.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

private const val TAG = "PttConversations"

object CrashReportConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        CrashInDebug.with(TAG, error)
    }
}
