/*
 * Immutable value holding one paid purchase from the store: its product type, SKU, order id,
 * purchase time and token. PlayBillingImpl builds one per product of each paid purchase, and
 * BillingCtrl maps the SKU back to an EBillingItem.
 */
package com.lanvino.common.controller.billing.google3;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/** One paid purchase as the store reported it. */
public class GoogleBilling3Purchase {

    /** "inapp" or "subs". */
    @NonNull private final String mItemType;
    @NonNull private final String mSku;
    @Nullable private final String mOrderId;
    private final long mPurchaseTime;
    @NonNull private final String mToken;

    public GoogleBilling3Purchase(@NonNull String itemType, @NonNull String sku, @Nullable String orderId,
                                  long purchaseTime, @NonNull String token) {
        mItemType = itemType;
        mSku = sku;
        mOrderId = orderId;
        mPurchaseTime = purchaseTime;
        mToken = token;
    }

    @NonNull
    public String getItemType() {
        return mItemType;
    }

    @NonNull
    public String getSku() {
        return mSku;
    }

    @Nullable
    public String getOrderId() {
        return mOrderId;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    @NonNull
    public String getToken() {
        return mToken;
    }

    @NonNull
    @Override
    public String toString() {
        // The purchase time and token are left out of the text form.
        return "GoogleBilling3Purchase{" + mItemType + ", " + mSku + ", " + mOrderId + "}";
    }
}
