/*
 * Builds SystemServices from the application. Its individual managers are looked up lazily on
 * first read.
 */
package com.lanvino.common.modules

import com.lanvino.common.modules.android.SystemServices

/**
 * Produces [SystemServices]
 */
internal object SystemServicesProvider : () -> SystemServices {
    override fun invoke(): SystemServices = with(BriaGraph) {
        SystemServices(application)
    }
}
