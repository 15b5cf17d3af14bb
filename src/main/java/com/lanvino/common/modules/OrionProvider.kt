/*
 * Builds Orion around the graph's activityResolver, so obtaining Orion also obtains that resolver.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.activities.Orion

/**
 * Produces [Orion]
 */
internal object OrionProvider : () -> Orion {
    override fun invoke(): Orion = with(BriaGraph) {
        Orion(activityResolver)
    }
}
