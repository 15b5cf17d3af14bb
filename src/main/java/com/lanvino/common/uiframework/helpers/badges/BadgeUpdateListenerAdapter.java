/*
 * Turns change events from accounts, registration state, buddy requests, SSM updates, a few
 * settings and the remote sync state streams into notifications for one BadgeChangeListener. The
 * constructor attaches to every source and subscribes to a merged sync-state stream. destroy is
 * its counterpart: it detaches the same sources, disposes that subscription and drops the
 * listener. Most events report BadgeId.SETTINGS, buddy request count changes report
 * BadgeId.CONTACTS, and registration channel changes report nothing. A notification carries only
 * which badge may have changed, so the receiver recomputes what to show.
 */
package com.lanvino.common.uiframework.helpers.badges;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.calllog.remote.CallLogRemoteStorage;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.controller.im.remotestorage.XmppSyncUiHelper;
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.controller.ssm.SsmUpdate;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class BadgeUpdateListenerAdapter implements
        IAccountsChangeObserver,
        IAccountsStateObserver,
        SsmController.IObserver,
        ISettingsObserver {

    private static final String TAG = "BadgeUpdateListenerAdapter";

    /**
     * Receives only the id of the badge whose underlying data may have changed, never the new
     * count or state.
     */
    public interface BadgeChangeListener {
        void onBadgeInfoChanged(BadgeId changedBadge);
    }

    /**
     * The settings subscription is limited to these four keys, but onSettingsChanged raises a
     * notification only for the two forwarding keys. A change to ImPresence or Sms alone reaches
     * the callback and produces no notification.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(
            ESetting.ForwardCalls,
            ESetting.ForwardToNumber,
            ESetting.ImPresence,
            ESetting.Sms);

    private final IAccounts mAccounts;
    @NotNull
    private final Settings mSettings;
    private final BuddyRequests mBuddyRequests;
    private final SsmController mSsmController;
    /**
     * Not final because destroy sets it to null.
     */
    private BadgeChangeListener mListener;

    /**
     * Kept so that destroy can end the merged sync-state subscription started by the constructor.
     */
    private Disposable syncDisposable;


    public BadgeUpdateListenerAdapter(@NonNull BadgeChangeListener listener,
                                      Settings settings,
                                      IAccounts accounts,
                                      BuddyRequests buddyRequests,
                                      SsmController ssmController) {


        mListener = listener;
        mSettings = settings;
        mAccounts = accounts;
        mBuddyRequests = buddyRequests;
        mSsmController = ssmController;

        mAccounts.attachChangeObserver(this);
        mAccounts.attachStateObserver(this);

        // mBuddyRequestNumberObserver is a field initializer, so it is already assigned when the
        // constructor body reaches this line.
        mBuddyRequests.getBuddyRequestNumberObservable().attachWeakObserver(mBuddyRequestNumberObserver);
        mSsmController.getObservable().attachWeakObserver(this);
        settings.attachWeakObserver(this, mObservedSettings);

        syncDisposable = setupRemoteSyncObservers();
    }

    /**
     * Each detach here pairs with one attach in the constructor, and the same observer objects are
     * passed so each registration can be found and removed.
     */
    public void destroy() {
        mAccounts.detachStateObserver(this);
        mAccounts.detachChangeObserver(this);
        mBuddyRequests.getBuddyRequestNumberObservable().detachObserver(mBuddyRequestNumberObserver);
        mSsmController.getObservable().detachObserver(this);
        mSettings.detachObserver(this);

        syncDisposable.dispose();

        mListener = null;
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changeSet) {
        // The change details are ignored, so any account change refreshes the settings badge.
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }


    @Override
    public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState newState) {
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    @Override
    public void onChannelStateChanged(@NonNull Account account,
                                      @NonNull AbstractRegistrationManager.RegistrationChannelId channelId,
                                      @NonNull IRegistrationChannelState state) {
        // Channel state changes don't affect any badge
    }

    @Override
    public void onSsmUpdate(SsmUpdate ssmUpdate) {
        // The update contents are not inspected, so every SSM update refreshes the settings badge.
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    /**
     * A separate observer object is used so it can be attached and detached by this exact
     * reference. The old and new counts are ignored, and any change refreshes the contacts badge.
     */
    private IBuddyRequestNumberObserver mBuddyRequestNumberObserver = new IBuddyRequestNumberObserver() {
        @Override
        public void onBuddyRequestNumberChanged(int oldNumber, int newNumber) {
            mListener.onBadgeInfoChanged(BadgeId.CONTACTS);
        }
    };

    @Override
    public void onSettingsChanged(Set<ESetting> settings) {
        // For example, a change set of {Sms} produces no call. A change set of {ForwardCalls, Sms}
        // produces exactly one SETTINGS notification.
        if (settings.contains(ESetting.ForwardCalls)
                || settings.contains(ESetting.ForwardToNumber)) {
            mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
        }
    }

    private Disposable setupRemoteSyncObservers() {

        // Every emission from either stream triggers one SETTINGS notification, and the emitted
        // state value is discarded. Under RxJava rules, an error from either source ends the
        // merged subscription after it is logged, so later sync changes stop reaching the badge.
        return Observable.merge(
                getCallLogSync().getState(),
                getMessageSync().getMergedState()
        ).subscribe(
                state -> mListener.onBadgeInfoChanged(BadgeId.SETTINGS)
                , e -> Log.e(TAG, "Error on sync state merge stream", e)
        );
    }

    private CallLogRemoteStorage getCallLogSync() {
        // Looked up from the global graph instance on each call rather than injected through the
        // constructor.
        return BriaGraph.INSTANCE.getRemoteCallLogStorage();
    }

    private XmppSyncUiHelper getMessageSync() {
        return BriaGraph.INSTANCE.getXmppSyncUiHelper();
    }


    /**
     * Disposes the subscription when one is given; a null argument does nothing.
     */
    private void dispose(@Nullable Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
