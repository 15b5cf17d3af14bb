/*
 * Sync task that marks a single message as seen; execute and shouldHandle both pass that message
 * to their single-message overloads.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class UpdateImAsSeen(val item: InstantMessageData) : SyncTask {
    override fun execute(executor: SyncExecutor) {
        executor.updateAsSeen(item)
    }

    override fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean = visitor.accept(item)
}
