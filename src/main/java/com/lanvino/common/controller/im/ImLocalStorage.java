/*
 * Wraps a per-account IM database of conversations, messages and metadata behind add, update,
 * remove, mark-read and query operations, and reports successful changes to observers held in one
 * static delegate shared by every instance. Most writes run the DAO call in an RxJava Single on
 * the io scheduler; the success callback then sets generated ids, adjusts the owning
 * conversation's modification time and fires a specific event, a list-shaped event and a generic
 * data-changed event, in that order. Blocking variants and the query methods call the DAOs
 * directly on the caller's thread. Construction opens the database for the given SIP address and
 * may start a one-time conversion, which conversationsConverted and messagesConverted mark as
 * done.
 */
package com.lanvino.common.controller.im;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.storiodb.ImDatabase;
import com.lanvino.common.controller.im.storiodb.convert.ImDbConverter;
import com.lanvino.common.controller.im.storiodb.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.ImMetaData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.im.storiodb.sync.ImSyncDao;
import com.lanvino.common.controller.migrate.MigrateCtrl;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.javashims.JavaConsumer;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ImLocalStorage {
	private final static String TAG = "ImLocalStorage";
	/**
	 * Static, so observers registered through any instance hear changes made by every instance;
	 * registration goes through attachWeakObserver.
	 */
	private static SyncObservableDelegate<IImLocalStorageObserver> observers = new SyncObservableDelegate<>();
    private final ImDatabase mDatabase;
	private final ImData mImData;
	private final Settings mSettings;

    ImLocalStorage(Context context, String sipAor,
				   ImData imData,
				   MigrateCtrl migrateCtrl,
				   Settings settings) {
		Log.d(TAG, "owner: " + sipAor);

		mImData = imData;
		// Must be assigned before convertDB runs, because the conversion check reads metadata
		// through mDatabase.
		mDatabase = ImDatabase.Companion.get(context, sipAor);
        mSettings = settings;
		convertDB(context, sipAor, mImData, migrateCtrl);
	}

	public void attachObserver(IImLocalStorageObserver observer) {
		observers.attachWeakObserver(observer);
	}

	public void detachObserver(IImLocalStorageObserver observer) {
		observers.detachObserver(observer);
	}

	private void notifyObserver(INotificationAction<IImLocalStorageObserver> action) {
		observers.notifyObservers(action);
	}

	private void convertDB(Context context, String sipAor, ImData imData, MigrateCtrl migrateCtrl) {
		// Conversion is skipped when a migration import is eligible or when both marker rows
		// exist. If only one marker exists, for example conversations converted but messages not,
		// setupConvert runs again.
		if (migrateCtrl.isImportEligible() || (areConversationsConverted() && areMessagesConverted()))
			return;
		setupConvert(context, sipAor, imData);
	}

	void setupConvert(Context context, String sipAor, ImData imData) {
		new ImDbConverter(context, sipAor).setupConvert(imData);
	}

	boolean areConversationsConverted() {
		// A marker row written by conversationsConverted; its mere presence, not its content,
		// counts as done.
		return mDatabase.getImMetaDao().getMetaData("conversations", "conversations converted") != null;
	}

	boolean areMessagesConverted() {
		return mDatabase.getImMetaDao().getMetaData("messages", "messages converted") != null;
	}

	public ImSyncDao getSyncDao() {
		return mDatabase.getSyncDao();
	}

	private boolean isSyncOn() {
		return mSettings.getBool(ESetting.FeatureRemoteSync);
	}

	/**
	 * Only ever moves modTime forward. With a stored modTime of 1000, a message time of 900
	 * changes nothing, while 1200 sets 1200 and persists it through the asynchronous
	 * updateConversation.
	 */
	private void updateConversationModTime(long lastModTime, long conversationId) {
		ImConversationData conversation = getConversationById(conversationId);
		if (conversation != null) {
			if (conversation.getModTime() < lastModTime) {
				conversation.setModTime(lastModTime);
				updateConversation(conversation);
			}
		}
	}

	/**
	 * Runs only when the removed item's modTime is at or past the conversation's, meaning it may
	 * have been the newest. Example: conversation 1500, removed message 1500, last remaining
	 * message 1200 gives 1200. If no message remains, modTime is left as it was.
	 */
	private void updateConversationModTimeForRemovedMessage(long lastModTime, long conversationId) {
		ImConversationData conversation = getConversationById(conversationId);
		if (conversation != null) {
			if (conversation.getModTime() >= lastModTime) {
				InstantMessageData lastMessage = getLastMessageForConversation(conversationId);
				if (lastMessage != null) {
					conversation.setModTime(lastMessage.getModTime());
					updateConversation(conversation);
				}
			}
		}
	}

	public void addConversation(@NonNull final ImConversationData imConversationData) {
		// No subscribeOn here, so the insert and every notification run synchronously on the
		// calling thread; the returned id is dropped and errors are only logged.
		Single.fromCallable(() -> addConversationNew(imConversationData)).subscribe(insertedId -> {
        }, throwable -> Log.e(TAG, "", throwable));
	}

	public Long addConversationNew(@NonNull final ImConversationData imConversationData) {
		Long insertedId = mDatabase.getConversationDao().insert(imConversationData);
		// A negative id means nothing was inserted; in that case no events fire and the id is
		// still returned to the caller.
		if (insertedId >= 0L) {
			imConversationData.setId(insertedId);
			fireOnConversationAdded(imConversationData);

			ArrayList<ImConversationData> conversationDatas = new ArrayList<>();
			conversationDatas.add(imConversationData);
			fireOnConversationListAdded(conversationDatas);

			Map<Long, ImConversationData> conversationDataMap = new HashMap<>(); // why new map, and why just one item
			conversationDataMap.put(imConversationData.getId(), imConversationData);

			// ImData gets its own conversation-added notification, separate from this class's
			// observers.
			mImData.fireOnConversationAdded(imConversationData);

			fireOnDataChanged(imConversationData);
		}

		return insertedId;
	}

	public void addMessage(@NonNull final InstantMessageData imMessageData) {
		Log.d(TAG, "add to db: " + imMessageData.getExternalId() + ", conv: " + imMessageData.getConversationId() + " no callback method");

		// An empty consumer lets callers without a callback share the same insert path.
		addMessageInternalNonBlocking(imMessageData, success -> {
		});
	}

	public void addMessage(@NonNull final InstantMessageData imMessageData, final JavaConsumer<Long> success) {
		Log.d(TAG, "add to db: " + imMessageData.getExternalId() + ", conv: " + imMessageData.getConversationId() + " with callback method");
		addMessageInternalNonBlocking(imMessageData, success);
	}

	public void addMessageBlocking(@NonNull final InstantMessageData imMessageData, final JavaConsumer<Long> success) {
		Log.d(TAG, "add to db: " + imMessageData.getExternalId() + ", conv: " + imMessageData.getConversationId() + " with callback blocking method ");
		addMessageInternalBlocking(imMessageData, success);
	}

	private void addMessageInternalNonBlocking(@NonNull final InstantMessageData imMessageData, final JavaConsumer<Long> success) {
		Log.d(TAG, "addMessage internal");
		// Both the insert and the callback run on an io thread because there is no observeOn. The
		// success consumer is invoked only for a non-negative id, never on error.
		Single.fromCallable(() -> mDatabase.getMessageDao().insert(imMessageData)).subscribeOn(Schedulers.io()).subscribe(insertedId -> {
            Log.d(TAG, "insertedId: " + String.valueOf(insertedId));
            if (insertedId >= 0L) {
                imMessageData.setId(insertedId);
                fireOnMessageAdded(imMessageData.getId(), imMessageData);
                ArrayList<InstantMessageData> messages = new ArrayList<>();
                messages.add(imMessageData);
                fireOnListMessagesAdded(messages);

                // The conversation is advanced using the message's time, not its modTime.
                updateConversationModTime(imMessageData.getTime(), imMessageData.getConversationId());

                fireOnDataChanged(imMessageData);
                success.accept(insertedId);
            }
        }, throwable -> Log.e(TAG, "", throwable));
	}

	/**
	 * Same steps as the non-blocking variant, but on the caller's thread; DAO exceptions reach the
	 * caller instead of being logged.
	 */
	private void addMessageInternalBlocking(@NonNull final InstantMessageData imMessageData, final JavaConsumer<Long> success) {
		Log.d(TAG, "addMessage internal blocking");
		Long insertedId = mDatabase.getMessageDao().insert(imMessageData);
		Log.d(TAG, "insertedId: " + insertedId);
		if (insertedId >= 0L) {
			imMessageData.setId(insertedId);
			fireOnMessageAdded(imMessageData.getId(), imMessageData);
			ArrayList<InstantMessageData> messages = new ArrayList<>();
			messages.add(imMessageData);
			fireOnListMessagesAdded(messages);

			updateConversationModTime(imMessageData.getTime(), imMessageData.getConversationId());

			fireOnDataChanged(imMessageData);
			success.accept(insertedId);
		}
	}

	public void addMessages(@NonNull final List<InstantMessageData> messages) {
		Log.d(TAG, "addMessages: no callback");
		addMessagesInternal(messages, it -> {
		});
	}

	public void addMessages(@NonNull final List<InstantMessageData> messages, final JavaConsumer<List<Long>> cb) {
		Log.d(TAG, "addMessages: with callback");
		addMessagesInternal(messages, cb);
	}

	private void addMessagesInternal(@NonNull final List<InstantMessageData> messages, final JavaConsumer<List<Long>> cb) {
		Log.d(TAG, "addMessages: internal");
		// Filled inside the io callback and handed to the list-added and data-changed events.
		final List<InstantMessageData> addedData = new ArrayList<>();
		final Map<Long, InstantMessageData> map = new HashMap<>();

		Single.fromCallable(() -> mDatabase.getMessageDao().insert(messages))
				.subscribeOn(Schedulers.io())
				.subscribe(insertedMessageIds -> {
					Log.d(TAG, "onNext, size: " + messages.size());
					// An empty id list produces no events and no callback.
					if (insertedMessageIds.size() > 0) {
						if (!messages.isEmpty()) {
							// Ids are matched to messages by position. If the counts differ, no
							// ids are assigned and the list-added event carries an empty list, but
							// mod times are still updated and cb still receives the raw ids.
							if (insertedMessageIds.size() == messages.size()) {
								for (int i = 0; i < messages.size(); i++) {
									InstantMessageData message = messages.get(i);
									Long messageId = insertedMessageIds.get(i);
									map.put(messageId, message);
									message.setId(messageId);
									Log.d("FT_TEST", "file transfer msg ID: " + messageId);
									addedData.add(message);
								}
							} else {
								CrashInDebug.with(TAG, "Sizes differ:" + insertedMessageIds.size() + " vs " + messages.size());
							}
						}

						// get conversationIds from messages, update modTime on conversations
						if (!messages.isEmpty()) {
							// Collapses the batch to one message per conversation so each
							// conversation gets one modTime update instead of one per message.
							Collection<InstantMessageData> lastMessagePerConversation = findLastMessagePerConversation(messages);
							for (InstantMessageData lastMessage : lastMessagePerConversation) {
								updateConversationModTime(lastMessage.getTime(), lastMessage.getConversationId());
							}
						}
						fireOnListMessagesAdded(addedData);
						// Here the data-changed payload is a map from new id to message, not a
						// single entity or list.
						fireOnDataChanged(map);


						cb.accept(insertedMessageIds);
					}
				}, throwable -> Log.e(TAG, "", throwable));
	}

	public void updateConversation(@NonNull final ImConversationData imConversationData) {
		// The DAO update and the callback both run on an io thread.
		Single.fromCallable(() -> mDatabase.getConversationDao().update(imConversationData))
				.subscribeOn(Schedulers.io())
				.subscribe(affectedRows -> {
					if (affectedRows > 0) {
						fireOnConversationUpdated(imConversationData);
						if (imConversationData.isDeleted()) {
							// A conversation saved with its deleted flag set goes on to
							// removeConversation, which deletes its messages and then either
							// updates the flagged row again or deletes it, depending on the sync
							// setting.
							removeConversation(imConversationData);
						}
						fireOnDataChanged(imConversationData);
					} else {
						// For conversations, zero affected rows is reported through CrashInDebug;
						// updateMessage only logs that case.
						CrashInDebug.with(TAG, "No rows affected for " + imConversationData.getId());
					}
				}, throwable -> Log.e(TAG, "", throwable));
	}

	public void updateMessage(@NonNull final InstantMessageData imMessageData) {
		Log.d(TAG, "updateMessage: " + imMessageData.getExternalId() + ", conv: " + imMessageData.getConversationId() + ", isRead: " + imMessageData.isRead()
				+ ", revision: " + imMessageData.getSyncRev());

		Single.fromCallable(() -> mDatabase.getMessageDao().update(imMessageData))
				.subscribeOn(Schedulers.io())
				.subscribe(affectedRows -> {
					if (affectedRows > 0) {
						Log.d("FileTransfer", "Message Status:" + FileTransferExtensionsKt.getStatusDescription(imMessageData));
						fireOnMessageUpdated(imMessageData);
						List<InstantMessageData> messages = new ArrayList<>();
						messages.add(imMessageData);
						fireOnUpdateMessages(messages);
						fireOnDataChanged(imMessageData);
					} else {
						// Zero affected rows fires no events.
						Log.e(TAG, "No rows affected for " + imMessageData.getId());
					}
				}, throwable -> Log.e(TAG, "", throwable));
	}

	public void updateMessages(@NonNull final List<InstantMessageData> imMessageData) {
		Single.fromCallable(() -> mDatabase.getMessageDao().update(imMessageData))
				.subscribeOn(Schedulers.io())
				.subscribe(affectedRows -> {
					if (affectedRows > 0) {
						fireOnUpdateMessages(imMessageData);
						fireOnDataChanged(imMessageData);
					}
				}, throwable -> Log.e(TAG, "", throwable));
	}

	public void removeConversation(@NonNull final ImConversationData imConversationData) {
		Single.fromCallable(() -> {
			// Messages are deleted first, in the same callable, so they are gone before any
			// conversation event fires.
			mDatabase.getMessageDao().deleteMessagesForConversation(imConversationData.getId());
			// With remote sync on, the conversation row is kept with its deleted flag set instead
			// of being deleted; either way the affected row count decides whether events fire.
			if (isSyncOn()) {
				imConversationData.setDeleted(true);
				return mDatabase.getConversationDao().update(imConversationData);
			} else {
				return mDatabase.getConversationDao().delete(imConversationData);
			}

		})
				.subscribeOn(Schedulers.io())
				.subscribe(affectedRows -> {
					if (affectedRows > 0) {
						fireOnConversationRemove(imConversationData);
						fireOnDataChanged(imConversationData);
					} else {
						CrashInDebug.with(TAG, "Affected rows: " + affectedRows + " id: " + imConversationData.getId());
					}
				}, throwable -> Log.e(TAG, "", throwable));
	}

	/**
	 * Synchronous hard delete of the conversation row only; it neither deletes messages nor fires
	 * a data-changed event.
	 */
	public int physicalRemoveConversation(@NonNull final ImConversationData imConversationData) {
		int affectedRows = mDatabase.getConversationDao().delete(imConversationData);

		if (affectedRows != 0) {
			fireOnConversationRemove(imConversationData);
		}

		return affectedRows;
	}

	public int physicalRemoveConversationByRemoteKey(@NonNull final String convKey, @NotNull final int convType) {
		// Looks the row up first so it can be deleted by entity; a missing row returns 0 without
		// touching the database.
		ImConversationData convData = mDatabase.getConversationDao().getConversationByRemoteKeyAndType(convKey, convType);

		if (convData == null) {
			CrashInDebug.with(TAG, "Trying to delete non existent conversation with remote key: " + convKey + " and type: " + convType);
			return 0;
		}

		int rowsDeleted = mDatabase.getConversationDao().delete(convData);

		if (rowsDeleted > 0) {
			fireOnConversationRemove(convData);
			fireOnDataChanged(convData);
		} else {
			CrashInDebug.with(TAG, "Affected rows: " + rowsDeleted + " id: " + convData.getId());
		}

		return rowsDeleted;
	}

	public void removeMessage(@NonNull final InstantMessageData imMessageData) {
		Log.d(TAG, "removeMessage: " + imMessageData.getExternalId() + ", conv: " + imMessageData.getConversationId());

		Single.fromCallable(() -> mDatabase.getMessageDao().delete(imMessageData))
				.subscribeOn(Schedulers.io())
				.subscribe(affectedRows -> {
					if (affectedRows > 0) {
						// Uses the removed message's modTime to decide whether the conversation's
						// modTime must fall back to the last remaining message.
						updateConversationModTimeForRemovedMessage(imMessageData.getModTime(), imMessageData.getConversationId());
						fireOnMessageRemoved(imMessageData);

						final ArrayList<InstantMessageData> messageDatas = new ArrayList<>();
						messageDatas.add(imMessageData);
						fireOnListMessagesRemoved(messageDatas);
						fireOnDataChanged(imMessageData);
					} else {
						CrashInDebug.with(TAG, "No rows affected for " + imMessageData.getId());
					}
				}, throwable -> Log.e(TAG, "", throwable));
	}

	public void removeMessagesBlocking(@NonNull final List<InstantMessageData> imMessageDatas) {
		// Runs on the caller's thread. The list-removed and data-changed events fire even when no
		// row was deleted.
		int affectedRows = mDatabase.getMessageDao().delete(imMessageDatas);
		if (affectedRows > 0) {
			updateConversationModTime(imMessageDatas);
		}
		fireOnListMessagesRemoved(imMessageDatas);
		fireOnDataChanged(imMessageDatas);

	}

	public void removeMessagesNonBlocking(@NonNull final List<InstantMessageData> imMessageDatas) {
		Single.fromCallable(() -> mDatabase.getMessageDao().delete(imMessageDatas))
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe(affectedRows -> {
					if (affectedRows > 0) {
						updateConversationModTime(imMessageDatas);
					}
					fireOnListMessagesRemoved(imMessageDatas);
					fireOnDataChanged(imMessageDatas);
				}, throwable -> Log.e(TAG, "Error: Remove messages non blocking", throwable));
	}

	public void markMessagesAsDeleted(@NotNull final List<InstantMessageData> messages) {
		Single.fromCallable(() -> {
			// Soft delete: the caller's objects are flagged in place before the update, and the
			// same removal events as a hard delete are fired.
			for (InstantMessageData message : messages) {
				message.setDeleted(true);
			}
			return mDatabase.getMessageDao().update(messages);
		})
				.subscribeOn(Schedulers.io())
				.observeOn(Schedulers.io())
				.subscribe(affectedRows -> {
					if (affectedRows > 0) {
						updateConversationModTime(messages);
					}
					fireOnListMessagesRemoved(messages);
					fireOnDataChanged(messages);
				}, throwable -> Log.e(TAG, "Error: Mark messages as deleted", throwable));
	}

	/**
	 * Picks the message with the greatest time; ties go to the later one because of the
	 * less-or-equal test. Times 5, 9, 9 pick the third. An empty list does nothing.
	 */
	private void updateConversationModTime(@NotNull List<InstantMessageData> messages) {
		InstantMessageData last = null;
		for (InstantMessageData message : messages) {
			if (last == null || last.getTime() <= message.getTime()) {
				last = message;
			}
		}
		if (last != null) {
			// Passes the chosen message's modTime, not its time, into the removal check.
			updateConversationModTimeForRemovedMessage(last.getModTime(), last.getConversationId());
		}
	}

	public void markMessagesRead(@NonNull final List<InstantMessageData> imMessageData) {
		Log.d(TAG, "markMessagesRead " + imMessageData.size() + " without callback");
		markMessagesReadInternal(imMessageData, it -> {
		});
	}

	public void markMessagesRead(@NonNull final List<InstantMessageData> imMessageData,
								 JavaConsumer<List<Long>> consumer) {
		Log.d(TAG, "markMessagesRead " + imMessageData.size() + " with callback");
		markMessagesReadInternal(imMessageData, consumer);
	}

	private void markMessagesReadInternal(@NonNull final List<InstantMessageData> imMessageData, JavaConsumer<List<Long>> consumer) {
		Log.d(TAG, "markMessagesRead internal " + imMessageData.size());
		// The consumer receives the ids of every message passed in, not only the rows that
		// changed, and only when at least one row was affected.
		Single.fromCallable(() -> mDatabase.getMessageDao().update(imMessageData))
				.subscribeOn(Schedulers.io())
				.subscribe(affectedRows -> {
					if (affectedRows > 0) {
						fireOnMessagesRead(imMessageData);
						fireOnDataChanged(imMessageData);
						ArrayList<Long> updatedMessageIds = new ArrayList<>();
						for (InstantMessageData data : imMessageData) {
							updatedMessageIds.add(data.getId());
						}
						consumer.accept(updatedMessageIds);
					}
				}, throwable -> Log.e(TAG, "", throwable));
	}

	public void markMessagesRead(ImConversationData conversationData) {
		Log.d(TAG, "markMessagesRead : without callback ");
		markMessagesReadInternal(conversationData, it -> {
		});
	}

	public void markMessagesRead(ImConversationData conversationData, JavaConsumer<List<Long>> consumer) {
		Log.d(TAG, "markMessagesRead : with callback ");
		markMessagesReadInternal(conversationData, consumer);
	}

	private void markMessagesReadInternal(ImConversationData conversationData, JavaConsumer<List<Long>> consumer) {
		Log.d(TAG, "markMessagesRead internal");
		// Synchronous query on the caller's thread; with no unread messages the consumer gets an
		// empty list at once and nothing is written.
		List<InstantMessageData> allUnreadImDatas = getUnreadMessagesForConversation(conversationData.getId());

		if (allUnreadImDatas.isEmpty()) {
			consumer.accept(new ArrayList<>());
			return;
		}

        List<InstantMessageData> messages = new ArrayList<>();
		List<InstantMessageData> updatedMessages = new ArrayList<>();

		// messages with status 10 or 12 are switched to status 11, all others are marked read
		for (InstantMessageData data : allUnreadImDatas) {
			boolean isReceivingFrame = data.getStatus() == 10 ||
					data.getStatus() == 12;
			if (isReceivingFrame) {
				// The new status is only set in memory here; the database change comes from the
				// bulk call below.
				data.setStatus(11);
				updatedMessages.add(data);
			} else {
				// Other messages are marked read in memory and then written through the
				// asynchronous list path, which fires its own read and data-changed events.
				FileTransferExtensionsKt.markRead(data);
                messages.add(data);
			}
		}

		// Uses the overload without a callback, so the consumer below never learns about these
		// ids.
		markMessagesRead(messages);

		// A second, independent write on an io thread that changes the status values in the
		// conversation directly in the database; it and the write above can finish in either
		// order.
		Completable.fromRunnable(() -> mDatabase.getMessageDao().markMessagesInConversationRead(
				conversationData.getId(),
				10,
				12,
				11))
				.subscribeOn(Schedulers.io())
				.subscribe(() -> {
					fireOnConversationUpdated(conversationData);
					fireOnMessagesRead(updatedMessages);
					fireOnDataChanged(updatedMessages);
					// The consumer gets ids only of the status-switched messages; with none, it
					// receives an empty list.
					if ( updatedMessages.isEmpty()) {
						consumer.accept( new ArrayList<>());
					} else {
						ArrayList<Long> updatedMessageIds = new ArrayList<>();
						for (InstantMessageData data : updatedMessages) {
							updatedMessageIds.add(data.getId());
						}
						consumer.accept(updatedMessageIds);
					}
				}, throwable -> Log.e(TAG, "", throwable));
	}

	public List<InstantMessageData> getAllMessagesForConversation(long conversationId, boolean isSync) {
		// The flag chooses between two DAO queries; the fixed zeros are passed through as query
		// arguments.
		if (isSync) {
			return mDatabase.getMessageDao().getAllMessagesForConversationIsSync(conversationId, 0, 0);
		} else {
			return mDatabase.getMessageDao().getAllMessagesForConversationIsNotSync(conversationId, 0);
		}
	}

	public List<InstantMessageData> getAllMessagesForConversationWithStatus(long conversationId, int status) {
		return mDatabase.getMessageDao().getAllMessagesForConversationWithStatus(conversationId, status);
	}

	public List<String> getAllGetAllConversationsWithMessageStatusAndType(int status, int chatType) {
		return mDatabase.getMessageDao().getAllGetAllConversationsWithMessageStatusAndType(status, chatType);
	}

	public ImConversationData getConversationById(long id) {
		return mDatabase.getConversationDao().getById(id);
	}

	public List<ImConversationData> getAllCovnersations() {
		return mDatabase.getConversationDao().getAll();
	}

	public ImConversationData getConversationByParticipants(String participants) {
		return mDatabase.getConversationDao().getConversationByParticipants(participants);
	}

	public List<ImConversationData> getConversationByAccount(String localIdentity) {
		return mDatabase.getConversationDao().getConversationsByAccount(localIdentity);
	}

	public ImConversationData getConversationByRemoteKeyAndType(String convKey, int chatType) {
		return mDatabase.getConversationDao().getConversationByRemoteKeyAndType(convKey, chatType);
	}

	public InstantMessageData getMessageByExternalId(String msgId) {
		return mDatabase.getMessageDao().getMessageByExternalId(msgId);
	}

	public InstantMessageData getMessageByServerId(Long serverId) {
		return mDatabase.getMessageDao().getMessageByServerId(serverId);
	}

	public InstantMessageData getMessageById(long messageId) {
		return mDatabase.getMessageDao().getById(messageId);
	}

	public InstantMessageData getLastMessageForConversation(long conversationId) {
		return mDatabase.getMessageDao().getLastMessageForConversation(conversationId, 0, 20);
	}

    public InstantMessageData getLastMessageForConversationDeleteFlagExcluded(long conversationId) {
        return mDatabase.getMessageDao().getLastMessageForConversation2(conversationId, 20);
    }

	public List<InstantMessageData> getNMessageWithOffsetForConversation(long conversationId, int offset, int numberOfMessages) {
		return mDatabase.getMessageDao().getNMessageWithOffsetForConversation(conversationId, 0, offset, numberOfMessages);
	}

    public int getNumberOfUnreadMessagesForConversation(long conversationId) {
		// Unread means a status in InstantMessageData.getUnreadInts().
		return mDatabase.getMessageDao().getNumberOfUnreadMessagesForConversation(conversationId, InstantMessageData.getUnreadInts(), 0);
	}

	public int getNumberOfMessages(int[] statuses, int[]types, int smsImlasswiped) {
		// The DAO takes types before statuses, so the arguments are reordered here.
		return mDatabase.getMessageDao().getNumberOfMessages(types, statuses, smsImlasswiped);
	}

	Single<List<InstantMessageData>> getUnreadMessages() {
		int[] unreadInts = InstantMessageData.getUnreadInts();
		return mDatabase.getMessageDao().getUnreadMessages(unreadInts,0);
	}

	Single<List<InstantMessageData>> getUnreadMessagesNotSwiped() {
		int[] unreadInts = InstantMessageData.getUnreadInts();
		return mDatabase.getMessageDao().getUnreadMessagesNotSwiped(unreadInts,0, 0);
	}

    Single<List<InstantMessageData>> getUnreadIMsNotSwiped() {
    	int[] imInts = ImConversationData.isIMInts();
		int[] unreadInts = InstantMessageData.getUnreadInts();
		return mDatabase.getMessageDao().getUnreadIMsNotSwiped(imInts, unreadInts, 0);
	}

	Single<List<InstantMessageData>> getUnreadSMSsNotSwiped() {
		int[] smsInts = ImConversationData.isSMSInts();
		int[] unreadInts = InstantMessageData.getUnreadInts();
		// SMS conversations reuse the IM DAO query, differing only in the type ids passed.
		return mDatabase.getMessageDao().getUnreadIMsNotSwiped(smsInts, unreadInts, 0);
	}

	public List<InstantMessageData> getUnreadMessagesForConversation(long conversationDataId) {
		return mDatabase.getMessageDao().getUnreadMessagesForConversation(conversationDataId,InstantMessageData.getUnreadInts(), 0);
	}

	List<ImConversationData> getAllImConversationsByModTime() {
		return getAllImConversationsByModTime(0);
	}

	List<ImConversationData> getAllImConversationsByModTime(int deleted) {
		// IM conversations are those whose chat type id is SIP or XMPP.
		return mDatabase.getConversationDao().getAllImConversationsByModTime(ChatType.SIP.getTypeId(), ChatType.XMPP.getTypeId());
	}

	List<ImConversationData> getAllSmsConversationsByModTime() {
		// SMS conversations are those whose chat type id is SMS or SMS_API.
		return mDatabase.getConversationDao().getAllSmsConversationsByModTime(ChatType.SMS.getTypeId(), ChatType.SMS_API.getTypeId());
	}

	private Collection<InstantMessageData> findLastMessagePerConversation(List<InstantMessageData> messages) {
		// Keyed by conversation id; a later message with an equal time replaces the earlier one.
		// Conversation 1 with times 3 and 7 plus conversation 2 with time 5 yields the messages at
		// 7 and 5.
		Map<Long, InstantMessageData> res = new HashMap<>();

		for (InstantMessageData message : messages) {
			if (!res.containsKey(message.getConversationId())
					|| res.get(message.getConversationId()).getTime() <= message.getTime()) {
				res.put(message.getConversationId(), message);
			}
		}

		return res.values();
	}

	void conversationsConverted() {
		final ImMetaData metaData = new ImMetaData("conversations", "conversations converted");
		// Fire-and-forget insert on an io thread; a failure is only logged, so the marker stays
		// absent and the next construction runs the conversion again.
		Completable.fromRunnable(() -> mDatabase.getImMetaDao().insert(metaData)).subscribeOn(Schedulers.io()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "", e);
            }
        });

	}

	void messagesConverted() {
		final ImMetaData metaData = new ImMetaData("messages", "messages converted");
		// Same pattern as conversationsConverted, but it writes the marker that
		// areMessagesConverted looks for.
		Completable.fromRunnable(() -> mDatabase.getImMetaDao().insert(metaData)).subscribeOn(Schedulers.io()).subscribe(new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "", e);
            }
        });
	}

	/* Observer's management functions */
	void fireOnConversationAdded(final ImConversationData imConversationData) {
		// Each fire method wraps one observer callback and hands it to the shared static delegate.
		notifyObserver(observer -> observer.localConversationAdded(imConversationData));
	}

	private void fireOnConversationListAdded(final ArrayList<ImConversationData> imConversationDatas) {
		notifyObserver(observer -> observer.localConversationListAdded(imConversationDatas));
	}

	void fireOnMessageAdded(final Long msgId, final InstantMessageData imMessageData) {
		notifyObserver(observer -> observer.localMessageAdded(msgId, imMessageData));
	}

	void fireOnListMessagesAdded(final List<InstantMessageData> imMessageDatas) {
		notifyObserver(observer -> observer.localListMessagesAdded(imMessageDatas));
	}

	void fireOnConversationRemove(final ImConversationData imConversationData) {
		notifyObserver(observer -> observer.localConversationRemoved(imConversationData));
	}

	void fireOnMessageRemoved(final InstantMessageData imMessageData) {
		notifyObserver(observer -> observer.localMessageRemoved(imMessageData));
	}

	void fireOnListMessagesRemoved(final List<InstantMessageData> imConversationDatas) {
		notifyObserver(observer -> observer.localListMessagesRemoved(imConversationDatas));
	}

	void fireOnConversationUpdated(final ImConversationData imConversationData) {
		notifyObserver(observer -> observer.localConversationUpdated(imConversationData));
	}

	void fireOnMessageUpdated(final InstantMessageData imMessageData) {
		notifyObserver(observer -> observer.localMessageUpdated(imMessageData));
	}

	void fireOnUpdateMessages(final List<InstantMessageData> imMessageDatas) {
		notifyObserver(observer -> observer.localMessagesUpdated(imMessageDatas));
	}

	void fireOnMessagesRead(final List<InstantMessageData> allConversationUnreadMessages) {
		notifyObserver(observer -> observer.localMessagesRead(allConversationUnreadMessages));
	}

	private void fireOnDataChanged(final Object localData) {
		// The payload may be a single conversation or message, a list or an id-to-message map,
		// depending on the caller, so observers must handle each shape.
		notifyObserver(observer -> observer.localDataChanged(localData));
	}

	public List<InstantMessageData> getUnfinishedFileTransfers() {
		// Unfinished transfers are the messages whose status is in the set from
		// InstantMessageData.getUnfinishedFTInts().
		final int[] statuses = InstantMessageData.getUnfinishedFTInts();
		return mDatabase.getMessageDao().getUnfinishedFileTransfers(statuses);
	}

	@NotNull
	public Flowable<Integer> getUnreadSmsThreadCountFlowable() {
		final int[] statuses = InstantMessageData.getUnreadInts();
		final int[] imSmsTypes = ImConversationData.isSMSInts();
		// Counts threads of SMS type with unread messages; the Flowable comes straight from the
		// DAO, which decides when it emits.
		return mDatabase.getMessageDao().getFlowableThreadCountBy(imSmsTypes, statuses);
	}

	@NotNull
	public Flowable<Integer> getUnreadImThreadCountFlowable() {
		final int[] statuses = InstantMessageData.getUnreadInts();
		final int[] imSmsTypes = ImConversationData.isIMInts();
		// Same as the SMS count but with the IM type ids.
		return mDatabase.getMessageDao().getFlowableThreadCountBy(imSmsTypes, statuses);
	}
}
