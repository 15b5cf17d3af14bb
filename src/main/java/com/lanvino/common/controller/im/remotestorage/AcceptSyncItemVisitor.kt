/*
 * Visitor that each SyncTask.shouldHandle calls with its own item, with the overload chosen by
 * item type: conversation, message or message list.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

interface AcceptSyncItemVisitor {
    fun accept(item: ImConversationData): Boolean
    fun accept(item: InstantMessageData): Boolean
    fun accept(items: List<InstantMessageData>): Boolean
}
