/*
 * Sync task that removes one message through SyncExecutor.remove; shouldHandle offers that message
 * to the visitor's single-message overload.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class RemoveImItem(val item: InstantMessageData) : SyncTask {
    override fun execute(executor: SyncExecutor) {
        executor.remove(item)
    }

    override fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean = visitor.accept(item)
}
