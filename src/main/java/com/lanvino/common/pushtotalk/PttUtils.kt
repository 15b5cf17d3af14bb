/*
 * Picks a SIP address from a contact or buddy using a fixed preference order, returning null when
 * nothing qualifies.
 */
package com.lanvino.common.pushtotalk

import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact

fun getSipUri(contact: Contact): String? {
    if (!contact.sipAddress.isNullOrEmpty()) {
        return contact.sipAddress
    }
    // Falls back to the first non-empty softphone number, then the first non-empty phone number.
    var sipUri: String? = contact.softphones.map { it.number }.firstOrNull { it.isNotEmpty() }
    if (sipUri.isNullOrEmpty()) {
        sipUri = contact.phones.map { it.number }.firstOrNull { it.isNotEmpty() }
    }
    return sipUri
}

fun getSipUri(xmppBuddy: XmppBuddy): String? {
    if (!xmppBuddy.vCard.softphone.isNullOrEmpty()) {
        return xmppBuddy.vCard.softphone
    }
    // A preferred phone is used only if its number is non-empty; otherwise the first phone is
    // returned even if it is empty.
    xmppBuddy.vCard.phoneList.firstOrNull { it.isPreferred }?.number
            ?.let {
                if (it.isNotEmpty()) return it
            }
    return xmppBuddy.vCard.phoneList.firstOrNull()?.number
}
