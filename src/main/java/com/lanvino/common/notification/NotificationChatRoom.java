package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.chatroom.LoggedInUserMentionDetector;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomNotificationLevel;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.roomdb.entities.MessageReadState;
import com.lanvino.common.controller.im.util.ImHelper;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.OwnPresenceRepository;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.branding.BrandColors;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.EmoticonUtils;
import com.lanvino.common.util.Log;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Builds chat room notifications. From N on, it posts one per room grouped under summary id -4.
 * Below N, it posts one combined notification with the ChatRoom type ordinal as id.
 */
public class NotificationChatRoom {
    private static final String TAG = "NotificationsChatRoom";
    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final ImData mImData;
    private final OwnPresenceManager mOwnPresenceManager;
    private final OwnPresenceRepository mOwnPresenceRepository;
    private final ChatApi mChatApi;
    private final BrandColors mBrandColors;
    private final Settings mSettings;
    private final ISettingsObserver mSettingsObserver;
    private final ISettingsOwnerObserver mSettingsOwnerObserver;
    private final CompositeDisposable mCompositeDisposable;
    /**
     * Conversation id to the entries last notified for it. It is replaced whole on each refresh
     * and compared against the next one.
     */
    private ConcurrentHashMap<Long, List<MessageNotificationData>> mCurrentChatRoomNotificationMap = new ConcurrentHashMap<>();
    private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    /**
     * Notification id to the message ids shown in it. Dismissal reads this to mark those messages
     * as swiped.
     */
    private Map<Integer, ArrayList<Long>> mCurrentMessageIdsNotificationMap = new ConcurrentHashMap<>();
    private static final String NOTIFICATION_MARK_AS_READ_EXTRA = "NOTIFICATION_MARK_AS_READ_EXTRA";
    private static final String NOTIFICATION_KEY_TEXT_REPLY = "notification_key_text_reply";

    NotificationChatRoom(Context appContext, NotificationManagerCompat notificationManager,
                         OwnPresenceManager ownPresenceManager, OwnPresenceRepository ownPresenceRepository,
                         ChatApi chatApi, ImData imData, BrandColors brandColors) {
        mAppContext = appContext;
        mNotificationManager = notificationManager;
        mImData = imData;
        mOwnPresenceManager = ownPresenceManager;
        mOwnPresenceRepository = ownPresenceRepository;
        mChatApi = chatApi;
        mBrandColors = brandColors;
        mSettings = Settings.get(mAppContext);

        mCompositeDisposable = new CompositeDisposable();
        // Subscribes before the channel exists. Any refresh posts to
        // "chat_room_channel_id_updated" or the silent channel.
        listenImDataObservables();

        // A channel's sound, vibration and importance can't be changed by the app after creation.
        // These settings only apply through a channel id that doesn't exist yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.deleteNotificationChannel("chat_room_channel_id");
            mNotificationManager.deleteNotificationChannel("chat_room_summary_channel_id");
            String channelName = mAppContext.getString(R.string.tNotificationChannelSummaryChatRoomTitle);
            NotificationChannel mSummaryChannel = new NotificationChannel("chat_room_channel_id_updated",
                    channelName, NotificationManager.IMPORTANCE_HIGH);

            mSummaryChannel.enableVibration(true);
            mSummaryChannel.enableLights(true);
            Uri soundUri = Uri.parse("android.resource://" +
                    appContext.getPackageName() + "/raw/im_sound");
            mSummaryChannel.setSound(soundUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build());
            mSummaryChannel.setGroup("MESSAGING_GROUP_ID");
            mNotificationManager.createNotificationChannel(mSummaryChannel);
        }

