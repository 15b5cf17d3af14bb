package com.lanvino.common.uireusable.dataprovider;

import androidx.annotation.NonNull;

import com.lanvino.common.util.t9.ContactDataItem;

/**
 * Suggests SMS recipients (contacts' numbers) for a picker's chips field; a chip shows the name
 * with the number.
 */
public class SmsRecipientChipsProvider extends ContactDataChipsProvider {

    public SmsRecipientChipsProvider(@NonNull SmsRecipientsDataProvider dataProvider) {
        super(dataProvider);
    }

    @NonNull
    @Override
    public CharSequence getChipLabel(@NonNull ContactDataItem entry) {
        CharSequence name = super.getChipLabel(entry);
        return name.toString().equals(entry.getQueryData()) ? name : name + " (" + entry.getQueryData() + ")";
    }
}
