/*
 * Builds BiometricAuthentication from settings, system services and the general-purpose executor.
 * BriaGraph's getString is passed as a function reference, not as a string value.
 */
package com.lanvino.common.modules

import com.lanvino.common.authentication.BiometricAuthentication

internal object BiometricAuthenticationInitializer : () -> BiometricAuthentication {

    override fun invoke(): BiometricAuthentication =

        BiometricAuthentication(
            BriaGraph.settings,
            BriaGraph.systemServices,
            BriaGraph.generalPurposeExecutor,
            BriaGraph::getString
        )
}
