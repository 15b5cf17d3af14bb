/*
 * Hands out the application's own ContentResolver instead of constructing anything, and registers
 * no teardown.
 */
package com.lanvino.common.modules

import android.content.ContentResolver

/**
 * Produces [ContentResolver]
 */
internal object ContentResolverProvider : () -> ContentResolver {
    override fun invoke(): ContentResolver = with(BriaGraph) {
        application.contentResolver
    }
}
