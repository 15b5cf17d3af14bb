/*
 * Builds a CallLogRepoManager from the shared BriaGraph dependencies and registers it for shutdown
 * with CallLogRepoManagerDestroyer.
 */
package com.lanvino.common.modules

import android.content.Context
import com.lanvino.common.controller.calllog.repository.CallLogRepoManager

internal object CallLogRepoManagerProvider : Function0<@JvmSuppressWildcards CallLogRepoManager> {
    /**
     * Each invoke builds a fresh manager, and the caller receives whatever registerForShutdown
     * returns for it.
     */
    override fun invoke(): CallLogRepoManager = BriaGraph.registerForShutdown(
        CallLogRepoManager(
            BriaGraph.application as Context,
            BriaGraph.settings,
            BriaGraph.broadWorksModule,
            BriaGraph.bwServiceMgtController,
            BriaGraph.rxSettingsOwner,
            BriaGraph.remoteCallLogStorage
        ), CallLogRepoManagerDestroyer
    )
}
