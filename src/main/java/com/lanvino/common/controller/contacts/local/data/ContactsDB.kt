/*
 * Keeps the app's softphone addresses and at most one extension per contacts-provider contact id.
 * Softphone rows may repeat for a contact and are read back in rowid order; extension rows are
 * unique per contact, so insertExtension replaces inside a transaction. The migration pair copies
 * both tables into a parcel and writes a parcel back, replacing everything.
 */
package com.lanvino.common.controller.contacts.local.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.ContactsContract
import com.lanvino.common.controller.contacts.local.data.ContactDbMigrationHelper.ContactDbParcel
import com.lanvino.common.controller.contacts.local.data.ContactDbMigrationHelper.ExtensionParcel
import com.lanvino.common.controller.contacts.local.data.ContactDbMigrationHelper.SoftphoneParcel

/**
 * The app's own data about phone contacts, kept beside the contacts provider in a SQLite
 * database: the softphone addresses of a contact, and its extension (number, domain and the
 * account it belongs to), which makes the contact a SIP buddy.
 */
class ContactsDB(context: Context) {

    /** A contact's extension as a SIP buddy sees it: "number@domain" on an account. */
    data class ExtensionEntry(val contactId: String, val extension: String, val accountId: String)

    /**
     * Built on the application context so the helper holds no shorter-lived context; the database
     * opens on the first read or write.
     */
    private val helper = Helper(context.applicationContext)

    // ----- softphones -----

    fun insertSoftphone(contactId: String, softphone: String) {
        /**
         * There is no duplicate check: the table has no unique key, so adding the same address
         * twice stores two rows, and deleteAllSoftphones removes all of them at once.
         */
        val values = ContentValues()
        values.put(C_CONTACT_ID, contactId)
        values.put(C_SOFTPHONE, softphone)
        helper.writableDatabase.insert(T_SOFTPHONES, null, values)
    }

    fun deleteAllSoftphones(contactId: String) {
        helper.writableDatabase.delete(T_SOFTPHONES, "$C_CONTACT_ID=?", arrayOf(contactId))
    }

    /** The contact's softphone addresses, as phone numbers of the softphone kind. */
    fun getAllSoftphones(contactId: String): List<PhoneNumber> {
        val result = ArrayList<PhoneNumber>()
        helper.readableDatabase.query(T_SOFTPHONES, arrayOf(C_SOFTPHONE), "$C_CONTACT_ID=?", arrayOf(contactId),
            null, null, "rowid").use { c ->
            while (c.moveToNext()) {
                // Rows come in rowid order; each becomes a SIP-address number of type TYPE_OTHER.
                result.add(PhoneNumber(PhoneNumber.MainType.SIP_ADDRESS, ContactsContract.CommonDataKinds.SipAddress.TYPE_OTHER, c.getString(0)))
            }
        }
        return result
    }

    /** The ids of contacts with exactly this softphone address. */
    fun getContactIds(softphone: String): List<String> {
        val result = ArrayList<String>()
        // The distinct flag lists a contact once even if it stored the address twice; the match is
        // exact, unlike the prefix search below.
        helper.readableDatabase.query(true, T_SOFTPHONES, arrayOf(C_CONTACT_ID), "$C_SOFTPHONE=?", arrayOf(softphone),
            null, null, null, null).use { c ->
            while (c.moveToNext()) result.add(c.getString(0))
        }
        return result
    }

    /**
     * Contacts whose softphone address starts with the query (case ignored), each with its
     * matching addresses. An empty query matches every softphone.
     */
    fun getIdSoftphonePairForQuery(query: String): Map<String, List<String>> {
        val result = LinkedHashMap<String, MutableList<String>>()
        // LIKE wildcards in the query are escaped, the backslash first so the added escapes are
        // not doubled: "a_b" becomes "a\_b%", which matches only a literal underscore.
        val pattern = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        helper.readableDatabase.query(T_SOFTPHONES, arrayOf(C_CONTACT_ID, C_SOFTPHONE), "$C_SOFTPHONE LIKE ? ESCAPE '\\'",
            arrayOf(pattern), null, null, "rowid").use { c ->
            while (c.moveToNext()) {
                // Grouped by contact id, the contacts in the order of their first matching row.
                result.getOrPut(c.getString(0)) { ArrayList() }.add(c.getString(1))
            }
        }
        return result
    }

    // ----- extensions -----

    /** Sets the contact's extension, replacing any it had. */
    fun insertExtension(contactId: String, number: String, domain: String, accountId: String) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // The delete and the insert share one transaction, so a failure keeps the old row, and
            // the UNIQUE contact id never meets a second row.
            db.delete(T_EXTENSIONS, "$C_CONTACT_ID=?", arrayOf(contactId))
            val values = ContentValues()
            values.put(C_CONTACT_ID, contactId)
            values.put(C_NUMBER, number)
            values.put(C_DOMAIN, domain)
            values.put(C_ACCOUNT_ID, accountId)
            db.insert(T_EXTENSIONS, null, values)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun deleteExtension(contactId: String) {
        helper.writableDatabase.delete(T_EXTENSIONS, "$C_CONTACT_ID=?", arrayOf(contactId))
    }

