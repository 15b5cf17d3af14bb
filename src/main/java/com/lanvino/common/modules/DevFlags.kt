/*
 * Holds fixed switches for development and debugging features, each set in code, so changing one
 * needs a rebuild. Only telecomApi is on; every other flag is false.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver

/**
 * To enable particular development feature, modify one of the debugging flags below
 */
object DevFlags {

    @JvmField
    val telecomApi = true

    @JvmField
    val enableRxDebugging = false

    @JvmStatic
    fun setUp() {}

    private val settingsOwnerObserver = object : ISettingsOwnerObserver {
        override fun onOwnerChanged() {
            setUp()
        }
    }


    /**
     * const values are inlined where used, so code guarded by a false flag can be dropped at
     * compile time.
     */
    const val profiling = false

    const val developingDialPlan = false

    const val developingCloudCall = false

    val developingCustomWebTabs = false

    const val debuggingXmppPush = false

    const val debuggingImport = false

}
