/*
 * Supplies the phone's contacts as in-memory MatrixCursors laid out as FilterResult. The full set
 * is one row per contact, with empty data and type. The filtered set runs a prefix query, maps
 * each row's mimetype through typeLabel, drops unlisted mimetypes and repeated name matches, then
 * appends softphone rows from ContactsDB. Every row is written by addRow and read back by
 * constructDataObject, so both must agree on the column order. A failed contacts query is logged,
 * and the rows gathered so far are returned.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.t9.ContactDataItem;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The phone's contacts for pickers. Without a query, one row per contact; with one, one row per
 * piece of contact data (name, number, SIP address, e-mail) that starts with the query, and one
 * per softphone number of the app's own contact data that does. Rows follow
 * {@link ContactQueries.FilterResult}.
 */
public class ContactDataProvider extends AbstractFilterableCursorDataProvider<ContactDataItem> {

    private static final String TAG = "ContactDataProvider";
    /**
     * Type label of the rows added by addSoftphoneRows.
     */
    static final String TYPE_SOFTPHONE = "Softphone";

    /**
     * Protected so that subclasses can add softphone rows through addSoftphoneRows.
     */
    @NonNull
    protected final ContactsDB mContactsDB;

    public ContactDataProvider(@NonNull Context context, @NonNull ContactsDB contactsDB) {
        super(context);
        mContactsDB = contactsDB;
    }

    @Override
    protected ContactDataItem constructDataObject(Cursor data, int position) {
        // Moves to the requested row first, so rows can be read in any order. The builder reads
        // columns by FilterResult index, which must stay in step with the order in which addRow
        // adds values.
        data.moveToPosition(position);
        return ContactDataItem.createBuilder()
                .setId(data.getString(ContactQueries.FilterResult.ID))
                .setFirstName(data.getString(ContactQueries.FilterResult.FIRST_NAME))
                .setLastName(data.getString(ContactQueries.FilterResult.LAST_NAME))
                .setQueryData(data.getString(ContactQueries.FilterResult.QUERY_DATA))
                .setQueryDataType(data.getString(ContactQueries.FilterResult.QUERY_DATA_TYPE))
                .setImageUri(data.getString(ContactQueries.FilterResult.PHOTO_URI))
                .build();
    }

    @Override
    protected Cursor provideFullDataSet(ContentResolver contentResolver) {
        // The result lives in memory, so the source cursor can be closed at the end of the try
        // while the returned cursor keeps the rows.
        MatrixCursor result = new MatrixCursor(ContactQueries.FilterResult.PROJECTION);
        try (Cursor cursor = contentResolver.query(ContactQueries.AllContacts.CONTENT_URI,
                ContactQueries.AllContacts.PROJECTION, ContactQueries.AllContacts.SELECTION, null,
                ContactsContract.Contacts.SORT_KEY_PRIMARY)) {
            // A null cursor ends the loop at once and gives an empty result.
            while (cursor != null && cursor.moveToNext()) {
                // Rows of the full list carry empty data and type, so they show only the contact.
                addRow(result, cursor.getString(ContactQueries.AllContacts.ID),
                        cursor.getString(ContactQueries.AllContacts.DISPLAY_NAME), "", "",
                        cursor.getString(ContactQueries.AllContacts.PHOTO_THUMBNAIL_DATA));
            }
        } catch (RuntimeException e) {
            // A RuntimeException, such as a SecurityException when the contacts permission is
            // missing, is logged, and the rows added so far are still returned.
            Log.w(TAG, "Contacts query failed (is the contacts permission granted?): " + e.getMessage());
        }
        return result;
    }

