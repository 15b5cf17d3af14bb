/*
 * Turns one LDAP search result into a Contact of type LDAP so the contact screens can show it.
 * Names fall back to empty strings, each non-blank number becomes a phone entry with the matching
 * contacts-provider type, the softphone becomes a SIP address and the e-mail a work address.
 */
package com.lanvino.common.controller.contacts.ldap

import android.provider.ContactsContract.CommonDataKinds.Phone
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber

/** Shows an LDAP directory entry through the contact screens. */
object LdapContactDataConversion {

    /** The entry as a directory contact, keyed by its display name, with each number it has. */
    @JvmStatic
    fun getDirectoryContact(ldap: LdapContactDataObject): Contact {
        // The id is the nickname, which is also what the entry's getUniqueIdentifier returns; a
        // null nickname gives an empty id.
        val contact = Contact(Contact.Type.LDAP, ldap.nickName ?: "")
        contact.displayName = ldap.displayName
        contact.firstName = ldap.firstName ?: ""
        contact.lastName = ldap.lastName ?: ""
        contact.nickname = ldap.nickName
        contact.company = ldap.department
        addPhone(contact, Phone.TYPE_MOBILE, ldap.mobile)
        addPhone(contact, Phone.TYPE_WORK, ldap.businessPhoneNumber)
        addPhone(contact, Phone.TYPE_COMPANY_MAIN, ldap.officePhoneNumber)
        addPhone(contact, Phone.TYPE_HOME, ldap.homePhoneNumber)
        ldap.softphone?.takeIf { it.isNotBlank() }?.let {
            contact.softphones.add(PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, 0, it))
        }
        ldap.emailAddress?.takeIf { it.isNotBlank() }?.let {
            contact.emails.add(ContactEmailAddressData(it, ContactEmailAddressData.Type.WORK))
        }
        return contact
    }

    /**
     * Null or blank numbers are skipped, so no empty phone entry is added from here.
     */
    private fun addPhone(contact: Contact, type: Int, number: String?) {
        if (!number.isNullOrBlank()) contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, type, number))
    }
}
