package com.lanvino.common.uireusable.dataprovider;

import androidx.annotation.NonNull;

/**
 * A list of items filtered by a text query. Filtering runs off the main thread; listeners are held
 * weakly and are told on the main thread when a load starts and when its result is in place.
 */
public interface IFilterableDataProvider<DataType> extends ISimpleDataProvider<DataType> {

    interface DataProviderListener {

        void onDataLoading();

        void onDataLoaded(boolean isEmpty);
    }

    void attachWeakListener(@NonNull DataProviderListener listener);

    void detachWeakListener(@NonNull DataProviderListener listener);

    /**
     * Loads the items again and keeps those that match the query; an empty query keeps them all.
     */
    void filterData(@NonNull CharSequence query);

    /**
     * Loads the items again with the current query.
     */
    void refilter();

    /**
     * The query of the last filtering, "" when none.
     */
    @NonNull
    String getSearchQuery();

    boolean isDataLoading();
}
