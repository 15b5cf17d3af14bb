/*
 * Builds UiStorage through its no-argument constructor. No shutdown step is registered.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.UiStorage

/**
 * Produces [UiStorage]
 */
internal object UiStorageProvider : () -> UiStorage {
    override fun invoke(): UiStorage = with(BriaGraph) {
        UiStorage()
    }
}
