/*
 * Binds conversation rows from the data provider and keeps multi-selection through the base class,
 * mapping selection to and from conversation ids by scanning the provider. saveState writes the
 * ids of the selected items into a Bundle. restoreState clears the selection and reselects each
 * saved id that is still listed, so it has to run once the provider holds its data; ids not listed
 * yet are dropped.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.uiframework.branding.BrandColors;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists conversations: avatar, name, date and text of the last message, and the unread count.
 * The selection (tablet mode highlights the conversation open beside the list) is kept by
 * conversation id, so it survives a saved state.
 */
public class ConversationListAdapter
        extends AbstractMultiSelectRecyclerAdapter<ConversationListItemData, ConversationListAdapter.ViewHolder> {

    /**
     * The Bundle key for the list of selected ids; saveState and restoreState must use the same
     * key.
     */
    private static final String KEY_SELECTED_IDS = "selected_ids";

    private final Settings mSettings;

    public ConversationListAdapter(@LayoutRes int layout, @NonNull Settings settings) {
        super(layout);
        mSettings = settings;
    }

    @Override
    protected ViewHolder provideNewViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        ConversationListItemData item = mDataProvider == null ? null : mDataProvider.getItemAt(position);
        if (item == null) {
            return;
        }
        if (item.getAvatar() != null) {
            holder.avatar.setImageBitmap(item.getAvatar());
        } else {
            // With no bitmap, a conversation that has a chat room gets the group avatar and any
            // other gets the default avatar.
            holder.avatar.setImageResource(item.getChatRoom() != null
                    ? R.drawable.groupchat_avatar : R.drawable.default_avatar);
        }
        holder.name.setText(item.getBuddyDispplayName());
        holder.time.setText(item.getLastMessageDate());
        holder.message.setText(item.getLastMessage());
        int unread = item.getNoOfUnreadMsgs();
        // The count text is always set, but the view is hidden at zero: 3 shows "3", while 0 hides
        // it.
        holder.unreadCount.setText(String.valueOf(unread));
        holder.unreadCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        // Set on every bind, so a recycled row never keeps the tint: selected rows get the brand
        // tint from the settings, and the rest are transparent.
        holder.itemView.setBackgroundColor(isSelected(position)
                ? new BrandColors(mSettings).getColorBrandTint() : Color.TRANSPARENT);
    }

    /**
     * Selects the conversation with the id; does nothing when it is not listed.
     */
    public void selectById(@NonNull String id) {
        // An id that no item carries gives -1, and the selection is left as it was.
        int position = positionOf(id);
        if (position >= 0) {
            selectByIndex(position);
        }
    }

    public void clearSelections() {
        // Exposes the base class's clearSelection to callers.
        clearSelection();
    }

    @NonNull
    public Bundle saveState() {
        ArrayList<String> ids = new ArrayList<>();
        for (ConversationListItemData item : getSelectedItems()) {
            ids.add(item.getUniqueIdentifier());
        }
        Bundle state = new Bundle();
        state.putStringArrayList(KEY_SELECTED_IDS, ids);
        return state;
    }

    public void restoreState(@Nullable Bundle state) {
        // A null state, or one without the key, leaves the current selection alone; an empty saved
        // list clears it.
        List<String> ids = state == null ? null : state.getStringArrayList(KEY_SELECTED_IDS);
        if (ids == null) {
            return;
        }
        clearSelection();
        for (String id : ids) {
            selectById(id);
        }
    }

    private int positionOf(@NonNull String id) {
        if (mDataProvider == null) {
            return -1;
        }
        // A linear scan in which the first item with the id wins and null items are skipped; the
        // count is read again on each pass.
        for (int i = 0; i < mDataProvider.getItemsCount(); i++) {
            ConversationListItemData item = mDataProvider.getItemAt(i);
            if (item != null && id.equals(item.getUniqueIdentifier())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds its views by the conversation list's ids. None are null-checked in onUpdateNeeded, so
     * the layout must contain all five.
     */
    public static class ViewHolder extends AbstractViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView time;
        final TextView message;
        final TextView unreadCount;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.conversation_list_item_avatar);
            name = itemView.findViewById(R.id.conversation_list_item_name);
            time = itemView.findViewById(R.id.conversation_list_item_time);
            message = itemView.findViewById(R.id.conversation_list_item_message);
            unreadCount = itemView.findViewById(R.id.conversation_list_item_unread_count);
        }
    }
}
