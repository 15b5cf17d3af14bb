/*
 * Presents a paged list of "what's new" items with a row of dot indicators and next and skip-all
 * controls. onCreate gets the items from the presenter, builds the pager adapter and opens the
 * page saved by onSaveState, if there is one. Page selection redraws the dots, and the current
 * page gets full alpha. The next button moves forward one page; on the last page it, like
 * skip-all, stores the presenter's setting and advances the wizard. Back presses are consumed
 * here.
 */
package com.lanvino.voip.ui.wizard.screens

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.MainThread
import androidx.viewpager.widget.ViewPager

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.ColorView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.WhatsNewInfo
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.misc.WhatsNewPagerAdapter
import com.lanvino.voip.ui.wizard.presenters.WhatsNewPresenter

@Layout(R.layout.whats_new_layout)
class WhatsNewScreen : AbstractWizardScreen<WhatsNewPresenter>(), ViewPager.OnPageChangeListener {
    override fun getPresenterClass(): Class<WhatsNewPresenter> {
        return WhatsNewPresenter::class.java
    }

    @InjectView(R.id.whats_new_pager)
    private lateinit var mViewPager: ViewPager

    @InjectView(R.id.whats_new_indicator)
    private lateinit var mIndicator: ViewGroup

    @Clickable
    @ColorView(fore = ESetting.ColorSegControl)
    @InjectView(R.id.whats_new_next)
    private lateinit var mNext: ImageView

    @Clickable
    @ColorView(fore = ESetting.ColorSegControl, tag = 9)
    @InjectView(R.id.whats_new_skip_all)
    private lateinit var mButtonSkipAll: TextView

    private lateinit var mPagerAdapter: WhatsNewPagerAdapter
    private lateinit var mWhatsNewData: MutableList<out WhatsNewInfo>
    /**
     * Page opened on creation: 0 unless a saved bundle holds WHATS_NEW_INDEX.
     */
    private var index = 0

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key check keeps the default 0 when a bundle exists but was saved without a page
        // index.
        if (savedInstanceState != null && savedInstanceState.containsKey(WHATS_NEW_INDEX)) {
            index = savedInstanceState.getInt(WHATS_NEW_INDEX)
        }
        mWhatsNewData = presenter.getData()
        mPagerAdapter = WhatsNewPagerAdapter(activity, mWhatsNewData)
        mViewPager.setAdapter(mPagerAdapter)
        mViewPager.setOverScrollMode(View.OVER_SCROLL_NEVER)
        // count minus one lets every page stay loaded at once; for example, 4 items give a limit
        // of 3.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount() - 1)
        mViewPager.addOnPageChangeListener(this)
        // The indicator is built by the explicit call below, whether or not setCurrentItem fires
        // onPageSelected.
        mViewPager.setCurrentItem(index)
        updateIndicatorState()
        if (!presenter.shouldShowSkipButton()) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            mButtonSkipAll.visibility = View.INVISIBLE
        }
    }

    @MainThread
    override fun onClick(view: View) {
        super.onClick(view)
        when (view.id) {
            R.id.whats_new_next -> {
                // This local shadows the field; with 3 pages and page 2 shown, 3 >= 3, so the
                // screen is left instead of paging.
                val index = mViewPager.getCurrentItem() + 1
                if (index >= mPagerAdapter.getCount()) {
                    propagateToPhoneActivity()
                } else {
                    // Logs the page being left, before the pager moves past it.
                    Analytics.send("whats_new_skip_one", "current_page", mViewPager.getCurrentItem())
                    BIAnalytics.get().reportUIClick(name)
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1)
                }
            }
            R.id.whats_new_skip_all -> {
                Analytics.send("whats_new_skip_all")
                BIAnalytics.get().reportUIClick(name)
                propagateToPhoneActivity()
            }
            else -> {
            }
        }
    }

    /**
     * Shared end path for next on the last page and for skip-all: the setting is stored before the
     * wizard moves on.
     */
    private fun propagateToPhoneActivity() {
        presenter.storeWhatsNewSetting()
        coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
    }

    @MainThread
    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)
        // Detaches the listener added in onCreate.
        mViewPager.removeOnPageChangeListener(this)
    }

    @MainThread
    override fun onSaveState(stateBundle: Bundle) {
        // Saves the pager's live page, not the field, which only holds the value restored at
        // creation.
        stateBundle.putInt(WHATS_NEW_INDEX, mViewPager.getCurrentItem())
        super.onSaveState(stateBundle)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {
        updateIndicatorState()
    }

    override fun onPageScrollStateChanged(state: Int) {}
    /**
     * The first call adds one ImageView per adapter page. Later calls reuse the existing children
     * and only swap their drawables, so the number of dots stays fixed after the first build.
     */
    private fun updateIndicatorState() {
        val childCount: Int = mIndicator.getChildCount()
        if (childCount == 0) {
            for (i in 0 until mPagerAdapter.getCount()) {
                val v: ImageView = ImageView(activity)
                v.setImageDrawable(getIndicatorDrawable(i))
                // Each dot gets spacing_micro padding on all sides and a square icon_size_micro
                // layout size.
                val spacing: Int = resources.getDimensionPixelSize(R.dimen.spacing_micro)
                AndroidUtils.setPadding(v, spacing)
                val iconSize: Int = resources.getDimensionPixelSize(R.dimen.icon_size_micro)
                val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
                mIndicator.addView(v, params)
            }
        } else {
            for (i in 0 until mIndicator.getChildCount()) {
                val v: View = mIndicator.getChildAt(i)
                val iv: ImageView = v as ImageView
                iv.setImageDrawable(getIndicatorDrawable(i))
            }
        }
    }

    private fun getIndicatorDrawable(current: Int): Drawable {
        var drawable: Drawable = AndroidUtils.getDrawable(activity, R.drawable.circle_indicator)
        // The circle_indicator resource must be a GradientDrawable for setColor to be reachable.
        drawable = (drawable as GradientDrawable)
        drawable.setColor(presenter.navBarContrastColor)
        // The dot of the current pager item gets alpha 255 and every other dot 127.
        drawable.setAlpha(if (current == mViewPager.getCurrentItem()) ALPHA_FULL else ALPHA_HALF)
        return drawable
    }

    override fun getTitle(): String? {
        return null
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    @MainThread
    override fun onBackPressed(willGoToParent: Boolean): Boolean {
        // Returns true for every back press, whatever willGoToParent is.
        return true
    }

    companion object {
        /**
         * Bundle key shared by onSaveState and onCreate.
         */
        private const val WHATS_NEW_INDEX: String = "WHATS_NEW_INDEX"
        val ALPHA_FULL: Int = 255
        val ALPHA_HALF: Int = 127
    }
}
