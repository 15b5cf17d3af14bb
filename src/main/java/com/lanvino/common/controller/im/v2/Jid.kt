package com.lanvino.common.controller.im.v2

import java.io.Serializable

/**
 * An XMPP address, user@domain/resource, as the SDK reports it. Two Jids are equal when their
 * full forms match, ignoring case.
 */
open class Jid(val fullJid: String) : Serializable {

    /** The address without its resource: "room@conf.example.com/nick" gives "room@conf.example.com". */
    val userAtDomain: String
        get() = fullJid.substringBefore('/')

    val rawValue: String
        get() = fullJid

    val resource: String
        get() = if (fullJid.contains('/')) fullJid.substringAfter('/') else ""

    override fun equals(other: Any?): Boolean =
            other is Jid && other.javaClass == javaClass && other.fullJid.equals(fullJid, ignoreCase = true)

    override fun hashCode(): Int = fullJid.lowercase().hashCode()

    override fun toString(): String = fullJid

    companion object {
        /** A blank string gives an InvalidJid. */
        @JvmStatic
        fun fromString(value: String?): Jid =
                if (value.isNullOrBlank()) InvalidJid() else Jid(value.trim())
    }
}
