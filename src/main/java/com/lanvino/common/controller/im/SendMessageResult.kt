package com.lanvino.common.controller.im

import android.content.Context

import com.lanvino.common.R

/**
 * The outcome of a send request. 0 sent; 1 no usable conversation or account; 2 the IM account is
 * not registered yet, so the message is queued and sent on reconnect; 3 the account can't send
 * this kind of message now; 4 messaging is off in the settings; 7 the conversation names nobody.
 */
class SendMessageResult(val resultCode: Int) {

    /** The message is sent or queued for sending. */
    val isAbleToSent: Boolean
        get() = resultCode == SENT || resultCode == QUEUED

    fun getErrorMessage(context: Context): String = when (resultCode) {
        SENT, QUEUED -> ""
        NO_ACCOUNT -> context.getString(R.string.tNoAccountActive)
        ACCOUNT_CANNOT_SEND -> context.getString(R.string.tIMAndPresenceDisabledForThisAccount)
        DISABLED -> context.getString(R.string.tIMDisabled)
        else -> context.getString(R.string.tMessageDeliveryFailed)
    }

    override fun toString(): String = "SendMessageResult($resultCode)"

    companion object {
        const val SENT = 0
        const val NO_ACCOUNT = 1
        const val QUEUED = 2
        const val ACCOUNT_CANNOT_SEND = 3
        const val DISABLED = 4
        const val NO_RECIPIENT = 7
    }
}
