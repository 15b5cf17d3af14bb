/*
 * Holds the display data for one row of a chat message list: a real message, a date divider, a "no
 * more messages" divider or a group chat header. Message rows are built from either of two stored
 * message forms. Their numeric status decides the row type and the outgoing, incoming or local
 * flags. Text, date and time strings are worked out on first read and then cached. Equality and
 * hashing use id and type, while ordering uses time alone.
 */
package com.lanvino.common.uireusable.datatypes

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.text.format.DateUtils
import com.lanvino.common.R
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.filetransfer.FileTransferUtils
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.getStatusPrefix
import com.lanvino.common.controller.im.storiodb.entities.isIncomingReceived
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.util.Log
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Rows can be sorted by time through compareTo, while equals and hashCode match rows by id and
 * type, so a set holds one row per id and type pair.
 */
class MessageListItemData : Comparable<MessageListItemData> {
    var avatar: Bitmap? = null
    var rawText = ""
    var jid = ""
    var participantName = ""
    var displayName: String? = null
    /**
     * Empty means not yet computed; both cached strings are filled together by
     * calculateDateFormat.
     */
    private var _dateString = ""
    private var _timeString = ""
    /**
     * Null until getMessage first runs, then holds the text shown for this row.
     */
    private var _text: String? = null
    var articleUrl = ""
    var articleDetails: String? = null
    var articleTitle: String? = null
    var articlePhotoUrl: String? = null
    var isOutgoingRoomInvite = false
    var fileUri: Uri? = null

    var isRead = true
    var externalId = ""
    var error = false
    var isRoom = false

    var conversationId: Long = -1
    var filePath: String? = ""
    var fileName: String? = ""
    var fileSize: String? = ""
    var fileExtension: String? = ""
    var status: Int = -1

    var id: Long
    var time: Long

    var msgType: Int
    var modTime: Long = 0
    var selected: Boolean = false
    var oldMessage: MessageListItemData? = null
    var roomInviteName = ""
    var roomInviteJid = ""
    var isVccsInviteLink = false
    var isRoomInviteLink = false
    var checkedForArticle = false
    var deleted = false
    var buddyVisible = false
    var fileTransferProgress = 0


    /**
     * Computed lazily: the first read with an empty cache fills both the date and the time
     * strings.
     */
    val dateString: String
        get() {
            if (_dateString.isEmpty()) {
                calculateDateFormat()
            }

            return _dateString
        }

    val timeString: String
        get() {
            if (_timeString.isEmpty()) {
                calculateDateFormat()
            }

            return _timeString
        }

    /**
     * True for statuses 1 to 6; the error flag set in the constructors covers statuses 3 and 5 of
     * this range.
     */
    val isOutgoing: Boolean
        get() = status == 2 || status == 3 || status == 6 || status == 1 || status == 4 || status == 5

    /**
     * True only for statuses 10, 11 and 12; other values from 10 to 19 still get the incoming type
     * from getTypeFromStatus.
     */
    val isIncoming: Boolean
        get() = status == 11 || status == 10 || status == 12

    val isLocal: Boolean
        get() = status == 20

    /**
     * Construct a divider or header
     *
     * @param id
     * @param time
     * @param messageType MESSAGE_TYPE_DIVIDER or MESSAGE_TYPE_GROUP_CHAT_HEADER
     */
    constructor(id: Long, time: Long, messageType: Int) {
        this.id = id
        this.time = time
        msgType = messageType
        isRead = true
    }

    /**
     * Builds a row from a Message and always marks it as a room row. status is assigned before
     * msgType is derived from it.
     */
    constructor(imData: Message) {
        id = imData.id
        conversationId = imData.chatId
        status = imData.status
        msgType = getTypeFromStatus(imData.status)
        time = imData.creationTime
        modTime = imData.modificationTime
        rawText = imData.text
        participantName = imData.remoteAddress
        jid = imData.remoteAddress
        error = imData.status == 3 || imData.status == 5
        // Rows not of the incoming type count as read whatever their stored read state, so
        // outgoing and local rows never show as unread.
        isRead = imData.readState == MessageReadState.READ || msgType != MESSAGE_TYPE_INCOMING
        externalId = imData.externalId
        isRoom = true
    }


    /**
     * Builds a row from an InstantMessageData; the !! on id throws if the stored id is null.
     */
    constructor(imData: InstantMessageData) {
        id = imData.id!!
        conversationId = imData.conversationId.toLong()
        status = imData.status
        msgType = getTypeFromStatus(imData.status)
        time = imData.time
        modTime = imData.modTime
        rawText = imData.message
        participantName = imData.remoteAddress
        jid = imData.remoteAddress
        error = imData.status == 3 || imData.status == 5
        isRead = imData.isRead
        externalId = imData.externalId
        filePath = imData.filePath
        if (!TextUtils.isEmpty(filePath)) {
            Log.d("FileTransferApi", "File path from db: '$filePath'")
            val file = FileInfo.FilePath(filePath!!)
            Log.d("FileTransferApi", file.toString())
            fileName = file.name
            // The extension is the text after the last dot, so "a.tar.gz" gives "gz", and a name
            // with no dot gives the whole name.
            fileExtension = file.name.split(".").last()
            fileSize = FileTransferUtils.readableFileSize(imData.fileSize)
            // Rows with a file are marked as already checked, the same flag addArticleResult sets.
            checkedForArticle = true;
        }
        deleted = imData.deleted
        fileTransferProgress = imData.fileTransferState

    }


