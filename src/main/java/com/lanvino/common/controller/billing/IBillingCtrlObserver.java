package com.lanvino.common.controller.billing;

/** Hears BillingCtrl. */
public interface IBillingCtrlObserver {
    void onItemPurchasedStateChange(EBillingItem item, boolean purchased);

    /** The store connection was set up, or found unavailable. */
    void onInitialisationFinished();

    void onSubscriptionStateChanged();

    /** A purchase waits for payment outside the app. */
    void onBillingNotificationPending();
}
