package com.lanvino.common.controller.accounts.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.settings.branding.AccountTemplate;

import java.util.List;

/** The user's accounts: kept in the settings, registered while enabled. */
public interface IAccounts {

    /** Every account, ordered by id. */
    @NonNull
    List<Account> getAccounts();

    @NonNull
    List<Account> getAccounts(@NonNull IAccountsFilter filter);

    @Nullable
    Account getAccount(int id);

    @Nullable
    Account getAccount(@Nullable String identifier);

    /** The first account (by id) that passes. */
    @Nullable
    Account getAccount(@NonNull IAccountsFilter filter);

    @Nullable
    Account getAccountByNickname(@Nullable String nickname);

    /** The account used where none is named: the first enabled SIP account, else none. */
    @Nullable
    Account getPrimaryAccount();

    /** Adds an account with the template's values; it registers when its Enabled setting is on. */
    @NonNull
    CreateAccountResult createAccount(@NonNull AccountTemplate template);

    /** Like createAccount, but the account is not stored and ends with the process. */
    @NonNull
    CreateAccountResult createTemporaryAccount(@NonNull AccountTemplate template);

    void enableAccount(@NonNull Account account);

    /** Applies the transaction; a change of Enabled registers or unregisters the account. */
    void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction);

    /** Unregisters the account and forgets it. */
    void removeAccount(@NonNull Account account);

    void attachStateObserver(@NonNull IAccountsStateObserver observer);

    void detachStateObserver(@Nullable IAccountsStateObserver observer);

    void attachChangeObserver(@NonNull IAccountsChangeObserver observer);

    void detachChangeObserver(@Nullable IAccountsChangeObserver observer);

    /**
     * Unregisters every account for shutdown. Returns true when nothing has to be waited for
     * (force, or no account registered), and the listener is not called then. Otherwise returns
     * false and calls the listener once every account has settled, or after a timeout.
     */
    boolean prepareShutdown(@NonNull IAccountsShutdownReadyListener listener, boolean force);

    /** The outcome of createAccount: the account, or an error text and no account. */
    final class CreateAccountResult {
        @Nullable
        public final Account account;
        @Nullable
        public final String error;

        public CreateAccountResult(@Nullable Account account, @Nullable String error) {
            this.account = account;
            this.error = error;
        }
    }
}
