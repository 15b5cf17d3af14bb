/*
 * Shutdown action that calls destroy() on Provisioning.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.provisioning.core.Provisioning

internal object ProvisioningShutdown : (Provisioning) -> Unit {
    override fun invoke(it: Provisioning) = it.destroy()
}