        mSettingsObserver = new ISettingsObserver() {
            @Override
            public void onSettingsChanged(Set<ESetting> changed) {
                // Switching IM presence off removes every chat room notification and forgets the
                // message ids shown in them.
                if (changed.contains(ESetting.ImPresence) && !mSettings.getBool(ESetting.ImPresence)) {
                    NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.ChatRoom, mNotificationManager);
                    mCurrentMessageIdsNotificationMap.clear();
                    mCurrentChatRoomNotificationMap.clear();
                }

                if (changed.contains(ESetting.NotificationsIMEnabled)) {
                    if (mSettings.getBool(ESetting.NotificationsIMEnabled)) {
                        updateUnreadMessagesNotification(false);
                    } else {
                        // Cancels every chat room notification and forgets the rooms.
                        cancelNotifications();
                        mCurrentChatRoomNotificationMap.clear();
                    }
                }
            }
        };
        mSettingsOwnerObserver = new ISettingsOwnerObserver() {
            @Override
            public void onOwnerChanged() {
                // A new settings owner starts from nothing: notifications cancelled, subscriptions
                // rebuilt, then a refresh with sound.
                NotificationHelper.cancelNotifications(mNotificationManager);

                listenImDataObservables();
                setupNotification();
            }
        };

        // The observers are kept in fields so destroy() detaches the same instances.
        mSettings.attachWeakObserver(mSettingsObserver, EnumSet.of(
                ESetting.NotificationsEnabled,
                ESetting.ImPresence,
                ESetting.Sms,
                ESetting.NotificationsIMEnabled,
                ESetting.NotificationsSMSEnabled

        ));

        mSettings.attachWeakOwnerObserver(mSettingsOwnerObserver);

    }

    void setupNotification() {
        if (mImData != null) {
            updateUnreadMessagesNotification(true);
        }
    }

    /**
     * Once disposed, anything later added to the composite is disposed at once, so actions handled
     * after this never run.
     */
    void destroy() {
        mSettings.detachOwnerObserver(mSettingsOwnerObserver);
        mSettings.detachObserver(mSettingsObserver);
        mCompositeDisposable.dispose();
    }

    void handleAction(Intent intent) {
        if (intent == null || intent.getAction() == null){
            return;
        }

        String action = intent.getAction();
        switch (action) {
            case "NOTIFICATION_REPLY_ACTION_CHATROOM":
                Bundle replyInputBundle = RemoteInput.getResultsFromIntent(intent);
                final CharSequence reply = replyInputBundle != null
                        ? replyInputBundle.getCharSequence(NOTIFICATION_KEY_TEXT_REPLY) : null;
                // Replies longer than 1000 UTF-16 units are rejected with a toast. The system
                // dialogs are closed and the room is forgotten so its notification is re-posted
                // without sound.
                if (reply != null && reply.length() > 1000) {
                    Toast.makeText(mAppContext, R.string.tMaxMeassage, Toast.LENGTH_LONG).show();
                    Intent notificationIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    mAppContext.sendBroadcast(notificationIntent);
                    mCurrentChatRoomNotificationMap.remove(intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", 0));
                    updateUnreadMessagesNotification(false);
                    break;
                }

                // A missing session key reads as 0, and the reply is then dropped along with null
                // or empty text.
                final long sessionKey = intent.getLongExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", 0);
                int notificationId = intent.getIntExtra(NOTIFICATION_ID, 0);

                if (!TextUtils.isEmpty(reply) && sessionKey > 0) {
                    // In RxJava 2 a null chat room becomes an error here, so nothing is sent and
                    // the error is only logged.
                    mCompositeDisposable.add(Single
                            .fromCallable(() -> mImData.getChatRepo().getChatRoom(sessionKey))
                            .subscribeOn(Schedulers.io())
                            .observeOn(Schedulers.io())
                            .subscribe(chatRoom -> {
                                        mChatApi.sendMessage(chatRoom, reply.toString());
                                        // 0 means the intent carried no notification id, so there
                                        // is nothing to cancel.
                                        if (notificationId != 0) {
                                            NotificationHelper.cancelNotification(notificationId, mNotificationManager);
                                        }
                                        mImData.getChatRepo().markReadChatRoom(sessionKey);
                                    },
                                    throwable -> Log.e(TAG, "Throwable ", throwable)
                            ));
                }
                break;
            case "NOTIFICATION_MARK_AS_READ_CHATROOM":
                // A missing extra reads as conversation id 0.
                final long conversationId = intent.getLongExtra(NOTIFICATION_MARK_AS_READ_EXTRA, 0);
                mCompositeDisposable.add(Single.fromCallable(() -> {
                            mImData.getChatRepo().markReadChatRoom(conversationId);
                            return true;
                        }).subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.io())
                                .subscribe((Boolean res) -> {
                                    // The notification is cancelled and its ids forgotten only
                                    // after the read state was stored without error.
                                    int id = intent.getIntExtra(NOTIFICATION_ID, 0);
                                    NotificationHelper.cancelNotifications(id, NotificationParams.ENotificationType.ChatRoom, mNotificationManager);
                                    mCurrentMessageIdsNotificationMap.remove(id);
                                }, throwable -> {
                                    Log.e(TAG, "Throwable ", throwable);
                                })
                );
                break;
            case "NOTIFICATION_DISMISSED_CHAT_ROOM":
                // A dismissal without extras is ignored.
                if (intent.getExtras() == null) {
                    return;
                }
                int dismissedId = intent.getExtras().getInt("notification_dismissed_id");
                // Runs on the IM executor because each lookup blocks on blockingGet().
                BriaGraph.INSTANCE.getImExecutorService().execute(() -> {
                    ArrayList<Long> listToModify = mCurrentMessageIdsNotificationMap.get(dismissedId);
                    if (listToModify != null) {
                        List<Message> mMessages = new ArrayList<>();
                        for (Long mId : listToModify) {
                            Message message = mImData.getChatRepo().getMessageById(mId).blockingGet();
                            // Only messages still UNREAD_NOT_SWIPED are moved to UNREAD_SWIPED.
                            // Read or already swiped messages are left as they are.
                            if (message != null && message.getReadState() == MessageReadState.UNREAD_NOT_SWIPED) {
                                message.setReadState(MessageReadState.UNREAD_SWIPED);
                                mMessages.add(message);
                            }
                        }
                        // One batched update, which may be an empty list.
                        mImData.getChatRepo().updateMessages(mMessages);
                    }
                });
                break;
            default:
        }
    }

    /*
     * Keeps the unread messages of chat rooms that notify on all messages, and of chat rooms that notify
     * on mentions only when the logged in user is mentioned
     * */

    private ArrayList<Message> getMentionedList(List<Message> unreadMessages) {
        ArrayList<Message> mentionedMessageList = new ArrayList<>();

        for (Message message : unreadMessages) {
            // Messages whose chat room is missing are dropped. Levels other than ALL and MENTIONS
            // notify nothing.
            ChatRoom mChatRoom = mImData.getChatRepo().getChatRoom(message.getChatId());
            if (mChatRoom != null) {
                if (mChatRoom.getNotificationsLevel().equals(ChatRoomNotificationLevel.ALL)) {
                    mentionedMessageList.add(message);
                } else if (mChatRoom.getNotificationsLevel().equals(ChatRoomNotificationLevel.MENTIONS)
                        && LoggedInUserMentionDetector.isLoggedInUserMentioned(message, mChatRoom)) {
                    mentionedMessageList.add(message);
                }
            }
        }
        return mentionedMessageList;
    }

    private void listenImDataObservables() {
        // clear() disposes every subscription in the composite, including pending unread queries
        // and reply or mark-as-read work, not only the data-changed listener. This stops a
        // re-subscribe from leaving a duplicate listener.
        mCompositeDisposable.clear();
        Disposable dataChangedRoomDisposable = mImData.getChatRepo().getDataChangedObservable()
                .debounce(1000, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io()).subscribe(signal -> {
                    Log.d(TAG, "dataChangedRoomDisposable");
                    // Refreshes only when persistent chat rooms are both available and enabled and
                    // IM presence is on.
                    if (mSettings.getBool(ESetting.FeaturePersistentChatRooms)
                            && mSettings.getBool(ESetting.PersistentChatRoomsEnabled)
                            && mSettings.getBool(ESetting.ImPresence)) {
                        updateUnreadMessagesNotification(true);
                    }
                },
                throwable -> {
                    Log.e(TAG, "Throwable ", throwable);
                }
        );
        mCompositeDisposable.add(dataChangedRoomDisposable);
    }

    private void updateUnreadMessagesNotification(boolean allowSound) {
        // With either the global or the IM notification switch off, every chat room notification
        // is removed.
        if (!mSettings.getBool(ESetting.NotificationsEnabled) || !mSettings.getBool(ESetting.NotificationsIMEnabled)) {
            cancelNotifications();
            mCurrentChatRoomNotificationMap.clear();
        } else {
            boolean isDnd = NotificationMessagesHelper.isPresenceStatusDnd(mOwnPresenceManager, mOwnPresenceRepository);
            // From O on, a DND presence returns early and leaves any shown notifications in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isDnd)
                return;
            Disposable disposable = mImData.getChatRepo().getUnreadMessagesNotSwipedAllChatRooms()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(messages -> {
                                /*
                                 * Only the messages allowed by each chat room's notification level are notified
                                 * */
                                ArrayList<Message> mMessages = getMentionedList(messages);
                                // An empty result cancels everything and forgets the rooms.
                                // Processing still goes on, so the summary or the combined
                                // notification is cleared too.
                                if (mMessages.isEmpty()) {
                                    cancelNotifications();
                                    mCurrentChatRoomNotificationMap.clear();
                                }
                                Log.d(TAG, "getChatRoomMessagesDisposable");
                                List<MessageNotificationData> chatRoomMessagesNotificationDataList = mapMessagesWithUniqueData(mMessages, mAppContext);
                                rearrangeMessages(chatRoomMessagesNotificationDataList, allowSound);
                            },
                            throwable -> {
                                Log.e(TAG, "Throwable ", throwable);
                            });
            mCompositeDisposable.add(disposable);
        }
    }

    /*
     * We group new messages by chatroom ID and if some notifications are already handled we add new ones
     * */
    private void rearrangeMessages(List<MessageNotificationData> messages, boolean allowSound) {
        // Groups entries by conversation id, keeping the order of the incoming list within each
        // room.
        Map<Long, List<MessageNotificationData>> newMap = new HashMap<>();
        for (MessageNotificationData messageNotificationData : messages) {
            if (newMap.containsKey(messageNotificationData.getConversationId())) {
                newMap.get(messageNotificationData.getConversationId()).add(messageNotificationData);
            } else {
                List<MessageNotificationData> newMessages = new ArrayList<>();
                newMessages.add(messageNotificationData);
                newMap.put(messageNotificationData.getConversationId(), newMessages);
            }
        }

        boolean isNewMessages = false;
        // Having more rooms than before counts as new messages even if no room changed.
        if (newMap.size() > mCurrentChatRoomNotificationMap.size()) {
            isNewMessages = true;
        }
        // The comparison must run against the previous map before it is replaced on the next line.
        Pair<Map<Long, List<MessageNotificationData>>, Map<Long, List<MessageNotificationData>>> updatedMessagesList
                = checkCurrentNotifications(newMap, mCurrentChatRoomNotificationMap, allowSound);
        // The current map becomes a snapshot of this grouping, so rooms missing from it are
        // forgotten.
        mCurrentChatRoomNotificationMap = new ConcurrentHashMap<>(newMap);
        if (updatedMessagesList.first.size() > 0) {
            isNewMessages = true;
        }
        // From N on, each room has its own notification. Only changed rooms are re-posted, rooms
        // that dropped out are cancelled, and the summary -4 goes once no room remains.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (updatedMessagesList.second.size() > 0) {
                removeDiff(updatedMessagesList.second);
            }
            if (updatedMessagesList.first.size() > 0) {
                updateChatRoomsForNAndAbove(updatedMessagesList.first, allowSound);
            }
            if (mCurrentChatRoomNotificationMap.size() ==0){
                NotificationHelper.cancelNotification(-4, mNotificationManager);
            }
        } else {
            // Below N there is one combined notification. It is cancelled when any room dropped
            // out or none are left, then rebuilt from the full new map.
            if (updatedMessagesList.second.size() > 0 || newMap.size() == 0) {
                cancelNotifications();
            }

            if (newMap.size() > 0) {
                // Below N, sound is requested only when a room was added or changed, whatever
                // allowSound says.
                processingIMForBelowN(newMap, isNewMessages);
            }
        }
    }

    /*
     * Cancels the notifications of chat rooms that no longer have unread messages
     * */

    private void removeDiff(Map<Long, List<MessageNotificationData>> diffMap) {
        Set<Long> setIds = diffMap.keySet();
        for (Long id : setIds) {
            NotificationHelper.cancelNotifications(NotificationHelper.generateChatRoomNotificationId(id),
                    NotificationParams.ENotificationType.ChatRoom, mNotificationManager);
            mCurrentMessageIdsNotificationMap.remove(NotificationHelper.generateChatRoomNotificationId(id));
        }
    }

    /*
     * Compare current unread messages from previously handled one by map with both chat room id and message
     * and detect diff
     * */
    private Pair<Map<Long, List<MessageNotificationData>>, Map<Long, List<MessageNotificationData>>>
    checkCurrentNotifications(Map<Long, List<MessageNotificationData>> newMap
            , Map<Long, List<MessageNotificationData>> currentMap, boolean allowSound) {
        Map<Long, List<MessageNotificationData>> diffMap = new HashMap<>();
        Map<Long, List<MessageNotificationData>> rest = new HashMap<>();
        Log.d(TAG, "newMap: " + newMap.size());
        Log.d(TAG, "currentMap: " + currentMap.size());

        // When nothing was posted before, every room counts as changed and none as removed.
        if (currentMap.size() == 0) {
            return new Pair<>(newMap, new HashMap<>());
        }

        for (Long conversationId : newMap.keySet()) {
            if (currentMap.containsKey(conversationId)) {
                List<MessageNotificationData> newList = new ArrayList<>(newMap.get(conversationId));
                List<MessageNotificationData> currentList = new ArrayList<>(currentMap.get(conversationId));
                if (!currentList.isEmpty() && !newList.isEmpty()) {
                    // Keeps only entries not in the previous list, using MessageNotificationData's
                    // own equality. A room counts as changed only if something new appeared. For
                    // example, old [a,b,c] and new [b,c] is not a change, so that notification is
                    // not re-posted; new [b,c,d] is a change.
                    newList.removeAll(currentList);
                }
                if (!newList.isEmpty()) {
                    // The whole new list is stored, not just the added entries, because the room's
                    // notification is rebuilt from scratch.
                    diffMap.put(conversationId, newMap.get(conversationId));
                }
            } else {
                diffMap.put(conversationId, newMap.get(conversationId));
            }
            Log.d(TAG, "diffMap after diff: " + diffMap.size());
        }

        // Rooms that were notified before and have no unread entries now are returned as the
        // second map, to be cancelled.
        for (Long conversationId : currentMap.keySet()) {
            if (!newMap.containsKey(conversationId)) {
                rest.put(conversationId, currentMap.get(conversationId));
            }
        }
        return new Pair<>(diffMap, rest);
    }

    private void updateChatRoomsForNAndAbove(Map<Long, List<MessageNotificationData>> handlingMap, boolean allowSound) {
        Log.d(TAG, "updateChatRoomForNAndAbove: size: " + handlingMap.size());
        ArrayList<Long> timesList = new ArrayList<>();
        for (Map.Entry<Long, List<MessageNotificationData>> conversationIdDataWrapper : handlingMap.entrySet()) {
            ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(conversationIdDataWrapper.getKey());
            if (chatRoom != null) {
                timesList.add(chatRoom.getModTime());
                processChatRoomForNAndAbove(chatRoom, conversationIdDataWrapper.getValue(), allowSound);
            }
        }
        if (handlingMap.size() >= 1) {
            // Creates and registers the ChatRoom id set on first use, so -4 is tracked with the
            // other chat room ids.
            Set<Integer> currentNotificationsIds = NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.ChatRoom);
            if (currentNotificationsIds == null) {
                currentNotificationsIds = new HashSet<>();
                NotificationHelper.mActiveNotificationsMap.put(NotificationParams.ENotificationType.ChatRoom, currentNotificationsIds);
            }

            // While a call is incoming, the silent channel is used so a chat alert does not sound
            // over the ringing.
            String channelUsed = BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() != null
                    ? "silent_channel_id" : "chat_room_channel_id_updated";

            NotificationCompat.Builder notification = new NotificationCompat.Builder(mAppContext, channelUsed)
                    .setColor(mBrandColors.getColorBrandTint())
                    .setContentTitle(mAppContext.getString(R.string.app_name))
                    .setGroupSummary(true)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);

            // The summary gets sound and vibration only when allowSound is set.
            if (allowSound) {
                NotificationMessagesHelper.setSoundAndVibration(notification, mOwnPresenceManager, mAppContext);
            }
            Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
            intent.setAction("INTENT_NOTIFICATION_UNREAD_CHAT_ROOM");
            notification.setSmallIcon(R.drawable.ic_stat_notify_im).setGroup("NOTIFICATION_GROUP_CHAT_ROOM");
            notification.setContentIntent(PendingIntent.getActivity(mAppContext, -4, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            if (!timesList.isEmpty()) {
                // The summary shows the newest modification time among the rooms handled here.
                notification.setWhen(Collections.max(timesList));
            }
            NotificationHelper.postNotification(-4, notification.build(), mNotificationManager);
            currentNotificationsIds.add(-4);
        }
    }

    private void processChatRoomForNAndAbove(ChatRoom chatRoom, List<MessageNotificationData> messageNotificationDataList,
                                             boolean allowSound) {
        NotificationParams.ENotificationType eNotificationType = NotificationParams.ENotificationType.ChatRoom;
        String mTitle = mAppContext.getString(R.string.tSingleUnreadIm);
        String stringTitle = mAppContext.getString(R.string.tMultipleUnreadIm);
        // decodeResource returns null when the resource can't be decoded as a bitmap. The fallback
        // drawable is cast to BitmapDrawable, so it must be a bitmap resource.
        Bitmap bitmap = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.icon_group_available);
        int notificationId = NotificationHelper.generateChatRoomNotificationId(chatRoom.getId());
        if (bitmap == null) {
            bitmap = ((BitmapDrawable) mAppContext.getResources().getDrawable(R.drawable.groupchat_avatar)).getBitmap();

        }
        // Every count other than 1, including 0, uses the plural text with the count filled in.
        if (messageNotificationDataList.size() != 1) {
            mTitle = String.format(stringTitle, messageNotificationDataList.size());
        }

        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(mAppContext.getString(R.string.tYou));
        messagingStyle.setConversationTitle(chatRoom.getName());
        messagingStyle.setGroupConversation(true);

        ArrayList<Long> currentChatRoomMessagesList = new ArrayList<>();
        for (MessageNotificationData messageNotificationData : messageNotificationDataList) {
            String subText = getDisplayName(chatRoom, messageNotificationData);
            String convertText = messageNotificationData.getText();
            String text = EmoticonUtils.injectEmoticons(convertText);
            // Every line uses the room's modification time, not the message's own time.
            NotificationCompat.MessagingStyle.Message notificationMessage = new NotificationCompat.MessagingStyle.Message(
                    text, chatRoom.getModTime(), subText);
            messagingStyle.addMessage(notificationMessage);
            currentChatRoomMessagesList.add(messageNotificationData.getId());
        }
        // Message ids are stored before the empty check below, so they are recorded even when
        // nothing is posted.
        mCurrentMessageIdsNotificationMap.put(notificationId, currentChatRoomMessagesList);

        long chatRoomId = chatRoom.getId();

        String channelUsed = BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() != null
                ? "silent_channel_id" : "chat_room_channel_id_updated";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mAppContext, channelUsed);

        notificationBuilder.setShowWhen(false);

        if (allowSound) {
            NotificationMessagesHelper.setSoundAndVibration(notificationBuilder, mOwnPresenceManager, mAppContext);
        }

        notificationBuilder.setCategory(Notification.CATEGORY_MESSAGE);

        Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        intent.putExtra("notification_dismissed_id", notificationId);
        intent.setAction("NOTIFICATION_DISMISSED_CHAT_ROOM");
        // The delete intent carries this room's notification id, so dismissing it marks exactly
        // the messages recorded above as swiped.
        notificationBuilder.setDeleteIntent
                (PendingIntent.getService(mAppContext.getApplicationContext(), notificationId,
                        intent, 0));

        notificationBuilder.setWhen(chatRoom.getModTime());

        notificationBuilder.setAutoCancel(true);

        NotificationHelper.setLightsOn(notificationBuilder, mSettings, mAppContext);

        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_im);

        notificationBuilder.setLargeIcon(bitmap);

        notificationBuilder.setSubText(mTitle);
        Intent intentMain = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        intentMain.setAction("INTENT_NOTIFICATION_UNREAD_CHAT_ROOM");
        intentMain.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", chatRoomId);
        // Children stay silent under GROUP_ALERT_SUMMARY. Only the -4 summary can alert for the
        // group.
        notificationBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        // Request codes are per room because PendingIntent identity ignores extras. A shared code
        // would make rooms overwrite each other's session key.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(mAppContext, notificationId,
                intentMain,
                PendingIntent.FLAG_CANCEL_CURRENT));

        notificationBuilder.setStyle(messagingStyle);
        notificationBuilder.setColor(mBrandColors.getColorBrandTint());

        boolean isSessionReplyAvailable = canReply(chatRoom.getState(), messageNotificationDataList);

        if (isSessionReplyAvailable) {
            Intent replyIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            replyIntent.setAction("NOTIFICATION_REPLY_ACTION_CHATROOM");
            replyIntent.putExtra(NOTIFICATION_ID, notificationId);
            replyIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", chatRoomId);
            RemoteInput remoteInput = new RemoteInput.Builder(NOTIFICATION_KEY_TEXT_REPLY)
                    .setLabel(mAppContext.getString(R.string.tReplyLabel))
                    .build();
            PendingIntent replyPendingIntent = PendingIntent.getService(mAppContext, notificationId,
                    replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action.Builder replyActionBuilder =
                    new NotificationCompat.Action.Builder(R.drawable.ic_reply,
                            mAppContext.getString(R.string.tReply), replyPendingIntent);
            replyActionBuilder.addRemoteInput(remoteInput);
            replyActionBuilder.setAllowGeneratedReplies(true);
            notificationBuilder.addAction(replyActionBuilder.build());

        }

        Intent markAsReadIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        markAsReadIntent.setAction("NOTIFICATION_MARK_AS_READ_CHATROOM");
        markAsReadIntent.putExtra(NOTIFICATION_MARK_AS_READ_EXTRA, chatRoomId);
        markAsReadIntent.putExtra(NOTIFICATION_ID, notificationId);

        PendingIntent markAsReadPendingIntent = PendingIntent.getService(mAppContext, notificationId, markAsReadIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action.Builder markAsReadActionBuilder =
                new NotificationCompat.Action.Builder(R.drawable.ic_mark_as_read,
                        mAppContext.getString(R.string.tMarkAsRead), markAsReadPendingIntent);
        notificationBuilder.addAction(markAsReadActionBuilder.build());
        // With no messages in the style, nothing is posted and the room is not added to the active
        // map.
        if (messagingStyle.getMessages().size() == 0) {
            return;
        }
        notificationBuilder.setGroup("NOTIFICATION_GROUP_CHAT_ROOM");
        notificationBuilder.setGroupSummary(false);
        NotificationHelper.postNotification(notificationId, notificationBuilder.build(), mNotificationManager);
        NotificationHelper.addToActiveMap(eNotificationType, notificationId);
    }

    private boolean canReply(ChatRoomState chatRoomState, List<MessageNotificationData> messageNotificationDataList) {
        // Active rooms always allow a reply. Otherwise reply is refused only when the last entry
        // is the local removed-from-room text, and an empty list allows it.
        if (chatRoomState == ChatRoomState.ACTIVE)
            return true;

        MessageNotificationData lastMessage = messageNotificationDataList.isEmpty() ?
                null : messageNotificationDataList.get(messageNotificationDataList.size() - 1);

        if (lastMessage != null
                && lastMessage.isLocal()
                && lastMessage.getText().equals(mAppContext.getString(R.string.tYouWareRemovedFromRoom))) {
            return false;
        }
        return true;
    }


    private String getDisplayName(ChatRoom chatRoom, MessageNotificationData messageNotificationData) {
        // Local messages show the room name. Remote ones show the XMPP buddy's display name, or
        // the address without its domain.
        if (messageNotificationData.isLocal()) {
            return chatRoom.getName();
        }
        String newBuddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, chatRoom.getAccountId(),
                messageNotificationData.getRemoteAddress());
        Buddy mBuddy = BriaGraph.INSTANCE.getBuddies().getBuddyByNewKey(newBuddyKey);
        return mBuddy != null ? mBuddy.getDisplayName() : ImpsUtils.removeDomainFromAddress(messageNotificationData.getRemoteAddress());
    }

    //processes data and builds notification for API lower then N
    private void processingIMForBelowN(Map<Long, List<MessageNotificationData>> messages, boolean allowSound) {
        String messageTextForApiUnderN = "";
        String title;
        String secondLineTitle;
        String remoteAddress;
        int smallIcon = R.drawable.ic_stat_notify_im;
        NotificationParams.ENotificationType eNotificationType = NotificationParams.ENotificationType.ChatRoom;
        // A single room is titled with its member list's string form. A missing room posts
        // nothing.
        if (messages.size() == 1) {
            Long mId = messages.keySet().iterator().next();
            ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(mId);
            if (chatRoom == null) {
                CrashInDebug.with(TAG, "singleConversation is null with conversationId = " + mId);
                return;
            }
            remoteAddress = chatRoom.getMembers().toString();
            title = remoteAddress;
            secondLineTitle = mAppContext.getString(R.string.tOnlyOneConversation);
        } else {
            title = mAppContext.getString(R.string.tMultipleChats);
            secondLineTitle = mAppContext.getString(R.string.tMultipleChats);
        }
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        ChatRoom chatRoom = null;
        ArrayList<Long> currentMessagesList = new ArrayList<>();
        String imText = "";

        for (Map.Entry<Long, List<MessageNotificationData>> entry : messages.entrySet()) {
            chatRoom = mImData.getChatRepo().getChatRoom(entry.getKey());
            Log.d(TAG, "conversationId: " + chatRoom.getId());
            // Only each room's last entry is shown. Grouping never yields an empty list.
            MessageNotificationData messageNotificationData = entry.getValue().get(entry.getValue().size() - 1);
            imText = messageNotificationData.getText();
            String subText = getDisplayName(chatRoom, messageNotificationData);
            // Rooms whose last text is empty add no line and no message id.
            if (!TextUtils.isEmpty(imText)) {
                String lineString = subText + ": " + EmoticonUtils.injectEmoticons(imText);
                // After the loop this holds the last line added, used by the single-message style
                // below.
                messageTextForApiUnderN = lineString;
                inboxStyle.addLine(messageTextForApiUnderN);
                currentMessagesList.add(messageNotificationData.getId());
            }
        }

        // Keyed by the ChatRoom ordinal, the same id the delete intent below carries.
        mCurrentMessageIdsNotificationMap.put(eNotificationType.ordinal(), currentMessagesList);

        long chatRoomId = -1;
        int notificationId = eNotificationType.ordinal();
        // The session key is attached only when exactly one room is shown.
        if (messages.size() == 1 && chatRoom != null) {
            chatRoomId = chatRoom.getId();
        }

        String channelUsed = BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() != null
                ? "silent_channel_id" : "chat_room_channel_id_updated";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mAppContext, channelUsed);
        notificationBuilder.setShowWhen(false);

        if (allowSound) {
            NotificationMessagesHelper.setSoundAndVibration(notificationBuilder, mOwnPresenceManager, mAppContext);
        }

        notificationBuilder.setCategory(Notification.CATEGORY_MESSAGE);

        Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        intent.putExtra("notification_dismissed_id", notificationId);
        intent.setAction("NOTIFICATION_DISMISSED_CHAT_ROOM");
        notificationBuilder.setDeleteIntent
                (PendingIntent.getService(mAppContext.getApplicationContext(), notificationId,
                        intent, 0));

        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(secondLineTitle);
        notificationBuilder.setSmallIcon(smallIcon);

        notificationBuilder.setAutoCancel(true);

        NotificationHelper.setLightsOn(notificationBuilder, mSettings, mAppContext);

        Intent intentMain = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        intentMain.setAction("INTENT_NOTIFICATION_UNREAD_CHAT_ROOM");
        if (chatRoomId > 0) {
            intentMain.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", chatRoomId);
        }
        notificationBuilder.setContentIntent(PendingIntent.getActivity(mAppContext, notificationId,
                intentMain, PendingIntent.FLAG_CANCEL_CURRENT));

        // This count comes from the repository, not from the filtered list, so it can differ from
        // the lines shown.
        int unreadMessagesCount = mImData.getChatRepo().getCountOfUnreadMessages();

        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_im);

        if (unreadMessagesCount > 1) {
            inboxStyle.setSummaryText(mAppContext.getString(R.string.tTotalNumberOfSessions));
            inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), unreadMessagesCount));
            notificationBuilder.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), unreadMessagesCount));
            notificationBuilder.setStyle(inboxStyle);
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageTextForApiUnderN));
            notificationBuilder.setContentText(messageTextForApiUnderN);
            notificationBuilder.setContentTitle(mAppContext.getString(R.string.tSingleUnreadIm));
        }
        // The badge number is the number of rooms, not of messages.
        notificationBuilder.setNumber(messages.size());
        NotificationHelper.postNotification(notificationId, notificationBuilder.build(), mNotificationManager);
        NotificationHelper.addToActiveMap(eNotificationType, notificationId);

    }

    /**
     * Leaves mCurrentChatRoomNotificationMap as is. Callers that need it cleared do so themselves.
     */
    private void cancelNotifications() {
        NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.ChatRoom, mNotificationManager);
        NotificationHelper.cancelNotification(-4, mNotificationManager);
        mCurrentMessageIdsNotificationMap.clear();
    }

    public static List<MessageNotificationData> mapMessagesWithUniqueData(List<Message> unreadMessages, Context mAppContext) {
        List<MessageNotificationData> messageNotificationDataList = new ArrayList<>();
        for (Message message : unreadMessages) {
            // Local messages are shown in their formatted form. Remote text is used unchanged.
            String text = message.isLocal() ?
                    ImHelper.INSTANCE.formatLocalMessage(mAppContext, message.getText())
                    : message.getText();
            MessageNotificationData messageNotificationData = new MessageNotificationData(message.getId(),
                    message.getChatType() == ChatType.PCR_GROUPCHAT, text);
            messageNotificationData.setConversationId(message.getChatId());
            messageNotificationData.setTime(message.getModificationTime());
            messageNotificationData.setRemoteAddress(message.getRemoteAddress());
            messageNotificationData.setStatus(message.getStatus());
            messageNotificationDataList.add(messageNotificationData);
        }
        return messageNotificationDataList;
    }
}