    /**
     * At most one row can match because contact ids are unique in this table; the account id is
     * not read into the result.
     */
    fun getExtensionData(contactId: String): ContactExtensionData? {
        helper.readableDatabase.query(T_EXTENSIONS, arrayOf("rowid", C_CONTACT_ID, C_NUMBER, C_DOMAIN),
            "$C_CONTACT_ID=?", arrayOf(contactId), null, null, null).use { c ->
            return if (c.moveToFirst()) ContactExtensionData(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)) else null
        }
    }

    /** Every stored extension, as the SIP buddies are built from them. */
    val allExtensionsData: List<ExtensionEntry>
        get() {
            val result = ArrayList<ExtensionEntry>()
            helper.readableDatabase.query(T_EXTENSIONS, arrayOf(C_CONTACT_ID, C_NUMBER, C_DOMAIN, C_ACCOUNT_ID),
                null, null, null, null, "rowid").use { c ->
                while (c.moveToNext()) {
                    val number = c.getString(1) ?: ""
                    val domain = c.getString(2) ?: ""
                    // Number "1001" with domain "@pbx" or "pbx" gives "1001@pbx"; an empty or null
                    // domain gives just "1001". A null account id becomes empty.
                    val extension = if (domain.isEmpty()) number else "$number@${domain.removePrefix("@")}"
                    result.add(ExtensionEntry(c.getString(0), extension, c.getString(3) ?: ""))
                }
            }
            return result
        }

    // ----- migration -----

    fun migrationReadContacts(): ContactDbParcel {
        val parcel = ContactDbParcel()
        val db = helper.readableDatabase
        // Reads the raw rows of both tables in rowid order, nulls included, in the form
        // migrationWriteContacts writes back.
        db.query(T_SOFTPHONES, arrayOf(C_CONTACT_ID, C_SOFTPHONE), null, null, null, null, "rowid").use { c ->
            while (c.moveToNext()) {
                parcel.softphoneParcels.add(SoftphoneParcel().apply { contactId = c.getString(0); softphone = c.getString(1) })
            }
        }
        db.query(T_EXTENSIONS, arrayOf(C_CONTACT_ID, C_NUMBER, C_DOMAIN, C_ACCOUNT_ID), null, null, null, null, "rowid").use { c ->
            while (c.moveToNext()) {
                parcel.extensionParcels.add(ExtensionParcel().apply {
                    contactId = c.getString(0); extensionNumber = c.getString(1)
                    extensionDomain = c.getString(2); accountId = c.getString(3)
                })
            }
        }
        return parcel
    }

    /** Replaces all stored data with the snapshot's. */
    fun migrationWriteContacts(parcel: ContactDbParcel) {
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Both tables are emptied inside the transaction; if anything throws before
            // setTransactionSuccessful, endTransaction rolls the whole replacement back.
            db.delete(T_SOFTPHONES, null, null)
            db.delete(T_EXTENSIONS, null, null)
            for (s in parcel.softphoneParcels) {
                // Rows without a contact id or an address are skipped, since both columns are NOT
                // NULL.
                if (s.contactId == null || s.softphone == null) continue
                db.insert(T_SOFTPHONES, null, ContentValues().apply { put(C_CONTACT_ID, s.contactId); put(C_SOFTPHONE, s.softphone) })
            }
            for (e in parcel.extensionParcels) {
                if (e.contactId == null) continue
                db.insert(T_EXTENSIONS, null, ContentValues().apply {
                    put(C_CONTACT_ID, e.contactId); put(C_NUMBER, e.extensionNumber)
                    // A null account id is stored as empty; the number and the domain may stay
                    // null.
                    put(C_DOMAIN, e.extensionDomain); put(C_ACCOUNT_ID, e.accountId ?: "")
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $T_SOFTPHONES ($C_CONTACT_ID TEXT NOT NULL, $C_SOFTPHONE TEXT NOT NULL)")
            // contact_id is UNIQUE only in extensions, which is why insertExtension deletes before
            // it inserts.
            db.execSQL("CREATE TABLE $T_EXTENSIONS ($C_CONTACT_ID TEXT NOT NULL UNIQUE, $C_NUMBER TEXT, $C_DOMAIN TEXT, $C_ACCOUNT_ID TEXT)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        private const val DB_NAME = "contacts_ext.db"
        private const val VERSION = 1
        private const val T_SOFTPHONES = "softphones"
        private const val T_EXTENSIONS = "extensions"
        private const val C_CONTACT_ID = "contact_id"
        private const val C_SOFTPHONE = "softphone"
        private const val C_NUMBER = "number"
        private const val C_DOMAIN = "domain"
        private const val C_ACCOUNT_ID = "account_id"
    }
}
