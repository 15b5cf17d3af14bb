package com.lanvino.common.controller.accounts.core;

/** Told, on the thread that made the change, of accounts added, removed or updated. */
public interface IAccountsChangeObserver {
    void onAccountsChanged(AccountsChangeInfo changes);
}
