/*
 * Binds buddy rows in a multi-select recycler list. onUpdateNeeded reads the buddy at the position
 * from the data provider and fills the holder's views. Several views are null-checked because a
 * layout passed in may lack them. The base class's selection state decides whether the avatar slot
 * shows the shared check mark or the buddy's own avatar.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

/**
 * Lists buddies for picking: avatar (a check mark while selected), name, presence icon and note,
 * and the community badge. The rows use the person list's view ids.
 */
public class BuddyListAdapter extends AbstractMultiSelectRecyclerAdapter<Buddy, BuddyListAdapter.BuddyViewHolder> {

    /**
     * A single check-mark drawable, made when the adapter is created, is shared by every selected
     * row.
     */
    private final Drawable mCheckMark = createCheckMark();

    public BuddyListAdapter(@NonNull RecyclerView recyclerView, @Nullable ISimpleDataProvider<Buddy> dataProvider,
                            @NonNull @LayoutRes int[] layouts) {
        super(dataProvider, layouts);
    }

    @Override
    protected BuddyViewHolder provideNewViewHolder(View view, int viewType) {
        return new BuddyViewHolder(view);
    }

    @Override
    protected void onNewViewHolderReady(BuddyViewHolder holder, int viewType) {
    }

    @Override
    protected void onUpdateNeeded(BuddyViewHolder holder, int position) {
        // With no provider or no item, the row keeps whatever it was last bound to; as holders are
        // recycled, that may be another buddy's data.
        Buddy buddy = mDataProvider == null ? null : mDataProvider.getItemAt(position);
        if (buddy == null) {
            return;
        }
        holder.name.setText(nameToShow(buddy));
        if (holder.secondName != null) {
            // The whole name goes into the first view, so the second is blanked to stop a recycled
            // row from showing an old value.
            holder.secondName.setText("");
        }

        BuddyPresence presence = buddy.getPresence();
        // A buddy without presence gets no icon, and the presence view is then hidden so the row
        // keeps no space for it.
        Drawable presenceIcon = presence == null ? null : presence.getStatus().getIcon(holder.itemView.getContext());
        if (holder.presence != null) {
            holder.presence.setImageDrawable(presenceIcon);
            holder.presence.setVisibility(presenceIcon == null ? View.GONE : View.VISIBLE);
        }
        if (holder.note != null) {
            // With no presence the note is "", and an empty note hides its view.
            String note = presence == null ? "" : presence.getPresenceNote(holder.itemView.getContext());
            holder.note.setText(note);
            holder.note.setVisibility(TextUtils.isEmpty(note) ? View.GONE : View.VISIBLE);
        }
        if (holder.communityIcon != null) {
            holder.communityIcon.setVisibility(buddy.hasCommunityIcon() ? View.VISIBLE : View.GONE);
        }
        if (holder.ptt != null) {
            // The push-to-talk view is hidden in every row of this list.
            holder.ptt.setVisibility(View.GONE);
        }

        // Every branch sets the avatar image, so a recycled row never keeps an earlier check mark
        // or avatar. The check mark shows only while the list is selectable and this position is
        // selected; otherwise the avatar bitmap is used, or the default avatar when there is none.
        if (isSelectable() && isSelected(position)) {
            holder.avatar.setImageDrawable(mCheckMark);
        } else {
            Bitmap avatar = buddy.getAvatarIcon();
            if (avatar != null) {
                holder.avatar.setImageBitmap(avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.default_avatar);
            }
        }
    }

    /**
     * The display name, else the IM address.
     */
    private CharSequence nameToShow(@NonNull Buddy buddy) {
        String name = buddy.getDisplayName();
        // Example: a display name of "" with IM address "a@b" gives "a@b"; when both are missing
        // the result is "".
        return TextUtils.isEmpty(name) ? (buddy.getImAddress() == null ? "" : buddy.getImAddress()) : name;
    }

    /**
     * Finds its views by the person list's ids. The fields marked Nullable are null when the
     * layout lacks that id. avatar and name are used without a check, so every layout given must
     * contain them.
     */
    public static class BuddyViewHolder extends AbstractViewHolder {
        final ImageView avatar;
        @Nullable
        final ImageView presence;
        final TextView name;
        @Nullable
        final TextView secondName;
        @Nullable
        final TextView note;
        @Nullable
        final ImageView communityIcon;
        @Nullable
        final ImageView ptt;

        BuddyViewHolder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.person_list_item_relative_avatar);
            presence = itemView.findViewById(R.id.person_list_item_relative_presence);
            name = itemView.findViewById(R.id.person_list_item_relative_first_name);
            secondName = itemView.findViewById(R.id.person_list_item_relative_last_name);
            note = itemView.findViewById(R.id.person_list_item_relative_last_presence_note);
            communityIcon = itemView.findViewById(R.id.person_list_community_icon);
            ptt = itemView.findViewById(R.id.person_list_item_ptt);
        }
    }
}
