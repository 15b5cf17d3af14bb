/*
 * Builds a PhoneNumberUtils instance on the application context. No shutdown step is registered.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.phone.PhoneNumberUtils

/**
 * Produces [PhoneNumberUtils]
 */
internal object PhoneNumberUtilsProvider : () -> PhoneNumberUtils {
    override fun invoke(): PhoneNumberUtils = with(BriaGraph) {
        PhoneNumberUtils(application)
    }
}
