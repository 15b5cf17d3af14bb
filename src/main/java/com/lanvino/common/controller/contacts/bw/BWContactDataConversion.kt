/*
 * Turns a BroadWorks directory user into a Contact. getContact copies the names and department. It
 * then adds the work and mobile numbers, the IM address and the e-mail only when each is present
 * and not blank, so blank directory fields leave no empty rows.
 */
package com.lanvino.common.controller.contacts.bw

import android.provider.ContactsContract.CommonDataKinds.Phone
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber

/** Shows a BroadWorks directory user through the contact screens. */
object BWContactDataConversion {

    /** The user as a BROADWORKS contact keyed by the user id, with the numbers it has. */
    @JvmStatic
    fun getContact(bw: BWContactDataObject): Contact {
        // A user without an id gets an empty key rather than null.
        val contact = Contact(Contact.Type.BROADWORKS, bw.userID ?: "")
        contact.displayName = bw.displayName
        contact.firstName = bw.firstName
        contact.lastName = bw.lastName
        contact.company = bw.department
        // A blank extension is stored as null, so the contact shows none.
        contact.extension = bw.extension?.takeIf { it.isNotBlank() }
        addPhone(contact, Phone.TYPE_WORK, bw.number)
        addPhone(contact, Phone.TYPE_MOBILE, bw.mobile)
        // The IM address becomes a SIP address entry with sub-type 0, kept apart from the phone
        // numbers.
        bw.impId?.takeIf { it.isNotBlank() }?.let {
            contact.softphones.add(PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, 0, it))
        }
        bw.emailAddress?.takeIf { it.isNotBlank() }?.let {
            contact.emails.add(ContactEmailAddressData(it, ContactEmailAddressData.Type.WORK))
        }
        return contact
    }

    /**
     * Null or blank numbers are skipped, so a user with no mobile gets only the work row.
     */
    private fun addPhone(contact: Contact, type: Int, number: String?) {
        if (!number.isNullOrBlank()) contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, type, number))
    }
}
