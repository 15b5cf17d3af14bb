/*
 * Stores XMPP buddies in a per-owner SQLite table keyed by account identifier and bare JID, so
 * each buddy has at most one row per account. putBuddy replaces the whole row. The vCard is
 * written as JSON without its avatar, and the avatar bytes go to a separate blob column. Reading
 * rebuilds an XmppBuddy from a row: its key, names, the vCard with the avatar put back, and a
 * decoded, scaled avatar. Rows whose JID no longer parses are skipped. Deletes for several keys
 * run in one transaction.
 */
package com.lanvino.common.controller.contacts.buddy.repository

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.lanvino.common.controller.contacts.buddy.VCard
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.util.Log
import com.lanvino.common.xmpp.BareJid

/**
 * XMPP buddies in a SQLite database of the settings owner (one file per owner): the key, the
 * name and address, and the vCard as JSON with its avatar bytes. Presence is not kept; buddies
 * read back start out Unknown.
 */
class XmppBuddyLocalDbRepository(context: Context, owner: String) : XmppBuddyRepository {

    /**
     * The helper is given the application context rather than the caller's context.
     */
    private val helper = Helper(context.applicationContext, dbName(owner))
    private val gson = Gson()

    override fun getBuddy(key: XmppChatParticipantKey): XmppBuddy? {
        // Looks up by the composite primary key, so at most one row matches. use closes the cursor
        // even on the early return.
        helper.readableDatabase.query(
            TABLE, COLUMNS, "$C_ACCOUNT=? AND $C_JID=?",
            arrayOf(key.accountIdentifier, key.jid.rawValue), null, null, null
        ).use { c ->
            return if (c.moveToFirst()) read(c) else null
        }
    }

    override fun putBuddy(buddy: XmppBuddy) {
        val values = ContentValues()
        values.put(C_ACCOUNT, buddy.key.accountIdentifier)
        values.put(C_JID, buddy.key.jid.rawValue)
        values.put(C_DISPLAY_NAME, buddy.displayName)
        values.put(C_IM_ADDRESS, buddy.imAddress)
        val vCard = buddy.vCard
        // The JSON holds the vCard without its avatar. The bytes go to their own blob column, and
        // read puts them back into the rebuilt vCard.
        values.put(C_VCARD, gson.toJson(vCard.withoutAvatar()))
        values.put(C_AVATAR, vCard.rawAvatar)
        // CONFLICT_REPLACE deletes the row with the same account and JID and inserts this one. A
        // later put therefore overwrites every column, including writing a null avatar.
        helper.writableDatabase.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun getAllBuddies(accountIdentifiers: List<String>): List<XmppBuddy> {
        // An empty IN () list is not valid SQL, so no identifiers means no query.
        if (accountIdentifiers.isEmpty()) return emptyList()
        // Produces one '?' per identifier, e.g. three accounts give "?,?,?", bound to the
        // identifiers in order.
        val placeholders = accountIdentifiers.joinToString(",") { "?" }
        val result = ArrayList<XmppBuddy>()
        helper.readableDatabase.query(
            TABLE, COLUMNS, "$C_ACCOUNT IN ($placeholders)",
            accountIdentifiers.toTypedArray(), null, null, null
        ).use { c ->
            while (c.moveToNext()) {
                // Rows for which read returns null are left out.
                read(c)?.let { result.add(it) }
            }
        }
        return result
    }

    override fun deleteBuddies(keys: List<XmppChatParticipantKey>) {
        if (keys.isEmpty()) return
        val db = helper.writableDatabase
        // All deletes commit together. If one throws, endTransaction without
        // setTransactionSuccessful rolls back the earlier ones.
        db.beginTransaction()
        try {
            for (key in keys) {
                db.delete(TABLE, "$C_ACCOUNT=? AND $C_JID=?", arrayOf(key.accountIdentifier, key.jid.rawValue))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun close() {
        helper.close()
    }

    private fun read(c: Cursor): XmppBuddy? {
        // Column indexes follow COLUMNS: 0 account, 1 JID, 2 display name, 3 address, 4 vCard
        // JSON, 5 avatar. A stored JID that does not parse drops the row.
        val jid = BareJid.from(c.getString(1)) ?: return null
        val buddy = XmppBuddy(XmppChatParticipantKey(c.getString(0), jid))
        buddy.displayName = c.getString(2)
        // A null stored address falls back to the JID.
        buddy.imAddress = c.getString(3) ?: jid.rawValue
        val avatar = if (c.isNull(5)) null else c.getBlob(5)
        val vCard = try {
            // A null vCard column or malformed JSON leaves the buddy with the empty vCard the
            // constructor set.
            c.getString(4)?.let { gson.fromJson(it, VCard::class.java) }
        } catch (e: JsonSyntaxException) {
            Log.w(TAG, "Unreadable vCard of $jid")
            null
        }
        if (vCard != null) {
            // Gson leaves absent collections null; the vCard is rebuilt so they are never null.
            buddy.setVCard(
                VCard(
                    vCard.givenName, vCard.middleName, vCard.familyName, vCard.formattedName, vCard.organization,
                    ArrayList(vCard.phoneList ?: emptyList()), vCard.softphone, ArrayList(vCard.emails ?: emptyList()),
                    vCard.url, vCard.collab, avatar
                )
            )
        }
        // The avatar comes from its own column, so it is decoded even when the vCard JSON could
        // not be read.
        buddy.setAvatar(XmppBuddies.decodeAndScaleAvatar(avatar))
        return buddy
    }

    private class Helper(context: Context, name: String) : SQLiteOpenHelper(context, name, null, VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE ($C_ACCOUNT TEXT NOT NULL, $C_JID TEXT NOT NULL, $C_DISPLAY_NAME TEXT, " +
                        "$C_IM_ADDRESS TEXT, $C_VCARD TEXT, $C_AVATAR BLOB, PRIMARY KEY ($C_ACCOUNT, $C_JID))"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any version change drops the table and recreates it, discarding every stored buddy.
            db.execSQL("DROP TABLE IF EXISTS $TABLE")
            onCreate(db)
        }
    }

    companion object {
        private const val TAG = "XmppBuddyLocalDb"
        private const val VERSION = 1
        private const val TABLE = "xmpp_buddies"
        private const val C_ACCOUNT = "account_id"
        private const val C_JID = "jid"
        private const val C_DISPLAY_NAME = "display_name"
        private const val C_IM_ADDRESS = "im_address"
        private const val C_VCARD = "vcard"
        private const val C_AVATAR = "avatar"
        /**
         * This order fixes the column indexes that read uses.
         */
        private val COLUMNS = arrayOf(C_ACCOUNT, C_JID, C_DISPLAY_NAME, C_IM_ADDRESS, C_VCARD, C_AVATAR)

        /** One file per owner; characters unfit for a file name become '_'. */
        private fun dbName(owner: String): String =
            "xmpp_buddies_" + owner.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".db"
    }
}
