/*
 * Builds a CoordinatedEventAggregator through its no-argument constructor. It depends on no other
 * graph member and registers no teardown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator

/**
 * Produces [CoordinatedEventAggregator]
 */
internal object CoordinatedEventAggregatorProvider : () -> CoordinatedEventAggregator {
    override fun invoke(): CoordinatedEventAggregator = with(BriaGraph) {
        CoordinatedEventAggregator()
    }
}
