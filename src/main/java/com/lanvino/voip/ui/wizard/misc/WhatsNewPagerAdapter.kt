/*
 * Inflates one page view for each WhatsNewInfo on demand for a ViewPager, adds it to the container
 * and returns that view as the page's key. Because the key is the view itself, destroyItem can
 * remove it directly, and isViewFromObject can match it by identity.
 */
package com.lanvino.voip.ui.wizard.misc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo

/**
 * Pages of What's New, one per entry: its picture, title and description.
 */
class WhatsNewPagerAdapter(
    private val context: Context,
    private val pages: List<WhatsNewInfo>
) : PagerAdapter() {

    override fun getCount(): Int = pages.size

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val page = pages[position]
        // attachToRoot is false because the view is added to the container explicitly further
        // down, after its contents are filled in.
        val view = LayoutInflater.from(context).inflate(R.layout.whats_new_page, collection, false)
        val image = view.findViewById<ImageView>(R.id.whats_new_page_image)
        // A drawable id of 0 means the page has no picture. The image view is then set to GONE, so
        // it takes no space, instead of staying empty.
        if (page.drawable != 0) {
            image.setImageResource(page.drawable)
        } else {
            image.visibility = View.GONE
        }
        view.findViewById<TextView>(R.id.whats_new_page_title).text = page.title
        view.findViewById<TextView>(R.id.whats_new_page_description).text = page.description
        collection.addView(view)
        return view
    }

    override fun destroyItem(collection: ViewGroup, position: Int, item: Any) {
        collection.removeView(item as View)
    }

    /**
     * The key that instantiateItem returns is the page view, so identity is the whole test.
     */
    override fun isViewFromObject(view: View, item: Any): Boolean = view === item
}
