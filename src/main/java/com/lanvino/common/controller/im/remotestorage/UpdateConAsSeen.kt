/*
 * Sync task that marks one whole conversation as seen through the conversation overload of
 * updateAsSeen; the visitor judges it by that conversation.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

class UpdateConAsSeen(val item: ImConversationData) : SyncTask {
    override fun execute(executor: SyncExecutor) {
        executor.updateAsSeen(item)
    }

    override fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean = visitor.accept(item)
}
