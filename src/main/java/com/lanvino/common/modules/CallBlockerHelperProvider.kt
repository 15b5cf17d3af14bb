/*
 * Builds CallBlockingHelper from settings, the only graph member it reads, and registers no
 * teardown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.CallBlockingHelper

/**
 * Produces [CallBlockingHelper]
 */
internal object CallBlockerHelperProvider : () -> CallBlockingHelper {
    override fun invoke(): CallBlockingHelper = with(BriaGraph) {
        CallBlockingHelper(settings)
    }
}
