/*
 * Carries the Activity and Service classes of other modules so shared code can start them without
 * depending on those modules; init sets the single shared instance.
 */
package com.lanvino.common.modules

import android.app.Activity
import android.app.Service

/**
 * Classes for modules, without having to depends on them.
 */
class ModuleClassFinder(
    val splashActivityClass: Class<out Activity>,
    val mainActivityClass: Class<out Activity>,
    val callActivityClass: Class<out Activity>,
    val loginActivityClass: Class<out Activity>,
    val wizardActivityClass: Class<out Activity>,
    val pttActivityClass: Class<out Activity>,
    val goodAuthActivityClass: Class<out Activity>,
    val serviceClass: Class<out Service>
) {
    companion object {
        /**
         * Reading this before init has run throws; a later init call replaces the earlier value.
         */
        lateinit var instance: ModuleClassFinder

        @JvmStatic
        fun init(moduleClassFinder: ModuleClassFinder) {
            instance = moduleClassFinder
        }
    }
}
