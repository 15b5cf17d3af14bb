package com.lanvino.common.controller.contacts.local.provider

import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.SipAddress
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data

/**
 * The contacts-provider queries of the contacts tab: all contacts, a search over names, numbers,
 * SIP and e-mail addresses, and the row layout the tab's list is built in. Each index constant is
 * the position of its column in the PROJECTION beside it.
 */
object ContactQueries {

    /** Every contact with a name, one row per contact. */
    object AllContacts {
        @JvmField
        val CONTENT_URI: Uri = ContactsContract.Contacts.CONTENT_URI

        @JvmField
        val PROJECTION = arrayOf(
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI
        )

        /** Only contacts in a visible group. */
        const val SELECTION = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " IS NOT NULL AND " +
                ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1"

        const val SELECTION_NO_GROUP = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + " IS NOT NULL"

        const val ID = 0
        const val DISPLAY_NAME = 1
        const val PHOTO_THUMBNAIL_DATA = 2
    }

    /**
     * Data rows whose name, number, SIP address or e-mail starts with the query; the four "?" all
     * take the same "query%" pattern.
     */
    object Filter {
        @JvmField
        val URI: Uri = Data.CONTENT_URI

        @JvmField
        val PROJECTION = arrayOf(
            Data.CONTACT_ID,
            Data.DISPLAY_NAME_PRIMARY,
            Data.MIMETYPE,
            Data.PHOTO_THUMBNAIL_URI,
            Data.DATA1
        )

        private const val MATCH = "(" +
                "(" + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "' AND " + Data.DISPLAY_NAME_PRIMARY + " LIKE ?)" +
                " OR (" + Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "' AND " + StructuredName.FAMILY_NAME + " LIKE ?)" +
                " OR (" + Data.MIMETYPE + " IN ('" + Phone.CONTENT_ITEM_TYPE + "','" + SipAddress.CONTENT_ITEM_TYPE + "') AND " + Data.DATA1 + " LIKE ?)" +
                " OR (" + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "' AND " + Data.DATA1 + " LIKE ?)" +
                ")"

        const val SELECTION = MATCH + " AND " + Data.IN_VISIBLE_GROUP + "=1"
        const val SELECTION_NO_GROUP = MATCH

        const val ID = 0
        const val DISPLAY_NAME = 1
        const val MIMETYPE = 2
        const val PHOTO_URI = 3
        const val DATA = 4
    }

    /** The columns of the rows the tab builds for its list. */
    object FilterResult {
        @JvmField
        val PROJECTION = arrayOf("id", "first_name", "last_name", "query_data", "query_data_type", "photo_uri")

        const val ID = 0
        const val FIRST_NAME = 1
        const val LAST_NAME = 2
        const val QUERY_DATA = 3
        const val QUERY_DATA_TYPE = 4
        const val PHOTO_URI = 5
    }
}
