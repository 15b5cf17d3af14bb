package com.lanvino.common.controller.contacts.buddy

/** A request from someone to see the user's presence (an XMPP subscription request). */
interface IBuddyRequest {
    val accountNickname: String
    val uri: String
    val displayName: String?

    /** How the user answers a request. */
    enum class EXmppResponseType {
        Accept,
        Block,
        Ignore
    }
}
