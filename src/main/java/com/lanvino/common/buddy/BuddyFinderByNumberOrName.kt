package com.lanvino.common.buddy

import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddies

/**
 * Finds the buddy behind a call: by address or number (a SIP buddy's extension, an XMPP buddy's
 * address, softphone or vCard numbers), narrowed to the display name when one is given; failing
 * that, by the display name alone.
 */
class BuddyFinderByNumberOrName(private val xmppBuddies: XmppBuddies, private val sipBuddies: SipBuddies) {

    fun getBuddyByCallInfo(number: String?, displayName: String?): Buddy? {
        val user = userPart(number)
        val byNumber = ArrayList<Buddy>()
        if (!user.isNullOrEmpty()) {
            sipBuddies.allBuddies.filterTo(byNumber) { matches(it.imAddress, number, user) }
            xmppBuddies.allBuddies.filterTo(byNumber) { buddy ->
                matches(buddy.imAddress, number, user) ||
                        matches(buddy.vCard.softphone, number, user) ||
                        buddy.vCard.phoneList.any { PhoneNumberUtils.compare(it.number, user) }
            }
        }
        if (byNumber.isNotEmpty()) {
            if (TextUtils.isEmpty(displayName)) return byNumber.first()
            return byNumber.firstOrNull { it.displayName.equals(displayName?.trim(), ignoreCase = true) } ?: byNumber.first()
        }
        if (!displayName.isNullOrBlank()) {
            val name = displayName.trim()
            return xmppBuddies.getXmppBuddyByDisplayName(name)
                ?: sipBuddies.allBuddies.firstOrNull { it.displayName.equals(name, ignoreCase = true) }
        }
        return null
    }

    /** Same full address (case ignored), or the same user part compared as a number or text. */
    private fun matches(address: String?, number: String?, user: String): Boolean {
        if (address.isNullOrEmpty()) return false
        if (address.equals(number, ignoreCase = true)) return true
        val addressUser = userPart(address) ?: return false
        return addressUser.equals(user, ignoreCase = true) ||
                (addressUser.any { it.isDigit() } && PhoneNumberUtils.compare(addressUser, user))
    }

    /** "sip:100@host" and "100@host" give "100". */
    private fun userPart(address: String?): String? {
        if (address.isNullOrEmpty()) return null
        var value = address.trim()
        val colon = value.indexOf(':')
        if (colon in 0 until (value.indexOf('@').takeIf { it >= 0 } ?: value.length)) value = value.substring(colon + 1)
        return value.substringBefore('@')
    }
}
