/*
 * Binds account rows for the account chooser list, showing a selection indicator, name, main
 * status icon, push status icon and an optional badge on each row. The constructor passes the row
 * layout to the base adapter, provideNewViewHolder wraps each row view, and onUpdateNeeded fills a
 * holder from the item at that position in the data provider. Badge drawing is delegated to
 * updateBadgeView, which hides the badge or sets its icon and text on one TextView.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.voip.R;

public class AccountSelectListAdapter extends AbstractRecyclerAdapter<AccountSelectListItem, AccountSelectListAdapter.ViewHolder> {

    AccountSelectListAdapter() {
        super(R.layout.account_select_list_item_v2);
    }

    @Override
    protected ViewHolder provideNewViewHolder(View itemView, int viewType) {
        return new ViewHolder(itemView);
    }

    /**
     * Nothing is set up once per holder, because onUpdateNeeded writes every view of the row.
     */
    @Override
    protected void onNewViewHolderReady(ViewHolder vh, int position) {
    }

    @Override
    protected void onUpdateNeeded(ViewHolder vh, int position) {
        AccountSelectListItem item = mDataProvider.getItemAt(position);

        // INVISIBLE rather than GONE keeps the indicator's space, so names line up whether or not
        // a row is selected.
        vh.selected.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
        vh.name.setText(item.name);
        vh.status.setImageResource(item.mainIconDrawable);
        vh.pushStatus.setImageResource(item.pushIconDrawable);
        // The item's badge is null when the presenter has badges turned off, which hides the badge
        // view.
        updateBadgeView(vh.badgeInfo, item.badgeInfo);
    }

    private void updateBadgeView(@NonNull TextView badgeInfoView, @Nullable BadgeInfo badgeInfo) {
        // A null badge hides the view and returns early, so any icon or text from an earlier
        // binding stays on the view but is not shown.
        if (badgeInfo == null) {
            badgeInfoView.setVisibility(View.GONE);
            return;
        }

        if (badgeInfo.icon == null) {
            // Holders are reused, so the icon must be cleared here or a previous row's icon would
            // remain.
            badgeInfoView.setCompoundDrawables(null, null, null, null);
        } else {
            // The icon gets the same tint as the badge text below, the contrast color for red.
            Drawable iconDrawable = BriaGraph.INSTANCE.getColoring().colorDrawable(badgeInfo.icon,
                    Coloring.getContrastColor(Color.RED));
            badgeInfoView.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        }

        // Blank or whitespace-only text shows as empty, and trimmed text is shown otherwise; for
        // example, " 3 " shows as "3". The text color is only set when there is text.
        if (badgeInfo.text == null || badgeInfo.text.trim().isEmpty()) {
            badgeInfoView.setText("");
        } else {
            badgeInfoView.setText(badgeInfo.text.trim());
            badgeInfoView.setTextColor(Coloring.getContrastColor(Color.RED));
        }

        badgeInfoView.setVisibility(View.VISIBLE);
    }

    /**
     * Looks up the row's views once, when the holder is created.
     */
    protected static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public ImageView selected;
        public ImageView status;
        public ImageView pushStatus;
        public TextView name;
        TextView badgeInfo;

        ViewHolder(View view) {
            super(view);
            selected = view.findViewById(R.id.account_select_list_selected_indicator);
            status = view.findViewById(R.id.account_select_list_item_status_main_icon);
            pushStatus = view.findViewById(R.id.account_select_list_item_status_gcm_icon);
            name = view.findViewById(R.id.account_select_list_item_name);
            badgeInfo = view.findViewById(R.id.account_select_badge_info);
        }
    }
}
