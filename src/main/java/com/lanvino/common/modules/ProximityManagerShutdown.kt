/*
 * Shutdown action for ProximityManager that returns Unit and leaves the manager untouched.
 */
package com.lanvino.common.modules

import com.lanvino.common.uiframework.helpers.ProximityManager

@Suppress("ObjectPropertyNaming")
internal object ProximityManagerShutdown : (ProximityManager) -> Unit {
    override fun invoke(it: ProximityManager) = Unit
}
