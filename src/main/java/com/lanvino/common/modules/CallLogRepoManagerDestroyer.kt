/*
 * Teardown callback that CallLogRepoManagerProvider passes to registerForShutdown; it calls
 * destroy on the given CallLogRepoManager.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.repository.CallLogRepoManager

internal object CallLogRepoManagerDestroyer : Function1<@JvmSuppressWildcards CallLogRepoManager, @JvmSuppressWildcards Unit> {
    override fun invoke(it: CallLogRepoManager) {
        it.destroy()
    }
}
