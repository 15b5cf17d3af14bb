package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber

/** Shows a buddy through the contact screens. */
object BuddyConversion {

    /**
     * A SIP buddy keeps its phone contact's id; an XMPP buddy gets its address as id and its vCard
     * numbers, softphone and e-mails.
     */
    @JvmStatic
    fun getContact(buddy: Buddy): Contact {
        val id = if (buddy is SipBuddy) buddy.contactId else (buddy.imAddress ?: "")
        val contact = Contact(Contact.Type.BUDDY, id)
        contact.displayName = buddy.displayName
        contact.firstName = buddy.firstName
        contact.lastName = buddy.lastName
        contact.buddyKey = buddy.uniqueIdentifier
        contact.presence = buddy.presence
        contact.photo = buddy.avatar
        contact.sipAddress = if (buddy is SipBuddy) buddy.imAddress else null
        if (buddy is XmppBuddy) {
            val vCard = buddy.vCard
            contact.company = vCard.organization
            for (phone in vCard.phoneList) {
                contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, 0, phone.number))
            }
            vCard.softphone?.takeIf { it.isNotEmpty() }?.let {
                contact.softphones.add(PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, 0, it))
            }
            for (email in vCard.emails) {
                contact.emails.add(com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData(email.emailAddress))
            }
        }
        return contact
    }
}
