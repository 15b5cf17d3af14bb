// Stand-in for the expandable recycler view library (com.bignerdranch.expandablerecyclerview): the
// registry serves it only for the old support library, which cannot work with androidx
// RecyclerView. Only the members the app calls, written from those calls.
package com.bignerdranch.expandablerecyclerview.model;

import java.util.List;

/**
 * An item of an expandable list that holds children.
 */
public interface Parent<C> {
    List<C> getChildList();

    boolean isInitiallyExpanded();
}
