/*
 * Moves an owner's old IM data into ImData on a background thread. setupConvert only schedules
 * convert. convert first copies conversations and maps each old conversation id to the id ImData
 * returns. It then copies messages in time order, keeping only those whose conversation made it
 * into the map. The Cursor helpers at the end read columns by name and turn a missing column or a
 * NULL into an empty string or zero, so every old row yields values.
 */
package com.lanvino.common.controller.im.storiodb.convert

import android.content.Context
import android.database.Cursor

import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.db.ImConversationsTable
import com.lanvino.common.controller.im.db.ImDatabaseHelper
import com.lanvino.common.controller.im.db.ImMessagesTable
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.ImStatusData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.util.Log

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers

/**
 * Copies the conversations and messages of the old IM database of an owner (IM{owner}.db) into
 * the Room store once, then writes the two markers that stop it from running again. Room
 * conversations (MUCRoom set) are left out: rooms are joined again from the server.
 */
class ImDbConverter(private val context: Context, private val owner: String) {

    /** Runs on an io thread, after the store that asked for it is ready. */
    fun setupConvert(imData: ImData) {
        // fromRunnable passes any exception thrown in convert to the error callback, which logs
        // it; the returned Disposable is discarded, so the work cannot be cancelled.
        Completable.fromRunnable { convert(imData) }
                .subscribeOn(Schedulers.io())
                .subscribe({ Log.d(TAG, "conversion finished for $owner") }, { Log.e(TAG, "conversion failed", it) })
    }

    private fun convert(imData: ImData) {
        // The braces are literal in the format: for owner abc the file is IM{abc}.db. With no such
        // file nothing is copied, but the marker calls at the end still run.
        val oldFile = context.getDatabasePath(String.format(OLD_DB_NAME, owner))
        if (oldFile.exists()) {
            val db = ImDatabaseHelper.getInstance(context, owner).readableDatabase
            // Maps old conversation ids to new ones; the message pass looks up each message's
            // conversation here.
            val conversationIds = HashMap<Long, Long>()
            // The selection keeps only rows whose MUC room column is NULL.
            db.query(ImConversationsTable.TABLE, null, ImConversationsTable.COLUMN_MUC_ROOM + " IS NULL", null, null, null, null).use { c ->
                while (c.moveToNext()) {
                    // The participants string also serves as the remote key.
                    val participants = c.string(ImConversationsTable.COLUMN_PARTICIPANTS)
                    val conversation = ImConversationData.ImConversationDataBuilder()
                            .setType(c.int(ImConversationsTable.COLUMN_TYPE))
                            .setParticipants(participants)
                            .setRemoteKey(participants)
                            .setDisplayName(c.string(ImConversationsTable.COLUMN_DISPLAY_NAME))
                            .setAccountId(c.string(ImConversationsTable.COLUMN_ACCOUNT_ID))
                            .setModTime(c.long(ImConversationsTable.COLUMN_MOD_TIME))
                            .createImConversationData()
                    // Blocks this io thread until the insert returns. A null or negative id leaves
                    // the conversation out of the map, and its messages are skipped below.
                    val newId = imData.addConversationBlocking(conversation)
                    if (newId != null && newId >= 0) {
                        conversationIds[c.long(ImConversationsTable.COLUMN_ID)] = newId
                    }
                }
            }
            val messages = ArrayList<InstantMessageData>()
            // Ordered by the time column, ascending, so messages are collected oldest first. All
            // of them are held in memory and written with one addMessages call.
            db.query(ImMessagesTable.TABLE, null, null, null, null, null, ImMessagesTable.COLUMN_TIME).use { c ->
                while (c.moveToNext()) {
                    val conversationId = conversationIds[c.long(ImMessagesTable.COLUMN_CONVERSATION_ID)] ?: continue
                    val incoming = c.int(ImMessagesTable.COLUMN_INCOMING) == 1
                    // Outgoing rows always become OUTGOING_SENT, whatever their read flag.
                    // Incoming rows count as read only when the flag is exactly 1, so 0 or NULL
                    // give INCOMING_UNREAD.
                    val status = when {
                        !incoming -> ImStatusData.OUTGOING_SENT
                        c.int(ImMessagesTable.COLUMN_READ) == 1 -> ImStatusData.INCOMING_READ
                        else -> ImStatusData.INCOMING_UNREAD
                    }
                    // The single old time value is used as both time and modification time.
                    val time = c.long(ImMessagesTable.COLUMN_TIME)
                    // An empty or NULL external id becomes converted- plus the old row id, so row
                    // 42 gives converted-42, which differs for each old row.
                    messages.add(InstantMessageData.InstantMessageDataBuilder()
                            .setConversationId(conversationId)
                            .setStatus(status)
                            .setTime(time)
                            .setModTime(time)
                            .setMessage(c.string(ImMessagesTable.COLUMN_MESSAGE))
                            .setRemoteAddress(c.string(ImMessagesTable.COLUMN_REMOTE_ADDRESS))
                            .setExternalId(c.string(ImMessagesTable.COLUMN_EXTERNAL_ID).ifEmpty { "converted-" + c.long(ImMessagesTable.COLUMN_ID) })
                            .createInstantMessageData())
                }
            }
            if (messages.isNotEmpty()) {
                imData.addMessages(messages)
            }
            Log.d(TAG, "converted ${conversationIds.size} conversations and ${messages.size} messages")
        }
        // Reached whenever convert does not throw, whether or not the old file existed; an
        // exception skips both calls.
        imData.conversationsConverted()
        imData.messagesConverted()
    }

    /**
     * getColumnIndex returns -1 for an unknown column. That case and NULL both give an empty
     * string, which is what lets ifEmpty above replace a NULL external id.
     */
    private fun Cursor.string(column: String): String {
        val index = getColumnIndex(column)
        return if (index < 0 || isNull(index)) "" else getString(index)
    }

    private fun Cursor.long(column: String): Long {
        val index = getColumnIndex(column)
        return if (index < 0 || isNull(index)) 0L else getLong(index)
    }

    private fun Cursor.int(column: String): Int {
        val index = getColumnIndex(column)
        return if (index < 0 || isNull(index)) 0 else getInt(index)
    }

    companion object {
        private const val TAG = "ImDbConverter"
        private const val OLD_DB_NAME = "IM{%s}.db"
    }
}
