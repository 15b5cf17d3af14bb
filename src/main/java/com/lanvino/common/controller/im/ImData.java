/*
 * Lazily opens the conversations store of the current owner and drops it when the settings report
 * a new owner, so the next call opens that owner's store. The store's observer callbacks are
 * turned into Rx subject emissions, and most of them also refresh the unread counter stream.
 * Messages for a conversation that is not stored yet are kept per buddy key and stored once the
 * conversation appears. User changes are also queued to every attached sync module.
 */
package com.lanvino.common.controller.im;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.im.remotestorage.AddImItem;
import com.lanvino.common.controller.im.remotestorage.FetchMoreMessages;
import com.lanvino.common.controller.im.remotestorage.RemoveConItem;
import com.lanvino.common.controller.im.remotestorage.RemoveImItems;
import com.lanvino.common.controller.im.remotestorage.SyncModule;
import com.lanvino.common.controller.im.remotestorage.SyncTask;
import com.lanvino.common.controller.im.remotestorage.UpdateConAsSeen;
import com.lanvino.common.controller.im.remotestorage.UpdateImsAsSeen;
import com.lanvino.common.controller.im.roomdb.ChatRepoImpl;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.rx.RxSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The messaging store as the rest of the app sees it. One-to-one, SIP and SMS conversations live
 * in ImLocalStorage (one database per owner); chat rooms and group chats live in ChatRepoImpl.
 * Changes to the local store are re-published as Rx streams, and every change a user makes is
 * also handed to the attached remote-sync modules as a SyncTask.
 */
public class ImData implements IImLocalStorageObserver {
    private static final String TAG = "ImData";

    private static ImData sInstance;

    private final Context mContext;
    private final Settings mSettings;
    private final IAccounts mAccounts;
    private final ScheduledExecutorService mImExecutorService;
    private final MigrateCtrl mMigrateCtrl;
    private final RxSettings mRxSettings;
    private final GroupChat mGroupChat;
    private final Application mApplication;

    /**
     * The owner whose store is open; replaced by onOwnerChanged and read under this object's lock.
     */
    private String mOwner;
    /**
     * Null until storage() first runs, and again after an owner change or destroy, so the next
     * call opens a fresh store.
     */
    private ImLocalStorage mLocalStorage;
    private final ChatRepoImpl mChatRepo;

    /**
     * Copy-on-write, so queueSyncTask can loop over it while modules are attached or detached on
     * other threads.
     */
    private final List<SyncModule> mSyncModules = new CopyOnWriteArrayList<>();
    /**
     * Messages whose conversation was being created when they were added, keyed by the buddy key
     * of that conversation. They are stored as soon as the conversation is.
     */
    private final Map<String, List<InstantMessageData>> mWaitingForConversation = new HashMap<>();
    /**
     * Volatile because the add paths write it on the calling thread and getLastAddedMessage reads
     * it on another.
     */
    private volatile InstantMessageData mLastAddedMessage;

    /**
     * Each subject is serialized, so the store's callbacks can emit on it from different threads
     * without breaking Rx's one-emission-at-a-time rule.
     */
    private final Subject<ImConversationData> mOnConversationAdded = PublishSubject.<ImConversationData>create().toSerialized();
    private final Subject<List<ImConversationData>> mOnListConversationsAdded = PublishSubject.<List<ImConversationData>>create().toSerialized();
    private final Subject<ImConversationData> mOnConversationUpdated = PublishSubject.<ImConversationData>create().toSerialized();
    private final Subject<ImConversationData> mOnConversationRemove = PublishSubject.<ImConversationData>create().toSerialized();
    private final Subject<List<InstantMessageData>> mOnListMessagesAdded = PublishSubject.<List<InstantMessageData>>create().toSerialized();
    private final Subject<List<InstantMessageData>> mOnListMessagesRemoved = PublishSubject.<List<InstantMessageData>>create().toSerialized();
    private final Subject<List<InstantMessageData>> mOnListMessageUpdated = PublishSubject.<List<InstantMessageData>>create().toSerialized();
    private final Subject<List<InstantMessageData>> mOnMessagesRead = PublishSubject.<List<InstantMessageData>>create().toSerialized();
    private final Subject<Object> mOnDataChanged = PublishSubject.create().toSerialized();
    private final Subject<List<InstantMessageData>> mOnCounterChanged = PublishSubject.<List<InstantMessageData>>create().toSerialized();

