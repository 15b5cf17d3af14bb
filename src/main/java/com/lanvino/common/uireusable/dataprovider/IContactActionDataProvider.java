package com.lanvino.common.uireusable.dataprovider;

import androidx.annotation.StringRes;

import com.lanvino.common.controller.buddy.BuddyAvailability;

import java.util.ArrayList;

/**
 * The data provider of a contacts tab: filtering by text and by availability, the actions on the
 * active item (given by parent and child position; flat lists use the child position), and the
 * alphabet index of the list.
 */
public interface IContactActionDataProvider<DataType> extends ISimpleDataProvider<DataType> {

    /**
     * The text shown when the list is empty.
     */
    @StringRes
    Integer getErrorDataString();

    void attachWeakListenerV2(IExtraFilterableDataProviderListener listener);

    void detachWeakListenerV2(IExtraFilterableDataProviderListener listener);

    void filterDataProvider(CharSequence query);

    void filterDataProvider(BuddyAvailability subFilter);

    void removeActiveItem(int parentPosition, int childPosition);

    boolean canDeleteActiveItem(int parentPosition, int childPosition);

    boolean checkIMAvailableForContact(int parentPosition, int childPosition);

    /**
     * The buddy key to open a conversation with the item; "" when there is none.
     */
    String makeKeyForSendIm(int parentPosition, int childPosition);

    /**
     * The list position where each letter of {@link #getAlphabetStrings()} starts, or null.
     */
    ArrayList<Integer> getAlphabetPositions();

    String[] getAlphabetStrings();
}
