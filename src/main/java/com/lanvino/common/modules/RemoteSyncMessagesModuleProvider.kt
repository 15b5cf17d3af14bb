/*
 * Builds a RemoteSyncMessagesModule from the application, accounts, IM data, settings and IM
 * executor service in BriaGraph. Each invoke constructs a new module, and nothing here registers
 * it for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.remotestorage.RemoteSyncMessagesModule

/**
 * Provides [RemoteSyncMessagesModule] instance.
 */
internal object RemoteSyncMessagesModuleProvider : () -> RemoteSyncMessagesModule {
    override fun invoke() = RemoteSyncMessagesModule(
        BriaGraph.application,
        BriaGraph.accounts,
        BriaGraph.imData,
        BriaGraph.settings,
        BriaGraph.imExecutorService
    )
}
