/*
 * Shutdown hook that BriaShortcutManagerProvider passes to registerForShutdown; it calls destroy
 * on the manager it receives.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.BriaShortcutManager

/**
 * Shuts down [BriaShortcutManager]
 */
internal object BriaShortcutManagerShutdown : (BriaShortcutManager) -> Unit {
    override fun invoke(it: BriaShortcutManager) = it.destroy()
}
