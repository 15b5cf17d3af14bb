/*
 * Holds what ChatInitializer found: a chat room, an IM conversation, or neither. parsed is true
 * when at least one is set.
 */
package com.lanvino.common.uireusable.datatypes

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

data class ChatParserResult(val chatRoom: ChatRoom? = null,
                            val imConversationData: ImConversationData? = null) {
    val parsed:Boolean
        get() = chatRoom != null || imConversationData != null
}