    @Override
    protected Cursor provideFilteredDataSet(ContentResolver contentResolver, String query) {
        MatrixCursor result = new MatrixCursor(ContactQueries.FilterResult.PROJECTION);
        // SQL LIKE prefix pattern: the query "ann" becomes "ann%", which is passed as all four
        // selection arguments.
        String pattern = query + "%";
        // IDs of the contacts that already have a name row in result.
        Set<String> namesAdded = new HashSet<>();
        try (Cursor cursor = contentResolver.query(ContactQueries.Filter.URI, ContactQueries.Filter.PROJECTION,
                ContactQueries.Filter.SELECTION, new String[]{pattern, pattern, pattern, pattern},
                ContactsContract.Contacts.SORT_KEY_PRIMARY)) {
            while (cursor != null && cursor.moveToNext()) {
                // A null label means the mimetype is not listed, so the row is skipped.
                String type = typeLabel(cursor.getString(ContactQueries.Filter.MIMETYPE));
                if (type == null) {
                    continue;
                }
                String id = cursor.getString(ContactQueries.Filter.ID);
                // A name match is listed once per contact, with no data beside it.
                if (type.isEmpty() && !namesAdded.add(id)) {
                    continue;
                }
                // For a name match the data column is blanked. For example, a contact matching
                // "ann" by name and by a phone number gives one row with empty data and one
                // "Phone" row with the number.
                addRow(result, id, cursor.getString(ContactQueries.Filter.DISPLAY_NAME),
                        type.isEmpty() ? "" : cursor.getString(ContactQueries.Filter.DATA), type,
                        cursor.getString(ContactQueries.Filter.PHOTO_URI));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Contacts query failed (is the contacts permission granted?): " + e.getMessage());
        }
        // Softphone rows are appended after the contact rows, even when the contacts query failed.
        addSoftphoneRows(contentResolver, result, query);
        return result;
    }

    /**
     * The label shown beside the matched data of a mimetype: "" for a name, null for a mimetype
     * this provider does not list.
     */
    @Nullable
    protected String typeLabel(@Nullable String mimetype) {
        // The name mimetype maps to "", which the filter loop treats as a name match. Any mimetype
        // not checked here gives null.
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            return "";
        } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
            return "Phone";
        } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype)) {
            return "Email";
        } else if (SipAddress.CONTENT_ITEM_TYPE.equals(mimetype)) {
            return "Sip Address";
        }
        return null;
    }

    /**
     * Adds a row for each softphone number that starts with the query, named after its contact.
     */
    protected void addSoftphoneRows(ContentResolver contentResolver, MatrixCursor result, String query) {
        Map<String, List<String>> softphones;
        try {
            // Each key is used as a contact _ID and each value as that contact's numbers.
            softphones = mContactsDB.getIdSoftphonePairForQuery(query);
        } catch (RuntimeException e) {
            Log.e(TAG, "Softphone lookup failed", e);
            // A failed lookup adds no softphone rows but leaves the contact rows already in
            // result.
            return;
        }
        for (Map.Entry<String, List<String>> entry : softphones.entrySet()) {
            // One query per contact ID, fetching the name and thumbnail of that contact only.
            try (Cursor contact = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                    new String[]{ContactsContract.Contacts.DISPLAY_NAME_PRIMARY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI},
                    ContactsContract.Contacts._ID + " = ?", new String[]{entry.getKey()}, null)) {
                // An ID with no matching contact is skipped, so its numbers are not listed.
                if (contact == null || !contact.moveToFirst()) {
                    continue;
                }
                for (String number : entry.getValue()) {
                    // Columns 0 and 1 are the name and thumbnail, in the order of the projection
                    // above.
                    addRow(result, entry.getKey(), contact.getString(0), number, TYPE_SOFTPHONE, contact.getString(1));
                }
            } catch (RuntimeException e) {
                // A failure here skips only this contact; the loop goes on with the next.
                Log.w(TAG, "Contact lookup failed: " + e.getMessage());
            }
        }
    }

    /**
     * Adds a row in the FilterResult layout; the display name is split at its first space into
     * first and last name.
     */
    protected static void addRow(MatrixCursor result, String id, @Nullable String displayName,
                                 @Nullable String data, String type, @Nullable String photoUri) {
        // A null name becomes "". Trimming means a space can only be found after the first
        // character.
        String name = displayName == null ? "" : displayName.trim();
        int space = name.indexOf(' ');
        // " Mary Ann Smith" trims to "Mary Ann Smith", the space is at 4, so first is "Mary" and
        // last is "Ann Smith". "Cher" has no space and gives first "Cher", last "".
        String first = space > 0 ? name.substring(0, space) : name;
        String last = space > 0 ? name.substring(space + 1).trim() : "";
        // Values go in column order: id, first, last, data, type, photo. Null data and an empty
        // photo URI become "".
        result.newRow().add(id).add(first).add(last).add(data == null ? "" : data).add(type)
                .add(TextUtils.isEmpty(photoUri) ? "" : photoUri);
    }
}
