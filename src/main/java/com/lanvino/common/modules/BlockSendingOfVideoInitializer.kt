/*
 * Creates BlockSendingOfVideoWhenScreenIsOff for the application and registers it with BriaGraph,
 * along with a callback that calls its shutdown().
 */
package com.lanvino.common.modules

import com.lanvino.common.videocall.BlockSendingOfVideoWhenScreenIsOff

internal object BlockSendingOfVideoInitializer : () -> BlockSendingOfVideoWhenScreenIsOff {

    override fun invoke(): BlockSendingOfVideoWhenScreenIsOff =

        BriaGraph.registerForShutdown(
            BlockSendingOfVideoWhenScreenIsOff(BriaGraph.application)
        ) { it.shutdown() }
}
