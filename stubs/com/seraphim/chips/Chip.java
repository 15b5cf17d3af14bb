// Stand-in for the chips library (com.seraphim.chips), which no registry here serves: only the
// members the app calls, written from those calls.
package com.seraphim.chips;

/**
 * One chip of a chips field: an optional label and the entry it stands for.
 */
public class Chip<T> {

    private final CharSequence mLabel;
    private final T mEntry;

    public Chip(CharSequence label, T entry) {
        mLabel = label;
        mEntry = entry;
    }

    public CharSequence getLabel() {
        return mLabel != null ? mLabel : String.valueOf(mEntry);
    }

    public T getEntry() {
        return mEntry;
    }
}
