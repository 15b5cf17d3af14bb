/*
 * Represents a push-to-talk participant as a type (XMPP or SIP) plus a username, and converts it
 * to and from the SDK's PttIdentity. It can also build an identity from an SDK record or from a
 * local account. The display name is a mutable property outside the primary constructor, so the
 * data-class equality, the hash and compareTo depend only on type and username. When no display
 * name is supplied, XMPP identities fall back to a formatted name from matching buddy data.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.im.chatroom.getUserAtDomain
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.CrashInDebug
import com.rendator.sdk.pb.PushToTalk

data class PttIdentity(val type: Type, val username: String) : Comparable<PttIdentity> {
    /**
     * Secondary constructor that sets the display name after primary construction, so the name
     * does not take part in equality.
     */
    constructor(type: Type, username: String, displayName: String) : this(type, username) {
        this.displayName = displayName
    }

    enum class Type {
        Xmpp,
        Sip;

        /**
         * SDK numbering does not follow enum order: Xmpp maps to 1 and Sip to 0, and fromSdkType
         * is the exact inverse.
         */
        fun toSdkType(): Int {
            return when (this) {
                Xmpp -> 1
                Sip -> 0
            }
        }

        companion object {
            fun fromSdkType(identityType: Int): Type {
                return when (identityType) {
                    0 -> Type.Sip
                    1 -> Type.Xmpp
                    else -> {
                        // An unrecognised code such as 2 is reported through CrashInDebug and then
                        // treated as Xmpp rather than failing.
                        CrashInDebug.with("RemoteIdentity", "Unknown type: $identityType")
                        Type.Xmpp
                    }
                }
            }

            /**
             * Any other account type yields null, which makes fromAccount return null.
             */
            fun fromAccountType(accountType: EAccountType): Type? {
                return when (accountType){
                    EAccountType.Xmpp -> Type.Xmpp
                    EAccountType.Sip -> Type.Sip
                    else -> null
                }
            }
        }
    }

    var displayName: String = ""

    /**
     * Sorts by enum declaration order first, so Xmpp sorts before Sip, then by username string.
     */
    override fun compareTo(other: PttIdentity): Int {
        val typeComparison = type.compareTo(other.type)
        if (typeComparison != 0) return typeComparison
        return username.compareTo(other.username)
    }

    companion object {
        fun fromSdkIdentity(sdkIdentity: PushToTalk.PttIdentity, xmppBuddies: XmppBuddies, xmppBuddyNameFormatter: XmppBuddyNameFormatter): PttIdentity {
            val type = Type.fromSdkType(sdkIdentity.identityType)
            val username = sdkIdentity.userName

            var displayName: String? = sdkIdentity.displayName

            // Use the display name for XMPP identities present in the local buddy list
            if (displayName.isNullOrEmpty() && type == Type.Xmpp) {
                // The first buddy whose raw JID string equals the username wins; if there is no
                // match, the name stays empty.
                val buddy = xmppBuddies.allBuddies.firstOrNull { it.key.jid.rawValue == username }
                if (buddy != null) {
                    displayName = xmppBuddyNameFormatter.formatNameForDisplay(buddy).toString()
                }
            }

            // A null SDK display name becomes an empty string.
            return PttIdentity(type, username, displayName ?: "")
        }

        fun fromAccount(account: Account, xmppBuddies: XmppBuddies, xmppBuddyNameFormatter: XmppBuddyNameFormatter): PttIdentity? {
            val accountType = account.getType()
            val type = Type.fromAccountType(accountType) ?: return null
            val userName = getUserAtDomain(account)
            var displayName: String? = account.getStr(EAccountSetting.DisplayName)

            // Use the display name from the account's own XMPP info
            if (displayName.isNullOrEmpty() && type == Type.Xmpp) {
                // Searches the account's own self infos, not the general buddy list, matching on
                // the user@domain string.
                val buddy = xmppBuddies.selfInfos.firstOrNull { it.key.jid.rawValue == userName }
                if (buddy != null) {
                    displayName = xmppBuddyNameFormatter.formatNameForDisplay(buddy).toString()
                }
            }

            return PttIdentity(type, userName, displayName ?: "")
        }
    }

    fun toSdkIdentity(): PushToTalk.PttIdentity {
        val ident = PushToTalk.PttIdentity()
        ident.identityType = type.toSdkType()
        ident.userName = username
        // Writes the current display name, which may be empty.
        ident.displayName = displayName
        return ident
    }
}
