package com.lanvino.common.controller.billing;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.billing.google3.GoogleBilling3Purchase;

import java.util.List;

/** A store billing service as BillingCtrl uses it. */
public interface IBillingImpl {

    enum PurchaseResult {
        /** The store's purchase screen was opened; the outcome comes through the listener. */
        Started,
        /** The store is not connected or does not know the item. */
        NotReady,
        Failed
    }

    /** What the store says about an item. */
    final class ItemInfo {
        @NonNull private final String price;

        public ItemInfo(@NonNull String price) {
            this.price = price;
        }

        /** The price as the store formats it for the user, e.g. "$0.99". */
        @NonNull
        public String getPrice() {
            return price;
        }
    }

    interface Listener {
        /** ready is false when no store could be reached. */
        void onSetupFinished(boolean ready);

        /** The complete list of paid purchases the store knows for this user. */
        void onPurchasesUpdated(@NonNull List<GoogleBilling3Purchase> paidPurchases);

        void onPurchasePending(@NonNull EBillingItem item);
    }

    void start(@NonNull Listener listener);

    boolean isReady();

    @Nullable
    ItemInfo getInfo(@NonNull EBillingItem item);

    @NonNull
    PurchaseResult purchase(@NonNull EBillingItem item, @NonNull Activity activity);

    void destroy();
}
