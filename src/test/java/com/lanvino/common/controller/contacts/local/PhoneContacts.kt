package com.lanvino.common.controller.contacts.local

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import org.robolectric.Robolectric

/**
 * The phone's address book for tests. Robolectric has no contacts provider, so this one keeps
 * ContactsContract.Data rows in an in-memory table and runs the app's own selections on them.
 */
class PhoneContacts : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            db.query("data", projection, selection, args, null, null, sort)

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE data (contact_id, raw_contact_id, mimetype, display_name, photo_uri, data1, data2, data3, " +
                    "custom_ringtone)")
        }

        fun install() {
            Robolectric.buildContentProvider(PhoneContacts::class.java).create(ContactsContract.AUTHORITY)
        }

        /** A contact as the address book holds it: its name row. */
        fun add(id: String, first: String, last: String) = db.execSQL("INSERT INTO data VALUES (?, ?, ?, ?, NULL, ?, ?, ?, NULL)",
                arrayOf(id, id, StructuredName.CONTENT_ITEM_TYPE, "$first $last", "$first $last", first, last))
    }
}
