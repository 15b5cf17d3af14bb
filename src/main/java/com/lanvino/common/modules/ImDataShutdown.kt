package com.lanvino.common.modules

import com.lanvino.common.controller.im.ImData

/**
 * Teardown registered by ImDataProvider; releases ImData's stores at graph shutdown.
 */
internal object ImDataShutdown : Function1<@JvmSuppressWildcards ImData, @JvmSuppressWildcards Unit> {
    override fun invoke(it: ImData) {
        it.destroy()
    }
}
