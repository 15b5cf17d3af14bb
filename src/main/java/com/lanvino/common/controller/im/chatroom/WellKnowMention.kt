package com.lanvino.common.controller.im.chatroom

/**
 * Mentions that name no user but address everybody in the room.
 */
enum class WellKnowMention(val atText: String) {
    ALL("@all"),
    HERE("@here");

    /** The name without its '@', as MentionsFinder reports it. */
    val mentionText: String
        get() = atText.removePrefix("@")
}
