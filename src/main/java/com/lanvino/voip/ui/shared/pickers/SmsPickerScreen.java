/*
 * Shows the SMS recipient picker and returns the numbers the presenter produces. The presenter's
 * result arrives in onDataProcessed, which copies the SELECTED_NUMBERS entry into mBundle,
 * publishes it when allowed, and closes the hosting dialog if there is one. Pressing the editor
 * action with acceptable free text skips the list and submits that text as the only recipient.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.adapters.SmsRecipientAdapter;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientsDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen;
import com.seraphim.chips.Chip;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
public class SmsPickerScreen extends AbstractPickerScreen<SmsPickerPresenter, ContactDataItem> {
	public static final String SELECTED_NUMBERS = "selected_numbers";
	public static final String ALREADY_PRESENT_PHONES = "already_present_phones";

	@Override
	@MainThread
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChipsView.setHint(R.string.hintSearchSmsContacts);
	}

	@Override
	protected void onDataProcessed(@Nullable Object data) {
		// A null result or a screen that should not publish skips publishing, yet the dialog below
		// is still dismissed.
		if (data != null && shouldPublishResult()) {
			final Bundle resultBundle = (Bundle) data;
			mBundle.putStringArrayList(SELECTED_NUMBERS, resultBundle.getStringArrayList(SELECTED_NUMBERS));
			publishResult(mBundle);
		}
		if (isInsideDialog()) {
			dismissScreenHolderDialog();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AbstractMultiSelectRecyclerAdapter<ContactDataItem, ?> createAdapter() {
		// The adapter uses the presenter's own list provider, so refilters in the presenter update
		// this list.
		return new SmsRecipientAdapter(mRecyclerView, getPresenter().getDataProvider());
	}

	/**
	 * {@inheritDoc}
	 */
	@NonNull
	@Override
	public Class<? extends SmsPickerPresenter> getPresenterClass() {
		return SmsPickerPresenter.class;
	}

	@Override
	public String getTitle() {
		return getString(R.string.tSelectContact);
	}

	@Override
	public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent keyEvent) {
		// Text that passes the provider's free-text check becomes one item whose first name and
		// query data are both the raw text, wrapped in a Chip with a null first argument.
		if (SmsRecipientsDataProvider.freeTextOkAsRecipient(mChipsView.getText())) {
			final ContactDataItem item = ContactDataItem.createBuilder().setFirstName(mChipsView.getText())
					.setQueryData(mChipsView.getText()).build();
			final List<Chip<ContactDataItem>> data = new ArrayList<>();
			data.add(new Chip<>(null, item));
			processData(data);
			return true;
		}
		// Otherwise the base screen handles the action.
		return super.onEditorAction(v, actionId, keyEvent);
	}

	@Override
	protected int getNoDataString() {
		return R.string.tContactsEmpty;
	}

}
