package com.lanvino.common.controller.im

import android.os.Bundle

import com.lanvino.common.xmpp.BareJid

import java.io.Serializable

/**
 * Names an XMPP buddy: the account it belongs to (Account.identifier) and its bare jid.
 */
data class XmppChatParticipantKey(val accountIdentifier: String, val jid: BareJid) : Serializable {

    val userAtDomain: String
        get() = jid.rawValue

    override fun toString(): String = "$accountIdentifier|${jid.rawValue}"

    companion object {
        private const val KEY_ACCOUNT = "accountIdentifier"
        private const val KEY_JID = "jid"

        /** Reads a key written by toBundle; null when the bundle holds none. */
        @JvmStatic
        fun fromBundle(bundle: Bundle?): XmppChatParticipantKey? {
            val account = bundle?.getString(KEY_ACCOUNT) ?: return null
            val jid = BareJid.from(bundle.getString(KEY_JID)) ?: return null
            return XmppChatParticipantKey(account, jid)
        }
    }
}

fun XmppChatParticipantKey.toBundle(): Bundle = Bundle().apply {
    putString("accountIdentifier", accountIdentifier)
    putString("jid", jid.rawValue)
}
