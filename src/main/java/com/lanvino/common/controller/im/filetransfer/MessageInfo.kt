/*
 * Holds a message's ids, status, transfer progress and an optional file path.
 */
package com.lanvino.common.controller.im.filetransfer

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.MessageStatus

data class MessageInfo(var id: Long?, val externalId: String, var status: MessageStatus, var progress: Int) {
	var filePath: String? = null

	companion object {
		fun fromMessage(msg: InstantMessageData): MessageInfo {
			// Converts the stored numeric status to a MessageStatus and uses the record's file
			// transfer state as progress.
			return MessageInfo(msg.id, msg.externalId, MessageStatus.fromStatusId(msg.status), msg.fileTransferState)
		}
	}
}
