/*
 * Creates a BrandableCallActionReceiver for the application and registers it with BriaGraph
 * together with a shutdown() callback.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.BrandableCallActionReceiver

internal object BrandableCallActionReceiverInitializer : () -> BrandableCallActionReceiver {

    override fun invoke(): BrandableCallActionReceiver =

        BriaGraph.registerForShutdown(BrandableCallActionReceiver(BriaGraph.application)) { it.shutdown() }
}
