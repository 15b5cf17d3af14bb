package com.lanvino.common.modules

import com.lanvino.common.network.NetworkModule

internal object NetworkModuleShutdown : (NetworkModule) -> Unit {
    /**
     * Releases the NetworkModule through destroy() at graph shutdown.
     */
    override fun invoke(it: NetworkModule) = it.destroy()
}
