/*
 * Teardown callback that GeneralPurposeExecutorProvider registers; it calls shutdownNow on the
 * given executor, the same body as ImExecutorServiceShutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor

internal object SingleThreadExecutorShutdown :
    Function1<@JvmSuppressWildcards SingleThreadScheduledAndLoggedExecutor, @JvmSuppressWildcards Unit> {
    override fun invoke(it: SingleThreadScheduledAndLoggedExecutor) {
        it.shutdownNow()
    }
}
