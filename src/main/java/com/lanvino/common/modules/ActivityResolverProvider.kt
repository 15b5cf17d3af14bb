/*
 * Builds a new ActivityResolver through its no-argument constructor and reads nothing from
 * BriaGraph.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.activities.ActivityResolver

/**
 * Produces [ActivityResolver]
 */
internal object ActivityResolverProvider : () -> ActivityResolver {
    override fun invoke(): ActivityResolver = with(BriaGraph) {
        ActivityResolver()
    }
}
