package com.lanvino.common.controller.accounts.core.filters;

import androidx.annotation.NonNull;

/** Passes an account that passes every one of the filters. */
public final class AndFilter {
    private AndFilter() {
    }

    @NonNull
    public static IAccountsFilter get(@NonNull IAccountsFilter... filters) {
        return account -> {
            for (IAccountsFilter filter : filters) {
                if (!filter.pass(account)) {
                    return false;
                }
            }
            return true;
        };
    }
}