    // Held as a field: settings keep owner observers weakly.
    private final ISettingsOwnerObserver mOwnerObserver = this::onOwnerChanged;

    /**
     * The unread messages a notification shows: one-to-one and SMS ones from the conversations
     * store, group chat ones from the rooms store.
     */
    public static class UnreadMessages {
        /**
         * Both lists are kept as given, not copied.
         */
        private final List<InstantMessageData> mOneOnOneMessages;
        private final List<Message> mGroupChatMessages;

        public UnreadMessages(List<InstantMessageData> oneOnOneMessages, List<Message> groupChatMessages) {
            mOneOnOneMessages = oneOnOneMessages;
            mGroupChatMessages = groupChatMessages;
        }

        public List<InstantMessageData> getOneOnOneMessages() {
            return mOneOnOneMessages;
        }

        public List<Message> getGroupChatMessages() {
            return mGroupChatMessages;
        }
    }

    /**
     * Only the first call builds the instance; later calls return it and ignore their arguments
     * until destroy clears it.
     */
    public static synchronized ImData getInstance(Context context, String owner, Settings settings, IAccounts accounts,
                                                  ScheduledExecutorService imExecutorService, MigrateCtrl migrateCtrl,
                                                  RxSettings rxSettings, GroupChat groupChat, Application application) {
        if (sInstance == null) {
            sInstance = new ImData(context, owner, settings, accounts, imExecutorService, migrateCtrl, rxSettings, groupChat, application);
        }
        return sInstance;
    }

    private ImData(Context context, String owner, Settings settings, IAccounts accounts,
                   ScheduledExecutorService imExecutorService, MigrateCtrl migrateCtrl,
                   RxSettings rxSettings, GroupChat groupChat, Application application) {
        // Keeps the application context when there is one, so the singleton holds no shorter-lived
        // context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mOwner = owner;
        mSettings = settings;
        mAccounts = accounts;
        mImExecutorService = imExecutorService;
        mMigrateCtrl = migrateCtrl;
        mRxSettings = rxSettings;
        mGroupChat = groupChat;
        mApplication = application;
        // The rooms store starts with the starting owner; onOwnerChanged moves it to later owners.
        mChatRepo = new ChatRepoImpl(mContext, owner, imExecutorService);
        mSettings.attachWeakOwnerObserver(mOwnerObserver);
    }

    /**
     * The conversations store of the current owner, opened on first use.
     */
    private synchronized ImLocalStorage storage() {
        // Created under the lock, so concurrent first calls open only one store; the store gets
        // this both as a constructor argument and as its observer.
        if (mLocalStorage == null) {
            ImLocalStorage storage = new ImLocalStorage(mContext, mOwner, this, mMigrateCtrl, mSettings);
            storage.attachObserver(this);
            mLocalStorage = storage;
        }
        return mLocalStorage;
    }

    /**
     * A null owner or the same owner changes nothing.
     */
    private synchronized void onOwnerChanged() {
        String owner = mSettings.getOwner();
        if (owner == null || owner.equals(mOwner)) {
            return;
        }
        Log.d(TAG, "owner changed: " + owner);
        // Detaching stops the old store's callbacks from reaching the subjects; storage() opens
        // the new owner's store on its next use.
        if (mLocalStorage != null) {
            mLocalStorage.detachObserver(this);
            mLocalStorage = null;
        }
        mOwner = owner;
        mChatRepo.changeOwner(owner);
        // The emitted value is the new owner string, so data-changed subscribers can reload.
        mOnDataChanged.onNext(owner);
    }

