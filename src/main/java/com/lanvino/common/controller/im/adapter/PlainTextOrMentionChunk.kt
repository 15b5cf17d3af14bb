package com.lanvino.common.controller.im.adapter

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.adapter.ChunkedString.Chunk
import com.lanvino.common.controller.im.chatroom.Mention

/**
 * One piece of a room message as it is shown: plain text, or a mention, shown as the buddy's
 * display name where the buddy is known. originalText is the piece as it was sent.
 */
sealed class PlainTextOrMentionChunk(val chunk: Chunk<Mention>) {
    open val text: String
        get() = chunk.text

    val originalText: String
        get() = chunk.text

    class PlainText(chunk: Chunk<Mention>) : PlainTextOrMentionChunk(chunk)

    class HardcodedMention(chunk: Chunk<Mention>) : PlainTextOrMentionChunk(chunk)

    class BuddyNotSelfMention(val xmppBuddy: XmppBuddy, chunk: Chunk<Mention>) : PlainTextOrMentionChunk(chunk) {
        override val text: String
            get() = xmppBuddy.displayName?.takeIf { it.isNotBlank() } ?: chunk.text
    }

    class SelfMention(val xmppBuddy: XmppBuddy, chunk: Chunk<Mention>) : PlainTextOrMentionChunk(chunk) {
        override val text: String
            get() = xmppBuddy.displayName?.takeIf { it.isNotBlank() } ?: chunk.text
    }
}
