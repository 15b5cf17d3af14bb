/*
 * A unit of sync work: shouldHandle filters it by item, and execute performs it.
 */
package com.lanvino.common.controller.im.remotestorage

interface SyncTask {
    fun execute(executor: SyncExecutor)
    fun shouldHandle(visitor: AcceptSyncItemVisitor): Boolean
}
