/*
 * Sync task that removes one conversation through SyncExecutor.remove; shouldHandle offers that
 * conversation to the visitor's conversation overload.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

class RemoveConItem(val item: ImConversationData) : SyncTask {
    override fun execute(executor: SyncExecutor) {
        executor.remove(item)
    }

    override fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean = visitor.accept(item)
}
