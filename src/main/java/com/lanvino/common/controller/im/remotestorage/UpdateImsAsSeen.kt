/*
 * Sync task that marks a list of messages as seen in one executor call. The constructor's list is
 * kept as items and passed to the list overloads of both updateAsSeen and accept.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class UpdateImsAsSeen(items: List<InstantMessageData>) : SyncTask {
    val items : List<InstantMessageData> = items

    override fun execute(executor: SyncExecutor) {
        executor.updateAsSeen(items)
    }

    override fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean = visitor.accept(items)
}