    public void destroy() {
        // The owner observer is detached first, so no owner change runs while the instance is torn
        // down.
        mSettings.detachOwnerObserver(mOwnerObserver);
        synchronized (this) {
            if (mLocalStorage != null) {
                mLocalStorage.detachObserver(this);
                mLocalStorage = null;
            }
        }
        mSyncModules.clear();
        mChatRepo.destroy();
        // The singleton is cleared only if it is still this instance, so the next getInstance
        // builds a new one.
        synchronized (ImData.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }

    public ChatRepoImpl getChatRepo() {
        return mChatRepo;
    }

    /* Remote sync */

    public void attachSyncModule(SyncModule module) {
        // A module already in the list, by equals, is skipped, so initStorage runs once per
        // attach. The supplier calls storage() each time it is used, so after an owner change the
        // module reaches the new owner's store, not the one open when it attached.
        if (!mSyncModules.contains(module)) {
            module.initStorage(() -> storage());
            mSyncModules.add(module);
        }
    }

    public void detachSyncModule(SyncModule module) {
        mSyncModules.remove(module);
    }

    private void queueSyncTask(SyncTask task) {
        // Every attached module gets the same task object; with no module attached the task is
        // dropped.
        for (SyncModule module : mSyncModules) {
            module.execute(task);
        }
    }

    /* Conversations */

    public void addConversation(@NonNull ImConversationData conversation) {
        storage().addConversation(conversation);
    }

    /**
     * Stores the conversation on the calling thread and returns its id; a negative id means it
     * was not stored.
     */
    public Long addConversationBlocking(@NonNull ImConversationData conversation) {
        return storage().addConversationNew(conversation);
    }

    public void updateConversation(@NonNull ImConversationData conversation) {
        storage().updateConversation(conversation);
    }

    /**
     * Deletes the conversation with its messages and asks the sync modules to delete it on the
     * server too.
     */
    public void removeConversation(@NonNull ImConversationData conversation) {
        // The sync task is queued before the local delete, both with the same conversation object.
        queueSyncTask(new RemoveConItem(conversation));
        storage().removeConversation(conversation);
    }

    @Nullable
    public ImConversationData getConversationById(long id) {
        return storage().getConversationById(id);
    }

    @Nullable
    public ImConversationData getConversationByParticipants(String participants) {
        return storage().getConversationByParticipants(participants);
    }

    @Nullable
    public ImConversationData getConversationByRemoteKeyAndType(String remoteKey, int chatType) {
        return storage().getConversationByRemoteKeyAndType(remoteKey, chatType);
    }

    public List<ImConversationData> getAllConversations() {
        return storage().getAllCovnersations();
    }

    public List<ImConversationData> getAllSmsConversationsByModTime() {
        return storage().getAllSmsConversationsByModTime();
    }

    /**
     * The people tab: IM conversations and group chats together, newest first.
     */
    public List<ConversationEntity> getAllConversationsForPeopleTab() {
        List<ConversationEntity> result = new ArrayList<>();
        for (ImConversationData conversation : storage().getAllImConversationsByModTime()) {
            result.add(new ConversationEntity.Old(conversation));
        }
        for (ChatRoom groupChat : mChatRepo.getAllGroupChats()) {
            result.add(new ConversationEntity.New(groupChat));
        }
        // Descending by modification time: a room at 9 and a conversation at 5 give compare(9, 5)
        // > 0, so the room comes first. The sort is stable, so on equal times IM conversations
        // stay ahead of rooms.
        Collections.sort(result, (a, b) -> Long.compare(b.getModTime(), a.getModTime()));
        return result;
    }

    /** Remote keys of the conversations of chatType that hold a message with status. */
    public List<String> getAllGetAllConversationsWithMessageStatusAndType(int status, ChatType chatType) {
        return storage().getAllGetAllConversationsWithMessageStatusAndType(status, chatType.getTypeId());
    }

    /* Messages */

    public void addMessage(@NonNull InstantMessageData message) {
        // The callback handed to the store queues an AddImItem to each sync module; the id it
        // receives is not used.
        mLastAddedMessage = message;
        storage().addMessage(message, id -> queueSyncTask(new AddImItem(message)));
    }

    /**
     * For a message whose conversation is still being created: the message is stored once the
     * conversation of buddyKey exists, with that conversation's id.
     */
    public void addMessage(@NonNull InstantMessageData message, @NonNull String buddyKey) {
        mLastAddedMessage = message;
        // If the conversation already exists, the message takes its id and goes through the plain
        // addMessage.
        ImConversationData conversation = findConversationOfBuddy(buddyKey);
        if (conversation != null) {
            message.setConversationId(conversation.getId());
            addMessage(message);
            return;
        }
        // Guarded by the map's own monitor, which flushWaitingMessages also takes, so queueing and
        // flushing do not interleave.
        synchronized (mWaitingForConversation) {
            List<InstantMessageData> waiting = mWaitingForConversation.get(buddyKey);
            if (waiting == null) {
                waiting = new ArrayList<>();
                mWaitingForConversation.put(buddyKey, waiting);
            }
            waiting.add(message);
        }
        // The conversation may have been stored between the lookup and the queueing.
        conversation = findConversationOfBuddy(buddyKey);
        // flushWaitingMessages removes the queued lists under the lock, so a message is stored
        // once even if both this re-check and fireOnConversationAdded flush.
        if (conversation != null) {
            flushWaitingMessages(conversation);
        }
    }

    public void addMessageBlocking(@NonNull InstantMessageData message) {
        mLastAddedMessage = message;
        // Same bookkeeping as addMessage, through the store's blocking add.
        storage().addMessageBlocking(message, id -> queueSyncTask(new AddImItem(message)));
    }

    public void addMessages(@NonNull List<InstantMessageData> messages) {
        if (!messages.isEmpty()) {
            // The last element counts as the last added; an empty list leaves the previous value.
            mLastAddedMessage = messages.get(messages.size() - 1);
        }
        // The callback queues one AddImItem per message in the list; the ids it receives are not
        // read.
        storage().addMessages(messages, ids -> {
            for (InstantMessageData message : messages) {
                queueSyncTask(new AddImItem(message));
            }
        });
    }

    public void addMessages(@NonNull List<InstantMessageData> messages, @NonNull String buddyKey) {
        // Each message takes the single-message path, with its own conversation lookup, and may be
        // queued on its own.
        for (InstantMessageData message : messages) {
            addMessage(message, buddyKey);
        }
    }

    @Nullable
    private ImConversationData findConversationOfBuddy(String buddyKey) {
        // Tried as participants first, then as the remote key of each chat type in enum order; the
        // first match wins, and the result is null when nothing matches.
        ImConversationData conversation = storage().getConversationByParticipants(buddyKey);
        if (conversation == null) {
            for (ChatType type : ChatType.values()) {
                conversation = storage().getConversationByRemoteKeyAndType(buddyKey, type.getTypeId());
                if (conversation != null) {
                    break;
                }
            }
        }
        return conversation;
    }

    private void flushWaitingMessages(ImConversationData conversation) {
        List<InstantMessageData> waiting = new ArrayList<>();
        synchronized (mWaitingForConversation) {
            // Loops over a copy of the keys because matching entries are removed inside the loop.
            // A key matches the conversation's remote key or its participants, so messages queued
            // under either are found.
            for (String key : new ArrayList<>(mWaitingForConversation.keySet())) {
                if (key.equals(conversation.getRemoteKey()) || key.equals(conversation.getParticipants())) {
                    waiting.addAll(mWaitingForConversation.remove(key));
                }
            }
        }
        // Stored after the lock is released, each with the conversation's id, keeping the queue
        // order within each key.
        for (InstantMessageData message : waiting) {
            message.setConversationId(conversation.getId());
            addMessage(message);
        }
    }

    /** Stores the message's new state; the sync modules take a message once it is sent. */
    public void updateMessage(@NonNull InstantMessageData message) {
        // An AddImItem is queued on every update, whatever the message's state.
        storage().updateMessage(message);
        queueSyncTask(new AddImItem(message));
    }

    public void updateMessages(@NonNull List<InstantMessageData> messages) {
        // The batch form only stores; no sync task is queued.
        storage().updateMessages(messages);
    }

    /**
     * Deletes the messages locally and on the sync server.
     */
    public void removeBulkMessages(@NonNull List<InstantMessageData> messages) {
        // Queued before the local removal, with the same list.
        queueSyncTask(new RemoveImItems(messages));
        storage().removeMessagesNonBlocking(messages);
    }

    /** Marks every unread message of the conversation read, here and on the sync server. */
    public void markMessagesRead(long conversationId) {
        // An unknown id is logged; nothing is queued or changed.
        ImConversationData conversation = storage().getConversationById(conversationId);
        if (conversation == null) {
            Log.w(TAG, "markMessagesRead: no conversation " + conversationId);
            return;
        }
        queueSyncTask(new UpdateConAsSeen(conversation));
        storage().markMessagesRead(conversation);
    }

    public void markMessagesRead(@NonNull List<InstantMessageData> messages) {
        queueSyncTask(new UpdateImsAsSeen(messages));
        storage().markMessagesRead(messages);
    }

    @Nullable
    public InstantMessageData getMessageById(long messageId) {
        return storage().getMessageById(messageId);
    }

    @Nullable
    public InstantMessageData getMessageByExternalId(String externalId) {
        return storage().getMessageByExternalId(externalId);
    }

    @Nullable
    public InstantMessageData getLastMessageForConversation(long conversationId) {
        return storage().getLastMessageForConversation(conversationId);
    }

    /** The message handed to the last addMessage call, to tell a repeated delivery apart. */
    @Nullable
    public InstantMessageData getLastAddedMessage() {
        return mLastAddedMessage;
    }

    /**
     * A page of the conversation, newest first. Each page read also asks the sync modules for the
     * same page from the server, so older history arrives while scrolling.
     */
    public List<InstantMessageData> getNMessageWithOffsetForConversation(long conversationId, int offset, int numberOfMessages) {
        ImConversationData conversation = storage().getConversationById(conversationId);
        // The first page, offset 0, asks the server for nothing. For example, offset 40 and 20
        // messages queue FetchMoreMessages(conversation, 40, 20). An unknown conversation skips
        // the fetch, but the local read still runs.
        if (conversation != null && offset > 0) {
            queueSyncTask(new FetchMoreMessages(conversation, offset, numberOfMessages));
        }
        return storage().getNMessageWithOffsetForConversation(conversationId, offset, numberOfMessages);
    }

    public List<InstantMessageData> getAllMessagesForConversationWithStatus(long conversationId, int status) {
        return storage().getAllMessagesForConversationWithStatus(conversationId, status);
    }

    public List<InstantMessageData> getUnfinishedFileTransfers() {
        return storage().getUnfinishedFileTransfers();
    }

    /* Unread counts */

    public int getNumberOfUnreadMessagesForConversation(long conversationId) {
        return storage().getNumberOfUnreadMessagesForConversation(conversationId);
    }

    public List<InstantMessageData> getUnreadMessagesForConversation(long conversationId) {
        return storage().getUnreadMessagesForConversation(conversationId);
    }

    /** Unread messages of IM and SMS conversations, rooms left out. */
    public int getNumberOfOneToOneUnreadMessages() {
        int[] imInts = ImConversationData.isIMInts();
        int[] smsInts = ImConversationData.isSMSInts();
        // With imInts {a, b} and smsInts {c}, types becomes {a, b, c}: the IM codes first, then
        // the SMS codes from index imInts.length.
        int[] types = new int[imInts.length + smsInts.length];
        System.arraycopy(imInts, 0, types, 0, imInts.length);
        System.arraycopy(smsInts, 0, types, imInts.length, smsInts.length);
        return storage().getNumberOfMessages(InstantMessageData.getUnreadInts(), types, 0);
    }

    public Single<List<InstantMessageData>> getUnreadNotSwipedMessagesRx() {
        return storage().getUnreadMessagesNotSwiped();
    }

    public Single<UnreadMessages> getUnreadNotSwipedMessagesWithGroupChatSingle() {
        // The rooms' unread messages are read inside map, so they are fetched when the one-to-one
        // query emits, on the thread it emits on.
        return storage().getUnreadMessagesNotSwiped()
                .map(oneOnOne -> new UnreadMessages(oneOnOne, mChatRepo.getUnreadNotSwipedGroupChatMessages()));
    }

    /* Conversion of the old database */

    public void setupConvert(Context context, String owner) {
        storage().setupConvert(context, owner, this);
    }

    public void conversationsConverted() {
        storage().conversationsConverted();
    }

    public void messagesConverted() {
        storage().messagesConverted();
    }

    /* Streams */

    public Subject<ImConversationData> getObservableOnConversationAdded() {
        return mOnConversationAdded;
    }

    public Subject<List<ImConversationData>> getObservableOnListConversationsAdded() {
        return mOnListConversationsAdded;
    }

    public Subject<ImConversationData> getObservableOnConversationUpdated() {
        return mOnConversationUpdated;
    }

    public Subject<ImConversationData> getObservableOnConversationRemove() {
        return mOnConversationRemove;
    }

    public Subject<List<InstantMessageData>> getObservableOnListMessagesAdded() {
        return mOnListMessagesAdded;
    }

    public Subject<List<InstantMessageData>> getObservableOnListMessagesRemoved() {
        return mOnListMessagesRemoved;
    }

    public Subject<List<InstantMessageData>> getObservableOnListMessageUpdated() {
        return mOnListMessageUpdated;
    }

    public Subject<List<InstantMessageData>> getObservableOnMessagesRead() {
        return mOnMessagesRead;
    }

    public Subject<Object> getObservableOnDataChanged() {
        return mOnDataChanged;
    }

    /** Emits the unread messages after every change that can move the unread count. */
    public Subject<List<InstantMessageData>> getObservableOnCounterChanged() {
        return mOnCounterChanged;
    }

    /**
     * ImLocalStorage calls this directly when it stores a conversation, so it is the one path that
     * publishes an added conversation.
     */
    public void fireOnConversationAdded(ImConversationData conversation) {
        mOnConversationAdded.onNext(conversation);
        // Messages queued by addMessage(message, buddyKey) for this conversation are stored now.
        flushWaitingMessages(conversation);
    }

    private void fireCounterChanged() {
        // The unread query is subscribed on the io scheduler. Each result goes to the counter
        // stream, and a failure is only logged, so the stream stays open.
        storage().getUnreadMessages()
                .subscribeOn(Schedulers.io())
                .subscribe(mOnCounterChanged::onNext, throwable -> Log.e(TAG, "unread count", throwable));
    }

    /* IImLocalStorageObserver */

    @Override
    public void localConversationAdded(ImConversationData imConversationData) {
        // Published by fireOnConversationAdded, which ImLocalStorage calls as well.
    }

    @Override
    public void localConversationUpdated(ImConversationData imConversationData) {
        // Updates and removals of conversations can change unread totals, so both refresh the
        // counter after publishing.
        mOnConversationUpdated.onNext(imConversationData);
        fireCounterChanged();
    }

    @Override
    public void localConversationRemoved(ImConversationData imConversationData) {
        mOnConversationRemove.onNext(imConversationData);
        fireCounterChanged();
    }

    @Override
    public void localDataChanged(Object data) {
        // Passed on unchanged; onOwnerChanged emits on the same stream.
        mOnDataChanged.onNext(data);
    }

    @Override
    public void localMessagesUpdated(List<InstantMessageData> instantMessageData) {
        // Message updates are published but do not refresh the counter; read changes arrive
        // through localMessagesRead.
        mOnListMessageUpdated.onNext(instantMessageData);
    }

    @Override
    public void localListMessagesRemoved(List<InstantMessageData> instantMessageData) {
        mOnListMessagesRemoved.onNext(instantMessageData);
        fireCounterChanged();
    }

    @Override
    public void localConversationListAdded(ArrayList<ImConversationData> imConversationDataList) {
        mOnListConversationsAdded.onNext(imConversationDataList);
    }

    @Override
    public void localMessageAdded(Long conversationId, InstantMessageData instantMessageData) {
        // The list form below carries the same message.
    }

    @Override
    public void localListMessagesAdded(List<InstantMessageData> instantMessageData) {
        // The added list is published as the store delivered it, then the counter refreshes.
        mOnListMessagesAdded.onNext(instantMessageData);
        fireCounterChanged();
    }

    @Override
    public void localMessageUpdated(InstantMessageData instantMessageData) {
        // A single update is wrapped in a one-element list, so subscribers handle one shape for
        // both update callbacks.
        mOnListMessageUpdated.onNext(Collections.singletonList(instantMessageData));
    }

    @Override
    public void localMessageRemoved(InstantMessageData instantMessageData) {
        mOnListMessagesRemoved.onNext(Collections.singletonList(instantMessageData));
        fireCounterChanged();
    }

    @Override
    public void localMessagesRead(List<InstantMessageData> instantMessageData) {
        // Read messages lower the unread count, so the counter refreshes after publishing.
        mOnMessagesRead.onNext(instantMessageData);
        fireCounterChanged();
    }
}
