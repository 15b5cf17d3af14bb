/*
 * Builds a SingleTouchToCallHelper from BriaGraph settings and the video controller. Each invoke
 * constructs a fresh helper.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.phone.SingleTouchToCallHelper

/**
 * Produces [SingleTouchToCallHelper]
 */
internal object SingleTouchToCallHelperProvider : () -> SingleTouchToCallHelper {
    override fun invoke() = SingleTouchToCallHelper(
        BriaGraph.settings,
        BriaGraph.videoController
    )
}
