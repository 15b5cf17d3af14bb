/*
 * Builds XmppProxyAccounts through its no-argument constructor, so it reads no graph member and
 * registers no teardown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyAccounts

/**
 * Produces [XmppProxyAccounts]
 */
internal object XmppProxyAccountsProvider : () -> XmppProxyAccounts {
    override fun invoke(): XmppProxyAccounts = with(BriaGraph) {
        XmppProxyAccounts()
    }
}
