/*
 * Adapts a titled, possibly null list of BuddyGroupItem children to the expandable RecyclerView
 * library's Parent interface. Groups always start collapsed, and the children can be replaced
 * through setChildList.
 */
package com.lanvino.common.uireusable.datatypes

import com.bignerdranch.expandablerecyclerview.model.Parent

class BuddyGroupList(var title: String?, private var childList: List<BuddyGroupItem>?) : Parent<BuddyGroupItem> {

    fun setChildList(childList: List<BuddyGroupItem>) {
        this.childList = childList
    }

    override fun getChildList(): List<BuddyGroupItem>? {
        return childList
    }

    override fun isInitiallyExpanded(): Boolean {
        return false
    }

}
