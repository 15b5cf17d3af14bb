/*
 * Adapts a Kotlin lambda to the Play Billing PurchasesUpdatedListener interface, passing each
 * purchase update's result and possibly null purchase list straight through to it.
 */
package com.lanvino.common.controller.billing.playbillinglibrary

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

internal class PurchasesUpdatedListenerWrapper(private val function: (result: BillingResult, list: MutableList<Purchase>?) -> Unit) : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) = function.invoke(result, list)
}
