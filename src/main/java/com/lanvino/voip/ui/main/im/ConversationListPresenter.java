/*
 * Backs a conversation list screen with three tabs (IM, SMS and chat rooms) and tells the view
 * what to show by firing Events through firePresenterEvent. onCreate builds the
 * ConversationListDataProvider, sets its starting filter, and attaches buddy, own-presence,
 * settings and contact-list observers. Those observers and the chatRoomChanged stream all end in
 * updateConversations, which refilters the provider; the provider then reports back through its
 * listener as SESSIONS_LOADING and SESSIONS_UPDATED. Methods that take a list position read the
 * provider's current items, so they need onCreate to have run and a position that matches the list
 * now shown. onDestroy detaches the observers and disposes every subscription.
 */
package com.lanvino.voip.ui.main.im;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.contacts.buddy.Buddies;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.buddy.XmppBuddy;
import com.lanvino.common.controller.contacts.local.ContactFetcher;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl;
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.v2.InvalidJid;
import com.lanvino.common.controller.im.v2.Jid;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.voip.BriaSipGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter;
import com.lanvino.voip.ui.main.im.ConversationListDataProvider.FilterType;
import com.rendator.sdk.XmppAccount;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public class ConversationListPresenter extends AbstractPresenter {
    public static final String KEY_SHOW_SESSION_TYPE = "SESSION_TYPE";

    public static final String KEY_ACTION = "ACTION";
    public static final String KEY_SELECT_ACTIVE_CONVERSATION = "SELECT_ACTIVE_CONVERSATION";
    public static final String KEY_DESELECT_ALL_CONVERSATIONS = "DESELECT_ALL_CONVERSATIONS";
    /**
     * Upper bound in milliseconds for getMessageDelFailedErrorTime, so a large setting still caps
     * the display at ten seconds.
     */
    private static final int MAX_ERROR_DISPLAY_TIME = 10000;
    private static final String TAG = "ConversationListPresenter";
    /**
     * Null until onCreate; most methods below dereference it without a check, so they must not run
     * before onCreate. The filter type and the search text live inside it.
     */
    private ConversationListDataProvider mDataProvider;

    /**
     * Some events carry a payload: GO_TO_SESSION_DETAILS and GO_TO_CONTACT_EDIT_SCREEN a Bundle,
     * SHOW_TOAST a string, GO_TO_CHAT_ROOM_SCREEN a room id.
     */
    public enum Events implements IPresenterEventTypeEnum {
        OPEN_PRESENCE_CHANGE_SCR,
        SHOW_BUDDY_SELECTOR,
        PRESENCE_UPDATE,
        TAB_UPDATE,
        REMOTE_PRESENCE_UPDATE,
        SHOW_ERROR,

        MESSAGE_RECEIVED,
        GO_TO_SESSION_DETAILS,
        FILTER_TYPE_CHANGED,
        SESSIONS_UPDATED,
        SESSIONS_LOADING,
        SHOW_CONTACT_SELECTOR,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_CHAT_ROOM_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_TOAST,
        UPDATE_FAB,
        SHOW_SMS_PICKER,
        HIDE_SEARCH_VIEW,
        SHOW_CONTACT_PICKER
    }

    /**
     * Cached SMS account. getSMSAccount fills it only when exactly one active SMS account exists;
     * finishAccountSelection overwrites it with the user's choice. Nothing in this class clears
     * it.
     */
    private Account mSMSAccount;
    /**
     * Contact-list subscription made in onCreate and disposed in onDestroy.
     */
    private Disposable mContactsObserverDisposable;

    /**
     * Passed with mSettingsObserver when it is attached; the observer still checks the modified
     * set itself before acting.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.ImPresence, ESetting.Sms);

    /**
     * Highest last-visible list position reported so far. It only grows through
     * updateLastVisibleItem and goes back to 0 when the settings owner changes.
     */
    private int mCurrentOffset = 0;

    /**
     * Last text given to searchForRooms, so the view can restore it. It is cleared whenever the
     * ImPresence setting changes.
     */
    private String mActiveSearchString = "";

    /**
     * Holds the room-added subscriptions made by joinSelectedRooms. Once onDestroy disposes it,
     * any disposable added later is disposed at once.
     */
    CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Subscribed as soon as the presenter object is built, before onCreate, which is why
     * updateConversations checks mDataProvider for null. Each room, message, read, counter and
     * conversation change is mapped to true and merged into one stream. The room flowable keeps
     * only its latest item under backpressure. debounce waits for 500 ms of quiet, so ten events
     * 100 ms apart cause a single refilter 500 ms after the last one.
     */
    Disposable chatRoomChanged =
            // chatRooms changed subscribed
            getImData().getChatRepo().trackAllRoomChanges().map(o-> true).onBackpressureLatest().toObservable()
            // messages read subscribe
            .mergeWith(getImData().getChatRepo().getOnMessagesReadObservable().map(o->true))
            .mergeWith(getImData().getObservableOnConversationRemove().map(o->true))
            .mergeWith(getImData().getObservableOnListMessagesAdded().map(o->true))
            .mergeWith(getImData().getObservableOnListMessagesRemoved().map(o->true))
            .mergeWith(getImData().getObservableOnListMessageUpdated().map(o->true))
            .mergeWith(getImData().getObservableOnMessagesRead().map(o->true))
            .mergeWith(getImData().getObservableOnConversationUpdated().map(o->true))
            .mergeWith(getImData().getObservableOnCounterChanged().map(o->true))
            .mergeWith(getImData().getObservableOnListConversationsAdded().map(o->true))
            .mergeWith(getImData().getObservableOnListMessagesAdded()
                    .map(list -> {
                        // This second merge of the messages-added stream fires MESSAGE_RECEIVED
                        // inside map, before debounce, so the event goes out once per emission
                        // even though the refilter is collapsed.
                        firePresenterEvent(Events.MESSAGE_RECEIVED); return true; }))
            .debounce(500, TimeUnit.MILLISECONDS)
            .subscribe(o -> updateConversations(),
                    e -> Log.e(TAG, "Error: ", e));

    /**
     * Buddy removals and list updates always refilter. A presence change refilters only when it
     * can show up on screen.
     */
    private Buddies.IObserver mBuddyCtrlObserver = new Buddies.IObserver() {
        @Override
        public void onBuddyRemoved(@NotNull Buddy buddy) {
            updateConversations();
        }

        @Override
        public void onBuddyListUpdated() {
            updateConversations();
        }

        @Override
        public void onBuddyPresenceChanged(Buddy buddy) {
            // A non-null lookup by the buddy's unique identifier means a conversation with that
            // buddy exists, and the IM tab is the only one that shows it.
            if (getImData().getConversationByParticipants(
                    buddy.getUniqueIdentifier()) != null && getCurrentFilterType() == FilterType.IM) {
                updateConversations();
            }
        }
    };

    /**
     * Only notifies the view. getTitle and getPresenceIcon read the current presence when asked,
     * so the list itself is not refiltered.
     */
    private OwnPresenceManager.IObserver mSelfPresenceUpdateObserver = new OwnPresenceManager.IObserver() {
        @Override
        public void onPresenceUpdate(OwnPresence newLocalPresence,
                                     OwnPresence newRemotePresence) {
            firePresenterEvent(Events.PRESENCE_UPDATE);
        }
    };

    /**
     * Moves off a tab whose setting was just turned off. For example, if the user is on CHAT_ROOM
     * and ImPresence becomes false, the filter switches to SMS. If the user is on SMS and Sms
     * becomes false, it switches to IM. TAB_UPDATE fires after either setting changes, even when
     * the filter stays the same.
     */
    private ISettingsObserver mSettingsObserver = new ISettingsObserver() {

        @Override
        public void onSettingsChanged(final Set<ESetting> modified) {
            if (modified.contains(ESetting.ImPresence) || modified.contains(ESetting.Sms)) {

                if ((isSessionTypeIM() || isSessionTypeChatRoom())
                        && !getSettings().getBool(ESetting.ImPresence)) {
                    setCurrentFilterType(ConversationListDataProvider.FilterType.SMS);
                } else if (isSessionTypeSMS() && !getSettings().getBool(ESetting.Sms)) {
                    setCurrentFilterType(ConversationListDataProvider.FilterType.IM);
                }
                firePresenterEvent(Events.TAB_UPDATE);
            }

            // Any ImPresence change drops the search text and asks the view to close its search
            // field.
            if (modified.contains(ESetting.ImPresence)) {
                mActiveSearchString = "";
                firePresenterEvent(Events.HIDE_SEARCH_VIEW);
            }

        }
    };

    /**
     * A new settings owner starts list tracking from the top again.
     */
    private ISettingsOwnerObserver mSettingsOwnerObserver = new ISettingsOwnerObserver() {
        @Override
        public void onOwnerChanged() {
            mCurrentOffset = 0;
            Log.d(TAG, "mCurrentOffset: " + mCurrentOffset);
        }
    };

    /**
     * Turns the data provider's load callbacks into presenter events for the view.
     */
    private IFilterableDataProvider.DataProviderListener mFilterableDataProviderDataProviderListener = new IFilterableDataProvider.DataProviderListener() {
        @Override
        public void onDataLoaded(boolean b) {
            Log.d(TAG, "onDataLoaded: ");
            firePresenterEvent(Events.SESSIONS_UPDATED);
        }

        @Override
        public void onDataLoading() {
            firePresenterEvent(Events.SESSIONS_LOADING);
        }
    };

    /**
     * One instance per presenter. It keeps the chosen list item between the popup click and the
     * contact-picker result.
     */
    private AddContactDataToExistingContactSaga mAddContactDataToExistingContactSaga = new AddContactDataToExistingContactSaga();

    /**
     * These accessors look the dependency up in the graph on every call instead of keeping a
     * reference.
     */
    private Settings getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    private PresenceChangePresenter.EditabilityDecider getImStatusChangePresenterEditabilityDecider() {
        return BriaSipGraph.INSTANCE.getImStatusChangePresenterEditabilityDecider();
    }

    private OwnPresenceManager getOwnPresenceManager() {
        return BriaGraph.INSTANCE.getOwnPresenceManager();
    }

    private ChatApi getChatApi() {
        return BriaGraph.INSTANCE.getChatApi();
    }

    private ImData getImData() {
        return BriaGraph.INSTANCE.getImData();
    }

    private ContactFetcher.Builder startContactsSearch() {
        return BriaGraph.INSTANCE.startContactsSearch();
    }

    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();
        // The last argument is a factory, so each contact search gets a new
        // ContactFetcher.Builder.
        mDataProvider = new ConversationListDataProvider(getImData(), getContext(),
                BriaGraph.INSTANCE.getSettings(),
                BriaGraph.INSTANCE.getBuddies(),
                () -> startContactsSearch());

        // With IM presence off, the IM and chat-room tabs are not offered, so the list starts on
        // SMS.
        if (!getSettings().getBool(ESetting.ImPresence)) {
            mDataProvider.setFilterType(FilterType.SMS);
        }
        // The observers are attached weakly. The presenter's fields hold the strong references, so
        // each listener lives as long as this presenter.
        mDataProvider.attachWeakListener(mFilterableDataProviderDataProviderListener);
        BriaGraph.INSTANCE.getBuddies().getObservable().attachWeakObserver(mBuddyCtrlObserver);
        getOwnPresenceManager().getObservable().
                attachWeakObserver(mSelfPresenceUpdateObserver);
        getSettings().attachWeakObserver(mSettingsObserver, mObservedSettings);
        getSettings().attachWeakOwnerObserver(mSettingsOwnerObserver);
        // Contact-list changes arrive in bursts. throttleLast passes at most one per second, the
        // latest of its window, and the handling runs on the io scheduler.
        mContactsObserverDisposable = BriaGraph.INSTANCE.getContactsApi()
                .getObservable()
                .subscribeOn(Schedulers.io())
                .throttleLast(1, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(uri-> onContactListChanged(), e -> Log.e(TAG, "Error: ", e));
    }

    @Override
    @MainThread
    public void onDestroy() {
        // Detaches the observers that onCreate attached and disposes all three subscription
        // holders before the base class tears down.
        BriaGraph.INSTANCE.getBuddies().getObservable().detachObserver(mBuddyCtrlObserver);
        getOwnPresenceManager().getObservable().detachObserver(
                mSelfPresenceUpdateObserver);
        getSettings().detachOwnerObserver(mSettingsOwnerObserver);
        getSettings().detachObserver(mSettingsObserver);
        dispose(mContactsObserverDisposable);
        dispose(chatRoomChanged);
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Returns false on the first key whose account part is "NO_ACCOUNT_ID", or whose buddy is an
     * XmppBuddy with a missing or unregistered account. Buddies of other types, and keys that
     * resolve to no buddy, pass. An empty iterable returns true.
     */
    boolean isBuddyListValid(Iterable<String> buddyNewKeys) {
        for (String buddyNewKey : buddyNewKeys) {
            if (BuddyKeyUtils.getAccountFromNewBuddyKey(buddyNewKey)
                    .equals("NO_ACCOUNT_ID")) {
                return false;
            }
            Buddy buddy = BriaGraph.INSTANCE.getBuddies().getBuddyByNewKey(buddyNewKey);
            if (buddy instanceof XmppBuddy) {
                Account account = getAccounts().getAccount(
                        ((XmppBuddy) buddy).getKey().getAccountIdentifier());
                if (account == null || account.getState() != ERegistrationState.Registered) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The filter type is held by the data provider, not by the presenter.
     */
    FilterType getCurrentFilterType() {
        return mDataProvider.getFilterType();
    }

    void setCurrentFilterType(FilterType type) {
        mDataProvider.setFilterType(type);
    }

    /**
     * Counts only accounts that match the ACTIVE_SMS filter.
     */
    int getNoOfSMSAccounts() {
        return getAccounts().getAccounts(AccountsFilter.ACTIVE_SMS).size();
    }

    /**
     * Arguments for the SMS-account selection screen: a filter code and the screen title.
     */
    Bundle getSelectSMSAccountData() {
        Bundle res = new Bundle(1);
        res.putInt("ACCOUNT_FILTER", 3);
        res.putString("SCREEN_TITLE", getString(R.string.tSelectSMSAccount));
        return res;
    }

    /**
     * Opens the presence screen only on Yes. A missing feature is only logged, while a missing
     * account also shows a long toast.
     */
    void presenceIconClicked() {
        PresenceChangePresenter.EditingIsPossible result = getImStatusChangePresenterEditabilityDecider()
                .canChangeAnything();
        switch (result) {
            case No_FeatureMissing:
                Log.d(TAG,
                        "Both Status and CustomNote change are disabled, so no PresenceChangeScreen screen!");
                break;
            case No_AcccountMissing:
                Log.d(TAG,
                        "There are no registered accounts, so no PresenceChangeScreen screen!");
                Toast.makeText(getContext(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG).show();
                break;
            case Yes:
                Log.d(TAG, "Change presence status dialog! Number of registered" + " IMPS accs: "
                        + getAccounts().getAccounts(AccountsFilter.ACTIVE_IM).size());
                firePresenterEvent(Events.OPEN_PRESENCE_CHANGE_SCR);
                break;
        }
    }

    /**
     * Every observer path ends here. The null check covers chatRoomChanged emitting before
     * onCreate has built the provider.
     */
    void updateConversations() {
        if (mDataProvider != null) {
            mDataProvider.refilter();
        }
    }

    /**
     * For statuses other than Unknown, Offline and AppearOffline, the custom note wins unless it
     * is null or blank. For example, Available with note "  " gives the status label. The three
     * offline-like statuses always give the status label and hide the note.
     */
    private String getPresenceNote(OwnPresence localPresence) {
        String res = null;
        if (localPresence.getStatus() != EPresenceStatus.Unknown &&
            localPresence.getStatus() != EPresenceStatus.Offline &&
            localPresence.getStatus() != EPresenceStatus.AppearOffline) {
            res = localPresence.getRealPresenceNote();
            if (res == null || res.trim().isEmpty()) {
                res = localPresence.getStatus().getString(getContext());
            }
        } else {
            res = localPresence.getStatus().getString(getContext());
        }
        return res;
    }

    /**
     * Without IM presence the title is the text-messages string. With it, the presence label is
     * used, followed by a space and the note when one is available.
     */
    public String getTitle() {
        String res = getContext().getString(R.string.tTextMessages);

        if (getSettings().getBool(ESetting.ImPresence)) {
            OwnPresence ownPresence = getOwnPresenceManager().getPresence();
            res = getString(R.string.tMyPresenceStatus);
            if(ownPresence != null) {
                String presenceNote = getPresenceNote(ownPresence);
                if(!TextUtils.isEmpty(presenceNote)) {
                    res = res + " " + presenceNote;
                }
            }
        }
        return res;
    }

    /**
     * A return of 0 tells the caller there is no icon: IM presence is off, or no presence is known
     * yet.
     */
    public int getPresenceIcon() {
        if (getSettings().getBool(ESetting.ImPresence) && getOwnPresenceManager().getPresence() != null){
            return getOwnPresenceManager().getPresence().getStatus().getIconResourceId();
        } else {
            return 0;
        }
    }

    public ISimpleDataProvider<ConversationListItemData> getDataProvider(){
        return mDataProvider;
    }

    /**
     * Chat-room items send only the room id. Other items send the conversation id and type, so the
     * details screen can tell the two apart by which key is present. A position that yields no
     * item is not handled here.
     */
    void listItemClicked(int position) {
        ConversationListItemData object = mDataProvider.getItemAt(position);

        Bundle res = new Bundle(1);

        if (object.getChatRoom() != null) {
            res.putLong("CHAT_ROOM", object.getChatRoom().getId());
        } else {
            res.putLong("CONVERSATION_ID",
                        object.getImConversationData().getId());
            res.putInt("CONVERSATION_TYPE",
                        object.getImConversationData().getType());
        }

        firePresenterEvent(Events.GO_TO_SESSION_DETAILS,res);
    }

    /**
     * With zero or several active SMS accounts this returns null until finishAccountSelection
     * stores one. A cached account is not checked again on later calls.
     */
    @Nullable
    Account getSMSAccount() {
        if (mSMSAccount == null) {
            List<Account> smsAccounts = getAccounts().getAccounts(AccountsFilter.ACTIVE_SMS);
            if (smsAccounts.size() == 1) {
                mSMSAccount = smsAccounts.get(0);
            }
        }
        return mSMSAccount;
    }


    /**
     * Chat-room deletion goes off the calling thread, while a conversation is removed on the
     * calling thread. The toast is fired right away in both cases, without waiting for the delete
     * to finish.
     */
    void deleteSession(int position) {
        ConversationListItemData object = mDataProvider.getItemAt(position);

        if(object.getChatRoom() != null) {
            offloadLightWork(()-> getChatApi().getChatRoomApi().deleteRoomAsync(object.getChatRoom()));
        } else {
            getImData().removeConversation(object.getImConversationData());
        }

        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted));
    }

    /**
     * Guards against the list changing between the prompt and the confirmation. which must be the
     * id of the item now at position: for example, isChatType true with which 42, but the item
     * there is a conversation, gives an error toast instead of a delete.
     */
    void deleteSession(int position, boolean isChatType, long which) {
        ConversationListItemData itemAt = mDataProvider.getItemAt(position);
        if (itemAt == null) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSomethingWrongTryAgain));
        } else if (isChatType && (itemAt.getChatRoom() == null || itemAt.getChatRoom().getId() != which)) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSomethingWrongTryAgain));
        } else if (!isChatType && (itemAt.getImConversationData() == null || itemAt.getImConversationData().getId() != which)) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSomethingWrongTryAgain));
        } else {
            deleteSession(position);
        }
    }

    /**
     * An unknown id is ignored. Otherwise the chosen account is cached and the contact selector
     * opens after 100 ms.
     */
    public void finishAccountSelection(int accountId) {

        Account selectedAccount = getAccounts().getAccount(accountId);
        if (selectedAccount != null) {
            mSMSAccount = selectedAccount;
            firePresenterEventDelayed(Events.SHOW_CONTACT_SELECTOR, 100);
        }
    }

    boolean isSessionTypeIM(){
        return mDataProvider.getFilterType() == FilterType.IM;
    }

    boolean isSessionTypeSMS(){
        return mDataProvider.getFilterType() == FilterType.SMS;
    }

    boolean isSessionTypeChatRoom() {
        return mDataProvider.getFilterType() == FilterType.CHAT_ROOM;
    }

    /**
     * Called on the io scheduler by the contact subscription. It posts to the main looper before
     * reading the filter and refiltering. Only the SMS tab is refiltered on contact changes.
     */
    private void onContactListChanged() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getCurrentFilterType() == FilterType.SMS) {
                updateConversations();
            }
        });
    }

    /**
     * Turns the setting into milliseconds. A setting of 5 gives (5 - 2) * 1000 + 10 = 3010 ms, and
     * 20 gives 18010, which is capped to 10000.
     */
    int getMessageDelFailedErrorTime() {

        int delTime = getSettings().getInt(ESetting.MsgDelErrorDisplayTime);
        delTime = (delTime - 2) * 1000 + 10;
        if (delTime > MAX_ERROR_DISPLAY_TIME) return MAX_ERROR_DISPLAY_TIME;
        return delTime;
    }

    /**
     * Only moves forward. With the offset at 10, a report of 7 leaves it at 10, and a report of 15
     * sets it to 15.
     */
    void updateLastVisibleItem(int lastVisiblePosition) {
        if (lastVisiblePosition >= mCurrentOffset) {
            mCurrentOffset = lastVisiblePosition;
            Log.d(TAG, "mCurrentOffset: " + mCurrentOffset);
        }
    }

    /**
     * Checks if it make sense to offer user "Save to Buddy List feature".
     * @return if buddy for given position can be saved to list of current user Buddies.
     */
    boolean canSaveBuddy(int position){
        ConversationListItemData item = mDataProvider.getItemAt(position);
        if (item == null) {
            return false;
        }

        ImConversationData conversation = item.getImConversationData();
        if (conversation == null) {
            return false;
        }

        // SMS conversations have no buddy list entry to save into.
        if (conversation.isSMSType()) {
            return false;
        }

        // The account is found by the conversation's account id with a type derived from the
        // conversation type, and it must be registered.
        Account account = getAccounts().getAccount(
            AccountsFilter.USER_AT_DOMAIN(conversation.getAccountId(),
                    ImpsUtils.getAccountTypeFromConversationType(conversation.getType())));
        if (account == null ||
                account.getState() != ERegistrationState.Registered) {
            return false;
        }

        return !item.getHasBuddy();
    }

    /**
     * True only for an SMS conversation that has no matched contact and whose participant set has
     * exactly one member. The item is dereferenced without a null check.
     */
    boolean canSaveContact(int position) {
        ConversationListItemData item = mDataProvider.getItemAt(position);
        ImConversationData conversation = item.getImConversationData();
        if (conversation == null) {
            return false;
        }

        if (!conversation.isSMSType()) {
            return false;
        }

        return !item.isContactMatched() && new ParticipantsSet(conversation.getParticipants()).size() == 1;
    }

    /**
     * Adding to an existing contact needs a SIP or SmsApi participant, and also everything
     * canSaveBuddy requires.
     */
    boolean canAddToExisting(int position) {
        Participant participant = getFirstParticipantBy(position);
        return (participant != null
               && (participant.getType() == EAccountType.Sip || participant.getType() == EAccountType.SmsApi))
                && canSaveBuddy(position);
    }

    /**
     * Runs off the calling thread. It opens the contact editor in add mode for a local contact,
     * prefilled with the first participant's number as a mobile phone.
     */
    void handleSaveContact(int adapterPosition) {
        offloadLightWork(() -> {
            Participant participant = getFirstParticipantBy(adapterPosition);

            Bundle contactBundle = new Bundle(4);
            contactBundle.putSerializable(ContactEditPresenter.Companion.getKEY_SCREEN_ACTION(),
                                          ContactEditPresenter.Companion.getACTION_ADD());
            contactBundle.putSerializable("CONTACT_TYPE",
                                          GlobalConstants.EContactsFilterType.CONTACTS);
            contactBundle.putString(ContactEditPresenter.Companion.getKEY_CONTACT_PHONE_NUMBER(),
                                    participant.getNumberForContact());
            contactBundle.putInt(ContactEditPresenter.Companion.getKEY_PHONE_TYPE(),
                                 ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);

            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, contactBundle);
        });
    }

    /**
     * The offline check runs first, on the calling thread, and blocks only XMPP participants. SIP
     * participants still go on to the editor.
     */
    void handleSaveBuddy(int position) {
        Participant participant = getFirstParticipantBy(position);

        if (getOwnPresenceManager().getPresence() != null &&
                getOwnPresenceManager().getPresence().isStatusOffline()
                && participant != null
                && participant.getType() == EAccountType.Xmpp) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline));
            return;
        }

        // SIP participants open the contact editor in add mode for a buddy. XMPP participants open
        // the XMPP add screen with the remote address and, when found, the account identifier.
        // Other participant types fire nothing.
        offloadLightWork(() -> {
            if (participant != null) {
                Bundle contactBundle = new Bundle();
                Account account = getAccounts().getAccount(
                        AccountsFilter.USER_AT_DOMAIN(participant.getAccount(),
                        BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.getKey())));
                if (account != null) {
                    contactBundle.putString(ContactEditPresenter.Companion.getKEY_ACCOUNT_NICKNAME(), account.getNickname());
                }
                if (participant.getType() == EAccountType.Sip) {
                    contactBundle.putSerializable(ContactEditPresenter.Companion.getKEY_SCREEN_ACTION(),
                                                  ContactEditPresenter.Companion.getACTION_ADD());
                    contactBundle.putSerializable("CONTACT_TYPE",
                                                  GlobalConstants.EContactsFilterType.BUDDIES);
                    contactBundle.putString(ContactEditPresenter.Companion.getKEY_CONTACT_PHONE_NUMBER(),
                                            participant.getRemoteAddress()); //FIXME maybe we should use getNumberForContact
                    contactBundle.putInt(ContactEditPresenter.Companion.getKEY_PHONE_TYPE(),
                                         -999);
                    firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, contactBundle);
                } else if (participant.getType() == EAccountType.Xmpp) {
                    contactBundle.putString("KEY_REMOTE_ADDRESS", participant.getRemoteAddress()); //FIXME maybe we should use getNumberForContact
                    if (account != null) {
                        contactBundle.putString("KEY_ACCOUNT_IDENTIFIER", account.getIdentifier());
                    }
                    firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, contactBundle);
                }
            }
        });
    }

    /**
     * Same participant rule as canAddToExisting. It opens the editor in edit mode on the picked
     * contact id, prefilled with the participant's remote address. Other participant types are
     * ignored.
     */
    private void handleAddToExisting(String id, ConversationListItemData saveContactData) {
        Participant participant = getFirstParticipantBy(saveContactData);
        if (participant != null
                && (participant.getType() == EAccountType.Sip || participant.getType() == EAccountType.SmsApi)) {
            Bundle contactBundle = new Bundle(7);

            Account account = getAccounts().getAccount(
                    AccountsFilter.USER_AT_DOMAIN(participant.getAccount(),
                    BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.getKey())));
            if(account != null)
                contactBundle.putString(ContactEditPresenter.Companion.getKEY_ACCOUNT_NICKNAME(), account.getNickname());

            contactBundle.putSerializable(ContactEditPresenter.Companion.getKEY_SCREEN_ACTION(),
                                          ContactEditPresenter.Companion.getACTION_EDIT());
            contactBundle.putString("CONTACT_ID", id);
            contactBundle.putSerializable("CONTACT_TYPE",
                                          GlobalConstants.EContactsFilterType.BUDDIES);
            contactBundle.putString(ContactEditPresenter.Companion.getKEY_CONTACT_PHONE_NUMBER(),
                                    participant.getRemoteAddress());
            contactBundle.putInt(ContactEditPresenter.Companion.getKEY_PHONE_TYPE(),
                                 -999);

            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, contactBundle);
        }
    }

    /**
     * Returns the first member in ParticipantsSet iteration order. It returns null when the item
     * or its conversation is missing, which covers chat-room items, or when the set is empty.
     */
    @Nullable
    private Participant getFirstParticipantBy(ConversationListItemData saveContactData) {
        Participant participant = null;

        if (saveContactData != null) {
            ImConversationData imConversation = saveContactData.getImConversationData();
            if (imConversation != null) {
                ParticipantsSet participants = new ParticipantsSet(imConversation.getParticipants());
                if (participants.iterator().hasNext()) {
                    participant = participants.iterator().next();
                }
            }
        }
        return participant;
    }

    @Nullable
    private Participant getFirstParticipantBy(int position) {
        ConversationListItemData item = mDataProvider.getItemAt(position);
        return getFirstParticipantBy(item);
    }

    /**
     * The IM tab depends only on ImPresence, while the SMS tab below needs both FeatureSms and
     * Sms.
     */
    public boolean isImTabVisible() {
        return getSettings().getBool(ESetting.ImPresence);
    }

    public boolean isSMSTabVisible() {
        return getSettings().getBool(ESetting.FeatureSms) && getSettings().getBool(ESetting.Sms);
    }


    public boolean isChatRoomTabVisible() {
        return getChatApi().chatRoomsEnabled();
    }

    /**
     * The bar appears only with two or more visible tabs. For example, with IM alone the count is
     * 1 and the bar is hidden.
     */
    boolean isFilterBarVisible() {
        int visibleViewsCounter = 0;
        if(isImTabVisible()) visibleViewsCounter++;
        if(isSMSTabVisible()) visibleViewsCounter++;
        if(isChatRoomTabVisible()) visibleViewsCounter++;
        return visibleViewsCounter > 1;
    }

    public String getActiveSearchString() {
        return mActiveSearchString;
    }

    /**
     * Joins through the first XMPP account only. With none it returns silently after the "joining"
     * toast. Ids with no stored room info are logged and left out of the join.
     */
    public void joinSelectedRooms(ArrayList<String> selectedRoomsIDs) {
        firePresenterEvent(Events.SHOW_TOAST, getContext().getString(R.string.tJoining));
        List<Account> xmppAccounts = getAccounts().getAccounts(AccountsFilter.XMPP);
        if (xmppAccounts.isEmpty()) {
            return;
        }

        XmppAccount account = xmppAccounts.get(0).getSdkXmppAccount();
        if (account == null) {
            firePresenterEvent(Events.SHOW_TOAST, getContext().getString(R.string.tErrorJoiningChatRoom));
            return;
        }

        List<LocalRoomInfo> roomInfos = new ArrayList<>();
        for (String jid : selectedRoomsIDs) {
            LocalRoomInfo localRoomInfo = getImData().getChatRepo().getServerRoomsRepo().get( Jid.Companion.fromString(jid));
            if (localRoomInfo != null) {
                roomInfos.add(localRoomInfo);
            } else {
                Log.e(TAG, "joinSelectedRooms: LocalRoomInfo " + jid + " is null");
            }
        }

        getChatApi().getChatRoomApi().joinRooms(roomInfos, account);

        // A separate copy, so removing confirmed rooms does not touch the list handed to
        // joinRooms.
        List<LocalRoomInfo> roomInfosCheckable = new ArrayList<>(roomInfos);
        disposables.add(getImData().getChatRepo().getOnRoomAddedObservable()
            .map(rooms -> {
                for (LocalRoomInfo lRI : roomInfosCheckable) {
                    for (ChatRoom room : rooms) {
                        if (lRI.getJid().equals(room.getChatKey())) {
                            return room;
                        }
                    }
                }
                return new ChatRoom();
            })
            .subscribe(
                room -> {
                    if (room.getChatKey() instanceof InvalidJid) {
                        return;
                    }
                    firePresenterEvent(Events.SHOW_TOAST,
                            getContext().getString(R.string.tChatRoomJoinedInfo, room.getName()));
                        // The screen opens for the room confirmed while only one is pending. When
                        // joining one room, it opens on that room. When joining three, the first
                        // two only toast and the last one also opens.
                        if (roomInfosCheckable.size() == 1) {
                            firePresenterEvent(Events.GO_TO_CHAT_ROOM_SCREEN, room.getId());
                        }

                        // Removes the confirmed room from the pending list. The subscription stays
                        // in disposables until onDestroy.
                        LocalRoomInfo toBeRemoved = null;
                        for (LocalRoomInfo localRoomInfo : roomInfosCheckable) {
                            if (localRoomInfo.getJid().equals(room.getChatKey())) {
                                toBeRemoved = localRoomInfo;
                            }
                        }
                        if(toBeRemoved != null) {
                            roomInfosCheckable.remove(toBeRemoved);
                        }
                    }, e -> CrashInDebug.with(TAG, e.getMessage())));
    }

    /**
     * Delete is offered to the owner of a room that is not a group chat, when the room is active
     * or the account's service is available.
     */
    public boolean shouldShowDeleteChatRoom(int itemPosition) {
        ConversationListItemData conversationListItemData = mDataProvider.getItemAt(itemPosition);
        ChatRoom chatRoom = conversationListItemData.getChatRoom();
        if (chatRoom == null) {
            return false;
        }

        boolean serviceAvailable = getChatApi().isServiceAvailable(chatRoom.getAccountId());
        boolean activeRoom = getChatApi().getChatRoomApi().isChatRoomActive(chatRoom.getChatKey());

        return chatRoom.isUserOwner()
                && !chatRoom.isGroupChat()
                && (activeRoom
                    || serviceAvailable
                   );
    }

    /**
     * Leave is the non-owner counterpart: the room must not be a group chat and must be active or
     * in OFFLINE state. The item is dereferenced without a null check.
     */
    public boolean shouldShowLeaveChatRoom(int itemPosition) {

        ChatRoom chatRoom = mDataProvider.getItemAt(itemPosition).getChatRoom();
        if (chatRoom == null) {
            return false;
        }

        boolean activeRoom = getChatApi().getChatRoomApi().isChatRoomActive(chatRoom.getChatKey());
        boolean offlineRoom = chatRoom.getState() == ChatRoomState.OFFLINE;
        return !chatRoom.isUserOwner()
                && !chatRoom.isGroupChat()
                && (activeRoom
                    || offlineRoom
                   );
    }

    public boolean canCreateChatRoom() {
        return getChatApi().getChatRoomApi().isServiceAvailableForAnyAccount();
    }

    /**
     * The text is stored before filtering so that getActiveSearchString returns what the list was
     * filtered by.
     */
    public void searchForRooms(String filter) {
        mActiveSearchString = filter;
        mDataProvider.filterData(filter);
    }

    /**
     * Only the chat-room tab asks the server for joined rooms. The other tabs are refreshed by the
     * change subscriptions.
     */
    public void refreshConversations() {
        if (isSessionTypeChatRoom()) {
            getChatApi().getChatRoomApi().updateJoinedRooms();
        }
    }

    /**
     * The granted and denied callbacks fire the same event, so the SMS picker opens whatever the
     * permission result.
     */
    public void checkPermissionsAndShowSmsPicker() {
        mLazy.getPermissionHelper()
        .executeDependingOnPermission(
            android.Manifest.permission.READ_CONTACTS,
            () -> {
                firePresenterEvent(Events.SHOW_SMS_PICKER);
                return Unit.INSTANCE;
            },
            () -> {
                firePresenterEvent(Events.SHOW_SMS_PICKER);
                return Unit.INSTANCE;
            },
            139,
            getString(R.string.tPermissionContacts));
    }

    /**
     * A two-step flow. conversationSelectedAndPopupItemClicked stores the item and asks for read
     * and write contacts permission, and contactSelected later uses that stored item. Out-of-range
     * positions do nothing, and a denial fires nothing because that callback is null.
     */
    public class AddContactDataToExistingContactSaga {

        private ConversationListItemData mConversationListItem;

        public void conversationSelectedAndPopupItemClicked(int adapterPosition) {
            if(adapterPosition >= 0 && adapterPosition < mDataProvider.getItemsCount()){
                mConversationListItem = mDataProvider.getItemAt(adapterPosition);
                HashSet permissions = new HashSet<>();
                permissions.add(android.Manifest.permission.READ_CONTACTS);
                permissions.add(android.Manifest.permission.WRITE_CONTACTS);
                mLazy.getPermissionHelper()
                    .executeDependingOnMultiplePermissions(
                        permissions,
                        () -> {
                            firePresenterEvent(Events.SHOW_CONTACT_PICKER);
                            return Unit.INSTANCE;},
                        null,
                        133,
                        getString(R.string.tPermissionContacts));
            }
        }

        /**
         * Only the first picked id is used. If no item was stored, getFirstParticipantBy returns
         * null and nothing happens.
         */
        public void contactSelected(ArrayList<String> ids) {
            if (ids != null && !ids.isEmpty()) {
                handleAddToExisting(ids.get(0), mConversationListItem);
            }
        }
    }

    public AddContactDataToExistingContactSaga addContactDataToExistingContactSaga() {
        return mAddContactDataToExistingContactSaga;
    }

    /**
     * Hands the ids straight to the chat-room API and returns its Single without subscribing to
     * it.
     */
    public Single<ChatRoomApiImpl.StartNewGroupChatResult> createGroupChat(ArrayList<String> ids) {
        return getChatApi().getChatRoomApi().createGroupChat(ids);
    }
}
