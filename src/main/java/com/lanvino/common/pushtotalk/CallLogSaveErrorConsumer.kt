/*
 * RxJava error consumer for the call log save stream. It logs each throwable at error level under
 * the shared PttConversations tag.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

private const val TAG = "PttConversations"

object CallLogSaveErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Log.e(TAG, "Error occurred on call log save stream", error)
    }
}
