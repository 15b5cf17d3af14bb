/*
 * Creates a single-thread scheduled executor from the graph's factory and registers
 * SingleThreadExecutorShutdown, which calls shutdownNow on it.
 */
package com.lanvino.common.modules

import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor

internal object GeneralPurposeExecutorProvider :
    Function0<@JvmSuppressWildcards SingleThreadScheduledAndLoggedExecutor> {
    override fun invoke(): SingleThreadScheduledAndLoggedExecutor =
        BriaGraph.registerForShutdown(
            BriaGraph.singleThreadScheduledAndLoggedExecutorFactory(),
            SingleThreadExecutorShutdown
        )
}
