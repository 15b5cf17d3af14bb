package com.lanvino.common.controller.im.chatroom

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.Message

/**
 * Tells whether a room message mentions the logged-in user: "@user" with the user part of the
 * room's account, or a mention addressed to everybody.
 */
object LoggedInUserMentionDetector {

    @JvmStatic
    fun isLoggedInUserMentioned(message: Message, chatRoom: ChatRoom): Boolean {
        val userName = chatRoom.accountId.substringBefore('@')
        return MentionsFinder.findMentions(message.text).any { mention ->
            mention.text.equals(userName, ignoreCase = true) ||
                    mention.text.equals(chatRoom.accountId, ignoreCase = true) ||
                    WellKnowMention.values().any { it.mentionText.equals(mention.text, ignoreCase = true) }
        }
    }
}
