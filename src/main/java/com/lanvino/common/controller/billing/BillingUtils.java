package com.lanvino.common.controller.billing;

/** Facts about billing in this build. */
public final class BillingUtils {

    private BillingUtils() {
    }

    /** The build carries the store's billing library, so purchases are offered. */
    public static boolean isBillingAvailable() {
        return true;
    }
}
