/*
 * Same behavior as CrashReportConsumer: each throwable goes to CrashInDebug with the
 * PttConversations tag.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

private const val TAG = "PttConversations"

object NetworkTypeErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        CrashInDebug.with(TAG, error)
    }
}
