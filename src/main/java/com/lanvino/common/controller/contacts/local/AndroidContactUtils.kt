package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.Context
import android.provider.ContactsContract

import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.Log

/**
 * Utility class for find contact in Android Contact DB.
 */
object AndroidContactUtils {
    private const val TAG = "AndroidContactUtils"

    /**
     * Find contact id in Android contact DB.
     *
     * @param context An interface to global information about an application environment.
     * @param firstName First name to look up.
     * @return Android contact ID.
     */
    fun findContactByFirstName(context: Context, firstName: String): String? {
        // First, check CONTACTS permission.
        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            Log.w(TAG, "READ_CONTACTS permission not granted.")
            return null
        }

        val contacts = context.contentResolver
        // Query Android contact DB.
        val cursor = contacts.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID),
            "${ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME} = ?",
            arrayOf(firstName),
            null
        )

        cursor?.use { crs ->
            // Take the first matching row.
            if (crs.moveToFirst()) {
                return crs.getString(0)  // Return contact id.
            }
        }

        return null
    }
}