    /**
     * Chooses the text by row type and caches it. Dividers with a negative time, such as the -1 of
     * the "no more messages" divider, show a fixed string, and other dividers show the date.
     */
    fun getMessage(context: Context): String {
        if (_text == null) {
            val temp: String
            when (msgType) {
                MESSAGE_TYPE_LOCAL -> temp = ImHelper.formatLocalMessage(context, rawText)
                MESSAGE_TYPE_DIVIDER -> temp = if (time < 0) context.resources.getString(R.string.tNoMoreMessages) else dateString
                MESSAGE_TYPE_GROUP_CHAT_HEADER -> temp = ImHelper.getChatHeader(context)
                else -> temp = rawText
            }
            _text = temp
        }

        return _text ?: rawText
    }


    private fun calculateDateFormat() {
        val timeFormatter = SimpleDateFormat("HH:mm")

        // Resolution of one day with the date shown, so times are shown as day-level labels
        // relative to now rather than as hours.
        _dateString = DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE) as String

        _timeString = timeFormatter.format(Date(time))

    }

    override fun equals(o: Any?): Boolean = o is MessageListItemData && (id == o.id) && (msgType == o.msgType)

    fun containsArticle(): Boolean = (!TextUtils.isEmpty(articleUrl) && !TextUtils.isEmpty(articleTitle))

    /**
     * Below 10 gives outgoing, 20 gives local, and any other value above 19 is mapped by the
     * status prefix. Values 10 to 19, and prefixes matching none of the four cases, keep the
     * incoming type.
     */
    private fun getTypeFromStatus(status: Int): Int {
        var retVal = MESSAGE_TYPE_INCOMING
        if (status < 10) {
            retVal = MESSAGE_TYPE_OUTGOING
        } else if (status < 10 || status > 19) {
            if (status == 20) {
                retVal = MESSAGE_TYPE_LOCAL
            } else {
                // the status prefix tells the kind and direction of a transfer
                val statusPrefix = getStatusPrefix()
                if (statusPrefix == 256) {
                    retVal = MESSAGE_TYPE_OUTGOING_FILE_TRANSFER
                } else if (statusPrefix == 768) {
                    retVal = MESSAGE_TYPE_INCOMING_FILE_TRANSFER
                } else if (statusPrefix == 512) {
                    retVal = MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER
                } else if (statusPrefix == 1024) {
                    retVal = MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER
                }
            }
        }
        return retVal
    }

    /**
     * Copies the lookup result onto the row and marks it checked; the link flag is only ever set
     * here, never cleared.
     */
    fun addArticleResult(result: ArticleResult) {
        if (result.isVccs) {
            isVccsInviteLink = true
        }
        articleDetails = result.details
        articlePhotoUrl = result.photoUrl
        articleTitle = result.title
        articleUrl = result.url
        checkedForArticle = true;
    }

    /**
     * Compares by time only, so the header at -2 sorts before the "no more messages" divider at
     * -1, and both sort before rows with a non-negative time.
     */
    override fun compareTo(other: MessageListItemData): Int {
        return when {
            this.time > other.time -> 1
            this.time == other.time -> 0
            else -> -1
        }
    }


    override fun hashCode(): Int {
        // Uses the same two fields as equals, so rows that are equal also share a hash code.
        return 31 * id.hashCode() + msgType
    }


    /**
     * Only local rows qualify; the text before the first "|" must be JOINED or LEFT, so "JOINED|x"
     * gives true, while "|x" and text with no "|" give false.
     */
    fun isJoinedLeavedLocalMessage(): Boolean {
        if (msgType != MESSAGE_TYPE_LOCAL) return false

        val indx = rawText.indexOf("|")
        if (indx == -1) return false

        val operation = rawText.substring(0, indx)
        if (operation.isEmpty()) return false

        return when(operation) {
            "JOINED" -> true
            "LEFT" -> true
            else -> false
        }

    }


    /**
     * Requires a transfer row that is either an outgoing transfer or an incoming one that has been
     * received.
     */
    val isTransferValidForForwarding: Boolean get() {
        return isTransfer() && (isOutgoingFT() || isIncomingReceived())
    }


    companion object {
        const val NO_MORE_MESAGES_ID = -1000L
        const val HEADER_ID = -1001L
        private const val TAG = "MessageListItemData"
        const val MESSAGE_TYPE_INCOMING = 0
        const val MESSAGE_TYPE_OUTGOING = 1
        const val MESSAGE_TYPE_COMPOSING = 4
        const val MESSAGE_TYPE_DIVIDER = 5
        const val MESSAGE_TYPE_LOCAL = 3
        const val MESSAGE_TYPE_INCOMING_FILE_TRANSFER = 6
        const val MESSAGE_TYPE_OUTGOING_FILE_TRANSFER = 7
        const val MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER = 8
        const val MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER = 9
        const val MESSAGE_TYPE_ROOM_INVITATION = 10
        const val MESSAGE_TYPE_GROUP_CHAT_HEADER = 11 //only to make no group chat header unique

        /**
         * Uses local midnight as both id and time, so every divider for the same day is equal to
         * every other and sorts before that day's messages.
         */
        fun buildDateDivider(time: Long): MessageListItemData {
            val localMidnightTime = ImpsUtils.getLocalMidnightTime(time)
            return MessageListItemData(localMidnightTime, localMidnightTime, MESSAGE_TYPE_DIVIDER)
        }

        /**
         * Fixed id with time -1, which getMessage turns into the "no more messages" text.
         */
        fun buildNoMoreMessagesDivider(): MessageListItemData {
            return MessageListItemData(NO_MORE_MESAGES_ID, -1, MESSAGE_TYPE_DIVIDER)
        }

        /**
         * Fixed id with time -2, so this header sorts ahead of every other row.
         */
        fun buildNoGroupChatHeader(): MessageListItemData {
            return MessageListItemData(HEADER_ID, -2, MESSAGE_TYPE_GROUP_CHAT_HEADER)
        }
    }


}
