/*
 * Builds a CallLogRemoteStorage from settings, accounts and the call log, hard delete and sync
 * DAOs of the call log database. CallLogDatabase.get is called three times with the same
 * application, once for each DAO, and each invoke constructs a new storage.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage

/**
 * Produces [CallLogRemoteStorage]
 */
internal object CallLogRemoteStorageProvider : () -> CallLogRemoteStorage {
    override fun invoke() = CallLogRemoteStorage(
        BriaGraph.settings,
        BriaGraph.accounts,
        CallLogDatabase.get(BriaGraph.application).callLogDao(),
        CallLogDatabase.get(BriaGraph.application).hardDeleteDao(),
        CallLogDatabase.get(BriaGraph.application).syncDao()
    )
}
