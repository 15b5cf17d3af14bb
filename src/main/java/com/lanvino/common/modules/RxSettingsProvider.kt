/*
 * Wraps the graph's settings in RxSettings. The early-initializer thread builds it right after
 * settings.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.rx.RxSettings

/**
 * Produces [RxSettings]
 */
internal object RxSettingsProvider : () -> RxSettings {
    override fun invoke(): RxSettings = with(BriaGraph) {
        RxSettings(settings)
    }
}
