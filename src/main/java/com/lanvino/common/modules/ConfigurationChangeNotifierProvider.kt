/*
 * Creates a new ConfigurationChangeNotifier from the application on each invoke; nothing is
 * registered for shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.ui.ConfigurationChangeNotifier

internal object ConfigurationChangeNotifierProvider :
    Function0<@JvmSuppressWildcards ConfigurationChangeNotifier> {
    override fun invoke(): ConfigurationChangeNotifier = ConfigurationChangeNotifier(BriaGraph.application)
}
