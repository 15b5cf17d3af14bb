/*
 * Shows a paged subscription introduction that the user steps through with a single "next" view.
 * The pager's swiping is turned off, so page changes happen only in onClick. When the user leaves
 * the last page, the presenter records EULA acceptance and the wizard moves on. Each page is
 * inflated by StaticLayoutsPagerAdapter and then post-processed: one text gets its branded form
 * and another gets a bold span. The current page index survives recreation through onSaveState and
 * onCreate.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.MainThread
import com.lanvino.common.customelements.internal.views.AxisViewPager
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.misc.StaticLayoutsPagerAdapter
import com.lanvino.voip.ui.wizard.presenters.SubscriptionIntroPresenter

@Layout(R.layout.subscription_intro_screen)
class SubscriptionIntroScreen : AbstractScreen<SubscriptionIntroPresenter>() {
    /**
     * Created in onCreate; onClick reads its count, so it must exist before any click.
     */
    private var mPagerAdapter: StaticLayoutsPagerAdapter? = null

    @InjectView(R.id.subscription_next)
    @Clickable
    private lateinit var mSubscriptionNext: TextView

    @InjectView(R.id.subscription_info_view_pager)
    private var mViewPager: AxisViewPager? = null

    public override fun getPresenterClass() = SubscriptionIntroPresenter::class.java

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mPagerAdapter = object : StaticLayoutsPagerAdapter(activity, presenter.pagesDataProvider) {
            // Runs for every page. A page that lacks either TextView gets null from findViewById
            // and that step is skipped.
            override fun instantiateItem(collection: ViewGroup, position: Int): Any {
                val view = super.instantiateItem(collection, position) as ViewGroup

                val subscriptionIntro11: TextView? = view.findViewById(R.id.subscription_intro_11)
                val subscriptionIntro12: TextView? = view.findViewById(R.id.subscription_intro_12)

                if (subscriptionIntro11 != null) {
                    // Replaces the text with the branded version of the text the layout already
                    // holds.
                    subscriptionIntro11.text = LocalString.getBrandedString(activity, subscriptionIntro11.text.toString())
                }

                if (subscriptionIntro12 != null) {
                    val subscriptionIntro12Str = subscriptionIntro12.text.toString()
                    val spannableStr = SpannableStringBuilder(subscriptionIntro12Str)
                    val boldSpan = android.text.style.StyleSpan(android.graphics.Typeface.BOLD)
                    // Bold the text from "14" to the end
                    val boldStart = subscriptionIntro12Str.indexOf("14")
                    // indexOf gives -1 when "14" is absent, and then no span is set. For "Try 14
                    // days free", boldStart is 4 and the span covers "14 days free".
                    if (boldStart >= 0 && spannableStr.length >= 0) {
                        spannableStr.setSpan(boldSpan, boldStart, spannableStr.length, SpannableStringBuilder.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    // The text is assigned as the builder itself so the span is kept.
                    subscriptionIntro12.text = spannableStr
                }

                return view
            }

        }

        mViewPager!!.adapter = mPagerAdapter
        mViewPager!!.setCanSwipe(false)
        // The index is restored only when the key is present. A fresh start stays on the pager's
        // default first page.
        if (savedInstanceState != null && savedInstanceState.containsKey(SUBSCRIPTION_INDEX)) {
            mViewPager!!.currentItem = savedInstanceState.getInt(SUBSCRIPTION_INDEX)
        }
    }

    @MainThread
    override fun onSaveState(outState: Bundle) {
        // The index is written before calling super.
        outState.putInt(SUBSCRIPTION_INDEX, mViewPager!!.currentItem)
        super.onSaveState(outState)
    }

    @MainThread
    override fun onClick(v: View) {
        when (v.id) {
            R.id.subscription_next -> {
                // With 3 pages, a tap on index 2 gives 3, which equals the count, so the EULA is
                // accepted and the wizard advances. A tap on index 0 just shows page 1.
                val nextPageIndex = mViewPager!!.currentItem + 1
                if(nextPageIndex == mPagerAdapter!!.count) {
                    presenter.setEulaAccepted()
                    coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT);
                }
                else {
                    mViewPager!!.setCurrentItem(nextPageIndex)
                }
            }
            else -> super.onClick(v)
        }
    }

    /**
     * Returns an empty string, unlike the null returned by the phone-state screens.
     */
    override fun getTitle(): String? = ""

    override fun onPresenterEvent(pe: PresenterEvent) {

    }

    companion object {
        private const val SUBSCRIPTION_INDEX = "SUBSCRIPTION_INDEX"
    }
}
