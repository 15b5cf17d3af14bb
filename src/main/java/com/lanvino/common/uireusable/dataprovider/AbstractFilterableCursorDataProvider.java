package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A filterable data provider over a cursor: a filtering queries
 * {@link #provideFullDataSet(ContentResolver)} or, for a non-empty query,
 * {@link #provideFilteredDataSet(ContentResolver, String)}, and items are built from the cursor's
 * rows by {@link #constructDataObject(Cursor, int)}. The cursor replaced is closed.
 */
public abstract class AbstractFilterableCursorDataProvider<DataType>
        extends AbstractFilterableDataProvider<DataType, Cursor> {

    private final Context mContext;

    /**
     * The rows shown; null before the first load. Changed on the main thread.
     */
    @Nullable
    protected Cursor mDisplayedData;

    public AbstractFilterableCursorDataProvider(@NonNull Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    protected abstract DataType constructDataObject(Cursor data, int position);

    protected abstract Cursor provideFullDataSet(ContentResolver contentResolver);

    protected abstract Cursor provideFilteredDataSet(ContentResolver contentResolver, String query);

    @Override
    protected Cursor loadData(@NonNull String query) {
        ContentResolver resolver = mContext.getContentResolver();
        return query.isEmpty() ? provideFullDataSet(resolver) : provideFilteredDataSet(resolver, query);
    }

    @Override
    protected void applyData(@Nullable Cursor data) {
        Cursor old = mDisplayedData;
        mDisplayedData = data;
        if (old != null && old != data) {
            old.close();
        }
    }

    @Override
    protected void discardData(@Nullable Cursor data) {
        if (data != null) {
            data.close();
        }
    }

    @Override
    public int getItemsCount() {
        Cursor cursor = mDisplayedData;
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /**
     * The item built from the row at the position, or null when the position is out of range.
     */
    @Override
    public DataType getItemAt(int position) {
        Cursor cursor = mDisplayedData;
        if (cursor == null || cursor.isClosed() || position < 0 || position >= cursor.getCount()) {
            return null;
        }
        return constructDataObject(cursor, position);
    }
}
