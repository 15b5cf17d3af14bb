package com.lanvino.common.uireusable.dataprovider;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A filterable data provider over a list: a filtering takes the full data set from
 * {@link #provideFullDataSet()} and, for a non-empty query, keeps what
 * {@link #provideFilteredDataSet(List, String)} returns.
 */
public abstract class AbstractFilterableListDataProvider<DataType>
        extends AbstractFilterableDataProvider<DataType, List<DataType>> {

    /**
     * The items shown, in order. Changed in place on the main thread, so that an adapter given this
     * list (BuddyGroupDataProvider.data) shows each filtering.
     */
    @NonNull
    protected final List<DataType> mDisplayedData = new ArrayList<>();

    protected abstract List<DataType> provideFullDataSet();

    protected abstract List<DataType> provideFilteredDataSet(List<DataType> fullDataSet, String query);

    @Override
    protected List<DataType> loadData(@NonNull String query) {
        List<DataType> full = provideFullDataSet();
        if (full == null) {
            full = new ArrayList<>();
        }
        List<DataType> result = query.isEmpty() ? full : provideFilteredDataSet(full, query);
        return result == null ? new ArrayList<>() : new ArrayList<>(result);
    }

    @Override
    protected void applyData(@Nullable List<DataType> data) {
        mDisplayedData.clear();
        if (data != null) {
            mDisplayedData.addAll(data);
        }
    }

    @Override
    public int getItemsCount() {
        return mDisplayedData.size();
    }

    /**
     * The item at the position, or null when the position is out of range.
     */
    @Override
    public DataType getItemAt(int position) {
        List<DataType> data = mDisplayedData;
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }
}
