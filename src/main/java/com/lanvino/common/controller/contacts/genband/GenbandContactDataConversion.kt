/*
 * Copies Genband friend data into Contacts and back. toContact fills in the names, nickname,
 * photo, presence and buddy key. It then adds each non-blank number to the phones list under its
 * sub-type, the primary contact included. getDataObject reverses this by reading the sub-types of
 * both phone lists into fixed slots, so a contact made here and then edited keeps its numbers in
 * the same fields.
 */
package com.lanvino.common.controller.contacts.genband

import android.provider.ContactsContract.CommonDataKinds.Phone
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber

/**
 * Shows Genband friends and directory entries through the contact screens, and turns an edited
 * contact back into an address book entry. The primary contact travels as the softphone slot
 * (PhoneNumber.SOFTPHONE_CODE); the nickname is the contact's nickname.
 */
object GenbandContactDataConversion {

    @JvmStatic
    fun getFriendsContact(friend: GenbandFriendDataObject): Contact =
        toContact(friend, Contact.Type.GENBAND_FRIEND)

    /**
     * Same conversion as getFriendsContact; only the contact type differs.
     */
    @JvmStatic
    fun getDirectoryContact(friend: GenbandFriendDataObject): Contact =
        toContact(friend, Contact.Type.GENBAND_DIRECTORY)

    /**
     * A personal address book entry from the edited contact: the company field holds the
     * nickname, and the numbers are read from their slots.
     */
    @JvmStatic
    fun getDataObject(contact: Contact): GenbandFriendDataObject {
        // The entry's key is the trimmed company text; a contact with no company gets an empty
        // nickname.
        val friend = GenbandFriendDataObject(GenbandFriendDataObject.ContactType.ePab, contact.company?.trim() ?: "")
        friend.firstName = contact.firstName ?: ""
        friend.lastName = contact.lastName ?: ""
        friend.avatarUrl = contact.photoUri
        // Phones are read before softphones, so when two numbers share a sub-type the later one
        // wins. Numbers with any other sub-type are dropped.
        for (phone in contact.phones + contact.softphones) {
            // Blank or null numbers leave their slot untouched.
            val number = phone.number?.trim() ?: ""
            if (number.isEmpty()) continue
            when (phone.subType) {
                PhoneNumber.SOFTPHONE_CODE -> friend.softphone = number
                Phone.TYPE_HOME -> friend.homePhone = number
                Phone.TYPE_MOBILE -> friend.mobilePhone = number
                Phone.TYPE_WORK -> friend.workPhone = number
                Phone.TYPE_FAX_HOME -> friend.fax = number
                Phone.TYPE_PAGER -> friend.pager = number
            }
        }
        // Only the first e-mail is kept; a contact with no e-mails leaves the address null.
        friend.emailAddress = contact.emails.firstOrNull()?.email
        return friend
    }

    private fun toContact(friend: GenbandFriendDataObject, type: Contact.Type): Contact {
        // The key is whatever getUniqueIdentifier picks, so it matches the key that
        // FriendPresenceMatcher and getFriendContactByFriendKey look up.
        val contact = Contact(type, friend.uniqueIdentifier)
        contact.displayName = friend.displayName
        contact.firstName = friend.firstName
        contact.lastName = friend.lastName
        contact.nickname = friend.nickName
        contact.photoUri = friend.avatarUrl
        contact.presence = friend.presence
        contact.buddyKey = friend.buddyKey
        // The primary contact goes into phones, not softphones, tagged SOFTPHONE_CODE.
        // getDataObject finds it by that tag in either list.
        addPhone(contact, PhoneNumber.SOFTPHONE_CODE, friend.softphone)
        addPhone(contact, Phone.TYPE_HOME, friend.homePhone)
        addPhone(contact, Phone.TYPE_MOBILE, friend.mobilePhone)
        addPhone(contact, Phone.TYPE_WORK, friend.workPhone)
        addPhone(contact, Phone.TYPE_FAX_HOME, friend.fax)
        addPhone(contact, Phone.TYPE_PAGER, friend.pager)
        // The e-mail is labelled HOME, unlike the BroadWorks conversion, which uses WORK.
        friend.emailAddress?.takeIf { it.isNotBlank() }?.let {
            contact.emails.add(ContactEmailAddressData(it, ContactEmailAddressData.Type.HOME))
        }
        return contact
    }

    private fun addPhone(contact: Contact, subType: Int, number: String?) {
        if (!number.isNullOrBlank()) contact.phones.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, subType, number))
    }
}
