// Stand-in for the expandable recycler view library (com.bignerdranch.expandablerecyclerview): the
// registry serves it only for the old support library, which cannot work with androidx
// RecyclerView. Only the members the app calls, written from those calls.
package com.bignerdranch.expandablerecyclerview;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The holder of a child row.
 */
public class ChildViewHolder<C> extends RecyclerView.ViewHolder {

    public ChildViewHolder(@NonNull View itemView) {
        super(itemView);
    }
}
