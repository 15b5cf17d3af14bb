package com.lanvino.common.controller.license

import android.content.Context
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.util.Log
import com.lanvino.common.util.device.Device
import java.util.Collections
import java.util.EnumSet

/**
 * Decides what the user is licensed for. The only source of licences is the set of purchases that
 * the store's billing reports as paid (BillingCtrl hands them over through setPurchasedItems):
 * the app is licensed while a subscription (monthly or annual) is paid, and a feature is licensed
 * while its own item or a subscription is paid. Nothing else grants a licence, and nothing is
 * kept across restarts: the purchases are read from the store again at every start.
 */
class LicenseController(
    private val context: Context,
    private val deviceComponents: Device,
) {

    @Volatile
    private var paidItems: Set<EBillingItem> = Collections.emptySet()

    /** True while a subscription licence is paid. */
    val isLicensed: Boolean
        get() = paidItems.let { it.contains(EBillingItem.SubscriptionLicenseMonthly) || it.contains(EBillingItem.SubscriptionLicenseAnnual) }

    /** True while the feature's own item, or a subscription, is paid. */
    fun checkFeature(feature: EFeature): Boolean {
        if (isLicensed) return true
        return when (feature) {
            EFeature.IMPS -> paidItems.contains(EBillingItem.IMPSFeature)
            EFeature.Video -> paidItems.contains(EBillingItem.VideoFeature)
        }
    }

    /** The items the store reports as paid for this user; replaces what was known before. */
    fun setPurchasedItems(items: Set<EBillingItem>) {
        val copy = if (items.isEmpty()) EnumSet.noneOf(EBillingItem::class.java) else EnumSet.copyOf(items)
        paidItems = Collections.unmodifiableSet(copy)
        Log.d(TAG, "setPurchasedItems - $copy on ${deviceComponents.deviceModelVerbose} (${LicenseUtil.getAppBaseLicenseType(context)})")
    }

    fun destroy() {
        paidItems = Collections.emptySet()
    }

    companion object {
        private const val TAG = "LicenseController"
    }
}
