package com.lanvino.common.controller.contacts.local

import android.content.ContentProvider
import android.content.ContentUris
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
 * A raw contact inserted gets a new id, which is also its contact id; its data rows take the
 * display name of its name row.
 */
class PhoneContacts : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            if (uri.pathSegments[0] == "raw_contacts") db.rawQuery("SELECT ? AS contact_id", arrayOf(uri.lastPathSegment))
            else db.query("data", projection, selection, args, null, null, sort)

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        if (uri.pathSegments[0] == "raw_contacts") return ContentUris.withAppendedId(uri, nextId++)
        val row = ContentValues(values!!).apply { keySet().toList().filter { it !in COLUMNS }.forEach { remove(it) } }
        row.put("contact_id", row.getAsString("raw_contact_id"))
        val id = db.insert("data", null, row)
        db.execSQL("UPDATE data SET display_name = (SELECT data1 FROM data n WHERE n.contact_id = data.contact_id AND n.mimetype = ?) " +
                "WHERE contact_id = ?", arrayOf(StructuredName.CONTENT_ITEM_TYPE, row.getAsString("contact_id")))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("data", selection, args)

    companion object {
        private val COLUMNS = setOf("raw_contact_id", "mimetype", "data1", "data2", "data3", "data15")
        private var nextId = 1000L
        private val db = SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE data (contact_id, raw_contact_id, mimetype, display_name, photo_uri, data1, data2, data3, " +
                    "custom_ringtone, data15)")
        }

        fun install() {
            Robolectric.buildContentProvider(PhoneContacts::class.java).create(ContactsContract.AUTHORITY)
        }

        /** A contact as the address book holds it: its name row. */
        fun add(id: String, first: String, last: String) = db.execSQL("INSERT INTO data VALUES (?, ?, ?, ?, NULL, ?, ?, ?, NULL, NULL)",
                arrayOf(id, id, StructuredName.CONTENT_ITEM_TYPE, "$first $last", "$first $last", first, last))
    }
}
