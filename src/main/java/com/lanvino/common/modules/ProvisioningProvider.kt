/*
 * Obtains Provisioning through its get(application) factory rather than a constructor, and
 * registers ProvisioningShutdown, which calls destroy().
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.provisioning.core.Provisioning

internal object ProvisioningProvider : () -> Provisioning {
    override fun invoke() = with(BriaGraph) {
        Provisioning.get(application).registerForShutdown(shutdown = ProvisioningShutdown)
    }
}
