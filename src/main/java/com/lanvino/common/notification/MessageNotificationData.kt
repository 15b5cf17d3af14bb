/*
 * Holds one message's id, group flag and text, plus mutable time, conversation, address and status
 * fields.
 */
package com.lanvino.common.notification

data class MessageNotificationData(val id: Long, val isGroupChat: Boolean, val text: String) {

    var time: Long = 0
    var conversationId: Long = -1
    var remoteAddress = ""
    var status: Int = -1

    val isLocal: Boolean
        get() = status == 20

}
