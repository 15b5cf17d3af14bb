package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.ContentProviderOperation
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import android.text.TextUtils

import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.Log

import java.io.ByteArrayOutputStream

/**
 * Manager of contacts for Android platform on which we run.
 * Provides opportunity to create, modify, delete contacts.
 */
class ContactManager(
    private val context: Context,
    private val  mContactsDB: ContactsDB
) {
    companion object {
        private const val TAG = "ContactManager"
        private val WHERE_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?"
        private val WHERE_ID_AND_MIME_TYPE =
            "($WHERE_ID) AND (" + ContactsContract.CommonDataKinds.Phone.MIMETYPE + " = ?)"
        private val WHERE_ID_AND_MIME_TYPE_EXTRA =
            "$WHERE_ID_AND_MIME_TYPE AND (${ContactsContract.CommonDataKinds.Phone.TYPE} = ?)"
    }

    /**
     * Creates contact
     *
     * @param newContact contact information
     * @return id of created contact or empty string if it fail
     */
    fun createContact(newContact: Contact): String {
        // First, check WRITE_CONTACTS permission.
        if (!PermissionHandler.checkPermission(context, Manifest.permission.WRITE_CONTACTS)) {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot create.")
            return ""
        }

        // Prepare batch of insert operations for creating contact.
        val ops = getContactInsertOperations(newContact)
        var uri: Uri? = null

        try {
            // Apply batch of insert operations.
            val opsResults = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            // Fetch freshly created record URI.
            if (opsResults.isNotEmpty() && opsResults[0] != null) {
                uri = opsResults[0]!!.uri
            }

            if (opsResults.size != ops.size) {
                Log.w(TAG, "Some insert operations was failed, total ${ops.size}, successes ${opsResults.size}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Contacts exception", e)
            return ""
        }

        if (uri == null) {
            Log.w(TAG, "URI of created contact is empty!")
            return ""
        }

        // Fetch created contact ID.
        var androidContactId: String? = null

        try {
            context.contentResolver.query(uri, arrayOf(ContactsContract.RawContacts.CONTACT_ID), null, null, null)
                .use { cursor ->
                    androidContactId = if (cursor!!.moveToFirst()) cursor.getString(0) else null
                }
        } catch (e: Exception) {
            Log.e(TAG, "Contacts exception", e)
            return ""
        }

        // We expect not empty Contact ID in any case...
        if (TextUtils.isEmpty(androidContactId)) {
            Log.w(TAG, "Contact ID is empty!")
            return ""
        }

        // Save external contact information.
        saveExternalData(newContact, androidContactId!!)

        return androidContactId!!
    }

    /**
     * Updates the existing Contact
     *
     * @param updatedContact - Contact to be updated
     * @return true if update is successful , otherwise false
     */
    fun updateContact(updatedContact: Contact): Boolean {
        // First, check WRITE_CONTACTS permission.
        if (!PermissionHandler.checkPermission(context, Manifest.permission.WRITE_CONTACTS)) {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot update.")
            return false
        }

        // Updating:
        // Delete old information about updated contact.
        // Create updated information about contact.
        val id = updatedContact.id
        val operations = ArrayList<ContentProviderOperation>()

        // Delete name data items.
        operations.add(
            ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                    WHERE_ID_AND_MIME_TYPE,
                    arrayOf(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                )
                .build()
        )

        // Delete organization data items.
        operations.add(
            ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                    WHERE_ID_AND_MIME_TYPE_EXTRA,
                    arrayOf(
                        id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Organization.TYPE_WORK.toString()
                    )
                )
                .build()
        )

        // Delete sip data items.
        operations.add(
            ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(WHERE_ID_AND_MIME_TYPE, arrayOf(id, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE))
                .build()
        )

        // Delete phone data items.
        operations.add(
            ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(WHERE_ID_AND_MIME_TYPE, arrayOf(id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
                .build()
        )

        // Delete email data items.
        operations.add(
            ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(WHERE_ID_AND_MIME_TYPE, arrayOf(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
                .build()
        )

        // Delete photo data items.
        operations.add(
            ContentProviderOperation
                .newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(WHERE_ID_AND_MIME_TYPE, arrayOf(id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE))
                .build()
        )

        // Build new operations for contact in format of Android create operation.
        // A new raw contact goes first, so that data rows refer back to its insert operation.
        operations.addAll(if (updatedContact.rawId <= 0) 0 else operations.size, getContactInsertOperations(updatedContact))

        // Update contact by batch operation.
        try {
            val length = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
            if (length.size != operations.size) {
                Log.w(TAG, "Some operations were failed, total ${operations.size}, successes ${length.size}")
                return false
            }

        } catch (e: Exception) {
            Log.e(TAG, "Contacts exception", e)
            return false
        }

        // Update contact external data.
        saveExternalData(updatedContact, updatedContact.id)
        return true
    }

    /**
     * Deletes specified contact
     *
     * @param contactId - id of contact must be deleted
     * @return true if delete is successful, false otherwise
     */
    fun removeContact(contactId: String): Boolean {
        // First, check WRITE_CONTACTS permission.
        if (!PermissionHandler.checkPermission(context, Manifest.permission.WRITE_CONTACTS)) {
            Log.w(TAG, "WRITE_CONTACTS permission not granted. Cannot delete.")
            return false
        }

        // Prepare list of ContentProviderOperation instances, to delete a raw contact.
        val ops = ArrayList<ContentProviderOperation>()
        ops.add(
            ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
                .withSelection(WHERE_ID, arrayOf(contactId))
                .build()
        )

        // Use the content resolver to apply the operations.
        try {
            val length = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            if (length.size != ops.size) {
                Log.w(TAG, "Delete operation was failed")
                return false
            }

        } catch (e: Exception) {
            Log.e(TAG, "Contacts exception", e)
            return false
        }

        // Delete external data from local Database of contacts when it was deleted from DB of Android
        mContactsDB.apply {
            deleteAllSoftphones(contactId)
            deleteExtension(contactId)
        }

        return true
    }

    /**
     * Generate batch of operations for insert new contact in DB.
     *
     * @param contact - information about contact.
     * @return ArrayList of operations for batch.
     */
    private fun getContactInsertOperations(contact: Contact): ArrayList<ContentProviderOperation> {
        val ops = ArrayList<ContentProviderOperation>()
        val rawContactId = contact.rawId

        // Set default rules for working with different accounts.
        if (rawContactId <= 0) {
            ops.add(
                ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withValue(
                        ContactsContract.RawContacts.AGGREGATION_MODE,
                        ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED
                    )
                    .build()
            )
        }

        ops.add(
            newInsertOperationBuilder(rawContactId)
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                )

                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.displayName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, contact.lastName)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, contact.firstName)

                .build()
        )

        // Insert photo to DB of Android.
        if (contact.hasPhoto()) {
            // Get photo as bitmap.
            val photoBitmap = contact.getPhotoAsMaybe(context).blockingGet()
            if (photoBitmap != null) {
                Log.i(
                    TAG,
                    "Save contact photo: size = " + photoBitmap.width + "x" + photoBitmap.height + "px, " +
                            photoBitmap.allocationByteCount + " bytes"
                )

                val photoByteStream = ByteArrayOutputStream()
                photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, photoByteStream)
                val photoByteArray = photoByteStream.toByteArray()

                Log.i(TAG, "Save contact photo: byte array size: ${photoByteArray.size}")

                // Save photo in contacts database.
                ops.add(
                    newInsertOperationBuilder(rawContactId)
                        .withValue(
                            ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
                        )
                        .withValue(
                            ContactsContract.CommonDataKinds.Photo.PHOTO,
                            photoByteArray
                        )
                        .build()
                )

                try {
                    photoByteStream.close()
                } catch (e: Exception) {
                    Log.e(TAG, "unable to close photoByteStream", e)
                }
            }
        }

        // Add organization data.
        if (!TextUtils.isEmpty(contact.company)) {
            ops.add(
                newInsertOperationBuilder(rawContactId)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, contact.company)
                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                    .build()
            )
        }

        // Add SIP data.
        if (!TextUtils.isEmpty(contact.sipAddress)) {
            ops.add(
                newInsertOperationBuilder(rawContactId)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, contact.sipAddress)
                    .build()
            )
        }

        // Add phone number(s).
        for (number in contact.phones) {
            // Check phone type.
            if (number.mainType == PhoneNumber.MainType.PHONE_NUMBER) {
                val builder = newInsertOperationBuilder(rawContactId)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number.number)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, number.subType)

                // If custom label we need to set it specifically, don't set to LABEL annoying android system internal
                // literal translation
                if (number.subType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, number.subtypeLabel)
                }
                ops.add(builder.build())
            }
        }

        // Add email address(es).
        for (email in contact.emails) {
            ops.add(
                newInsertOperationBuilder(rawContactId)
                    .withValue(
                        ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                    )
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, email.email)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, email.type.rawType)
                    .withValue(ContactsContract.CommonDataKinds.Email.LABEL, email.label)
                    .build()
            )
        }
        return ops
    }

    /**
     * Saves external contact info - custom contact fields from internal contact db.
     *
     * @param contact - Contact object, which methods have full info about contact
     * @param contactId - ID of the contact
     */
    private fun saveExternalData(contact: Contact, contactId: String) {
        // Save softPhones list.
        mContactsDB.apply {
            deleteAllSoftphones(contactId)
            for (softPhoneNumberHolder in contact.softphones) {
                if (!TextUtils.isEmpty(softPhoneNumberHolder.number)) {
                    insertSoftphone(contactId, softPhoneNumberHolder.number!!)
                }
            }
        }

        // Save extension data.
        if (TextUtils.isEmpty(contact.extension)) {
            mContactsDB.deleteExtension(contactId)

        } else {
            val domain = contact.domain ?: ""
            mContactsDB.insertExtension(contactId, contact.extension!!, domain, "")
        }
    }

    private fun newInsertOperationBuilder(rawContactId: Int): ContentProviderOperation.Builder {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
            .run {
                if (rawContactId <= 0) {
                    // The backReference mechanism connects this data row back to the yet to be created RawContact.
                    withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                } else {
                    // The value takes the raw contact ID immediately.
                    withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
                }
            }
    }
}
