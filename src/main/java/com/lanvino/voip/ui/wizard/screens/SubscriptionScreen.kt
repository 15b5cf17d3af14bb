/*
 * Shows monthly and yearly subscription choices with prices taken from the presenter, and moves
 * the wizard on once a purchase is reported. Prices and the branded info text are set once in
 * onCreate. The screen registers with the presenter in onResume and unregisters in onPause, so
 * presenter events reach it only while it is resumed. A tap on either plan button starts that
 * plan's purchase through the presenter with the current activity. A SUBSCRIBED event shows a
 * confirmation toast and advances to the next wizard page.
 */
package com.lanvino.voip.ui.wizard.screens

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.MainThread

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.LocalString
import com.lanvino.voip.R
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import com.lanvino.voip.ui.wizard.presenters.SubscriptionPresenter

@Layout(R.layout.subscription_screen)
class SubscriptionScreen : AbstractScreen<SubscriptionPresenter>() {

    @Clickable
    @InjectView(R.id.subscription_button_monthly)
    private lateinit var mMonthlyPlanButton: LinearLayout

    @Clickable
    @InjectView(R.id.subscription_button_yearly)
    private lateinit var mYearlyPlanButton: LinearLayout

    @InjectView(R.id.subscription_button_monthly_price)
    private lateinit var mMonthlyPrice: TextView

    @InjectView(R.id.subscription_button_yearly_price)
    private lateinit var mYearlyPrice: TextView

    @InjectView(R.id.subscription_info_part1)
    private lateinit var mInfoPart1: TextView

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mMonthlyPrice.text = presenter.getPriceMonthly()
        mYearlyPrice.text = presenter.getPriceYearly()
        // The layout's own text for this view is read back and run through getBrandedString, so
        // the branded result replaces what the layout defined.
        mInfoPart1.text = LocalString.getBrandedString(activity, mInfoPart1.text.toString())
        Analytics.SubscriptionFlow.subscriptionScreenShown()
    }

    override fun getTitle(): String? {
        return ""
    }

    @MainThread
    override fun onResume() {
        super.onResume()
        // Paired with unsubscribe in onPause, so the presenter holds this screen only between
        // resume and pause.
        presenter.subscribe(this)
    }

    @MainThread
    override fun onPause(isFinishing: Boolean) {
        // Unregistering comes before the base pause, so no event is delivered during or after it.
        presenter.unsubscribe()
        super.onPause(isFinishing)
    }

    @MainThread
    override fun onClick(view: View) {
        when (view.id) {
            // Both purchase calls take the activity; any other clicked id goes to the base class.
            R.id.subscription_button_monthly -> presenter.subscribeMonthly(activity)
            R.id.subscription_button_yearly -> presenter.subscribeYearly(activity)
            else -> super.onClick(view)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // Events are matched by reference, and every type other than SUBSCRIBED is ignored.
        if (event.type === SubscriptionPresenter.Events.SUBSCRIBED) {
            Toast.makeText(activity, getString(R.string.tSubActive), Toast.LENGTH_LONG).show()
            // The toast is shown first, then the flow leaves this screen.
            coordinator.flow().goTo(EWizardScreenList.PAGE_NEXT)
        }
    }

    override fun getPresenterClass(): Class<out SubscriptionPresenter> {
        return SubscriptionPresenter::class.java
    }
}
