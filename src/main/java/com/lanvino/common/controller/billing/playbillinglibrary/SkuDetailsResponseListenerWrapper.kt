/*
 * Adapts a Kotlin lambda to the Play Billing SkuDetailsResponseListener interface, forwarding each
 * SKU details response's result and possibly null details list unchanged to the lambda.
 */
package com.lanvino.common.controller.billing.playbillinglibrary

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener

internal class SkuDetailsResponseListenerWrapper(private val function: (result: BillingResult, list: MutableList<SkuDetails>?) -> Unit) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) = function.invoke(result, list)
}
