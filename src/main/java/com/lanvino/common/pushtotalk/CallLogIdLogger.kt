/*
 * RxJava consumer that logs each Long id emitted when a push-to-talk call log is saved, at debug
 * level.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

private const val TAG = "PttConversations"

object CallLogIdLogger : Consumer<Long> {
    override fun accept(id: Long) {
        Log.d(TAG, "Saving ptt call log to db with id: $id")
    }
}
