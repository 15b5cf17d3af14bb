package com.lanvino.common.controller.accounts.core.filters;

import androidx.annotation.NonNull;

/** Passes an account that passes at least one of the filters. */
public final class OrFilter {
    private OrFilter() {
    }

    @NonNull
    public static IAccountsFilter get(@NonNull IAccountsFilter... filters) {
        return account -> {
            for (IAccountsFilter filter : filters) {
                if (filter.pass(account)) {
                    return true;
                }
            }
            return false;
        };
    }
}
