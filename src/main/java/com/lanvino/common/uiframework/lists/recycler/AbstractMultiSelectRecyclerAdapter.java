package com.lanvino.common.uiframework.lists.recycler;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A recycler adapter whose rows can be selected: none, one (Single, a tap selects the row) or many
 * (Multiple, the owner toggles a tapped row with toggleSelection(view, position)).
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
    private int mMaximumSelections = Integer.MAX_VALUE;
    @Nullable
    private String mMaximumReachedMessage;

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

    /**
     * In Multiple mode, a tap that would select more rows than this is refused.
     */
    public void setMaximumSelections(int maximumSelections) {
        mMaximumSelections = maximumSelections;
    }

    /**
     * The text shown when a tap is refused because the maximum of selections is reached.
     */
    public void setMaximumReachedMessage(@Nullable String message) {
        mMaximumReachedMessage = message;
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

    /**
     * The background of a row selected in Single mode: the brand's tint.
     */
    public int getBrandColor() {
        return BriaGraph.INSTANCE.brandColors().getColorBrandTint();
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

    /**
     * Toggles the row unless that would select more rows than the maximum; then the maximum's
     * message is shown and false returned.
     */
    public boolean toggleSelection(@NonNull View view, int position) {
        if (!isSelected(position) && mSelected.size() >= mMaximumSelections) {
            if (mMaximumReachedMessage != null) {
                Toast.makeText(view.getContext(), mMaximumReachedMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        toggleSelection(position);
        return true;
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
        }
        super.onItemClicked(view, position);
    }
}
