/*
 * Recycler adapter that shows ArrayListItem rows from the array_list_item layout, each with a
 * primary line and an optional secondary line. The ViewHolder looks up the two text views once per
 * row view. onUpdateNeeded then fills them from the data provider for each position.
 */
package com.lanvino.common.uiframework.lists.array;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.util.List;

public class ArrayListAdapter extends AbstractRecyclerAdapter<ArrayListItem, ArrayListAdapter.ViewHolder> {

    public ArrayListAdapter() {
        super(R.layout.array_list_item);
    }

    /**
     * The provider reads the caller's list directly rather than a copy. Later changes to that list
     * show up in the count and items, and clean() empties the caller's own list.
     */
    public ArrayListAdapter(@NonNull final List<ArrayListItem> items) {
        this();
        setDataProvider(new ISimpleDataProvider<ArrayListItem>() {
            @Override
            public int getItemsCount() {
                return items.size();
            }

            @Override
            public ArrayListItem getItemAt(int position) {
                return items.get(position);
            }

            @Override
            public void clean() {
                items.clear();
            }
        });
    }

    @Override
    protected ViewHolder provideNewViewHolder(View view, int viewType) {
        return new ViewHolder(view);
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        ArrayListItem item = mDataProvider.getItemAt(position);

        holder.itemPrimaryText.setText(item.primaryText);

        // Secondary text can be null.
        if (item.secondaryText == null) {
            holder.itemSecondaryText.setVisibility(View.GONE);
        } else {
            holder.itemSecondaryText.setVisibility(View.VISIBLE);
            holder.itemSecondaryText.setText(item.secondaryText);
        }
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int position) { }

    protected static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public TextView itemPrimaryText;
        public TextView itemSecondaryText;

        public ViewHolder(View itemView) {
            super(itemView);
            itemPrimaryText = (TextView) itemView.findViewById(R.id.array_list_item_primary_text);
            itemSecondaryText = (TextView) itemView.findViewById(R.id.array_list_item_secondary_text);
        }
    }
}
