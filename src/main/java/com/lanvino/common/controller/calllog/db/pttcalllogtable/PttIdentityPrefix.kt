/*
 * Scheme prefixes, colon included, for SIP and XMPP identities.
 */
package com.lanvino.common.controller.calllog.db.pttcalllogtable

object PttIdentityPrefix {
    const val SIP = "sip:"
    const val XMPP = "xmpp:"
}
