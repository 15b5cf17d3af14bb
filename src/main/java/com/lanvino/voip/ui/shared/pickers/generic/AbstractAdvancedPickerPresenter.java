/*
 * Adds a lazily created filterable data provider to the picker presenter and relays its loading
 * callbacks as presenter events. getDataProvider creates the provider on first use and attaches
 * this presenter as its listener. initialize runs the first refilter, and onDestroy cleans the
 * provider and drops it, so a later call would build a new one.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.common.util.LogUtils;

public abstract class AbstractAdvancedPickerPresenter<DataType extends IdentifiableChipEntry> extends AbstractPickerPresenter<DataType> implements IFilterableDataProvider.DataProviderListener {
	@Nullable
	protected IFilterableDataProvider<DataType> mDataProvider;
	private boolean mIsDataLoading;

	/**
	 * Creates the filterable data provider that feeds the picker list.
	 * @return data provider for the list
	 */
	protected abstract IFilterableDataProvider<DataType> createDataProvider();

	/**
	 * {@inheritDoc}
	 */
	@NonNull
	@Override
	public IFilterableDataProvider<DataType> getDataProvider() {
		if (mDataProvider == null) {
			mDataProvider = createDataProvider();
			mDataProvider.attachWeakListener(this);
		}
		return mDataProvider;
	}

	@Override
	@MainThread
	public void onDestroy() {
		super.onDestroy();
		if (mDataProvider != null) {
			mDataProvider.clean();
			mDataProvider = null;
		}
	}

	@Override
	public void initialize() {
		getDataProvider().refilter();
	}

	@Override
	public void onDataLoaded(final boolean isEmpty) {
		LogUtils.debug(this, "onDataLoaded(): Data is empty: " + isEmpty);
		firePresenterEvent(PickerPresenterEvents.DATA_LOADED, isEmpty);
		// Cleared only after DATA_LOADED is fired, so a handler of that event still sees
		// isDataLoading() as true.
		mIsDataLoading = false;
	}

	@Override
	public void onDataLoading() {
		LogUtils.debug(this, "onDataLoading()");
		// Set before firing, so DATA_LOADING handlers already see it as true.
		mIsDataLoading = true;
		firePresenterEvent(PickerPresenterEvents.DATA_LOADING);
	}

	/**
	 * Force re-filter data in data provider.
	 */
	public void refilter() {
		// Does nothing before getDataProvider has run or after onDestroy.
		if (mDataProvider != null) {
			mDataProvider.refilter();
		}
	}

	/**
	 * Returns true if data is loading and false otherwise.
	 */
	public boolean isDataLoading() {
		return mIsDataLoading;
	}
}
