package com.lanvino.common.uiframework.lists.recycler;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A recycler adapter whose rows can be selected: none, one (Single, a tap selects the row) or many
 * (Multiple, a tap toggles the row).
 */
public abstract class AbstractMultiSelectRecyclerAdapter<DataType, ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder>
        extends AbstractRecyclerAdapter<DataType, ViewHolder> {

    public enum SelectionMode {
        None,
        Single,
        Multiple
    }

    private SelectionMode mSelectionMode = SelectionMode.None;
    private final TreeSet<Integer> mSelected = new TreeSet<>();

    public AbstractMultiSelectRecyclerAdapter(@LayoutRes int... layouts) {
        super(layouts);
    }

    public AbstractMultiSelectRecyclerAdapter(@Nullable ISimpleDataProvider<DataType> dataProvider, @LayoutRes int... layouts) {
        super(dataProvider, layouts);
    }

    @NonNull
    public SelectionMode getSelectionMode() {
        return mSelectionMode;
    }

    public void setSelectionMode(@NonNull SelectionMode selectionMode) {
        mSelectionMode = selectionMode;
        clearSelection();
    }

    public boolean isSelectable() {
        return mSelectionMode != SelectionMode.None;
    }

    /**
     * The first selected position, or -1.
     */
    public int getSelectedIndex() {
        return mSelected.isEmpty() ? -1 : mSelected.first();
    }

    /**
     * Selects the row at the position, keeping the others only in Multiple mode.
     */
    public void selectByIndex(int position) {
        if (mSelectionMode == SelectionMode.None || isSelected(position)) {
            return;
        }
        if (mSelectionMode == SelectionMode.Single) {
            mSelected.clear();
        }
        mSelected.add(position);
        notifyDataSetChanged();
    }

    /**
     * The mark drawn on a selected row: a plain green disc.
     */
    @NonNull
    protected Drawable createCheckMark() {
        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        mark.setColor(0xFF43A047);
        mark.setSize(48, 48);
        return mark;
    }

    public boolean isSelected(int position) {
        return mSelected.contains(position);
    }

    public void toggleSelection(int position) {
        if (mSelectionMode == SelectionMode.None) {
            return;
        }
        if (mSelected.contains(position)) {
            mSelected.remove(position);
        } else {
            if (mSelectionMode == SelectionMode.Single) {
                clearSelection();
            }
            mSelected.add(position);
        }
        notifyDataSetChanged();
    }

    public void clearSelection() {
        if (!mSelected.isEmpty()) {
            mSelected.clear();
            notifyDataSetChanged();
        }
    }

    public int getSelectedCount() {
        return mSelected.size();
    }

    /**
     * The selected items, in list order.
     */
    @NonNull
    public List<DataType> getSelectedItems() {
        List<DataType> items = new ArrayList<>();
        if (mDataProvider != null) {
            for (int position : mSelected) {
                if (position < mDataProvider.getItemsCount()) {
                    items.add(mDataProvider.getItemAt(position));
                }
            }
        }
        return items;
    }

    @Override
    protected void onItemClicked(@NonNull View view, int position) {
        if (mSelectionMode == SelectionMode.Single) {
            if (!isSelected(position)) {
                toggleSelection(position);
            }
        } else if (mSelectionMode == SelectionMode.Multiple) {
            toggleSelection(position);
        }
        super.onItemClicked(view, position);
    }
}
