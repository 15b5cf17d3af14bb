package com.lanvino.common.xmpp

import java.io.Serializable

/**
 * An XMPP address without its resource: "user@domain" or a bare "domain". Made only through
 * [from], which checks the form and keeps the text as given, less any resource and surrounding
 * blanks.
 */
class BareJid private constructor(val rawValue: String) : Serializable {

    override fun equals(other: Any?): Boolean =
        other is BareJid && other.rawValue.equals(rawValue, ignoreCase = true)

    override fun hashCode(): Int = rawValue.lowercase().hashCode()

    override fun toString(): String = rawValue

    companion object {
        private val FORM = Regex("^([^@/\\s\"&'<>:]+@)?[^@/\\s\"&'<>:]+$")

        /** The bare JID of the address, or null when it is not a JID. "a@b/c" gives "a@b". */
        @JvmStatic
        fun from(address: String?): BareJid? {
            if (address == null) return null
            var value = address.trim()
            if (value.startsWith("xmpp:")) value = value.substring(5)
            val slash = value.indexOf('/')
            if (slash >= 0) value = value.substring(0, slash)
            if (value.isEmpty() || !FORM.matches(value)) return null
            return BareJid(value)
        }
    }
}
