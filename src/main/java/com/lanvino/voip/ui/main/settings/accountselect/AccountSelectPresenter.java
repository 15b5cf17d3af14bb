/*
 * Builds and holds the rows shown by the account chooser and tracks the selected account.
 * setAccountListConfig stores the filter, the preselected account and the badge flag, then
 * rebuilds the list. The list is also rebuilt on subscribe and, while subscribed, whenever the
 * account registry reports a state or change event. Each rebuild clears and refills
 * mAccountItemList while holding mAccountItemListSyncObj, which the data provider also locks, then
 * fires ACCOUNT_LIST_CHANGED. A row click maps the item back to an Account and fires
 * ACCOUNT_CHOSEN.
 */
package com.lanvino.voip.ui.main.settings.accountselect;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.mwi.Mwi;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.voip.BriaSipGraph;
import com.lanvino.voip.ui.main.accounts.AccountIcons;
import com.lanvino.voip.ui.main.misc.VoiceMailKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccountSelectPresenter extends AbstractPresenter {
    @NonNull
    private List<AccountSelectListItem> mAccountItemList = new ArrayList<>();
    /**
     * Every read, clear and rebuild of mAccountItemList locks on this object, so a reader never
     * sees the list partly refilled.
     */
    private final Object mAccountItemListSyncObj = new Object();
    @Nullable
    private Account mSelectedAccount;
    /**
     * Off by default, so createBadgeInfo returns null until the config turns badges on.
     */
    private boolean mShowBadgeInfo = false;
    @Nullable
    private IAccountsFilter mAccountsFilter;

    public enum Events implements IPresenterEventTypeEnum {
        ACCOUNT_LIST_CHANGED,
        ACCOUNT_CHOSEN
    }

    private Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private AccountIcons getAccountIcons() {
        return BriaSipGraph.INSTANCE.getAccountIcons();
    }

    private Mwi getMwi() {
        return BriaGraph.INSTANCE.getMwi();
    }

    public void setAccountListConfig(@NonNull IAccountsFilter accountsFilter, int selectedAccountId, boolean showBadgeInfo) {
        mAccountsFilter = accountsFilter;
        // The id is resolved to an Account now, and getSelectedAccountId later reads the id back
        // from that object.
        mSelectedAccount = getAccounts().getAccount(selectedAccountId);
        mShowBadgeInfo = showBadgeInfo;
        refreshAccountItemList();
    }

    public int getSelectedAccountId() {
        // -1 stands for no selection, the same default the screen uses for KEY_SELECTED_ACCOUNT.
        return mSelectedAccount != null ? mSelectedAccount.getId() : -1;
    }

    public void selectAccount(int adapterPosition) {
        // The position indexes the current list, and the item's id is looked up again so the
        // selection holds the registry's Account.
        AccountSelectListItem chosenItem = mAccountListDataProvider.getItemAt(adapterPosition);
        mSelectedAccount = getAccounts().getAccount(chosenItem.id);
        firePresenterEvent(Events.ACCOUNT_CHOSEN);
    }

    @NonNull
    private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
        @Override
        public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
            refreshAccountItemList();
        }

        @Override
        public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId id,
                                          @NonNull IRegistrationChannelState state) {
            refreshAccountItemList();
        }
    };

    private IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {
        @Override
        public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {
            refreshAccountItemList();
        }
    };

    @NonNull
    private ISimpleDataProvider<AccountSelectListItem> mAccountListDataProvider = new ISimpleDataProvider<AccountSelectListItem>() {
        @Override
        public int getItemsCount() {
            synchronized (mAccountItemListSyncObj) {
                return mAccountItemList.size();
            }
        }

        @Override
        public AccountSelectListItem getItemAt(int position) {
            synchronized (mAccountItemListSyncObj) {
                return mAccountItemList.get(position);
            }
        }

        @Override
        public void clean() {
            synchronized (mAccountItemListSyncObj) {
                mAccountItemList.clear();
            }
        }
    };

    @NonNull
    public ISimpleDataProvider<AccountSelectListItem> getAccountListDataProvider() {
        return mAccountListDataProvider;
    }

    @Override
    @MainThread
    protected void onSubscribe() {
        super.onSubscribe();
        // The list is rebuilt before the observers are attached, so it is current from the start,
        // and any later change triggers another rebuild.
        refreshAccountItemList();
        getAccounts().attachStateObserver(mAccountsStateObserver);
        getAccounts().attachChangeObserver(mAccountsChangeObserver);
    }

    @Override
    @MainThread
    protected void onUnsubscribe() {
        super.onUnsubscribe();
        // Observers are detached in the reverse order of attaching, so no events arrive once
        // unsubscribed.
        getAccounts().detachChangeObserver(mAccountsChangeObserver);
        getAccounts().detachStateObserver(mAccountsStateObserver);
    }

    private void refreshAccountItemList() {
        synchronized (mAccountItemListSyncObj) {
            mAccountItemList.clear();

            // The selected id is read once before the loop, and each row compares against it. With
            // selected id 7 and accounts 3, 7 and 9, only the second row is marked selected.
            int preSelectedAccountId = getSelectedAccountId();
            Iterator<Account> accountIterator = getAccounts().getAccounts(getFilter()).iterator();
            while (accountIterator.hasNext()) {
                Account next = accountIterator.next();

                AccountSelectListItem item = new AccountSelectListItem(
                        next.getId(),
                        preSelectedAccountId == next.getId(),
                        getAccountIcons().getAccountIcon(next),
                        getAccountIcons().getPushIcon(next, false),
                        next.getStr(EAccountSetting.AccountName),
                        createBadgeInfo(next)
                );
                mAccountItemList.add(item);
            }
        }
        // Fired after the lock is released, so listeners that read back through the data provider
        // can take the lock.
        firePresenterEvent(Events.ACCOUNT_LIST_CHANGED);
    }

    private IAccountsFilter getFilter() {
        // A null filter falls back to ALL, covering rebuilds that run before setAccountListConfig.
        return mAccountsFilter == null ? AccountsFilter.ALL : mAccountsFilter;
    }

    @Nullable
    private BadgeInfo createBadgeInfo(@NonNull Account account) {
        if (!mShowBadgeInfo) {
            return null;
        }

        // The badge is built from the account's count of new messages.
        return VoiceMailKt.createBadgeInfo(getMwi().getCountOfNewMessagesFor(account), getContext());
    }
}
