/*
 * Wraps a conversation record from either of two storage entity types, so callers can order or
 * compare them by modTime without knowing which store each came from.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

sealed class ConversationEntity {
    abstract val modTime: Long

    class Old(val entity: ImConversationData) : ConversationEntity() {
        override val modTime: Long
            get() = entity.modTime
    }

    class New(val entity: ChatRoom) : ConversationEntity() {
        override val modTime: Long
            get() = entity.modTime
    }
}
