/*
 * Builds DeviceFeatures from the application context and registers nothing for graph shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.DeviceFeatures

/**
 * Produces [DeviceFeatures]
 */
internal object DeviceFeaturesProvider : () -> DeviceFeatures {
    override fun invoke(): DeviceFeatures = with(BriaGraph) {
        DeviceFeatures(application)
    }
}
