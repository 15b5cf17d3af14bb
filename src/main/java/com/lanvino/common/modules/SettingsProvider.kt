package com.lanvino.common.modules

import com.lanvino.common.controller.settings.core.Settings

/**
 * Produces [Settings]. Settings is a process-wide instance; this hands out the one Settings.get
 * holds.
 */
internal object SettingsProvider : () -> Settings {
    override fun invoke(): Settings = with(BriaGraph) {
        Settings.get(application)
    }
}
