package com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy

/**
 * The XMPP accounts reached through a JSON proxy instead of their own connection. This build has
 * no such proxy, so no account registers over the XmppProxy channel; the object only stands where
 * the graph hands it on.
 */
class XmppProxyAccounts
