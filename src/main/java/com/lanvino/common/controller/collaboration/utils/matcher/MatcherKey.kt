package com.lanvino.common.controller.collaboration.utils.matcher

/**
 * What a conversation participant is known by: the XMPP address and, for SIP, the number.
 */
data class MatcherKey(var xmppJid: String? = null, var sipNumber: String? = null)
