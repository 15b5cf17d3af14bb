/*
 * Returns an LdapModule registered with LdapModuleShutdown only when the FeatureLdap setting is
 * on, and null otherwise.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.settings.ESetting

internal object LdapModuleProvider : Function0<@JvmSuppressWildcards LdapModule?> {
    override fun invoke(): LdapModule? =
        if (BriaGraph.settings.getBool(ESetting.FeatureLdap)) {
            BriaGraph.registerForShutdown(
                LdapModule(
                    BriaGraph.settings,
                    BriaGraph.networkModule
                ), LdapModuleShutdown
            )
        } else {
            null
        }
}
