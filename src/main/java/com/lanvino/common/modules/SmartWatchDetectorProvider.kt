/*
 * Builds SmartWatchDetector from the application and registers shutdown() so the graph stops it
 * when it shuts down.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.SmartWatchDetector

/**
 * Produces [SmartWatchDetector]
 */
internal object SmartWatchDetectorProvider : () -> SmartWatchDetector {
    override fun invoke(): SmartWatchDetector = with(BriaGraph) {
        SmartWatchDetector(application)
            .registerForShutdown { it.shutdown() }
    }
}
