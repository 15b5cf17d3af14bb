package com.lanvino.common.controller.contacts.buddy

import java.io.Serializable

/**
 * The parts of an XMPP buddy's vCard that the app shows: names, organisation unit, phone numbers,
 * softphone address, e-mails, web and conference URLs, and the raw avatar bytes.
 */
class VCard(
    val givenName: String?,
    val middleName: String?,
    val familyName: String?,
    val formattedName: String?,
    val organization: String?,
    phoneList: List<VCardPhoneNumber>,
    val softphone: String?,
    val emails: List<VCardEmail>,
    val url: String?,
    val collab: String?,
    val rawAvatar: ByteArray?
) : Serializable {

    /** Preferred numbers first, as sortPhones leaves them. */
    val phoneList: MutableList<VCardPhoneNumber> = phoneList.toMutableList()

    /** The same vCard without the avatar bytes. */
    fun withoutAvatar(): VCard = VCard(givenName, middleName, familyName, formattedName, organization,
        phoneList, softphone, emails, url, collab, null)

    override fun toString(): String = "VCard($formattedName, $givenName $familyName, $organization)"

    /** Avatar bytes compare by content, so a vCard read back from storage equals the one stored. */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VCard) return false
        return givenName == other.givenName && middleName == other.middleName &&
                familyName == other.familyName && formattedName == other.formattedName &&
                organization == other.organization && phoneList == other.phoneList &&
                softphone == other.softphone && emails == other.emails && url == other.url &&
                collab == other.collab && (rawAvatar ?: EMPTY_BYTES).contentEquals(other.rawAvatar ?: EMPTY_BYTES)
    }

    override fun hashCode(): Int {
        var result = givenName?.hashCode() ?: 0
        result = 31 * result + (familyName?.hashCode() ?: 0)
        result = 31 * result + (formattedName?.hashCode() ?: 0)
        result = 31 * result + phoneList.hashCode()
        result = 31 * result + emails.hashCode()
        return result
    }

    companion object {
        private val EMPTY_BYTES = ByteArray(0)

        /** The vCard of a buddy whose vCard has not arrived yet. */
        @JvmField
        val EMPTY = VCard(null, null, null, null, null, ArrayList(), null, emptyList(), null, null, null)

        /** Preferred numbers first; otherwise the order given is kept. */
        fun sortPhones(phones: List<VCardPhoneNumber>): MutableList<VCardPhoneNumber> =
            phones.sortedByDescending { it.isPreferred }.toMutableList()

        /** Preferred addresses first; otherwise the order given is kept. */
        fun sortEmails(emails: List<VCardEmail>): List<VCardEmail> =
            emails.sortedByDescending { it.isPreferred }
    }
}
