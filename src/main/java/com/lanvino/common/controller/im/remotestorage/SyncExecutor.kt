/*
 * Operations that SyncTasks carry out when executed. AddImItem, FetchMoreMessages and the Remove
 * and Update tasks each call exactly one of them, with the overload chosen by whether the task
 * holds a message, a message list or a conversation. The executor implementation decides how each
 * operation reaches storage.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

interface SyncExecutor {
    fun add(item: InstantMessageData)
    fun add(items: List<InstantMessageData>)
    fun updateAsSeen(conversation: ImConversationData)
    fun updateAsSeen(item: InstantMessageData)
    fun updateAsSeen(items: List<InstantMessageData>)
    fun remove(item: InstantMessageData)
    fun remove(items: List<InstantMessageData>)
    fun remove(conversation: ImConversationData)
    fun fetchMoreMessages(conversation: ImConversationData, offset: Int, count: Int)
}
