/*
 * Creates a NetworkTrafficMonitor with no constructor arguments and registers
 * NetworkTrafficMonitorShutdown, which calls its destroy().
 */
package com.lanvino.common.modules

import com.lanvino.common.network.NetworkTrafficMonitor

internal object NetworkTrafficMonitorProvider : () -> NetworkTrafficMonitor {
    override fun invoke() = with(BriaGraph) {
        NetworkTrafficMonitor()
            .registerForShutdown(NetworkTrafficMonitorShutdown)
    }
}
