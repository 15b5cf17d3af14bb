package com.lanvino.common.controller.im.filetransfer

import com.rendator.sdk.XmppFileTransfer

/**
 * One running XMPP file transfer: the conversation it belongs to (-1 until an incoming transfer's
 * conversation is stored), the account, the SDK transfer, and its items' messages keyed by item
 * handle. remoteAddress names the sender of an incoming transfer.
 */
class FileTransferInfo(
        var chatId: Long,
        val accountId: String,
        val fileTransfer: XmppFileTransfer,
        val messages: HashMap<Int, MessageInfo>,
        val remoteAddress: String? = null) {

    /** No item is still waiting, pending or in progress. */
    fun allItemsFinished(): Boolean = messages.values.none {
        it.status.isInProgress() || it.status.isWaitingForUserPrompt() || it.status.isOutgoingPending()
    }
}
