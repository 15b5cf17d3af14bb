package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.ldap.LdapModule

internal object LdapModuleShutdown : (LdapModule) -> Unit {
    /**
     * Releases the LdapModule through destroy() at graph shutdown.
     */
    override fun invoke(it: LdapModule) = it.destroy()
}
