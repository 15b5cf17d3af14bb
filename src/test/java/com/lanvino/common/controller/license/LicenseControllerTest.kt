/*
 * Checks that the licence controller grants nothing without a store, and that features follow the
 * set of purchased items it is given. The first test starts the Play billing implementation under
 * Robolectric, where setup reports not ready at once and a purchase is refused, and the licence
 * stays off. The second test feeds purchased-item sets in directly. It shows that each set
 * replaces the last, that a single feature item grants only its own feature, that an annual
 * licence grants everything, and that destroy clears the result.
 */
package com.lanvino.common.controller.license

import android.app.Activity
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingImpl
import com.lanvino.common.controller.billing.google3.GoogleBilling3ItemMap
import com.lanvino.common.controller.billing.google3.GoogleBilling3Purchase
import com.lanvino.common.controller.billing.playbillinglibrary.PlayBillingImpl
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Nothing is licensed until the store reports a paid purchase. */
@RunWith(RobolectricTestRunner::class)
class LicenseControllerTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own controller.
     */
    private val app = RuntimeEnvironment.getApplication()
    // As LicenseControllerProvider builds it.
    private val license = LicenseController(context = app, deviceComponents = Utils.getDevice(app))

    @Test
    fun withoutAStoreNothingIsPaidOrLicensed() {
        val events = mutableListOf<String>()
        // The listener records each callback as text, so the exact sequence can be compared.
        val billing = PlayBillingImpl(app)
        billing.start(object : IBillingImpl.Listener {
            override fun onSetupFinished(ready: Boolean) { events += "ready=$ready" }
            override fun onPurchasesUpdated(paidPurchases: List<GoogleBilling3Purchase>) { events += "paid=$paidPurchases" }
            override fun onPurchasePending(item: EBillingItem) { events += "pending=$item" }
        })
        // Compared right after start with no wait, so setup reports failure synchronously here,
        // and no purchase callback follows.
        assertEquals(listOf("ready=false"), events)
        assertFalse(billing.isReady())
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        // With billing not ready, the purchase returns NotReady instead of starting a flow.
        assertEquals(IBillingImpl.PurchaseResult.NotReady, billing.purchase(EBillingItem.IMPSFeature, activity))
        billing.destroy()
        assertFalse(license.isLicensed)
        // Checks every feature, so a feature later added to EFeature is covered too.
        EFeature.values().forEach { assertFalse(license.checkFeature(it)) }
    }

    @Test
    fun paidPurchasesGrantTheirFeatureOrEverything() {
        // Test code plays the store: a paid "imps" purchase, mapped the way the store's SKUs map.
        val imps = GoogleBilling3Purchase("inapp", "imps", "order-1", 1L, "token-1")
        // setOfNotNull gives an empty set when the SKU maps to no item.
        license.setPurchasedItems(setOfNotNull(GoogleBilling3ItemMap.getItem(imps.sku)))
        assertTrue(license.checkFeature(EFeature.IMPS))
        // A feature item grants only its own feature and does not make the app licensed.
        assertFalse(license.checkFeature(EFeature.Video))
        assertFalse(license.isLicensed)

        license.setPurchasedItems(setOf(EBillingItem.SubscriptionLicenseAnnual))
        assertTrue(license.isLicensed)
        assertTrue(license.checkFeature(EFeature.Video))
        // The store's list replaces what was known: a lapsed subscription takes the licence away.
        license.setPurchasedItems(emptySet())
        assertFalse(license.isLicensed)
        assertFalse(license.checkFeature(EFeature.IMPS))
        // Set just before destroy; the check after shows that destroy leaves the feature
        // ungranted.
        license.setPurchasedItems(setOf(EBillingItem.VideoFeature))
        license.destroy()
        assertFalse(license.checkFeature(EFeature.Video))
    }
}
