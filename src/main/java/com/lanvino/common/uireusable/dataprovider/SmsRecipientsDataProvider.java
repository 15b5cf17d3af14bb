package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.provider.ContactQueries;
import com.lanvino.common.util.Log;

import java.util.regex.Pattern;

/**
 * The phone numbers of the phone's contacts, one row per number, for picking SMS recipients. A
 * query matches the start of a contact's name, of a word in it, or of a number; softphone numbers
 * that start with the query are added.
 */
public class SmsRecipientsDataProvider extends ContactDataProvider {

    private static final String TAG = "SmsRecipientsDataProvider";
    private static final String[] PROJECTION = {
            Phone.CONTACT_ID, Phone.DISPLAY_NAME_PRIMARY, Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI};
    private static final String FILTER = "(" + Phone.DISPLAY_NAME_PRIMARY + " LIKE ? OR "
            + Phone.DISPLAY_NAME_PRIMARY + " LIKE ? OR " + Phone.NUMBER + " LIKE ?)";
    /**
     * Digits with an optional leading '+' and the usual separators.
     */
    private static final Pattern FREE_TEXT_NUMBER = Pattern.compile("\\+?[0-9()\\-. ]*[0-9][0-9()\\-. ]*");

    public SmsRecipientsDataProvider(@NonNull Context context, @NonNull ContactsDB contactsDB) {
        super(context, contactsDB);
    }

    /**
     * Whether typed text can be sent to as it is: a phone number.
     */
    public static boolean freeTextOkAsRecipient(@Nullable CharSequence text) {
        return text != null && !TextUtils.isEmpty(text.toString().trim())
                && FREE_TEXT_NUMBER.matcher(text.toString().trim()).matches();
    }

    @Override
    protected Cursor provideFullDataSet(ContentResolver contentResolver) {
        return queryNumbers(contentResolver, null, null);
    }

    @Override
    protected Cursor provideFilteredDataSet(ContentResolver contentResolver, String query) {
        MatrixCursor result = queryNumbers(contentResolver, FILTER,
                new String[]{query + "%", "% " + query + "%", query + "%"});
        addSoftphoneRows(contentResolver, result, query);
        return result;
    }

    private MatrixCursor queryNumbers(ContentResolver contentResolver, @Nullable String selection,
                                      @Nullable String[] args) {
        MatrixCursor result = new MatrixCursor(ContactQueries.FilterResult.PROJECTION);
        try (Cursor cursor = contentResolver.query(Phone.CONTENT_URI, PROJECTION, selection, args,
                Phone.SORT_KEY_PRIMARY)) {
            while (cursor != null && cursor.moveToNext()) {
                addRow(result, cursor.getString(0), cursor.getString(1), cursor.getString(2), "Phone",
                        cursor.getString(3));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Phone numbers query failed (is the contacts permission granted?): " + e.getMessage());
        }
        return result;
    }
}
