package com.lanvino.common.controller.im

import android.text.Editable
import android.text.SpannableStringBuilder

import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/**
 * The unsent text of each conversation, kept while the app runs so leaving a conversation and
 * coming back restores what was typed, mention spans included. Blank text removes the draft.
 */
class DraftInstantMessages(
        private val permissionChecker: PermissionChecker,
        private val executor: Executor,
        private val enabled: Boolean) {

    private val drafts = ConcurrentHashMap<ChatId, CharSequence>()

    /** A copy of the stored draft, or null when there is none. */
    fun retrieve(conversationData: ExtendedConversationData): Editable? {
        if (!enabled) return null
        return drafts[conversationData.getChatId()]?.let { SpannableStringBuilder(it) }
    }

    fun store(conversationData: ExtendedConversationData, input: Editable?) {
        if (!enabled) return
        val chatId = conversationData.getChatId()
        if (chatId == ChatId.invalidChatID) return
        if (input.isNullOrBlank()) {
            drafts.remove(chatId)
        } else {
            drafts[chatId] = SpannableStringBuilder(input)
        }
    }
}
