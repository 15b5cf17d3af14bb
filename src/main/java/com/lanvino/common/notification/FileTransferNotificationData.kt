package com.lanvino.common.notification

/**
 * One file transfer message as the file transfer notifications show it: the message's id,
 * conversation and text, its transfer state (the progress shown while it runs) and its status.
 */
class FileTransferNotificationData(val id: Long, val conversationId: Long, val text: String?) {
    var fileTransferProgress: Int? = null
    var status: Int = 0
}
