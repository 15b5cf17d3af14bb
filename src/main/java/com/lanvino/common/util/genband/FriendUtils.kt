package com.lanvino.common.util.genband

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph

/**
 * Address helpers for Genband friends: friends are reached at user@domain of the SIP account,
 * and the server may name that domain by its IP address.
 */
object FriendUtils {

    private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

    /** The buddy key to chat with the friend over the SIP account; null when there is none. */
    @JvmStatic
    fun getFriendKey(friend: GenbandFriendDataObject?): String? {
        if (friend == null) return null
        if (friend.type == GenbandFriendDataObject.ContactType.eSip && !friend.buddyKey.isNullOrEmpty()) {
            return friend.buddyKey
        }
        val address = friend.softphone?.removePrefix("sip:")?.takeIf { it.isNotEmpty() } ?: return null
        val account = BriaGraph.accounts.getAccount(AccountsFilter.SIP) ?: return null
        return BuddyKeyUtils.getNewBuddyKey(EAccountType.Sip, account.userAtDomain, makeFullUserNameAndDomain(address, account))
    }

    /** "user" becomes "user@domain" with the primary (else first SIP) account's domain. */
    @JvmStatic
    fun makeFullUserNameAndDomain(user: String): String {
        val accounts = BriaGraph.accounts
        val account = accounts.primaryAccount ?: accounts.getAccount(AccountsFilter.SIP) ?: return user
        return makeFullUserNameAndDomain(user, account)
    }

    private fun makeFullUserNameAndDomain(user: String, account: Account): String {
        if (user.contains("@")) return user
        val domain = account.getStr(EAccountSetting.Domain).trim()
        return if (domain.isEmpty()) user else "$user@$domain"
    }

    /**
     * "user@10.0.0.1:5060" becomes "user@domain" with the account's domain when the host is an IP
     * address; any other address is returned as it is.
     */
    @JvmStatic
    fun replaceIpWithDomain(address: String, account: Account): String {
        val at = address.lastIndexOf('@')
        if (at < 0) return address
        val hostAndRest = address.substring(at + 1)
        val host = hostAndRest.substringBefore(';').let { h ->
            if (h.startsWith("[")) h.substringBefore(']') + "]" else h.substringBefore(':')
        }
        val isIp = IPV4.matches(host) || (host.startsWith("[") && host.endsWith("]"))
        val domain = account.getStr(EAccountSetting.Domain).trim()
        if (!isIp || domain.isEmpty()) return address
        return address.substring(0, at + 1) + domain
    }

    /**
     * Calls of the account are delivered to the user's other device (CCCD): the phone only shows
     * them and offers no answer or decline.
     */
    @JvmStatic
    fun isCCCDEnabledForAccount(account: Account, context: Context): Boolean =
        Settings.get(context).getBool(ESetting.FeatureGenband) && account.getBool(EAccountSetting.GenbandCCCD)
}
