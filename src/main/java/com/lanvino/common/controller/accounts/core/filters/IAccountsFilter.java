package com.lanvino.common.controller.accounts.core.filters;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;

/** Picks accounts: IAccounts.getAccounts(filter) returns those that pass. */
public interface IAccountsFilter {
    boolean pass(@NonNull Account account);
}
