/*
 * Builds the NetworkModule from the application context and the graph's settings, and registers
 * NetworkModuleShutdown as its shutdown action.
 */
package com.lanvino.common.modules

import com.lanvino.common.network.NetworkModule

internal object NetworkModuleProvider : () -> NetworkModule {
    override fun invoke() = with(BriaGraph) {
        NetworkModule(
            context = application,
            settings = settings,
        ).registerForShutdown(NetworkModuleShutdown)
    }
}
