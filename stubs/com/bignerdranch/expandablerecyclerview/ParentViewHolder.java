// Stand-in for the expandable recycler view library (com.bignerdranch.expandablerecyclerview): the
// registry serves it only for the old support library, which cannot work with androidx
// RecyclerView. Only the members the app calls, written from those calls.
package com.bignerdranch.expandablerecyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.model.Parent;

/**
 * The holder of a parent row; a tap on the row expands or collapses its children.
 */
public class ParentViewHolder<P extends Parent<C>, C> extends RecyclerView.ViewHolder {

    interface ExpansionListener {
        void onExpansionToggled(int flatParentPosition, boolean expanded);
    }

    private boolean mExpanded;
    ExpansionListener mListener;

    public ParentViewHolder(@NonNull View itemView) {
        super(itemView);
        itemView.setOnClickListener(v -> {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && mListener != null) {
                setExpanded(!mExpanded);
                mListener.onExpansionToggled(position, mExpanded);
            }
        });
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }
}
