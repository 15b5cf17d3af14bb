/*
 * Shutdown action that calls destroy() on a NetworkTrafficMonitor. NetworkTrafficMonitorProvider
 * registers it.
 */
package com.lanvino.common.modules

import com.lanvino.common.network.NetworkTrafficMonitor

internal object NetworkTrafficMonitorShutdown : (NetworkTrafficMonitor) -> Unit {
    override fun invoke(it: NetworkTrafficMonitor) = it.destroy()
}
