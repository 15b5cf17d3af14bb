/*
 * Tracks which billable items the store reports as paid and passes changes on to observers and to
 * the LicenseController. The constructor starts the store implementation with a private listener,
 * and setup, purchase updates and pending purchases all arrive through it. Each purchase update
 * replaces the paid set whole, then compares it with the previous set to notify observers per
 * changed item and once for any subscription change. purchase and getInfo pass through to the
 * implementation, with purchase refusing early while the store is not ready.
 */
package com.lanvino.common.controller.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.billing.google3.GoogleBilling3ItemMap;
import com.lanvino.common.controller.billing.google3.GoogleBilling3Purchase;
import com.lanvino.common.controller.billing.googleplay.TrialOrPaidHeuristics;
import com.lanvino.common.controller.billing.playbillinglibrary.PlayBillingImpl;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Purchases through the store. What the store reports as paid is handed to the LicenseController;
 * until the store answers (and wherever there is no store) nothing is paid.
 */
public class BillingCtrl implements IBillingCtrlActions {

    private static final String TAG = "BillingCtrl";

    @NonNull private final ISettingsReader<ESetting> mSettings;
    @NonNull private final LicenseController mLicenseController;
    @NonNull private final IBillingImpl mImpl;
    private final SyncObservableDelegate<IBillingCtrlObserver> mObservers = new SyncObservableDelegate<>();
    /**
     * Replaced, never modified, by the listener and read by isPurchased from any thread; volatile
     * makes each new set visible at once.
     */
    @NonNull private volatile Set<EBillingItem> mPaid = EnumSet.noneOf(EBillingItem.class);

    public BillingCtrl(@NonNull Context context, @NonNull ISettingsReader<ESetting> settings, @NonNull LicenseController licenseController) {
        this(settings, licenseController, new PlayBillingImpl(context));
    }

    public BillingCtrl(@NonNull ISettingsReader<ESetting> settings, @NonNull LicenseController licenseController, @NonNull IBillingImpl impl) {
        mSettings = settings;
        mLicenseController = licenseController;
        mImpl = impl;
        // mListener is a field initializer, and field initializers run before the constructor
        // body, so start receives a non-null listener even though its declaration comes later.
        mImpl.start(mListener);
    }

    /** The app is sold by subscription: billing exists and the brand asks for it. */
    public boolean isSubscriptionLicensingEnabled() {
        return BillingUtils.isBillingAvailable() && mSettings.getBool(ESetting.FeatureSubscriptionLicensing);
    }

    /** The store's price and title for the item; null until the store has answered. */
    @Nullable
    public IBillingImpl.ItemInfo getInfo(@NonNull EBillingItem item) {
        return mImpl.getInfo(item);
    }

    @NonNull
    public IBillingImpl.PurchaseResult purchase(@NonNull EBillingItem item, @NonNull Activity activity) {
        if (!mImpl.isReady()) {
            Log.w(TAG, "purchase - billing not ready for " + item);
            // NotReady is returned here without a call to the store. The implementation can still
            // return NotReady itself, e.g. when the item's details have not arrived.
            return IBillingImpl.PurchaseResult.NotReady;
        }
        return mImpl.purchase(item, activity);
    }

    @Override
    public boolean isPurchased(@NonNull EBillingItem item) {
        return mPaid.contains(item);
    }

    /** The store library delivers its own results, so no activity result is billing's. */
    public boolean handleActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        return false;
    }

    @NonNull
    public IObservable<IBillingCtrlObserver> getObservable() {
        return mObservers;
    }

    public void destroy() {
        mImpl.destroy();
    }

    private final IBillingImpl.Listener mListener = new IBillingImpl.Listener() {
        @Override
        public void onSetupFinished(boolean ready) {
            Log.d(TAG, "onSetupFinished - store " + (ready ? "ready" : "not available"));
            // Observers hear of the end of setup whether or not the store is reachable.
            mObservers.notifyObservers(IBillingCtrlObserver::onInitialisationFinished);
        }

        @Override
        public void onPurchasesUpdated(@NonNull List<GoogleBilling3Purchase> paidPurchases) {
            Set<EBillingItem> paid = EnumSet.noneOf(EBillingItem.class);
            for (GoogleBilling3Purchase purchase : paidPurchases) {
                // Purchases whose SKU maps to no EBillingItem are skipped and never count as paid.
                EBillingItem item = GoogleBilling3ItemMap.getItem(purchase.getSku());
                if (item != null) {
                    paid.add(item);
                    TrialOrPaidHeuristics.setSubscribedUserPropertyInFirebase(purchase);
                }
            }
            Set<EBillingItem> before = mPaid;
            // The new set is published and given to the LicenseController before any observer
            // runs, so an observer that calls isPurchased already sees it.
            mPaid = paid;
            mLicenseController.setPurchasedItems(paid);

            boolean subscriptionChanged = false;
            // Example: with before {G729Codec} and now {SubscriptionLicenseMonthly}, observers get
            // G729Codec false and SubscriptionLicenseMonthly true, then one
            // onSubscriptionStateChanged.
            for (EBillingItem item : EBillingItem.values()) {
                boolean was = before.contains(item);
                boolean is = paid.contains(item);
                if (was != is) {
                    // The |= keeps the flag true once any changed item is a subscription, so
                    // subscription observers are told at most once per update.
                    subscriptionChanged |= item.isSubscription();
                    mObservers.notifyObservers(observer -> observer.onItemPurchasedStateChange(item, is));
                }
            }
            if (subscriptionChanged) {
                mObservers.notifyObservers(IBillingCtrlObserver::onSubscriptionStateChanged);
            }
        }

        @Override
        public void onPurchasePending(@NonNull EBillingItem item) {
            Log.d(TAG, "onPurchasePending - " + item);
            mObservers.notifyObservers(IBillingCtrlObserver::onBillingNotificationPending);
        }
    };
}
