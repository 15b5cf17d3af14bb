/*
 * Shows one page per layout id from the provider, inflating each page on demand and removing it
 * when the pager drops it.
 */
package com.lanvino.voip.ui.wizard.misc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider

/**
 * Pages that are fixed layouts: the provider gives the layout id of each page.
 */
open class StaticLayoutsPagerAdapter(
    private val context: Context,
    private val layouts: ISimpleDataProvider<Int>
) : PagerAdapter() {

    override fun getCount(): Int = layouts.itemsCount

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        // The layout is inflated without being attached (attachToRoot false), then added once,
        // here.
        val view = LayoutInflater.from(context).inflate(layouts.getItemAt(position), collection, false)
        collection.addView(view)
        return view
    }

    override fun destroyItem(collection: ViewGroup, position: Int, item: Any) {
        // The item is the view returned by instantiateItem.
        collection.removeView(item as View)
    }

    /**
     * A page matches only the exact view that was inflated for it.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item
}
