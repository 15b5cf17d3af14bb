/*
 * Shows subscription prices and purchase actions on a wizard screen, and fires SUBSCRIBED once the
 * user holds a license. Prices come from the billing controller's item info when subscription
 * licensing is enabled; otherwise a fixed string is returned. Between onSubscribe and
 * onUnsubscribe a billing observer is attached, so a purchase made through subscribeMonthly or
 * subscribeYearly reaches the view as SUBSCRIBED once the license controller reports licensed.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.app.Activity
import androidx.annotation.MainThread
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlObserver
import com.lanvino.common.controller.billing.IBillingImpl
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log
import com.lanvino.voip.R

class SubscriptionPresenter : AbstractPresenter() {
    /**
     * Each access reads the controller from BriaGraph, so the presenter holds no reference of its
     * own.
     */
    private val billingCtrl: BillingCtrl
        get() = BriaGraph.billingCtrl

    private val licenseController: LicenseController
        get() = BriaGraph.licenseController

    private val toaster: Toaster
        get() = BriaGraph.toaster

    /**
     * Returns the fixed string when licensing is disabled or when getInfo returns null; only the
     * null case logs a warning.
     */
    fun getPriceMonthly(): String {
        if (billingCtrl.isSubscriptionLicensingEnabled) {
            val info = billingCtrl.getInfo(EBillingItem.SubscriptionLicenseMonthly)
            if (info != null) {
                return info.price
            }
            Log.w(TAG, "Could not retrieve item info for item: SubscriptionLicenseMonthly")
        }
        return "$0.99"
    }

    /**
     * Same fallback rules as getPriceMonthly, applied to the annual item.
     */
    fun getPriceYearly(): String {
        if (billingCtrl.isSubscriptionLicensingEnabled) {
            val info = billingCtrl.getInfo(EBillingItem.SubscriptionLicenseAnnual)
            if (info != null) {
                return info.price
            }
            Log.w(TAG, "Could not retrieve item info for item: SubscriptionLicenseAnnual")
        }
        return "$9.99"
    }

    /**
     * Subscription state comes from the license controller, not from billing purchase state, so a
     * completed purchase counts only once licensing reflects it.
     */
    val isSubscribed: Boolean
        get() = licenseController.isLicensed

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        // The observer is attached weakly, so the mBillingCtrlObserver field is what keeps it
        // alive while this presenter exists.
        billingCtrl.observable.attachWeakObserver(mBillingCtrlObserver)

        // Fires at once for a user who is already licensed, so a view that subscribes late still
        // receives SUBSCRIBED.
        if (isSubscribed) {
            firePresenterEvent(Events.SUBSCRIBED)
        }
    }

    @MainThread
    override fun onUnsubscribe() {
        billingCtrl.observable.detachObserver(mBillingCtrlObserver)
        super.onUnsubscribe()
    }

    /**
     * When not licensed, this starts the monthly purchase from the given activity, and only a
     * NotReady result shows a toast; the outcome of the purchase arrives later through
     * mBillingCtrlObserver.
     */
    fun subscribeMonthly(activityContext: Activity) {
        Analytics.SubscriptionFlow.monthlyFlowSelected()
        if (!isSubscribed) {
            if (billingCtrl.purchase(EBillingItem.SubscriptionLicenseMonthly, activityContext) === IBillingImpl.PurchaseResult.NotReady) {
                toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tSubBillingNotReady))
            }
        }
        else {
            Analytics.SubscriptionFlow.alreadySubscribed()
            firePresenterEvent(Events.SUBSCRIBED)
        }
    }

    /**
     * Mirrors subscribeMonthly for the annual item.
     */
    fun subscribeYearly(activityContext: Activity) {
        Analytics.SubscriptionFlow.yearlyFlowSelected()
        if (!isSubscribed) {
            if (billingCtrl.purchase(EBillingItem.SubscriptionLicenseAnnual, activityContext) === IBillingImpl.PurchaseResult.NotReady) {
                toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tSubBillingNotReady))
            }
        }
        else {
            Analytics.SubscriptionFlow.alreadySubscribed()
            firePresenterEvent(Events.SUBSCRIBED)
        }
    }

    enum class Events : IPresenterEventTypeEnum {
        SUBSCRIBED
    }


    /**
     * The item and purchased arguments are ignored; the license state is re-checked, so a change
     * that leaves the user unlicensed fires nothing.
     */
    private val mBillingCtrlObserver: IBillingCtrlObserver = object : IBillingCtrlObserver {
        override fun onItemPurchasedStateChange(item: EBillingItem, purchased: Boolean) {
            if (isSubscribed) {
                firePresenterEvent(Events.SUBSCRIBED)
            }
        }

        override fun onInitialisationFinished() {
            // empty
        }

        override fun onSubscriptionStateChanged() {

        }

        override fun onBillingNotificationPending() {
            // empty
        }
    }

    companion object {
        private const val TAG = "SubscriptionPresenter"
    }
}
