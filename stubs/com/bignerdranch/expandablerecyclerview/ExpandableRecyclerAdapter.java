// Stand-in for the expandable recycler view library (com.bignerdranch.expandablerecyclerview): the
// registry serves it only for the old support library, which cannot work with androidx
// RecyclerView. Only the members the app calls, written from those calls.
package com.bignerdranch.expandablerecyclerview;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.ArrayList;
import java.util.List;

/**
 * A recycler adapter over a list of parents whose children show under them while the parent is
 * expanded. Rows are the parents and the children of the expanded parents, flattened in order.
 */
public abstract class ExpandableRecyclerAdapter<P extends Parent<C>, C, PVH extends ParentViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;
    private static final String KEY_EXPANDED = "ExpandableRecyclerAdapter.expanded";

    private final List<P> mParentList;
    private final List<Boolean> mExpanded = new ArrayList<>();

    public ExpandableRecyclerAdapter(@NonNull List<P> parentList) {
        mParentList = parentList;
        resetExpansion(false);
    }

    @NonNull
    public abstract PVH onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType);

    @NonNull
    public abstract CVH onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType);

    public abstract void onBindParentViewHolder(@NonNull PVH parentViewHolder, int parentPosition, @NonNull P parent);

    public abstract void onBindChildViewHolder(@NonNull CVH childViewHolder, int parentPosition, int childPosition, @NonNull C child);

    @NonNull
    public List<P> getParentList() {
        return mParentList;
    }

    private void resetExpansion(boolean preserve) {
        List<Boolean> old = new ArrayList<>(mExpanded);
        mExpanded.clear();
        for (int i = 0; i < mParentList.size(); i++) {
            mExpanded.add(preserve && i < old.size() ? old.get(i) : mParentList.get(i).isInitiallyExpanded());
        }
    }

    private int childCount(int parentPosition) {
        List<C> children = mParentList.get(parentPosition).getChildList();
        return children == null ? 0 : children.size();
    }

    /** {parent, child} of a flat row; child is -1 for a parent row. */
    @NonNull
    private int[] unflatten(int flatPosition) {
        int row = 0;
        for (int p = 0; p < mParentList.size(); p++) {
            if (row == flatPosition) {
                return new int[]{p, -1};
            }
            row++;
            if (mExpanded.get(p)) {
                int count = childCount(p);
                if (flatPosition < row + count) {
                    return new int[]{p, flatPosition - row};
                }
                row += count;
            }
        }
        throw new IndexOutOfBoundsException("No row " + flatPosition);
    }

    private int flatParentPosition(int parentPosition) {
        int row = 0;
        for (int p = 0; p < parentPosition; p++) {
            row += 1 + (mExpanded.get(p) ? childCount(p) : 0);
        }
        return row;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int p = 0; p < mParentList.size(); p++) {
            count += 1 + (mExpanded.get(p) ? childCount(p) : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return unflatten(position)[1] < 0 ? TYPE_PARENT : TYPE_CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_PARENT) {
            PVH holder = onCreateParentViewHolder(parent, viewType);
            holder.mListener = (flatPosition, expanded) -> {
                if (expanded) {
                    parentExpandedFromViewHolder(flatPosition);
                } else {
                    parentCollapsedFromViewHolder(flatPosition);
                }
            };
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] at = unflatten(position);
        P parent = mParentList.get(at[0]);
        if (at[1] < 0) {
            PVH parentHolder = (PVH) holder;
            parentHolder.setExpanded(mExpanded.get(at[0]));
            onBindParentViewHolder(parentHolder, at[0], parent);
        } else {
            onBindChildViewHolder((CVH) holder, at[0], at[1], parent.getChildList().get(at[1]));
        }
    }

    /** A parent row was tapped open. */
    public void parentExpandedFromViewHolder(int flatParentPosition) {
        int parentPosition = unflatten(flatParentPosition)[0];
        if (!mExpanded.get(parentPosition)) {
            mExpanded.set(parentPosition, true);
            notifyItemRangeInserted(flatParentPosition + 1, childCount(parentPosition));
        }
    }

    /** A parent row was tapped closed. */
    public void parentCollapsedFromViewHolder(int flatParentPosition) {
        int parentPosition = unflatten(flatParentPosition)[0];
        if (mExpanded.get(parentPosition)) {
            mExpanded.set(parentPosition, false);
            notifyItemRangeRemoved(flatParentPosition + 1, childCount(parentPosition));
        }
    }

    public void notifyParentChanged(int parentPosition) {
        notifyItemChanged(flatParentPosition(parentPosition));
    }

    /** The parent is already gone from the parent list. */
    public void notifyParentRemoved(int parentPosition) {
        mExpanded.remove(parentPosition);
        // This stub announces a whole data change here, where the library removes just the
        // parent's rows with a range removal.
        notifyDataSetChanged();
    }

    public void notifyChildChanged(int parentPosition, int childPosition) {
        if (mExpanded.get(parentPosition)) {
            notifyItemChanged(flatParentPosition(parentPosition) + 1 + childPosition);
        }
    }

    /** The child is already gone from its parent's list. */
    public void notifyChildRemoved(int parentPosition, int childPosition) {
        if (mExpanded.get(parentPosition)) {
            notifyItemRemoved(flatParentPosition(parentPosition) + 1 + childPosition);
        }
    }

    public void notifyParentDataSetChanged(boolean preserveExpansionState) {
        // This stub keeps expansion by list position, so a parent inserted ahead of others shifts
        // the saved states; the library matches the saved state to each parent object.
        resetExpansion(preserveExpansionState);
        notifyDataSetChanged();
    }

    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        boolean[] expanded = new boolean[mExpanded.size()];
        for (int i = 0; i < expanded.length; i++) {
            expanded[i] = mExpanded.get(i);
        }
        savedInstanceState.putBooleanArray(KEY_EXPANDED, expanded);
    }

    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        boolean[] expanded = savedInstanceState == null ? null : savedInstanceState.getBooleanArray(KEY_EXPANDED);
        if (expanded == null || expanded.length != mParentList.size()) {
            return;
        }
        for (int i = 0; i < expanded.length; i++) {
            mExpanded.set(i, expanded[i]);
        }
        notifyDataSetChanged();
    }
}
