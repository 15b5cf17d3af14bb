/*
 * Keeps an in-memory list of accounts in step with the account slots in the settings, and drives
 * each account's registration. Reads walk a copy-on-write list ordered by id. Creating, updating
 * and removing an account change that list and its slot under this object's lock. Then, outside
 * the lock, they tell the change observers and register, rebuild, unregister or destroy the
 * account's registration manager. Each account gets an inner registration manager that builds at
 * most one channel from the account's type and passes channel and overall state to the state
 * observers. prepareShutdown unregisters every account and, unless forced, waits until the states
 * settle or a timeout passes before it calls its listener.
 */
package com.lanvino.common.controller.accounts.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.RemoteSyncRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.SipRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.XmppRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.javashims.JavaSupplier;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.BrandedStrings;
import com.lanvino.common.xmpp.XmppRosterEventAggregator;
import com.lanvino.common.xmpp.XmppVCardEventAggregator;
import com.rendator.sdk.android.SipPhoneAndroid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The accounts, kept in the settings Account0 ... Account25 (the slot is the account's id) and
 * registered over their channels while enabled: a SIP account over the SIP channel, an XMPP
 * account over the XMPP channel, an SMS-API account over the remote-sync channel.
 * <p>
 * Stored accounts are read and the enabled ones registered when this object is made. A change of
 * an account setting a channel is built from, or of a global setting a channel reads, builds the
 * channel again and registers it anew.
 */
public class Accounts implements IAccounts {
    private static final String TAG = "Accounts";

    /**
     * The index in this array is the account's id. A stored account loaded from index 3 gets id 3,
     * and removing or storing it writes back to SLOTS[3]. Its length, 26, caps how many
     * non-temporary accounts can exist.
     */
    private static final ESetting[] SLOTS = {
            ESetting.Account0, ESetting.Account1, ESetting.Account2, ESetting.Account3, ESetting.Account4,
            ESetting.Account5, ESetting.Account6, ESetting.Account7, ESetting.Account8, ESetting.Account9,
            ESetting.Account10, ESetting.Account11, ESetting.Account12, ESetting.Account13, ESetting.Account14,
            ESetting.Account15, ESetting.Account16, ESetting.Account17, ESetting.Account18, ESetting.Account19,
            ESetting.Account20, ESetting.Account21, ESetting.Account22, ESetting.Account23, ESetting.Account24,
            ESetting.Account25};
    /** Temporary accounts take ids from here on, above every slot. */
    private static final int FIRST_TEMPORARY_ID = 1000;
    /**
     * How long a non-forced shutdown waits for registrations to settle before the listener is
     * called anyway.
     */
    static final long SHUTDOWN_TIMEOUT_MS = 5_000;

    /**
     * Set at the end of the constructor's setup and read by get(). Being volatile lets another
     * thread see the finished instance.
     */
    @Nullable
    private static volatile Accounts sInstance;

    private final Context mContext;
    private final SipPhoneAndroid mSipPhoneAndroid;
    private final Settings mSettings;
    private final NetworkModule mNetworkModule;
    private final BrandedStrings mBrandedStrings;
    private final XmppRosterEventAggregator mXmppRosterEventAggregator;
    private final XmppVCardEventAggregator mXmppVCardEventAggregator;
    /** Read only when a remote-sync channel is built: ImData itself needs the accounts. */
    private final JavaSupplier<ImData> mImData;

    /** Ordered by id. */
    private final List<Account> mAccounts = new CopyOnWriteArrayList<>();
    private final List<IAccountsStateObserver> mStateObservers = new CopyOnWriteArrayList<>();
    private final List<IAccountsChangeObserver> mChangeObservers = new CopyOnWriteArrayList<>();
    /**
     * Only advanced inside the synchronized block of create, so two temporary accounts never share
     * an id. Ids handed out are not reused after removal.
     */
    private int mNextTemporaryId = FIRST_TEMPORARY_ID;
    /**
     * Non-null only while a non-forced shutdown is waiting. It is volatile because the shutdown
     * timer thread clears it in ready().
     */
    @Nullable
    private volatile ShutdownWait mShutdownWait;

    /**
     * Handed to every AccountData through setStore, so a write through an account's data reaches
     * store() and its slot. Setting it to null cuts that link for accounts that are gone.
     */
    private final AccountData.IStore mStore = this::store;

    /** Settings holds its observers weakly, so this one is kept here. */
    private final ISettingsObserver mGlobalSettingsObserver = this::onGlobalSettingsChanged;
    /**
     * Held in a field for the same reason as the global settings observer. It watches all 26
     * slots.
     */
    private final ISettingsObserver mSlotsObserver = this::onSlotsChanged;
    /**
     * Attached with attachWeakObserver, so this field is what keeps it alive for the life of this
     * object.
     */
    private final INetworkObserver mNetworkObserver = new INetworkObserver() {
        /** The enabled accounts that the lost network dropped register again. */
        @Override
        public void onNetworkConnected(@NonNull ENetworkType localType, @NonNull EMobileType mobileType) {
            for (Account account : mAccounts) {
                // Disabled accounts are skipped, and so are accounts that are already Registered.
                if (account.isEnabled() && account.getState() != ERegistrationState.Registered) {
                    account.getRegistration().register(origin("NetworkConnected"));
                }
            }
        }

        /** The SDK drops the registrations, and each channel marks its account failed for want of a network. */
        @Override
        public void onNetworkDisconnected() {
            AccountsLog.i(TAG, "Network lost");
        }
    };

    public Accounts(@NonNull Context context,
                    @NonNull SipPhoneAndroid sipPhoneAndroid,
                    @NonNull Settings settings,
                    @NonNull NetworkModule networkModule,
                    @NonNull BrandedStrings brandedStrings,
                    @NonNull XmppRosterEventAggregator xmppRosterEventAggregator,
                    @NonNull XmppVCardEventAggregator xmppVCardEventAggregator,
                    @NonNull JavaSupplier<ImData> imData) {
        // The application context is kept when there is one, so the channels built later do not
        // hold on to a shorter-lived context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mSipPhoneAndroid = sipPhoneAndroid;
        mSettings = settings;
        mNetworkModule = networkModule;
        mBrandedStrings = brandedStrings;
        mXmppRosterEventAggregator = xmppRosterEventAggregator;
        mXmppVCardEventAggregator = xmppVCardEventAggregator;
        mImData = imData;

        // Slots are read in ascending order, so appending here leaves mAccounts ordered by id as
        // its field comment requires.
        for (int slot = 0; slot < SLOTS.length; slot++) {
            JsonObject stored = settings.getObject(SLOTS[slot], JsonObject.class);
            // A missing or empty object means the slot is free, and freeSlot() may hand it out
            // later.
            if (stored == null || stored.size() == 0) {
                continue;
            }
            // fromStored returns null for a type it cannot read. The slot then counts as free, and
            // its stored content stays until something writes over it.
            AccountData data = AccountData.fromStored(slot, stored);
            if (data == null) {
                AccountsLog.w(TAG, "Stored account " + SLOTS[slot] + " has no known type, left out.");
                continue;
            }
            mAccounts.add(newAccount(data));
        }
        AccountsLog.i(TAG, "Loaded " + mAccounts.size() + " account(s)");

        // FeatureRemoteSync is added beside the channels' own global settings because canRegister
        // reads it for the remote-sync channel.
        Set<ESetting> globalSettings = EnumSet.of(ESetting.FeatureRemoteSync);
        globalSettings.addAll(SipRegistrationChannelImpl.Companion.getGlobalSettings());
        globalSettings.addAll(XmppRegistrationChannelImpl.Companion.getGlobalSettings());
        globalSettings.addAll(RemoteSyncRegistrationChannelImpl.Companion.getGlobalSettings());
        settings.attachWeakObserver(mGlobalSettingsObserver, globalSettings);
        Set<ESetting> slots = EnumSet.noneOf(ESetting.class);
        Collections.addAll(slots, SLOTS);
        settings.attachWeakObserver(mSlotsObserver, slots);
        networkModule.attachWeakObserver(mNetworkObserver);
        // From here get() returns this object, even before the posted startup registration has
        // run.
        sInstance = this;

        // Registering builds the channels, and a remote-sync channel needs ImData, which needs
        // these accounts: the startup registration of the stored accounts waits until this
        // constructor has returned. Accounts added meanwhile register when they are added.
        List<Account> stored = new ArrayList<>(mAccounts);
        // The copy taken just before fixes which accounts start here. isEnabled is checked when
        // the task runs, so an account disabled or removed-and-disabled in between is not
        // registered.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Account account : stored) {
                if (account.isEnabled()) {
                    account.getRegistration().register(origin("Startup"));
                }
            }
        });
    }

    /** The accounts made for this process. */
    @NonNull
    public static IAccounts get(@NonNull Context context) {
        // Throws rather than returning null when called before the constructor has run.
        Accounts accounts = sInstance;
        if (accounts == null) {
            throw new IllegalStateException("Accounts are not created yet");
        }
        return accounts;
    }

    // ---- reading

    @NonNull
    @Override
    public List<Account> getAccounts() {
        // A copy, so callers may change the returned list, and later changes to the accounts do
        // not show in it.
        return new ArrayList<>(mAccounts);
    }

    /**
     * Matches are returned in id order. An empty list means no account passed.
     */
    @NonNull
    @Override
    public List<Account> getAccounts(@NonNull IAccountsFilter filter) {
        List<Account> result = new ArrayList<>();
        for (Account account : mAccounts) {
            if (filter.pass(account)) {
                result.add(account);
            }
        }
        return result;
    }

    /**
     * Linear scan. Temporary ids (1000 and up) are found here just like slot ids.
     */
    @Nullable
    @Override
    public Account getAccount(int id) {
        for (Account account : mAccounts) {
            if (account.getId() == id) {
                return account;
            }
        }
        return null;
    }

    /**
     * Returns the first account whose identifier equals the argument. Identifiers are the random
     * UUID strings given at creation or read from the slot.
     */
    @Nullable
    @Override
    public Account getAccount(@Nullable String identifier) {
        for (Account account : mAccounts) {
            if (account.getIdentifier().equals(identifier)) {
                return account;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Account getAccount(@NonNull IAccountsFilter filter) {
        for (Account account : mAccounts) {
            if (filter.pass(account)) {
                return account;
            }
        }
        return null;
    }

    /**
     * An exact, case-sensitive match. uniqueNickname relies on it to find collisions.
     */
    @Nullable
    @Override
    public Account getAccountByNickname(@Nullable String nickname) {
        for (Account account : mAccounts) {
            if (account.getNickname().equals(nickname)) {
                return account;
            }
        }
        return null;
    }

    /**
     * The first account in id order that passes ENABLED_SIP, so the lowest-id match wins. Every
     * change compares this before and after by identity to decide whether the primary account
     * changed.
     */
    @Nullable
    @Override
    public Account getPrimaryAccount() {
        return getAccount(AccountsFilter.ENABLED_SIP);
    }

    // ---- changing

    @NonNull
    @Override
    public CreateAccountResult createAccount(@NonNull AccountTemplate template) {
        return create(template, false);
    }

    @NonNull
    @Override
    public CreateAccountResult createTemporaryAccount(@NonNull AccountTemplate template) {
        return create(template, true);
    }

    /**
     * Shared by both public create methods. Only the id source and the temporary flag differ
     * between them.
     */
    @NonNull
    private CreateAccountResult create(@NonNull AccountTemplate template, boolean temporary) {
        EAccountType type = template.getAccountType();
        // Fails before the lock is taken, so no id or temporary counter value is used up.
        if (type == null) {
            return new CreateAccountResult(null, "Template " + template.getId() + " names no account type");
        }
        Account account;
        AccountsChangeInfo changes = new AccountsChangeInfo();
        synchronized (this) {
            Account primary = getPrimaryAccount();
            // Temporary accounts never fail here. Slot accounts take the lowest free slot, or -1
            // when all 26 are taken.
            int id = temporary ? mNextTemporaryId++ : freeSlot();
            if (id < 0) {
                return new CreateAccountResult(null, "No room for more than " + SLOTS.length + " accounts");
            }
            AccountData data = new AccountData(id, type, UUID.randomUUID().toString(), template.getId(), temporary);
            data.copyValuesFromTemplate(template);
            // The account is not in mAccounts yet, so its own name cannot count as a collision.
            data.set(EAccountSetting.AccountName, uniqueNickname(data.getStr(EAccountSetting.AccountName), template, type));
            account = newAccount(data);
            // Finds the sorted insertion point. With ids [0, 1, 3] and a new id 2, the loop stops
            // at index 2, giving [0, 1, 2, 3]. A temporary id of 1000 goes to the end.
            int at = 0;
            while (at < mAccounts.size() && mAccounts.get(at).getId() < id) {
                at++;
            }
            mAccounts.add(at, account);
            // The account is in the list before its slot is written. If the write reaches
            // onSlotsChanged, that method finds the same identifier in the slot and leaves it
            // alone. For temporary data, store() writes nothing.
            store(data);
            changes.addAdded(account);
            changes.setPrimaryAccountChanged(primary != getPrimaryAccount());
        }
        AccountsLog.i(TAG, "Created " + account + (temporary ? " (temporary)" : ""));
        // Observers hear of the new account before it starts registering, so the first state
        // callbacks name an account they already know.
        notifyChange(changes);
        if (account.isEnabled()) {
            account.getRegistration().register(origin("CreateAccount"));
        }
        return new CreateAccountResult(account, null);
    }

    @Override
    public void enableAccount(@NonNull Account account) {
        // Goes through updateAccount like any other change. If apply reports no change, for
        // example because the account is already enabled, nothing is stored, notified or
        // registered.
        AccountData.Transaction transaction = account.getData().getTransaction();
        transaction.set(EAccountSetting.Enabled, true);
        updateAccount(account, transaction);
    }

    @Override
    public void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction) {
        // Only accounts in this list are changed. A removed or foreign Account is logged and
        // ignored, and its transaction is not applied.
        if (!mAccounts.contains(account)) {
            AccountsLog.w(TAG, "updateAccount - unknown " + account);
            return;
        }
        Set<EAccountSetting> requested = transaction.getSettings();
        // Observers that also implement IAccountObserver see the requested settings before they
        // are applied, even if the update then turns out to change nothing.
        for (IAccountsStateObserver observer : mStateObservers) {
            if (observer instanceof IAccountObserver) {
                ((IAccountObserver) observer).onUpdateRequested(account, requested);
            }
        }
        AccountsChangeInfo changes = new AccountsChangeInfo();
        Set<EAccountSetting> changed;
        synchronized (this) {
            Account primary = getPrimaryAccount();
            changed = account.getData().apply(transaction);
            // Nothing changed, so the slot is not rewritten and no observer is told.
            if (changed.isEmpty()) {
                return;
            }
            store(account.getData());
            changes.addUpdated(account, changed);
            changes.setPrimaryAccountChanged(primary != getPrimaryAccount());
        }
        AccountsLog.d(TAG, "Updated " + account + ": " + changed);
        notifyChange(changes);

        AbstractRegistrationManager registration = account.getRegistration();
        // A disabled account is only unregistered when Enabled itself changed. Other edits to a
        // disabled account wait until it is enabled, which then rebuilds it.
        if (!account.isEnabled()) {
            if (changed.contains(EAccountSetting.Enabled)) {
                registration.unregister(origin("Disabled"));
            }
        } else if (changed.contains(EAccountSetting.Enabled) || registration.usesAccountSettings(changed)) {
            registration.rebuild(origin("AccountUpdated"), true);
        }
    }

    @Override
    public void removeAccount(@NonNull Account account) {
        AccountsChangeInfo changes = new AccountsChangeInfo();
        synchronized (this) {
            Account primary = getPrimaryAccount();
            // Removed from the list first. When the slot is cleared below, a slots notification
            // finds neither an account nor stored data there and does nothing.
            if (!mAccounts.remove(account)) {
                AccountsLog.w(TAG, "removeAccount - unknown " + account);
                return;
            }
            // Later writes through this data no longer reach a slot, which a new account may soon
            // take.
            account.getData().setStore(null);
            // Temporary accounts have no slot, and their id of 1000 or more would be out of range
            // for SLOTS.
            if (!account.isTemporary()) {
                mSettings.set(SLOTS[account.getId()], null);
            }
            changes.addRemoved(account);
            changes.setPrimaryAccountChanged(primary != getPrimaryAccount());
        }
        AccountsLog.i(TAG, "Removed " + account);
        // Destroyed outside the lock, before observers hear of the removal.
        account.getRegistration().destroy(origin("RemoveAccount"));
        notifyChange(changes);
    }

    // ---- observers

    @Override
    public void attachStateObserver(@NonNull IAccountsStateObserver observer) {
        // Attaching the same observer twice keeps one entry, so it is called once per event.
        if (!mStateObservers.contains(observer)) {
            mStateObservers.add(observer);
        }
    }

    @Override
    public void detachStateObserver(@Nullable IAccountsStateObserver observer) {
        // The copy-on-write list lets an observer detach itself while being called.
        mStateObservers.remove(observer);
    }

    @Override
    public void attachChangeObserver(@NonNull IAccountsChangeObserver observer) {
        if (!mChangeObservers.contains(observer)) {
            mChangeObservers.add(observer);
        }
    }

    @Override
    public void detachChangeObserver(@Nullable IAccountsChangeObserver observer) {
        mChangeObservers.remove(observer);
    }

    // ---- shutdown

    @Override
    public boolean prepareShutdown(@NonNull IAccountsShutdownReadyListener listener, boolean force) {
        // Set when any account was in a state other than Unregistered or RegistrationFailed before
        // unregister was asked. Those two states need no wait.
        boolean wait = false;
        for (Account account : mAccounts) {
            if (account.getState() != ERegistrationState.Unregistered && account.getState() != ERegistrationState.RegistrationFailed) {
                wait = true;
            }
            // Every account is asked to unregister, even those already unregistered and even when
            // force is set.
            account.getRegistration().unregister(origin("Shutdown"));
        }
        AccountsLog.i(TAG, "prepareShutdown - force: " + force + ", waiting: " + (wait && !force));
        // True means the caller may shut down now and the listener will not be called. False means
        // the listener will be called later.
        if (force || !wait) {
            return true;
        }
        ShutdownWait shutdownWait = new ShutdownWait(listener);
        // A second non-forced call replaces the wait held here. The earlier wait still ends by its
        // own timer.
        mShutdownWait = shutdownWait;
        shutdownWait.start();
        // Checked at once, because the unregister calls above may already have settled every
        // account before this point.
        checkShutdownReady();
        return false;
    }

    private void checkShutdownReady() {
        ShutdownWait shutdownWait = mShutdownWait;
        if (shutdownWait == null) {
            return;
        }
        for (Account account : mAccounts) {
            // Any account still in a waiting state, or still Registered, holds the shutdown back.
            // Each manager calls this on every state change.
            if (account.getState().isWaiting() || account.getState() == ERegistrationState.Registered) {
                return;
            }
        }
        shutdownWait.ready("all accounts unregistered");
    }

    /** Calls the listener once: when the accounts have settled or when the time is up. */
    private final class ShutdownWait {
        private final IAccountsShutdownReadyListener mListener;
        /**
         * A daemon timer, so its thread does not keep the process alive on its own.
         */
        private final Timer mTimer = new Timer("AccountsShutdown", true);
        private boolean mDone;

        ShutdownWait(IAccountsShutdownReadyListener listener) {
            mListener = listener;
        }

        void start() {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ready("timeout");
                }
            }, SHUTDOWN_TIMEOUT_MS);
        }

        void ready(String why) {
            // The timer thread and a state-change thread can both arrive here. The flag under this
            // wait's own lock lets only the first one through, so the listener runs once.
            synchronized (this) {
                if (mDone) {
                    return;
                }
                mDone = true;
            }
            mTimer.cancel();
            // Cleared only if no newer wait has replaced this one.
            if (mShutdownWait == this) {
                mShutdownWait = null;
            }
            AccountsLog.i(TAG, "Ready to shut down: " + why);
            // Runs on the timer thread after a timeout, or on the thread that reported the last
            // state change.
            mListener.onReadyToShutdown();
        }
    }

    // ---- inner workings

    @NonNull
    private Account newAccount(@NonNull AccountData data) {
        // The store is attached before the manager exists, so changes to the data persist from the
        // start.
        data.setStore(mStore);
        RegistrationManager registration = new RegistrationManager(data);
        Account account = new Account(data, registration);
        // Set before the manager becomes its own listener, so callbacks never pass a null account
        // to the observers.
        registration.mAccount = account;
        registration.setListener(registration);
        return account;
    }

    private int freeSlot() {
        for (int slot = 0; slot < SLOTS.length; slot++) {
            // Returns the lowest slot with no account. With slots 0, 1 and 3 used, it returns 2.
            if (getAccount(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    /** The wanted name, else the template's, made unique with " 2", " 3" ... */
    @NonNull
    private String uniqueNickname(@NonNull String wanted, @NonNull AccountTemplate template, @NonNull EAccountType type) {
        String base = wanted.trim();
        if (base.isEmpty()) {
            // An empty wanted name falls back to the template's name, and to the type's enum name
            // if that is blank too.
            base = template.getName().trim().isEmpty() ? type.name() : template.getName().trim();
        }
        String name = base;
        // With "Work" and "Work 2" already taken, this tries "Work 2" and then returns "Work 3".
        for (int n = 2; getAccountByNickname(name) != null; n++) {
            name = base + " " + n;
        }
        return name;
    }

    private void store(@NonNull AccountData data) {
        // Temporary accounts and ids outside 0..25 stay in memory only.
        if (!data.isTemporary() && data.getId() >= 0 && data.getId() < SLOTS.length) {
            mSettings.set(SLOTS[data.getId()], data.toStored());
        }
    }

    private void notifyChange(@NonNull AccountsChangeInfo changes) {
        // Empty change sets are dropped, so observers only hear of real changes.
        if (changes.isEmpty()) {
            return;
        }
        for (IAccountsChangeObserver observer : mChangeObservers) {
            observer.onAccountsChanged(changes);
        }
    }

    private void onGlobalSettingsChanged(@NonNull Set<ESetting> changed) {
        for (Account account : mAccounts) {
            AbstractRegistrationManager registration = account.getRegistration();
            // Disabled accounts are skipped here. They are rebuilt with the current settings when
            // enabled.
            if (account.isEnabled() && registration.usesGlobalSettings(changed)) {
                AccountsLog.d(TAG, "Global settings " + changed + " changed, registering " + account + " again");
                registration.rebuild(origin("GlobalSettingsChanged"), true);
            }
        }
    }

    /**
     * A slot written by others than these accounts (an import from another app commits the slots) is taken up:
     * the account that stood in it goes, the one stored there comes. Their own writes keep the account's identifier.
     */
    private void onSlotsChanged(@NonNull Set<ESetting> changed) {
        AccountsChangeInfo changes = new AccountsChangeInfo();
        List<Account> gone = new ArrayList<>();
        List<Account> come = new ArrayList<>();
        synchronized (this) {
            Account primary = getPrimaryAccount();
            for (int slot = 0; slot < SLOTS.length; slot++) {
                if (!changed.contains(SLOTS[slot])) {
                    continue;
                }
                JsonObject stored = mSettings.getObject(SLOTS[slot], JsonObject.class);
                AccountData data = stored == null || stored.size() == 0 ? null : AccountData.fromStored(slot, stored);
                Account old = getAccount(slot);
                // The slot is skipped when it is empty both in memory and in settings, or when
                // both hold the same identifier. An unreadable stored object counts as empty, so
                // an account held in memory for that slot is removed.
                if (old == null ? data == null : data != null && old.getIdentifier().equals(data.getIdentifier())) {
                    continue;
                }
                if (old != null) {
                    // A changed identifier removes the old account and adds the stored one. This
                    // replaces the account in memory without writing the slot again.
                    mAccounts.remove(old);
                    old.getData().setStore(null);
                    changes.addRemoved(old);
                    gone.add(old);
                }
                if (data != null) {
                    Account account = newAccount(data);
                    int at = 0;
                    // Same sorted insertion as in create, by slot number.
                    while (at < mAccounts.size() && mAccounts.get(at).getId() < slot) {
                        at++;
                    }
                    mAccounts.add(at, account);
                    changes.addAdded(account);
                    come.add(account);
                }
            }
            changes.setPrimaryAccountChanged(primary != getPrimaryAccount());
        }
        if (changes.isEmpty()) {
            return;
        }
        AccountsLog.i(TAG, "Slots written: removed " + gone + ", added " + come);
        // Outside the lock, old registrations are destroyed first, then observers are told, and
        // then the new enabled accounts register.
        for (Account account : gone) {
            account.getRegistration().destroy(origin("SlotChanged"));
        }
        notifyChange(changes);
        for (Account account : come) {
            if (account.isEnabled()) {
                account.getRegistration().register(origin("SlotChanged"));
            }
        }
    }

    @NonNull
    private static RegistrationRequestContext origin(@NonNull String name) {
        // Wraps the name as the request's origin, so each register, rebuild or unregister call
        // carries a label for what caused it.
        return new RegistrationRequestContext(new RegistrationRequestContext.Origin(name));
    }

    /** Builds one account's channels and passes their changes to the state observers. */
    private final class RegistrationManager extends AbstractRegistrationManager implements AbstractRegistrationManager.IListener {
        private final AccountData mData;
        private Account mAccount;

        RegistrationManager(@NonNull AccountData data) {
            mData = data;
        }

        @NonNull
        @Override
        protected List<AbstractRegistrationChannel> createChannels(@NonNull IRegistrationChannelObserver observer) {
            String id = mData.getIdentifier();
            // Each type maps to exactly one channel. Any other type gets no channels.
            switch (mData.getType()) {
                case Sip:
                    return Collections.singletonList(new SipRegistrationChannelImpl(mContext, mSipPhoneAndroid, mData,
                            observer, id, mSettings, mNetworkModule, mBrandedStrings));
                case Xmpp:
                    return Collections.singletonList(new XmppRegistrationChannelImpl(mContext, mSipPhoneAndroid, mData,
                            observer, id, mSettings, mNetworkModule, mBrandedStrings, mXmppRosterEventAggregator,
                            mXmppVCardEventAggregator));
                case SmsApi:
                    return Collections.singletonList(new RemoteSyncRegistrationChannelImpl(mContext, mSipPhoneAndroid, mData,
                            observer, id, mSettings, mImData.get()));
                default:
                    return Collections.emptyList();
            }
        }

        /** The remote-sync channel refuses to register while the feature is off. */
        @Override
        protected boolean canRegister(@NonNull AbstractRegistrationChannel channel) {
            // Checked per channel. SIP and XMPP channels always pass, and the setting is read at
            // the time of the check.
            return channel.getChannel() != ERegistrationChannel.RemoteSync || mSettings.getBool(ESetting.FeatureRemoteSync);
        }

        @Override
        public void onChannelStateChanged(@NonNull RegistrationChannelId channelId, @NonNull IRegistrationChannelState state) {
            for (IAccountsStateObserver observer : mStateObservers) {
                observer.onChannelStateChanged(mAccount, channelId, state);
            }
        }

        @Override
        public void onStateChanged(@NonNull ERegistrationState state) {
            AccountsLog.i(TAG, mAccount + " is " + state);
            for (IAccountsStateObserver observer : mStateObservers) {
                observer.onStateChanged(mAccount, state);
            }
            // Every overall state change may be the last one a waiting shutdown needs.
            checkShutdownReady();
        }
    }
}
