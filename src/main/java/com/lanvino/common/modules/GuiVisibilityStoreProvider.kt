/*
 * Builds GuiVisibilityStore from settings. InitializerForSlowComponentsNeededEarly reads it on its
 * background thread before the first screen.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.branding.GuiVisibilityStore

/**
 * Produces [GuiVisibilityStore]
 */
internal object GuiVisibilityStoreProvider : () -> GuiVisibilityStore {
    override fun invoke(): GuiVisibilityStore = with(BriaGraph) {
        GuiVisibilityStore(settings)
    }
}
