/*
 * Teardown callback that ChatApiProvider registers for shutdown; it calls destroy on the given
 * ChatApi.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ChatApi

internal object ChatApiDestroyer : Function1<@JvmSuppressWildcards ChatApi, @JvmSuppressWildcards Unit> {
    override fun invoke(it: ChatApi) {
        it.destroy()
    }
}
