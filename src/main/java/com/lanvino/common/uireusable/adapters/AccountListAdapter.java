/*
 * Binds account rows: each row shows the account name, with a fallback label when it is empty,
 * along with three icons, a primary indicator, optional info text and an optional registration
 * error. Switchable accounts get a toggle whose changes are passed to
 * OnAccountSwitchClickedListener together with the account id. The primary indicator drawable is
 * tinted once and shared by all rows, and only its visibility changes per item.
 */
package com.lanvino.common.uireusable.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.lanvino.common.R;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.AccountListItemData;

public class AccountListAdapter extends AbstractRecyclerAdapter<AccountListItemData, AccountListAdapter.ViewHolder> {

    /**
     * Built once per adapter, by tinting a circle drawable with a fixed color, and shared by every
     * row.
     */
    private final Drawable mGreenCircle = BriaGraph.INSTANCE.getColoring().colorDrawable(R.drawable.ic_circle_red, 0xFF39B24A);

    /**
     * May be null, in which case toggle changes are ignored.
     */
    private OnAccountSwitchClickedListener mSwitchListener;

    public AccountListAdapter(int itemLayout) {
        this(itemLayout, null);
    }

    public AccountListAdapter(int itemLayout, @Nullable OnAccountSwitchClickedListener switchListener) {
        super(itemLayout);
        mSwitchListener = switchListener;
    }

    //region Data Loading
    @Override
    protected ViewHolder provideNewViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int position) {
        // Set once per holder; onUpdateNeeded only toggles its visibility.
        holder.primaryIndicator.setImageDrawable(mGreenCircle);
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        // Without a provider, the holder keeps whatever it showed before.
        if (getDataProvider() == null) {
            return;
        }
        AccountListItemData data = getDataProvider().getItemAt(position);

        String accountNameForDisplay = getAccountNameForDisplay(holder.accountName.getContext(), data.name);
        holder.accountName.setText(accountNameForDisplay);
        holder.mainIcon.setImageResource(data.mainIcon);
        holder.gcmIcon.setImageResource(data.gcmIcon);
        holder.syncIcon.setImageResource(data.syncIcon);
        holder.primaryIndicator.setVisibility(data.isPrimary ? View.VISIBLE : View.INVISIBLE);

        // Info text is hidden when null, and it is selectable only on rows without a switch.
        if (data.info == null) {
            holder.accountInfo.setVisibility(View.GONE);
        } else {
            holder.accountInfo.setText(data.info);
            holder.accountInfo.setVisibility(View.VISIBLE);
            holder.accountInfo.setTextIsSelectable(!data.isSwitchable);
        }
        if (data.isSwitchable) {
            holder.switchView.setVisibility(View.VISIBLE);
            holder.setClickableFlag(true);
            // Need to remove the listener first
            holder.switchView.setOnCheckedChangeListener(null);
            // Clearing the listener first stops setChecked on a recycled holder from reporting the
            // previous row's account id.
            holder.switchView.setChecked(data.isSwitchedOn);
            // The lambda captures this bind's data, so the reported id belongs to the item now
            // shown.
            holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (mSwitchListener != null) {
                    mSwitchListener.onAccountSwitchClicked(data.id, isChecked);
                }
            });
        } else {
            holder.switchView.setVisibility(View.GONE);
            // Both branches leave the row clickable.
            holder.setClickableFlag(true);
            holder.switchView.setOnCheckedChangeListener(null);
        }
        // The error line is hidden when the error is empty or contains "801"; otherwise its text
        // is shown.
        if (TextUtils.isEmpty(data.error) || data.error.contains("801")) {
            holder.registrationError.setVisibility(View.GONE);
        } else {
            holder.registrationError.setVisibility(View.VISIBLE);
            holder.registrationError.setText(data.error);
        }
    }
    //endregion

    //region Statics
    public static String getAccountNameForDisplay(@Nullable Context context, String accountName) {
        // Returns the name unchanged when it is not empty; when it is null or empty, it returns
        // the tEmptyAccountName string if a context is given, or else the original null or empty
        // value.
        if (TextUtils.isEmpty(accountName)) {
            if (context == null) {
                return accountName;
            } else {
                return context.getString(R.string.tEmptyAccountName);
            }
        } else {
            return accountName;
        }
    }
    //endregion

    public interface OnAccountSwitchClickedListener {
        void onAccountSwitchClicked(int accountId, boolean isSwitchedOn);
    }

    protected static class ViewHolder extends AbstractViewHolder {
        public TextView accountName, accountInfo, registrationError;
        public ImageView mainIcon, gcmIcon, syncIcon;
        public SwitchCompat switchView;
        public ImageView primaryIndicator;
        /**
         * Per-row flag combined with the base holder's answer in isClickable and isLongClickable.
         */
        private boolean mIsClickable = true;

        protected ViewHolder(View view) {
            super(view);
            accountName = view.findViewById(R.id.account_item_name);
            accountInfo = view.findViewById(R.id.account_item_info);
            registrationError = view.findViewById(R.id.account_item_error);
            mainIcon = view.findViewById(R.id.account_list_item_main_icon);
            gcmIcon = view.findViewById(R.id.account_list_item_gcm_icon);
            syncIcon = view.findViewById(R.id.account_list_item_sync_icon);
            switchView = view.findViewById(R.id.account_item_switch);
            primaryIndicator = view.findViewById(R.id.account_list_primary_indicator);
        }

        public void setClickableFlag(boolean isClickable) {
            mIsClickable = isClickable;
        }

        @Override
        public boolean isClickable() {
            // A row counts as clickable only when both this flag and the base holder allow it.
            return mIsClickable && super.isClickable();
        }

        @Override
        public boolean isLongClickable() {
            return mIsClickable && super.isLongClickable();
        }
    }
}
