/*
 * Sync task that removes a list of messages in one executor call; the visitor receives the whole
 * list in a single accept call.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class RemoveImItems(items: List<InstantMessageData>) : SyncTask {
    val items = items
    override fun execute(executor: SyncExecutor) {
        executor.remove(items)
    }

    override fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean = visitor.accept(items)
}
