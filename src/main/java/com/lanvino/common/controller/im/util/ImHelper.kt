package com.lanvino.common.controller.im.util

import android.content.Context
import android.text.Html

import com.lanvino.common.R
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

/**
 * Text helpers shared by the message senders, the message list and the notifications.
 */
object ImHelper {
    private const val INVITE_SCHEME = "xmpp:"
    private const val INVITE_SUFFIX = "?join"

    /**
     * Reads a room invitation link ("xmpp:room@conference.example.com?join", see
     * ChatRoom.getChatRoomInviteLink): the room jid and the room's name. Null for any other text.
     */
    fun parseRoomInvite(text: String?): Pair<String, String>? {
        val trimmed = text?.trim() ?: return null
        if (!trimmed.startsWith(INVITE_SCHEME) || !trimmed.endsWith(INVITE_SUFFIX)) return null
        val jid = trimmed.removePrefix(INVITE_SCHEME).removeSuffix(INVITE_SUFFIX)
        if (jid.isBlank() || !jid.contains('@') || jid.any { it.isWhitespace() }) return null
        return Pair(jid, jid.substringBefore('@'))
    }

    /**
     * Local room notices are stored as KIND|account (LOCAL_JOINED, LOCAL_LEFT, LOCAL_INVITED);
     * they are shown as a sentence. Other text is shown as it is.
     */
    fun formatLocalMessage(context: Context, text: String): String {
        val kind = text.substringBefore('|')
        val account = text.substringAfter('|', "")
        return when (kind) {
            "LOCAL_JOINED" -> context.getString(R.string.tChatRoomJoinedInfo, account)
            "LOCAL_LEFT" -> context.getString(R.string.tChatRoomYouLeft)
            "LOCAL_INVITED" -> context.getString(R.string.tChatRoomYouWereInvited)
            else -> text
        }
    }

    fun getChatHeader(context: Context): String = context.getString(R.string.tGroupChat)

    /** HTML messages are shown as their text; any other type as received. */
    fun processIncomingMessage(content: String, mimeType: String?): String =
            if (mimeType.equals("text/html", ignoreCase = true)) {
                Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY).toString().trim()
            } else {
                content
            }

    /**
     * The same message delivered twice: same conversation, sender, text and time. A message
     * without a time is compared by its external id.
     */
    fun isDuplicate(message: InstantMessageData, lastAdded: InstantMessageData?): Boolean {
        if (lastAdded == null || message === lastAdded) return false
        if (message.conversationId != lastAdded.conversationId) return false
        if (message.externalId.isNotEmpty() && message.externalId == lastAdded.externalId) return true
        return message.time != 0L && message.time == lastAdded.time &&
                message.message == lastAdded.message && message.remoteAddress == lastAdded.remoteAddress
    }
}
