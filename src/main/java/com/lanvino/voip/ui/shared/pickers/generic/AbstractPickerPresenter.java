/*
 * Base presenter for pickers: subclasses supply the list and chips providers and the work done on
 * the final selection. processData unwraps each chip into its entry on an AsyncTask background
 * thread and passes the list to processDataInBackground. It then fires DATA_PROCESSED with the
 * result on the main thread.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.seraphim.chips.Chip;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPickerPresenter<DataType extends IdentifiableChipEntry> extends AbstractPresenter {

	/**
	 * Responsible for returning data provider for lists.
	 * This data provider will be passed to adapter
	 * @return data provider for list with ISimpleDataProvider.
	 * @see ISimpleDataProvider
	 */
	@NonNull
	protected abstract ISimpleDataProvider<DataType> getDataProvider();

	/**
	 * Use to return proper IChipsViewDataProvider for searching data to chipsView with AutoCompleteTextView
	 */
	public abstract IChipsViewDataProvider<DataType> getChipsDataProvider();

	protected abstract Object processDataInBackground(@NonNull List<DataType> dataType);

	public void initialize() {
	}

	boolean noSelections(@NonNull List<?> data) {
		return data.isEmpty();
	}

	/**
	 * AsyncTask.execute is meant to be called from the main thread; entry i of the processed list
	 * comes from chip i.
	 */
	void processData(@NonNull final List<Chip<DataType>> data) {
		new AsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground(Void... params) {
				final List<DataType> processedData = new ArrayList<>();
				for (int i = 0, size = data.size(); i < size; i++) {
					processedData.add(data.get(i).getEntry());
				}

				return processDataInBackground(processedData);
			}

			@Override
			protected void onPostExecute(final Object dataProcessed) {
				super.onPostExecute(dataProcessed);
				// Fired even for a null result; SmsPickerScreen checks for null itself.
				firePresenterEvent(PickerPresenterEvents.DATA_PROCESSED, dataProcessed);
			}
		}.execute();

	}

	/**
	 * Compares getUniqueIdentifier values, so distinct entries with equal identifiers count as
	 * present; an empty list gives false.
	 */
	public boolean contains(@NonNull List<Chip<DataType>> data, @NonNull DataType entry) {
		for (Chip<DataType> item : data) {
			if (item.getEntry().getUniqueIdentifier().equals(entry.getUniqueIdentifier())) {
				return true;
			}
		}
		return false;
	}

	public enum PickerPresenterEvents implements IPresenterEventTypeEnum {
		DATA_LOADING,
		DATA_LOADED,
		DATA_PROCESSED,
		SHOW_INFO,
	}


}
