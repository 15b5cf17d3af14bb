/*
 * Connects to the store through its billing client library and reports setup, pending purchases
 * and the full paid list to one listener. start opens the connection, and once setup succeeds it
 * asynchronously loads item details and paid purchases for both in-app and subscription types.
 * Item details are cached per EBillingItem and are needed before purchase can open the store's
 * screen. Paid purchases are cached per product type, so each answer for one type replaces only
 * that type's list, and the listener then gets both types combined. destroy ends the connection
 * and drops the listener.
 */
package com.lanvino.common.controller.billing.playbillinglibrary

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingImpl
import com.lanvino.common.controller.billing.google3.GoogleBilling3ItemMap
import com.lanvino.common.controller.billing.google3.GoogleBilling3Purchase
import com.lanvino.common.util.Log
import java.util.concurrent.ConcurrentHashMap

/**
 * The store's billing through its client library. Where no store app is installed the library
 * reports billing as unavailable, and nothing is ever paid.
 */
class PlayBillingImpl(private val context: Context) : IBillingImpl {

    private var listener: IBillingImpl.Listener? = null
    private var client: BillingClient? = null
    /**
     * Filled only by queryDetails and read by getInfo and purchase, so both give nothing until the
     * store has answered.
     */
    private val details = ConcurrentHashMap<EBillingItem, SkuDetails>()
    /** Paid purchases per product type, as last queried. */
    private val paid = ConcurrentHashMap<String, List<GoogleBilling3Purchase>>()

    override fun start(listener: IBillingImpl.Listener) {
        this.listener = listener
        val billingClient = BillingClient.newBuilder(context)
            .setListener(PurchasesUpdatedListenerWrapper { result, purchases -> onPurchasesUpdated(result, purchases) })
            .enablePendingPurchases()
            .build()
        client = billingClient
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val ready = result.responseCode == BillingClient.BillingResponseCode.OK
                Log.d(TAG, "onBillingSetupFinished - ${result.responseCode} ${result.debugMessage}")
                // Setup is reported before the queries start, and the queries run only when the
                // response code is OK.
                listener.onSetupFinished(ready)
                if (ready) {
                    queryDetails(BillingClient.SkuType.INAPP)
                    queryDetails(BillingClient.SkuType.SUBS)
                    queryPurchases(BillingClient.SkuType.INAPP)
                    queryPurchases(BillingClient.SkuType.SUBS)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected")
            }
        })
    }

    /**
     * False before start, after destroy, and while the client is not connected.
     */
    override fun isReady(): Boolean = client?.isReady == true

    override fun getInfo(item: EBillingItem): IBillingImpl.ItemInfo? =
        details[item]?.let { IBillingImpl.ItemInfo(it.price) }

    override fun purchase(item: EBillingItem, activity: Activity): IBillingImpl.PurchaseResult {
        val billingClient = client ?: return IBillingImpl.PurchaseResult.NotReady
        // Without cached details for the item the store's screen cannot be opened, so a purchase
        // made before queryDetails has answered returns NotReady.
        val skuDetails = details[item] ?: return IBillingImpl.PurchaseResult.NotReady
        val result = billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build())
        // OK here means only that the purchase screen opened; the outcome arrives later through
        // onPurchasesUpdated.
        return if (result.responseCode == BillingClient.BillingResponseCode.OK) IBillingImpl.PurchaseResult.Started
        else IBillingImpl.PurchaseResult.Failed
    }

    override fun destroy() {
        // After endConnection and the nulled fields, onPurchasesUpdated and acceptPurchases find
        // no listener and further queries find no client.
        client?.endConnection()
        client = null
        listener = null
    }

    private fun typeOf(item: EBillingItem) =
        if (item.isSubscription) BillingClient.SkuType.SUBS else BillingClient.SkuType.INAPP

    private fun queryDetails(type: String) {
        // Items with no SKU in GoogleBilling3ItemMap are left out of the query.
        val skus = EBillingItem.values().filter { typeOf(it) == type }.mapNotNull { GoogleBilling3ItemMap.getSku(it) }
        val params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build()
        client?.querySkuDetailsAsync(params, SkuDetailsResponseListenerWrapper { result, list ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                Log.w(TAG, "querySkuDetails($type) - ${result.responseCode}")
                return@SkuDetailsResponseListenerWrapper
            }
            // Returned details are mapped back to items by SKU, and a SKU that maps to no item is
            // dropped.
            list?.forEach { skuDetails ->
                GoogleBilling3ItemMap.getItem(skuDetails.sku)?.let { details[it] = skuDetails }
            }
        })
    }

    private fun queryPurchases(type: String) {
        client?.queryPurchasesAsync(type) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                acceptPurchases(type, purchases)
            } else {
                Log.w(TAG, "queryPurchases($type) - ${result.responseCode}")
            }
        }
    }

    /**
     * Called by the client for purchases made through the purchase screen. A non-OK code, such as
     * a cancelled purchase, or a null list leaves the cached state as it was.
     */
    private fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d(TAG, "onPurchasesUpdated - ${result.responseCode}, ${purchases?.size ?: 0} purchases")
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
            return
        }
        // Each product of a pending purchase is reported once. Pending purchases never reach the
        // paid list, since acceptPurchases keeps only PURCHASED ones.
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PENDING }
            .flatMap { it.products }
            .mapNotNull { GoogleBilling3ItemMap.getItem(it) }
            .forEach { listener?.onPurchasePending(it) }
        // A purchase made now belongs to one type; the full lists are read again from the store.
        queryPurchases(BillingClient.SkuType.INAPP)
        queryPurchases(BillingClient.SkuType.SUBS)
    }

    private fun acceptPurchases(type: String, purchases: List<Purchase>) {
        val accepted = ArrayList<GoogleBilling3Purchase>()
        for (purchase in purchases) {
            // Pending and other non-purchased states are skipped here.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                // The store refunds purchases that stay unacknowledged, so each new one is
                // acknowledged here. The purchase counts as paid whatever the acknowledgement
                // result.
                client?.acknowledgePurchase(params) { ack -> Log.d(TAG, "acknowledgePurchase - ${ack.responseCode}") }
            }
            // A purchase covering several products yields one entry per product, all sharing its
            // order id and token.
            purchase.products.forEach { sku ->
                accepted.add(GoogleBilling3Purchase(type, sku, purchase.orderId, purchase.purchaseTime, purchase.purchaseToken))
            }
        }
        paid[type] = accepted
        // Example: the INAPP answer [G729] arrives first and the listener gets [G729]; the SUBS
        // answer [Monthly] then gives both, in no fixed order. An empty answer for one type clears
        // only that type.
        listener?.onPurchasesUpdated(paid.values.flatten())
    }

    companion object {
        private const val TAG = "PlayBillingImpl"
    }
}
