package com.lanvino.common.controller.billing;

import androidx.annotation.NonNull;

/** What other controllers ask of billing. */
public interface IBillingCtrlActions {
    /** True only for an item the store reports as paid. */
    boolean isPurchased(@NonNull EBillingItem item);
}
