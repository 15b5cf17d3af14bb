package com.lanvino.common.uireusable.adapters;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.t9.ContactDataItem;

/**
 * Lists SMS recipients: like the contact search list, but each row always shows its number.
 */
public class SmsRecipientAdapter extends ContactSearchListAdapter {

    public SmsRecipientAdapter(@NonNull RecyclerView recycler,
                               @Nullable ISimpleDataProvider<ContactDataItem> provider) {
        super(recycler, provider);
    }

    @Override
    protected boolean alwaysShowQueryData() {
        return true;
    }
}
