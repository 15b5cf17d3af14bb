/*
 * Sync task that adds one message: execute passes it to SyncExecutor.add, and shouldHandle offers
 * the same message to the visitor.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class AddImItem(val item: InstantMessageData) : SyncTask {
    override fun execute(executor: SyncExecutor) {
        executor.add(item)
    }

    override fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean = visitor.accept(item)
}
