/*
 * Lists the items billing can sell; isSubscription separates the two recurring licences from the
 * one-time features.
 */
package com.lanvino.common.controller.billing;

/** What can be bought through billing. */
public enum EBillingItem {
    AMRWBCodec,
    BroadWorksFeature,
    G729Codec,
    IMPSFeature,
    VideoFeature,
    SubscriptionLicenseMonthly,
    SubscriptionLicenseAnnual;

    public boolean isSubscription() {
        return this == SubscriptionLicenseMonthly || this == SubscriptionLicenseAnnual;
    }
}
