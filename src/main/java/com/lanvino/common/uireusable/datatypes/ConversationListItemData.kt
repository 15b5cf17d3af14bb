package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.graphics.Bitmap
import android.text.format.DateFormat
import android.text.format.DateUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import java.util.Date

/**
 * One row of the conversation list: a chat room, or a one-to-one / SMS conversation, with the name
 * and avatar to show, the last message and its date, and the number of unread messages. The name
 * of a one-to-one conversation comes from its buddy; a provider may replace it with a contact's
 * through [updateDisplayData].
 */
class ConversationListItemData private constructor(
    context: Context,
    val chatRoom: ChatRoom?,
    val imConversationData: ImConversationData?
) : IdentifiableDataItem {

    constructor(context: Context, chatRoom: ChatRoom) : this(context, chatRoom, null)

    constructor(context: Context, imConversationData: ImConversationData) : this(context, null, imConversationData)

    var buddyDispplayName: String = ""
    var avatar: Bitmap? = null
    var isContactMatched = false
    var noOfUnreadMsgs = 0

    /** Whether the conversation's participant is on the buddy list. */
    var hasBuddy = false
        private set

    /** The text of the last message, "" when there is none. */
    var lastMessage: String = ""
        private set

    /** The date (today: the time) of the last message, "" when there is none. */
    var lastMessageDate: String = ""
        private set

    init {
        try {
            if (chatRoom != null) {
                initForChatRoom(context, chatRoom)
            } else if (imConversationData != null) {
                initForConversation(context, imConversationData)
            }
        } catch (e: RuntimeException) {
            CrashInDebug.with(TAG, e)
        }
    }

    private fun initForChatRoom(context: Context, room: ChatRoom) {
        buddyDispplayName = if (room.name.isNotBlank()) room.name else room.members.getShortParticipantList(context)
        val chatRepo = BriaGraph.imData.chatRepo
        noOfUnreadMsgs = chatRepo.getNumberOfUnreadMessagesForConversation(room.id)
        chatRepo.getLastMessageForConversation(room.id)?.let {
            lastMessage = it.text
            lastMessageDate = formatDate(context, it.creationTime)
        }
    }

    private fun initForConversation(context: Context, conversation: ImConversationData) {
        val participants = ParticipantsSet(conversation.participants)
        if (participants.size == 1) {
            val participant = participants.first
            val buddy = participant?.let { BriaGraph.buddies.getBuddyByNewKey(it.key) }
            hasBuddy = buddy != null
            avatar = buddy?.avatarIcon
            buddyDispplayName = when {
                buddy != null -> buddy.displayName
                !conversation.displayName.isNullOrBlank() -> conversation.displayName
                else -> Participant.getNickName(participant?.remoteAddress)
            }
        } else {
            buddyDispplayName = if (!conversation.displayName.isNullOrBlank()) conversation.displayName
            else participants.getShortParticipantList(context)
        }
        val id = conversation.id ?: return
        val imData = BriaGraph.imData
        noOfUnreadMsgs = imData.getNumberOfUnreadMessagesForConversation(id)
        imData.getLastMessageForConversation(id)?.let {
            lastMessage = it.message ?: ""
            lastMessageDate = formatDate(context, it.time)
        }
    }

    /** Shows a contact's name and photo in place of the buddy's. */
    fun updateDisplayData(displayName: String?, avatar: Bitmap?) {
        if (!displayName.isNullOrEmpty()) {
            buddyDispplayName = displayName
        }
        if (avatar != null) {
            this.avatar = avatar
        }
    }

    /** The chat room's id, else the conversation's id. */
    override fun getUniqueIdentifier(): String =
        (chatRoom?.id ?: imConversationData?.id ?: -1L).toString()

    companion object {
        private const val TAG = "ConversationListItemData"

        private fun formatDate(context: Context, time: Long): String {
            if (time <= 0) {
                return ""
            }
            val date = Date(time)
            return if (DateUtils.isToday(time)) DateFormat.getTimeFormat(context).format(date)
            else DateFormat.getDateFormat(context).format(date)
        }
    }
}
