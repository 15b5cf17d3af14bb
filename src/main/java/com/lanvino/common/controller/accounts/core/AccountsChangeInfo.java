/*
 * Collects one batch of account changes for IAccountsChangeObserver.onAccountsChanged. Code in
 * this package fills it through the package-private add and set methods and checks isEmpty, while
 * other readers only get read-only views through the public getters. Updates of one account are
 * merged into a single set of settings.
 */
package com.lanvino.common.controller.accounts.core;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.settings.EAccountSetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One change of the accounts: who was added, removed or updated (with which settings). */
public class AccountsChangeInfo {
    private final List<Account> mAdded = new ArrayList<>();
    private final List<Account> mRemoved = new ArrayList<>();
    /**
     * Keeps accounts in the order of their first addUpdated call; each value is the union of every
     * settings set passed for that account.
     */
    private final Map<Account, Set<EAccountSetting>> mUpdated = new LinkedHashMap<>();
    private boolean mPrimaryAccountChanged;

    void addAdded(@NonNull Account account) {
        mAdded.add(account);
    }

    void addRemoved(@NonNull Account account) {
        mRemoved.add(account);
    }

    void addUpdated(@NonNull Account account, @NonNull Set<EAccountSetting> settings) {
        // Merging example: addUpdated(a, one setting) and then addUpdated(a, another) leave one
        // entry for a that holds both. An empty settings set still creates the entry, so
        // hasUpdatedAccounts turns true.
        Set<EAccountSetting> known = mUpdated.get(account);
        if (known == null) {
            known = EnumSet.noneOf(EAccountSetting.class);
            mUpdated.put(account, known);
        }
        known.addAll(settings);
    }

    void setPrimaryAccountChanged(boolean changed) {
        mPrimaryAccountChanged = changed;
    }

    boolean isEmpty() {
        // False as soon as any list or map has an entry, even one with no settings, or the primary
        // flag is set.
        return mAdded.isEmpty() && mRemoved.isEmpty() && mUpdated.isEmpty() && !mPrimaryAccountChanged;
    }

    @NonNull
    public List<Account> getAddedAccounts() {
        return Collections.unmodifiableList(mAdded);
    }

    @NonNull
    public List<Account> getRemovedAccounts() {
        return Collections.unmodifiableList(mRemoved);
    }

    @NonNull
    public List<Account> getUpdatedAccounts() {
        // Copies the keys, so unlike the added and removed views this list does not follow later
        // addUpdated calls.
        return Collections.unmodifiableList(new ArrayList<>(mUpdated.keySet()));
    }

    /** Empty for an account that was not updated. */
    @NonNull
    public Set<EAccountSetting> getChangedSettings(@NonNull Account account) {
        Set<EAccountSetting> settings = mUpdated.get(account);
        // An updated account gets a read-only view of its live set; any other account gets a new
        // empty set.
        return settings == null ? EnumSet.noneOf(EAccountSetting.class) : Collections.unmodifiableSet(settings);
    }

    public boolean hasAddedAccounts() {
        return !mAdded.isEmpty();
    }

    public boolean hasRemovedAccounts() {
        return !mRemoved.isEmpty();
    }

    public boolean hasUpdatedAccounts() {
        return !mUpdated.isEmpty();
    }

    public boolean isPrimaryAccountChanged() {
        return mPrimaryAccountChanged;
    }

    @NonNull
    @Override
    public String toString() {
        return "AccountsChangeInfo{added=" + mAdded + ", removed=" + mRemoved + ", updated=" + mUpdated
                + ", primaryChanged=" + mPrimaryAccountChanged + "}";
    }
}
