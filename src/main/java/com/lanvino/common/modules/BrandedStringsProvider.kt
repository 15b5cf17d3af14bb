/*
 * Builds a BrandedStrings instance through its no-argument constructor on each invocation.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.BrandedStrings

/**
 * Produces [BrandedStrings]
 */
internal object BrandedStringsProvider : () -> BrandedStrings {
    override fun invoke(): BrandedStrings = with(BriaGraph) {
        BrandedStrings()
    }
}
