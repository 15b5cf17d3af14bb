package com.lanvino.common.util.sip

import com.lanvino.common.util.SipAddressUtils

/**
 * The parts of a SIP contact such as `"Alice" <sip:alice@example.com;transport=tcp>`: user name,
 * domain (with any port) and display name; a missing part is "".
 */
data class SipUri(val userName: String, val domain: String, val displayName: String) {

    companion object {
        @JvmStatic
        fun parseSipContact(contact: String?): SipUri {
            val text = contact?.trim() ?: ""
            val open = text.indexOf('<')
            val close = text.lastIndexOf('>')
            val displayName: String
            var address: String
            if (open >= 0 && close > open) {
                displayName = text.substring(0, open).trim().removeSurrounding("\"").trim()
                address = text.substring(open + 1, close)
            } else {
                displayName = ""
                address = text
            }
            address = address.substringBefore(';').substringBefore('?')
            return SipUri(SipAddressUtils.removeDomain(address), SipAddressUtils.getDomain(address), displayName)
        }
    }
}
