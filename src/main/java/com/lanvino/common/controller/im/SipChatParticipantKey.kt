package com.lanvino.common.controller.im

import java.io.Serializable

/**
 * Names a SIP buddy: the account it is reached through and its extension, either a bare number or
 * user@server.
 */
data class SipChatParticipantKey(val accountId: String, val extension: String) : Serializable {

    private val user: String
        get() = extension.removePrefix("sip:").substringBefore('@')

    /** The server part of the extension, or the account's domain when the extension has none. */
    val server: String
        get() {
            val address = extension.removePrefix("sip:")
            return if (address.contains('@')) address.substringAfter('@') else accountId.substringAfter('@', "")
        }

    /** user@server. */
    val formattedAsEmailAddress: String
        get() = if (server.isEmpty()) user else "$user@$server"
}
