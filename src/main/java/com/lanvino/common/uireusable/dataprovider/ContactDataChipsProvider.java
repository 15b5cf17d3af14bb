/*
 * Turns typed text into chip suggestions by asking the contact data provider to load rows for the
 * trimmed text and building one ContactDataItem per cursor row. A chip shows the contact's name,
 * or the matched data when the name is empty.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanvino.common.util.t9.ContactDataItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests contacts for a picker's chips field, from the rows a {@link ContactDataProvider} finds
 * for the typed text.
 */
public class ContactDataChipsProvider implements IChipsViewDataProvider<ContactDataItem> {

    @NonNull
    private final ContactDataProvider mDataProvider;

    public ContactDataChipsProvider(@NonNull ContactDataProvider dataProvider) {
        mDataProvider = dataProvider;
    }

    @NonNull
    @Override
    public List<ContactDataItem> getSuggestions(@NonNull CharSequence text) {
        List<ContactDataItem> items = new ArrayList<>();
        String query = text.toString().trim();
        // Blank text returns an empty list without calling the provider.
        if (query.isEmpty()) {
            return items;
        }
        // Try-with-resources closes the cursor even if building an item throws. A null cursor
        // yields no suggestions.
        try (Cursor cursor = mDataProvider.loadData(query)) {
            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // constructDataObject moves the cursor to row i itself, so rows are read by
                    // index rather than with moveToNext.
                    items.add(mDataProvider.constructDataObject(cursor, i));
                }
            }
        }
        return items;
    }

    @NonNull
    @Override
    public CharSequence getChipLabel(@NonNull ContactDataItem entry) {
        String name = entry.getDisplayName();
        // An entry named "" with query data "+4930123" gets the label "+4930123".
        return TextUtils.isEmpty(name) ? entry.getQueryData() : name;
    }
}
