package com.lanvino.common.uireusable.dataprovider;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.ThreadExecutors;

/**
 * The filtering shared by the list and cursor data providers. A filtering loads the data for the
 * query on a background thread and puts the result in place on the main thread; a result that a
 * newer filtering has overtaken is dropped, and one load runs at a time. Listeners are told on the
 * main thread.
 *
 * @param <DataType> the item type
 * @param <Data>     what a load produces (a list, a cursor)
 */
public abstract class AbstractFilterableDataProvider<DataType, Data> implements IFilterableDataProvider<DataType> {

    private static final String TAG = "FilterableDataProvider";

    private final SyncObservableDelegate<DataProviderListener> mListeners = new SyncObservableDelegate<>();
    /**
     * One load at a time per provider, as loads may update the provider's own state.
     */
    private final Object mLoadLock = new Object();
    @NonNull
    private volatile String mSearchQuery = "";
    private volatile boolean mLoading;
    private int mGeneration;

    /**
     * Loads the data for the query; an empty query loads everything.
     */
    @WorkerThread
    @Nullable
    protected abstract Data loadData(@NonNull String query);

    /**
     * Puts a loaded result in place of the data shown.
     */
    @MainThread
    protected abstract void applyData(@Nullable Data data);

    /**
     * Called for a result that was overtaken and never shown.
     */
    protected void discardData(@Nullable Data data) {
    }

    @Override
    public void attachWeakListener(@NonNull DataProviderListener listener) {
        mListeners.attachWeakObserver(listener);
    }

    @Override
    public void detachWeakListener(@NonNull DataProviderListener listener) {
        mListeners.detachObserver(listener);
    }

    @Override
    public void filterData(@NonNull CharSequence query) {
        final String queryString = query.toString();
        final int generation;
        synchronized (this) {
            mSearchQuery = queryString;
            generation = ++mGeneration;
            mLoading = true;
        }
        ThreadExecutors.scheduleForegroundWork(() -> {
            if (isCurrent(generation)) {
                mListeners.notifyObservers(DataProviderListener::onDataLoading);
            }
        });
        ThreadExecutors.scheduleWork(() -> {
            Data data = null;
            synchronized (mLoadLock) {
                if (!isCurrent(generation)) {
                    return;
                }
                try {
                    data = loadData(queryString);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Loading data failed", e);
                }
            }
            final Data result = data;
            ThreadExecutors.scheduleForegroundWork(() -> {
                synchronized (AbstractFilterableDataProvider.this) {
                    if (generation != mGeneration) {
                        discardData(result);
                        return;
                    }
                    mLoading = false;
                }
                applyData(result);
                fireOnDataLoaded(isEmpty());
            });
        });
    }

    private synchronized boolean isCurrent(int generation) {
        return generation == mGeneration;
    }

    @Override
    public void refilter() {
        filterData(mSearchQuery);
    }

    @NonNull
    @Override
    public String getSearchQuery() {
        return mSearchQuery;
    }

    @Override
    public boolean isDataLoading() {
        return mLoading;
    }

    public boolean isEmpty() {
        return getItemsCount() == 0;
    }

    /**
     * Tells the listeners, on the main thread, that the data shown has changed.
     */
    protected void fireOnDataLoaded(final boolean isEmpty) {
        ThreadExecutors.scheduleForegroundWork(
                () -> mListeners.notifyObservers(listener -> listener.onDataLoaded(isEmpty)));
    }

    /**
     * Drops the data shown and any filtering still running.
     */
    @Override
    public void clean() {
        synchronized (this) {
            mGeneration++;
            mLoading = false;
        }
        applyData(null);
    }
}
