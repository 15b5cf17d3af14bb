/*
 * Builds an RxSettingsOwner over BriaGraph settings. Each invoke creates a new instance.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.rx.RxSettingsOwner

/**
 * Produces [RxSettingsOwner]
 */
internal object RxSettingsOwnerProvider : () -> RxSettingsOwner {
    override fun invoke() = RxSettingsOwner(
        BriaGraph.settings
    )
}
