package com.lanvino.common.controller.im.v2

import com.lanvino.common.uireusable.datatypes.MessageListItemData

/**
 * What the message list does with a file transfer the user taps: take it, refuse it or send it
 * again.
 */
interface FileTransferActionsHandler {
    fun accept(messageListItemData: MessageListItemData)
    fun reject(messageListItemData: MessageListItemData)
    fun retry(messageListItemData: MessageListItemData)
}
