package com.lanvino.common.controller.contacts.local

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.presence.BuddyPresence
import io.reactivex.Maybe
import java.io.Serializable

/**
 * One person as the contact screens show it, whatever the source: a phone contact (from the
 * contacts provider, with the app's softphones and extension), a buddy, a directory entry (LDAP,
 * BroadWorks, Genband) or the voicemail number.
 */
class Contact(var type: Type, var id: String) : Serializable {

    enum class Type {
        LOCAL,
        LOCAL_AND_BUDDY,
        BUDDY,
        VOICE_MAIL,
        LDAP,
        BROADWORKS,
        GENBAND_FRIEND,
        GENBAND_DIRECTORY
    }

    var rawId: Int = 0
    var displayName: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var nickname: String? = null
    var company: String? = null
    var photoUri: String? = null
    @Transient
    var photo: Bitmap? = null
    var ringToneUri: String = ""
    var sipAddress: String? = null
    var extension: String? = null
    var domain: String? = null
    var buddyKey: String? = null
    var presence: BuddyPresence? = null
    var phones: MutableList<PhoneNumber> = ArrayList()
    var emails: MutableList<ContactEmailAddressData> = ArrayList()
    var softphones: MutableList<PhoneNumber> = ArrayList()

    /** A deep copy: the lists and their entries are copied, so edits to it leave the original. */
    constructor(other: Contact) : this(other.type, other.id) {
        rawId = other.rawId
        displayName = other.displayName
        firstName = other.firstName
        lastName = other.lastName
        nickname = other.nickname
        company = other.company
        photoUri = other.photoUri
        photo = other.photo
        ringToneUri = other.ringToneUri
        sipAddress = other.sipAddress
        extension = other.extension
        domain = other.domain
        buddyKey = other.buddyKey
        presence = other.presence
        phones = other.phones.mapTo(ArrayList()) { PhoneNumber(it) }
        emails = other.emails.mapTo(ArrayList()) { it.copy() }
        softphones = other.softphones.mapTo(ArrayList()) { PhoneNumber(it) }
    }

    /** The contacts-provider id as a number; 0 when the id is not numeric (not a phone contact). */
    val intId: Int
        get() = id.toIntOrNull() ?: 0

    /** The key of a Genband friend (its id, which GenbandContactModule looks friends up by); null for other contacts. */
    val friendKey: String?
        get() = if (type == Type.GENBAND_FRIEND) id else null

    /** True when the contact is (or is merged with) a buddy. */
    val isBuddy: Boolean
        get() = type == Type.BUDDY || type == Type.LOCAL_AND_BUDDY || !buddyKey.isNullOrEmpty()

    fun hasPhoto(): Boolean = photo != null || !photoUri.isNullOrEmpty()

    /** The extension, with "@domain" when the contact has a domain. */
    val extensionWithDomain: String
        get() = if (domain.isNullOrEmpty()) extension ?: "" else "${extension ?: ""}@${domain!!.removePrefix("@")}"

    /**
     * Everything the contact can be called at: its phone numbers, then its SIP address, its
     * softphones and its extension (with the domain when there is one).
     */
    val allPhoneNumbers: List<PhoneNumber>
        get() {
            val result = ArrayList<PhoneNumber>(phones)
            sipAddress?.takeIf { it.isNotEmpty() }?.let {
                result.add(PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, 0, it))
            }
            result.addAll(softphones)
            extension?.takeIf { it.isNotEmpty() }?.let { ext ->
                val full = if (domain.isNullOrEmpty()) ext else "$ext@${domain!!.removePrefix("@")}"
                result.add(PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, 0, full))
            }
            return result
        }

    /**
     * The photo: the bitmap held, else the one read from the photo URI; empty when there is none
     * or it can't be read.
     */
    fun getPhotoAsMaybe(context: Context): Maybe<Bitmap> {
        photo?.let { return Maybe.just(it) }
        val uri = photoUri
        if (uri.isNullOrEmpty()) return Maybe.empty()
        return Maybe.fromCallable<Bitmap> {
            context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
        }.onErrorComplete()
    }

    override fun toString(): String = "Contact($type, $id, $displayName)"
}
