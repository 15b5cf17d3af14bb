/*
 * Teardown callback that ImExecutorServiceProvider registers; it calls shutdownNow on the given
 * executor and ignores any return value.
 */
package com.lanvino.common.modules

import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor

internal object ImExecutorServiceShutdown :
    Function1<@JvmSuppressWildcards SingleThreadScheduledAndLoggedExecutor, @JvmSuppressWildcards Unit> {
    override fun invoke(it: SingleThreadScheduledAndLoggedExecutor) {
        it.shutdownNow()
    }
}
