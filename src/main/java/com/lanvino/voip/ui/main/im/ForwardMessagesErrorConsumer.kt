/*
 * Passes any error from the group-chat creation for forwarded messages, with the presenter's tag,
 * to CrashInDebug.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

class ForwardMessagesErrorConsumer constructor(private val presenter: ConvPresenter) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        CrashInDebug.with(presenter.TAG, e)
    }
}
