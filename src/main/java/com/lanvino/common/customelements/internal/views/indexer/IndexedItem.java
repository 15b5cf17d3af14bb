package com.lanvino.common.customelements.internal.views.indexer;

/**
 * An item filed under a letter of an alphabetic index.
 */
public interface IndexedItem {
    char getIndexLetter();
}
