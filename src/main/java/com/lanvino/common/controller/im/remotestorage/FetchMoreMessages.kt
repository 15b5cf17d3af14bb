/*
 * Sync task that asks the executor to load more messages of one conversation, passing offset and
 * count through unchanged; the visitor judges it by the conversation alone.
 */
package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData

class FetchMoreMessages(val item: ImConversationData,
                        val offset: Int, val count: Int) : SyncTask {
    override fun execute(executor: SyncExecutor) {
        executor.fetchMoreMessages(item, offset, count)
    }

    override fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean = visitor.accept(item)
}
