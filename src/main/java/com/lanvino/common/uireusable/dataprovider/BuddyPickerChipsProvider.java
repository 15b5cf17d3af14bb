/*
 * Suggests buddies for the chips field by scanning every buddy from the Buddies store. A buddy is
 * kept when FilterQueryMatcher accepts its display name, first name, last name or IM address. A
 * chip shows the display name. Null fields reach the matcher and the label as empty strings
 * through BuddyPickerProvider.nonNull.
 */
package com.lanvino.common.uireusable.dataprovider;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggests buddies whose names or IM address match the text typed into the buddy picker's chips
 * field.
 */
public class BuddyPickerChipsProvider implements IChipsViewDataProvider<Buddy> {

    private final Buddies mBuddies;

    public BuddyPickerChipsProvider(@NonNull Buddies buddies) {
        mBuddies = buddies;
    }

    @NonNull
    @Override
    public List<Buddy> getSuggestions(@NonNull CharSequence text) {
        List<Buddy> result = new ArrayList<>();
        // Text that is empty or only whitespace returns an empty list before any buddy is scanned,
        // so a blank field suggests nothing.
        if (text.toString().trim().isEmpty()) {
            return result;
        }
        // One matcher is built per call from the untrimmed text and reused for every buddy.
        FilterQueryMatcher matcher = new FilterQueryMatcher(text.toString());
        for (Buddy buddy : mBuddies.getAllBuddies()) {
            if (matcher.isMatch(BuddyPickerProvider.nonNull(buddy.getDisplayName()),
                    BuddyPickerProvider.nonNull(buddy.getFirstName()),
                    BuddyPickerProvider.nonNull(buddy.getLastName()),
                    BuddyPickerProvider.nonNull(buddy.getImAddress()))) {
                result.add(buddy);
            }
        }
        return result;
    }

    @NonNull
    @Override
    public CharSequence getChipLabel(@NonNull Buddy entry) {
        return BuddyPickerProvider.nonNull(entry.getDisplayName());
    }
}
