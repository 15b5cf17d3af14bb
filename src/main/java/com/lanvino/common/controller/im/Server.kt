package com.lanvino.common.controller.im

/**
 * The host part of a SIP address or a contact's domain: "pbx.example.com:5060" gives host
 * "pbx.example.com".
 */
data class Server(val host: String) {
    override fun toString(): String = host

    companion object {
        /** Null for a blank value. */
        @JvmStatic
        fun tryCreateFromString(value: String?): Server? {
            val host = ImpsUtils.removePortFromDomain(value?.trim()?.substringAfter('@'))
            return if (host.isBlank()) null else Server(host)
        }
    }
}
