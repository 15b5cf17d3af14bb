/*
 * Turns the recipients chosen in the SMS picker into phone numbers off the main thread and returns
 * them in a Bundle. Each ContactDataItem is looked up as a contact by id. The code takes that
 * contact's number equal to the item's query data, or builds a bare number from the query data. It
 * then rewrites the number through the dial plan of an SMS API account. The list and the chips
 * view each get their own SmsRecipientsDataProvider over the same contacts database.
 */
package com.lanvino.voip.ui.shared.pickers;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.contacts.local.data.ContactsDB;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientChipsProvider;
import com.lanvino.common.uireusable.dataprovider.SmsRecipientsDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter;

import java.util.ArrayList;
import java.util.List;

public class SmsPickerPresenter extends AbstractAdvancedPickerPresenter<ContactDataItem> {
	private static final String TAG = "SmsPickerPresenter";

	private SmsRecipientChipsProvider mChipsDataProvider;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IFilterableDataProvider<ContactDataItem> createDataProvider() {
		return new SmsRecipientsDataProvider(getContext(), getContactsDB());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IChipsViewDataProvider<ContactDataItem> getChipsDataProvider() {
		// Built on first request and then reused, so later calls return the same provider.
		if (mChipsDataProvider == null) {
			mChipsDataProvider = new SmsRecipientChipsProvider(new SmsRecipientsDataProvider(getContext(), getContactsDB()));
		}
		return mChipsDataProvider;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object processDataInBackground(@NonNull final List<ContactDataItem> data) {
		// One PhoneNumber per item, in input order.
		final ArrayList<PhoneNumber> selectedNumbers = new ArrayList<>(data.size());
		for (int i = 0; i < data.size(); ++i) {
			final ContactDataItem item = data.get(i);
			// Blocking is acceptable because this runs on the AsyncTask background thread; an
			// empty Maybe yields null, so typed free text or unknown ids take the first branch.
			Contact contact = BriaGraph.INSTANCE.startContactsSearch().byId(item.getId()).asMaybe().blockingGet();
			if (contact == null) {
				String queryData = applyDialPlan(item.getQueryData());
				selectedNumbers.add(new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -1, queryData));
			} else {
				// Needs an exact string match: query "555 1234" against a stored "5551234" finds
				// nothing, and a bare number is built from the query text.
				PhoneNumber phoneNumber = getPhoneNumber(contact, item.getQueryData());
				if (phoneNumber == null) {
					phoneNumber = new PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, -1, item.getQueryData());
				}
				// The dial plan is applied after matching, so the lookup above uses the raw text;
				// the matched PhoneNumber object itself receives the rewritten number.
				phoneNumber.setNumber(applyDialPlan(phoneNumber.getNumber()));
				selectedNumbers.add(phoneNumber);
			}
		}
		Bundle resultBundle = new Bundle();
		resultBundle.putParcelableArrayList(SmsPickerScreen.SELECTED_NUMBERS, selectedNumbers);
		return resultBundle;
	}

	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}

	private ContactsDB getContactsDB() {
		return BriaGraph.INSTANCE.getContactsDB();
	}

	/**
	 * Only SmsApi accounts with IsSMS set count; with several, the first returned wins, and with
	 * none the input comes back unchanged.
	 */
	private String applyDialPlan(String str){
		List<Account> smsAccounts = getAccounts().getAccounts(account ->
				(account.getType() == EAccountType.SmsApi)
						&& account.getBool(EAccountSetting.IsSMS));
		if(smsAccounts.size()>0)
			return DialPlanHelper.applyDialPlan(str, smsAccounts.get(0));
		return str;
	}

	@Nullable
	private PhoneNumber getPhoneNumber(@NonNull Contact contact, @NonNull String phoneNumber) {
		List<PhoneNumber> phones = contact.getAllPhoneNumbers();

		for (PhoneNumber phone : phones) {
			if (phoneNumber.equals(phone.getNumber())) {
				return phone;
			}
		}

		return null;
	}
}
