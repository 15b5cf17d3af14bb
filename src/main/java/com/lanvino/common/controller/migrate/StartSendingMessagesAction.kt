/*
 * Runs a fixed sequence on the calling thread, blocking it about 15 s: it waits 5 s, sends what=1
 * with an empty Bundle, waits 5 s, sends what=5, then waits 5 s more.
 */
package com.lanvino.common.controller.migrate

import android.os.Bundle
import android.os.Handler
import android.os.Message

internal class StartSendingMessagesAction(private val handler: Handler) : () -> Unit {
    override fun invoke() {
        Thread.sleep(5000L)
        val msgStart = Message.obtain()
        msgStart.what = 1
        val dataBundle = Bundle()
        msgStart.data = dataBundle
        handler.sendMessage(msgStart)
        Thread.sleep(5000L)
        val msgFinish = Message.obtain()
        msgFinish.what = 5
        handler.sendMessage(msgFinish)
        Thread.sleep(5000L)
    }
}
