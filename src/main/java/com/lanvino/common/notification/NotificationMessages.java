package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.SendMessageResult;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.storiodb.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.im.util.ImHelper;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.OwnPresenceRepository;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.uiframework.branding.BrandColors;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.util.EmoticonUtils;
import com.lanvino.common.util.Log;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

public class NotificationMessages {
    private static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    private static final String NOTIFICATION_SNOOZE_EXTRA = "NOTIFICATION_SNOOZE_EXTRA";
    private static final String NOTIFICATION_SNOOZE_IM_TEXT_EXTRA = "NOTIFICATION_SNOOZE_IM_TEXT_EXTRA";
    private static final String NOTIFICATION_SNOOZE_IS_GROUP_CHAT = "NOTIFICATION_SNOOZE_IS_GROUP_CHAT";

    private static final String TAG = "NotificationMessages";

    private static final String NOTIFICATION_MARK_AS_READ_EXTRA = "NOTIFICATION_MARK_AS_READ_EXTRA";

    private static final String NOTIFICATION_KEY_TEXT_REPLY = "notification_key_text_reply";

    private static final String MESSAGING_GROUP_ID = "MESSAGING_GROUP_ID";
    private static final String IM_CHANNEL_ID = "im_channel_id";
    private static final String IM_CHANNEL_ID_UPDATED = "im_channel_id_updated";
    private static final String IM_SUMMARY_CHANNEL_ID = "im_summary_channel_id";
    private static final String LOW_PRIORITY_CHANNEL_ID = "silent_channel_id";
    private static final String IM_CHANNEL_ID_UPDATED_UPDATED = "im_channel_id_updated_updated";

    private static final String INTENT_NOTIFICATION_REPLY = "NOTIFICATION_REPLY_ACTION";
    private static final String INTENT_NOTIFICATION_MARK_AS_READ = "NOTIFICATION_MARK_AS_READ";
    private static final String INTENT_NOTIFICATION_SNOOZE = "NOTIFICATION_SNOOZE";
    private static final String INTENT_NOTIFICATION_DISMISSED_MESSAGE = "NOTIFICATION_DISMISSED_MESSAGE";
    private static final String INTENT_NOTIFICATION_DISMISSED_ID = "notification_dismissed_id";
    private static final String INTENT_NOTIFICATION_EXTRA_IM_SESSION_KEY = "NOTIFICATION_EXTRA_IM_SESSION_KEY";
    private static final String INTENT_NOTIFICATION_EXTRA_IM_IS_GROUP_CHAT = "NOTIFICATION_EXTRA_IM_IS_GROUP_CHAT";
    private static final String INTENT_NOTIFICATION_UNREAD_IM = "NOTIFICATION_UNREAD_IM";
    private static final String INTENT_NOTIFICATION_UNREAD_SMS = "NOTIFICATION_UNREAD_SMS";
    private static final String INTENT_NOTIFICATION_UNREAD_CHAT_ROOM = "INTENT_NOTIFICATION_UNREAD_CHAT_ROOM";

    private static final String NOTIFICATION_GROUP_IM = "NOTIFICATION_GROUP_IM";
    private static final String NOTIFICATION_GROUP_SMS = "NOTIFICATION_GROUP_SMS";

    private static final int IM_SUMMARY_NOTIFICATION_ID = -1;
    private static final int MESSAGE_REPLIED_NOTIFICATION_ID = -2;
    private static final int SMS_SUMMARY_NOTIFICATION_ID = -3;

    private static final int MAX_MESSAGE_TEXT_LENGTH = 1000;

    private final Context mAppContext;
    private final CompositeDisposable mCompositeDisposable;
    private final NotificationManagerCompat mNotificationManager;
    private final ISettingsObserver mSettingsObserver;
    private final ISettingsOwnerObserver mSettingsOwnerObserver;
    private final Settings mSettings;
    private final Set<ESetting> mObservedSettings = EnumSet.of(
            ESetting.NotificationsEnabled, ESetting.ImPresence, ESetting.Sms,
            ESetting.NotificationsIMEnabled, ESetting.NotificationsSMSEnabled);
    private final OwnPresenceManager mOwnPresenceManager;
    private final OwnPresenceRepository mOwnPresenceRepository;
    private final ChatApi mChatApi;
    private final BrandColors mBrandColors;
    private ImData mImData;
    private int mUnreadCount = 0; // number of unread one-to-one messages at the last update

    // current active Notifications map
    private ConcurrentHashMap<Long, List<MessageNotificationData>> mCurrentImNotificationMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, List<MessageNotificationData>> mCurrentSmsNotificationMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, List<MessageNotificationData>> mCurrentGroupChatNotificationMap = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Integer, ArrayList<Long>> mCurrentMessageIdsNotificationMap = new ConcurrentHashMap<>();

    private Handler mHandler;
    private Runnable mSnoozeRunnable;

    private OwnPresenceManager.IObserver mSelfPresenceUpdateObserver = new OwnPresenceManager.IObserver() {
        @Override
        public void onPresenceUpdate(OwnPresence oldPresence, OwnPresence newPresence) {
            // Reposts only on API 26+ when the new presence is DoNotDisturb but the helper does
            // not report DND. While the helper reports DND, updateUnreadMessagesNotification posts
            // nothing.
            boolean presenceStatusDnd = NotificationMessagesHelper.isPresenceStatusDnd(mOwnPresenceManager, mOwnPresenceRepository);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    newPresence != null && newPresence.getStatus() == EPresenceStatus.DoNotDisturb) {
                if (!presenceStatusDnd) {
                    Log.d(TAG, "update unread notification after presence is changed from DND");
                    updateUnreadMessagesNotification(true);
                }
            }
        }
    };


    NotificationMessages(Context appContext,
                         NotificationManagerCompat notificationManager,
                         OwnPresenceManager ownPresenceManager,
                         OwnPresenceRepository ownPresenceRepository,
                         ChatApi chatApi,
                         ImData imData,
                         BrandColors brandColors) {
        mAppContext = appContext;
        mNotificationManager = notificationManager;
        mImData = imData;
        mOwnPresenceManager = ownPresenceManager;
        mOwnPresenceRepository = ownPresenceRepository;
        mChatApi = chatApi;
        // Snooze reposts and the reply confirmation cancel run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());
        mBrandColors = brandColors;

        mSettings = Settings.get(mAppContext);
        // Seeds the count so the first counter event has a baseline to compare against.
        mUnreadCount = mImData.getNumberOfOneToOneUnreadMessages();
        mCompositeDisposable = new CompositeDisposable();
        listenImDataObservables();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String group_name = mAppContext.getString(R.string.tNotificationChannelGroupMessages);
            mNotificationManager.createNotificationChannelGroup(
                    new NotificationChannelGroup(MESSAGING_GROUP_ID, group_name));
            // remove old channels
            mNotificationManager.deleteNotificationChannel(IM_CHANNEL_ID);
            mNotificationManager.deleteNotificationChannel(IM_CHANNEL_ID_UPDATED);
            mNotificationManager.deleteNotificationChannel(IM_SUMMARY_CHANNEL_ID);

            mNotificationManager.createNotificationChannel(new NotificationChannel(LOW_PRIORITY_CHANNEL_ID,
                    mAppContext.getString(R.string.tSilentRingtone), NotificationManager.IMPORTANCE_LOW));
            NotificationChannel notificationChannel = new NotificationChannel(IM_CHANNEL_ID_UPDATED_UPDATED,
                    mAppContext.getString(R.string.tNotificationChannelSummaryMessagesTitle), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.enableLights(true);

            // Resolves to res/raw/im_sound in this package.
            Uri alarmSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE
                    + "://" + mAppContext.getPackageName() + "/raw/im_sound");
            notificationChannel.setSound(alarmSound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build());

            notificationChannel.setGroup(MESSAGING_GROUP_ID);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        // Detached again in destroy().
        mOwnPresenceManager.getObservable().attachWeakObserver(mSelfPresenceUpdateObserver);

        mSettingsObserver = new ISettingsObserver() {

            @Override
            public void onSettingsChanged(final Set<ESetting> changedSettings) {
                // Turning a messaging type off drops its tracked conversations and cancels its
                // notifications. Turning it back on waits for the next refresh.
                if (changedSettings.contains(ESetting.ImPresence) &&
                        !mSettings.getBool(ESetting.ImPresence)) {
                    clearMessagesFromCurrentMap(true);
                    NotificationHelper.cancelNotifications(
                            NotificationParams.ENotificationType.UnreadIM, mNotificationManager);
                }
                if (changedSettings.contains(ESetting.Sms) &&
                        !mSettings.getBool(ESetting.Sms)) {
                    clearMessagesFromCurrentMap(false);
                    NotificationHelper.cancelNotifications(
                            NotificationParams.ENotificationType.UnreadSMS, mNotificationManager);
                }
                // Re-enabling refreshes without sound. Disabling cancels only the id equal to the
                // type ordinal, which is the combined below-N notification.
                if (changedSettings.contains(ESetting.NotificationsIMEnabled)) {
                    boolean state = mSettings.getBool(ESetting.NotificationsIMEnabled);
                    if (state) {
                        updateUnreadMessagesNotification(false);
                    } else {
                        mNotificationManager.cancel(NotificationParams.ENotificationType.UnreadIM.ordinal());
                    }
                }

                if (changedSettings.contains(ESetting.NotificationsSMSEnabled)) {
                    boolean state = mSettings.getBool(ESetting.NotificationsSMSEnabled);
                    if (state) {
                        updateUnreadMessagesNotification(false);
                    } else {
                        mNotificationManager.cancel(NotificationParams.ENotificationType.UnreadSMS.ordinal());
                    }
                }
            }
        };

        // After an owner change, everything is cancelled, the data subscriptions are rebuilt, and
        // the notifications are reposted with sound.
        mSettingsOwnerObserver = new ISettingsOwnerObserver() {

            @Override
            public void onOwnerChanged() {
                NotificationHelper.cancelNotifications(mNotificationManager);
                listenImDataObservables();
                setupNotification();
            }
        };

        mSettings.attachWeakObserver(mSettingsObserver, mObservedSettings);
        mSettings.attachWeakOwnerObserver(mSettingsOwnerObserver);
    }

    /**
     * Actions are added only on API 24+, where inline reply through RemoteInput is available in
     * notifications. Below that the notification has no buttons.
     */
    void addActionButtons(NotificationCompat.Builder builder, long conversationId,
                          int currentNotificationId, boolean isGroupChat) {
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            // reply message action
            Intent actionIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            actionIntent.setAction(INTENT_NOTIFICATION_REPLY);
            // The notification id travels with the reply so the notification can be cancelled
            // after sending.
            actionIntent.putExtra(NOTIFICATION_ID, currentNotificationId);
            actionIntent.putExtra(INTENT_NOTIFICATION_EXTRA_IM_SESSION_KEY, conversationId);
            actionIntent.putExtra(INTENT_NOTIFICATION_EXTRA_IM_IS_GROUP_CHAT, isGroupChat);

            RemoteInput remoteInput = new RemoteInput.Builder(NOTIFICATION_KEY_TEXT_REPLY)
                    .setLabel(mAppContext.getString(R.string.tReplyLabel))
                    .build();

            // All three actions use currentNotificationId as the request code but carry different
            // actions, so the system keeps three separate PendingIntents per notification.
            // FLAG_UPDATE_CURRENT replaces their extras on every repost, so a reused id never
            // keeps an older conversation id.
            PendingIntent replyPendingIntent = PendingIntent.getService(mAppContext,
                    currentNotificationId, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_reply, mAppContext.getString(R.string.tReply), replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build();
            // add reply action
            builder.addAction(replyAction);


            // mark as read action
            Intent markAsReadintent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            markAsReadintent.setAction(INTENT_NOTIFICATION_MARK_AS_READ);
            markAsReadintent.putExtra(NOTIFICATION_MARK_AS_READ_EXTRA, conversationId);
            markAsReadintent.putExtra(NOTIFICATION_ID, currentNotificationId);

            PendingIntent markAsReadPendingIntent = PendingIntent.getService(mAppContext,
                    currentNotificationId, markAsReadintent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action markAsReadAction =
                    new NotificationCompat.Action.Builder(R.drawable.ic_mark_as_read,
                            mAppContext.getString(R.string.tMarkAsRead), markAsReadPendingIntent)
                            .build();

            // add markAsRead action
            builder.addAction(markAsReadAction);


            // snooze action
            Intent snoozeIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
            snoozeIntent.setAction(INTENT_NOTIFICATION_SNOOZE);
            snoozeIntent.putExtra(NOTIFICATION_SNOOZE_EXTRA, currentNotificationId);
            snoozeIntent.putExtra(NOTIFICATION_SNOOZE_IM_TEXT_EXTRA, conversationId);
            snoozeIntent.putExtra(NOTIFICATION_SNOOZE_IS_GROUP_CHAT, isGroupChat);

            PendingIntent snoozePendingIntent = PendingIntent.getService(mAppContext,
                    currentNotificationId, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action snoozeAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_snooze, mAppContext.getString(R.string.tSnooze), snoozePendingIntent)
                    .build();
            // add snooze action
            builder.addAction(snoozeAction);
        }
    }

    void setupNotification() {
        if (mImData != null) {
            updateUnreadMessagesNotification(true);
        }
    }


    /**
     * Stops observers and data subscriptions, and removes the most recent pending snooze repost.
     */
    void destroy() {
        mSettings.detachOwnerObserver(mSettingsOwnerObserver);
        mSettings.detachObserver(mSettingsObserver);
        mOwnPresenceManager.getObservable().detachObserver(mSelfPresenceUpdateObserver);
        mHandler.removeCallbacks(mSnoozeRunnable);
        mCompositeDisposable.dispose();
    }

    void handleAction(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case INTENT_NOTIFICATION_REPLY:
                Log.d(TAG, "Reply action.");

                CharSequence message = null;
                final Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
                if (remoteInput != null) {
                    message = remoteInput.getCharSequence(NOTIFICATION_KEY_TEXT_REPLY);
                }
                // check message lenght
                if (message != null &&
                        message.length() > MAX_MESSAGE_TEXT_LENGTH) {
                    Log.w(TAG, "Message too long.");
                    Toast.makeText(mAppContext, R.string.tMaxMeassage, Toast.LENGTH_LONG).show();
                    // Close the notification shade
                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    mAppContext.sendBroadcast(closeDialog);

                    // After an inline reply the system keeps the reply field busy until the
                    // notification is updated or cancelled. Reposting silently releases it.
                    updateUnreadMessagesNotification(false);
                } else {
                    // -1 marks a missing conversation id. Zero is accepted here, while
                    // mark-as-read accepts only positive ids.
                    long conversationId = intent.getLongExtra(INTENT_NOTIFICATION_EXTRA_IM_SESSION_KEY, -1);
                    boolean isGroupChat = intent.getBooleanExtra(INTENT_NOTIFICATION_EXTRA_IM_IS_GROUP_CHAT, false);
                    // 0 means no id was passed, and then nothing is cancelled after sending.
                    int currentNotificationId = intent.getIntExtra(NOTIFICATION_ID, 0);

                    if (!TextUtils.isEmpty(message)) {
                        if (conversationId >= 0) {
                            SendMessageResult result;
                            // check group chat
                            if (isGroupChat) {
                                ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(conversationId);
                                result = mChatApi.sendMessage(chatRoom, message.toString());

                                if (!result.isAbleToSent()) {
                                    Log.w(TAG, "Unable to send message: " + result.getErrorMessage(mAppContext));
                                    Toast.makeText(mAppContext, result.getErrorMessage(mAppContext), Toast.LENGTH_LONG).show();
                                    // Close the notification shade
                                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                    mAppContext.sendBroadcast(closeDialog);

                                    updateUnreadMessagesNotification(false);
                                    return;
                                } else {
                                    Log.d(TAG, "Message sent.");
                                }
                            } else {
                                result = mChatApi.sendMessage(conversationId, message.toString());

                                if (!result.isAbleToSent()) {
                                    Log.w(TAG, "Unable to send message: " + result.getErrorMessage(mAppContext));
                                    Toast.makeText(mAppContext, result.getErrorMessage(mAppContext), Toast.LENGTH_LONG).show();
                                    // Close the notification shade
                                    Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                                    mAppContext.sendBroadcast(closeDialog);

                                    updateUnreadMessagesNotification(false);
                                    return;
                                } else {
                                    Log.d(TAG, "Message sent.");
                                }
                            }
                            // show that message is sent
                            buildReply();
                            // cancel notification after message is reply
                            if (currentNotificationId != 0) {
                                NotificationHelper.cancelNotification(currentNotificationId, mNotificationManager);
                            }
                            // mark session as read
                            mImData.markMessagesRead(conversationId);
                        }
                    } else {
                        Log.w(TAG, "No message.");
                    }
                }
                break;

            case INTENT_NOTIFICATION_MARK_AS_READ:
                // The default 0 and negative ids are ignored.
                Long conversationId = intent.getLongExtra(NOTIFICATION_MARK_AS_READ_EXTRA, 0);

                if (conversationId > 0) {
                    ImConversationData imConversationData = mImData.getConversationById(conversationId);
                    if (imConversationData == null) {
                        return;
                    }

                    boolean isImType = imConversationData.isImType();
                    mImData.markMessagesRead(conversationId);

                    // cancel notification after mark as read action
                    int currentNotificationId = intent.getIntExtra(NOTIFICATION_ID, 0);
                    if (currentNotificationId != 0) {
                        if (isImType) {
                            NotificationHelper.cancelNotifications(currentNotificationId,
                                    NotificationParams.ENotificationType.UnreadIM, mNotificationManager);
                        } else {
                            NotificationHelper.cancelNotifications(currentNotificationId,
                                    NotificationParams.ENotificationType.UnreadSMS, mNotificationManager);
                        }
                    }
                }
                break;

            case INTENT_NOTIFICATION_SNOOZE:
                int notificationId = intent.getIntExtra(NOTIFICATION_SNOOZE_EXTRA, 0);
                Long imTextId = intent.getLongExtra(NOTIFICATION_SNOOZE_IM_TEXT_EXTRA, 0);
                // The flag set in addActionButtons picks between the chat-room path and the
                // one-to-one path.
                boolean isGroupChatSnooze = intent.getBooleanExtra(NOTIFICATION_SNOOZE_IS_GROUP_CHAT, false);
                if (!isGroupChatSnooze) {
                    snoozeOneOnOne(notificationId, imTextId);
                } else {
                    snoozeGroupChat(notificationId, imTextId);
                }
                break;

            case INTENT_NOTIFICATION_DISMISSED_MESSAGE:
                // Sent by the delete intent when the user dismisses a notification. Only
                // still-unread messages are flagged, which keeps them out of later
                // unread-not-swiped queries.
                if (intent.getExtras() == null) {
                    return;
                }

                // A missing id reads as 0, which matches no stored entry, so nothing is flagged.
                int swipedNotificationId = intent.getExtras().getInt(INTENT_NOTIFICATION_DISMISSED_ID);
                List<InstantMessageData> swipedMessages = new ArrayList<>();
                if (mCurrentMessageIdsNotificationMap.containsKey(swipedNotificationId)) {
                    List<Long> currentMessageIds = mCurrentMessageIdsNotificationMap.get(swipedNotificationId);

                    for (Long messageId : currentMessageIds) {
                        InstantMessageData imData = mImData.getMessageById(messageId);

                        if (imData != null) {
                            if (!imData.isRead()) {
                                imData.setSwiped(true);
                                swipedMessages.add(imData);
                            }
                        }
                    }
                }

                // Called even when the list is empty.
                mImData.updateMessages(swipedMessages);
                break;

            default:
                // pass
                break;
        }
    }

    private void listenImDataObservables() {
        // Clearing first keeps a second call (after an owner change) from doubling the
        // subscriptions. It also disposes any unread-message query still running, because those
        // queries are added to the same CompositeDisposable.
        mCompositeDisposable.clear();

        Disposable dataChangedDisposable = mImData.getObservableOnDataChanged()
                .debounce(750, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(o -> {
                    Log.d(TAG, "dataChangedDisposable");
                    updateUnreadMessagesNotification(true);
                }, (throwable) -> Log.e(TAG, "Throwable ", throwable));

        mCompositeDisposable.add(dataChangedDisposable);

        Disposable observableOnCounterChangedDisposable = mImData.getObservableOnCounterChanged()
                .debounce(500, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(list -> {
                    if (mImData != null) {
                        updateUnreadMessagesNotification(mUnreadCount <= list.size());
                    }
                }, (throwable) -> Log.e(TAG, "Throwable ", throwable));

        mCompositeDisposable.add(observableOnCounterChangedDisposable);

        Disposable disposable = mImData.getChatRepo()
                .getDataChangedObservable()
                .debounce(750, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(o -> {
                    Log.d(TAG, "dataChangedDisposable");
                    updateUnreadMessagesNotification(true);
                }, (throwable) -> Log.e(TAG, "Throwable ", throwable));

        mCompositeDisposable.add(disposable);
    }

    /**
     * A global switch off, or both types off, cancels everything. Otherwise the disabled type is
     * cancelled and unread, not-swiped messages are loaded and posted on an io thread.
     */
    private void updateUnreadMessagesNotification(final boolean isNewMessage) {
        if (!mSettings.getBool(ESetting.NotificationsEnabled) ||
                (!mSettings.getBool(ESetting.NotificationsIMEnabled) &&
                        !mSettings.getBool(ESetting.NotificationsSMSEnabled))) {
            cancelNotifications();
            return;
        }

        // Cancel notifications of the disabled type.
        if (!mSettings.getBool(ESetting.NotificationsSMSEnabled)) {
            NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.UnreadSMS,
                    mNotificationManager);
        }

        if (!mSettings.getBool(ESetting.NotificationsIMEnabled)) {
            NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.UnreadIM,
                    mNotificationManager);
        }

        Disposable disposable = mImData.getUnreadNotSwipedMessagesWithGroupChatSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(chatMessages -> {
                    List<MessageNotificationData> imMessageList =
                            mapInstantMessagesDataWithUniqueData(chatMessages.getOneOnOneMessages());
                    List<MessageNotificationData> groupChatList =
                            NotificationChatRoom.mapMessagesWithUniqueData(chatMessages.getGroupChatMessages(), mAppContext);

                    return new Pair<>(imMessageList, groupChatList);
                })
                .subscribe((sortedMessages) -> {
                    // With nothing unread, all unread notifications are cancelled. Processing
                    // still continues, so the diff below cancels the stale entries in the other
                    // maps.
                    if (sortedMessages.getFirst().isEmpty() && sortedMessages.getSecond().isEmpty()) {
                        cancelNotifications();
                        mCurrentImNotificationMap.clear();
                    }

                    boolean presenceStatusDnd = NotificationMessagesHelper.isPresenceStatusDnd(mOwnPresenceManager, mOwnPresenceRepository);

                    // DND suppression applies only from API 26. Earlier versions keep posting.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && presenceStatusDnd) {
                        Log.d(TAG, "Do not disturb presence was set, don't post notification");
                        return;
                    }

                    Log.d(TAG, "getOneOnOneMessagesDisposable");
                    rearrangeMessages(sortedMessages.getFirst(), sortedMessages.getSecond(), isNewMessage);
                }, (throwable) -> Log.e(TAG, "Throwable ", throwable));

        mCompositeDisposable.add(disposable);
    }

    private void cancelNotifications() {
        NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.UnreadIM,
                mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.UnreadSMS,
                mNotificationManager);
    }

    /**
     * Groups unread messages by conversation. On N and later, each conversation gets its own
     * notification plus group summaries. Below N, combined notifications are used. mUnreadCount is
     * updated at the end in both cases.
     */
    private void rearrangeMessages(final List<MessageNotificationData> unreadNotSwipedOneOnOneMessages,
                                   final List<MessageNotificationData> unreadNotSwipedGroupChatMessages,
                                   boolean isNewMessage) {
        Map<Long, List<MessageNotificationData>> sortedMessages = new HashMap<>();
        Map<Long, List<MessageNotificationData>> sortedSms = new HashMap<>();

        Map<Long, List<MessageNotificationData>> sortedGroupChatMessages = new HashMap<>();

        Map<Long, List<MessageNotificationData>> newMessagesForBelowN = new HashMap<>();

        ArrayList<Long> imTimeArray = new ArrayList<>();
        ArrayList<Long> smsTimeArray = new ArrayList<>();

        // Messages whose conversation is gone, or is neither IM nor SMS, are dropped. Their
        // notifications are then cancelled through the diff.
        for (MessageNotificationData data : unreadNotSwipedOneOnOneMessages) {
            ImConversationData conversationData = mImData.getConversationById(data.getConversationId());
            if (conversationData != null) {
                if (conversationData.isImType()) {
                    if (sortedMessages.containsKey(data.getConversationId())) {
                        sortedMessages.get(data.getConversationId()).add(data);
                    } else {
                        List<MessageNotificationData> list = new ArrayList<>();
                        list.add(data);
                        sortedMessages.put(data.getConversationId(), list);
                    }

                    imTimeArray.add(conversationData.getModTime());
                } else if (conversationData.isSMSType()) {
                    if (sortedSms.containsKey(data.getConversationId())) {
                        sortedSms.get(data.getConversationId()).add(data);
                    } else {
                        List<MessageNotificationData> list = new ArrayList<>();
                        list.add(data);
                        sortedSms.put(data.getConversationId(), list);
                    }
                    smsTimeArray.add(conversationData.getModTime());
                }
            }
        }

        for (MessageNotificationData data : unreadNotSwipedGroupChatMessages) {
            ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(data.getConversationId());
            if (chatRoom != null) {
                if (sortedGroupChatMessages.containsKey(data.getConversationId())) {
                    sortedGroupChatMessages.get(data.getConversationId()).add(data);
                } else {
                    List<MessageNotificationData> list = new ArrayList<>();
                    list.add(data);
                    sortedGroupChatMessages.put(data.getConversationId(), list);
                }
            }
        }

        // Order matters here. Both diffs are taken against the maps from the previous call before
        // those maps are replaced. Removals run before updates, so a conversation is never
        // cancelled right after being reposted.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Pair<Map<Long, List<MessageNotificationData>>, Map<Long, List<MessageNotificationData>>> imMessagesPair =
                    checkCurrentNotifications(sortedMessages,  /*new arrived messages map*/
                            mCurrentImNotificationMap); /*current active notifications map*/

            Pair<Map<Long, List<MessageNotificationData>>, Map<Long, List<MessageNotificationData>>> smsMessagesPair =
                    checkCurrentNotifications(sortedSms,
                            mCurrentSmsNotificationMap);

            Pair<Map<Long, List<MessageNotificationData>>, Map<Long, List<MessageNotificationData>>> groupChatMessagesPair =
                    checkCurrentNotifications(sortedGroupChatMessages,
                            mCurrentGroupChatNotificationMap);

            // update current active notifications map
            mCurrentImNotificationMap = new ConcurrentHashMap<>(sortedMessages);
            mCurrentSmsNotificationMap = new ConcurrentHashMap<>(sortedSms);
            mCurrentGroupChatNotificationMap = new ConcurrentHashMap<>(sortedGroupChatMessages);

            removeDiff(imMessagesPair.getSecond());
            removeDiff(smsMessagesPair.getSecond());
            removeDiff(groupChatMessagesPair.getSecond());

            updateDiff(imMessagesPair.getFirst(), isNewMessage, false);
            updateDiff(smsMessagesPair.getFirst(), isNewMessage, false);
            updateDiff(groupChatMessagesPair.getFirst(), isNewMessage, true);

            // Summaries are built only from changed conversations, so nothing is reposted (and no
            // sound plays) when only removals happened. checkSummaries then works on the full
            // current maps and cancels a summary whose group has become empty.
            createSummaries(imMessagesPair.getFirst(), smsMessagesPair.getFirst(), imTimeArray, smsTimeArray);
            checkSummaries(mCurrentImNotificationMap, mCurrentSmsNotificationMap, mCurrentGroupChatNotificationMap);
        } else { // API < 24
            // Below N, sound and vibration play only when the one-to-one unread count has grown
            // since the last rearrange. Otherwise the combined notification is updated silently.
            boolean newMessages = mUnreadCount < mImData.getNumberOfOneToOneUnreadMessages();

            // Below N, one-to-one IM and group chat share one combined notification and SMS gets a
            // second one. Each is posted under its type's ordinal as the id.
            newMessagesForBelowN.putAll(sortedMessages);
            newMessagesForBelowN.putAll(sortedGroupChatMessages);

            if (!newMessages) {
                isNewMessage = false;
            }

            if (newMessagesForBelowN.size() > 0) {
                // show only one IM notification if notifications are below N
                processingIMForBelowN(newMessagesForBelowN, isNewMessage);
            }

            if (sortedSms.size() > 0) {
                // show only one SMS notification if notifications are below N
                processingIMForBelowN(sortedSms, isNewMessage);
            }
        }

        mUnreadCount = mImData.getNumberOfOneToOneUnreadMessages();
        Log.d(TAG, "rearrangeMessages - mUnreadCount:" + mUnreadCount);
    }

    /**
     * Cancels each conversation that is no longer unread and forgets its stored message ids.
     */
    private void removeDiff(Map<Long, List<MessageNotificationData>> diffPair) {
        for (Long aLong : diffPair.keySet()) {
            cancelUnreadMessages(aLong);
            mCurrentMessageIdsNotificationMap.remove(NotificationHelper.generateChatRoomNotificationId(aLong));
        }
    }

    /**
     * Reposts each changed conversation. Conversations that no longer exist are skipped.
     */
    private void updateDiff(Map<Long, List<MessageNotificationData>> diffPair, boolean isNewMessage, boolean isGroupChat) {
        for (Map.Entry<Long, List<MessageNotificationData>> s : diffPair.entrySet()) {
            if (isGroupChat) {
                final ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(s.getKey());
                if (chatRoom != null) {
                    ConversationListItemData data = new ConversationListItemData(mAppContext, chatRoom);
                    processingGroupChatIM(data, s.getValue(), isNewMessage);
                }
            } else {
                final ImConversationData conversationData = mImData.getConversationById(s.getKey());
                if (conversationData != null) {
                    ConversationListItemData data = new ConversationListItemData(mAppContext, conversationData);
                    processingIM(data, s.getValue(), isNewMessage);
                }
            }
        }
    }


    /**
     * Compares the newly sorted unread messages with the currently posted notifications (API >= N only).
     * The first map of the result holds the conversations that are new or have messages not yet posted;
     * the second map holds the conversations that are posted but no longer unread and have to be cancelled.
     *
     * @param sortedIMs                new unread messages grouped by conversation
     * @param newNotificationPostedMap currently posted notifications grouped by conversation
     * @return pair of (conversations to post, conversations to cancel)
     */
    private Pair<Map<Long, List<MessageNotificationData>>, Map<Long, List<MessageNotificationData>>> checkCurrentNotifications(
            Map<Long, List<MessageNotificationData>> sortedIMs,
            Map<Long, List<MessageNotificationData>> newNotificationPostedMap) {
        Map<Long, List<MessageNotificationData>> left = new HashMap<>();
        Map<Long, List<MessageNotificationData>> right;

        Log.d(TAG, "newMap: " + sortedIMs.size());
        Log.d(TAG, "currentMap: " + newNotificationPostedMap.size());

        // if current IMs are empty than create a new notifications
        if (newNotificationPostedMap.size() == 0) {
            return new Pair<>(sortedIMs, new HashMap<>());
        }

        // find diff of new IM notifications
        for (Long aLong : sortedIMs.keySet()) {
            if (!newNotificationPostedMap.containsKey(aLong)) {
                // if not contain then post a new IM
                left.put(aLong, sortedIMs.get(aLong));
            } else {
                // Copies are diffed so the maps passed in are never changed. A conversation is
                // reposted with its whole new list when at least one new message is missing from
                // the posted list; the match relies on MessageNotificationData equality. For
                // example, posted [a, b] and new [a, b, c] reposts [a, b, c], while new [a]
                // reposts nothing and leaves the old notification showing.
                List<MessageNotificationData> sortedIMsCopy = new ArrayList<>(sortedIMs.get(aLong));
                List<MessageNotificationData> newNotificationCopy = new ArrayList<>(newNotificationPostedMap.get(aLong));

                if (!newNotificationCopy.isEmpty() && !sortedIMsCopy.isEmpty()) {
                    sortedIMsCopy.removeAll(newNotificationCopy);
                }

                if (!sortedIMsCopy.isEmpty()) {
                    left.put(aLong, sortedIMs.get(aLong));
                }
            }

            Log.d(TAG, "diffMap after diff: " + left.size());
        }

        // find diff of cancelled or swiped notifications
        right = new HashMap<>();
        // Conversations still posted but no longer unread end up in the cancel map.
        for (Long aLong : newNotificationPostedMap.keySet()) {
            if (!sortedIMs.containsKey(aLong)) {
                right.put(aLong, newNotificationPostedMap.get(aLong));
            }
        }

        return new Pair<>(left, right);
    }

    /**
     * Cancels a summary once its group has no conversations left. IM and group chat share the IM
     * summary.
     */
    private void checkSummaries(Map<Long, List<MessageNotificationData>> imMap, Map<Long, List<MessageNotificationData>> smsMap, Map<Long, List<MessageNotificationData>> groupChatMap) {
        if (imMap.size() == 0 && groupChatMap.size() == 0) {
            NotificationHelper.cancelNotification(IM_SUMMARY_NOTIFICATION_ID, mNotificationManager);
        }

        if (smsMap.size() == 0) {
            NotificationHelper.cancelNotification(SMS_SUMMARY_NOTIFICATION_ID, mNotificationManager);
        }
    }

    private void createSummaries(@NonNull Map<Long, List<MessageNotificationData>> imMap,
                                 @NonNull Map<Long, List<MessageNotificationData>> smsMap,
                                 @NonNull ArrayList<Long> imTime,
                                 @NonNull ArrayList<Long> smsTime) {
        // Summaries
        if (imMap.size() > 0 || smsMap.size() > 0) {
            if (imMap.size() > 0) {
                NotificationCompat.Builder builder = createSummaryBuilder(IM_SUMMARY_NOTIFICATION_ID, NotificationParams.ENotificationType.UnreadIM);
                // Collections.max throws on an empty list. imTime is never empty here, because
                // every conversation that lands in imMap added at least one time in
                // rearrangeMessages. The same holds for smsTime. The summary shows the latest
                // modification time, counted once per message.
                builder.setWhen(Collections.max(imTime));
                Notification summaryNotification = builder.build();
                NotificationHelper.postNotification(IM_SUMMARY_NOTIFICATION_ID, summaryNotification, mNotificationManager);

                Set<Integer> ids = NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM);
                if (ids == null) {
                    ids = new HashSet<>();
                    NotificationHelper.mActiveNotificationsMap.put(NotificationParams.ENotificationType.UnreadIM, ids);
                }

                ids.add(IM_SUMMARY_NOTIFICATION_ID);
            }

            if (smsMap.size() > 0) {
                NotificationCompat.Builder builder = createSummaryBuilder(SMS_SUMMARY_NOTIFICATION_ID, NotificationParams.ENotificationType.UnreadSMS);
                builder.setWhen(Collections.max(smsTime));
                Notification summaryNotification = builder.build();
                NotificationHelper.postNotification(SMS_SUMMARY_NOTIFICATION_ID, summaryNotification, mNotificationManager);

                Set<Integer> ids = NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM);
                if (ids == null) {
                    ids = new HashSet<>();
                    NotificationHelper.mActiveNotificationsMap.put(NotificationParams.ENotificationType.UnreadIM, ids);
                }

                ids.add(SMS_SUMMARY_NOTIFICATION_ID);
            }
        }
    }

    private void processingIM(ConversationListItemData dataHolder,
                              List<MessageNotificationData> messages,
                              boolean isNewMessage) {
        // Settings are checked again because this also runs from a delayed snooze repost, long
        // after the check in updateUnreadMessagesNotification.
        if (!mSettings.getBool(ESetting.NotificationsEnabled) ||
                (!mSettings.getBool(ESetting.NotificationsSMSEnabled) &&
                        !mSettings.getBool(ESetting.NotificationsIMEnabled))) {
            NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.UnreadIM,
                    mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.UnreadSMS,
                    mNotificationManager);
            return;
        }

        // Cancel notifications of the disabled type.
        if (!mSettings.getBool(ESetting.NotificationsSMSEnabled)) {
            NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.UnreadSMS,
                    mNotificationManager);
        }

        if (!mSettings.getBool(ESetting.NotificationsIMEnabled)) {
            NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.UnreadIM,
                    mNotificationManager);
        }

        final ImConversationData imSession = dataHolder.getImConversationData();
        boolean isImType = imSession.isImType();

        // An empty list cancels this conversation's notification instead of posting an empty one.
        if (messages.size() == 0) {
            NotificationHelper.cancelNotifications(
                    NotificationHelper.generateNotificationId(imSession.getId()),
                    isImType ?
                            NotificationParams.ENotificationType.UnreadIM :
                            NotificationParams.ENotificationType.UnreadSMS,
                    mNotificationManager);

            return;
        }

        final NotificationParams.ENotificationType type = isImType ?
                NotificationParams.ENotificationType.UnreadIM :
                NotificationParams.ENotificationType.UnreadSMS;
        final String dismissNotificationAction = isImType ?
                INTENT_NOTIFICATION_UNREAD_IM : INTENT_NOTIFICATION_UNREAD_SMS;
        final int icon = isImType ?
                R.drawable.ic_stat_notify_im : R.drawable.ic_stat_notify_sms;
        final String statusBarText = isImType ?
                mAppContext.getString(R.string.tSingleUnreadIm) :
                mAppContext.getString(R.string.tSingleUnreadSms);
        final String statusBarMultipleText = isImType ?
                mAppContext.getString(R.string.tMultipleUnreadIm) :
                mAppContext.getString(R.string.tMultipleUnreadSms);

        String notificationTitle = NotificationMessagesHelper.getDisplayName(dataHolder);
        Bitmap largeIcon = dataHolder.getAvatar();

        final int currentNotificationId = NotificationHelper.generateNotificationId(imSession.getId());

        // Create the messaging style notification.
        NotificationCompat.MessagingStyle messagingStyle =
                new NotificationCompat.MessagingStyle(mAppContext.getString(R.string.tYou));

        ArrayList<Long> listIM = new ArrayList<>();
        for (MessageNotificationData message : messages) {
            // A room invitation is shown as a localized join title built from the second part of
            // the parsed pair, instead of the raw text.
            Pair roomInvite = ImHelper.INSTANCE.parseRoomInvite(message.getText());

            NotificationCompat.MessagingStyle.Message item;
            if(roomInvite!=null){
                item = new NotificationCompat.MessagingStyle.Message(
                        mAppContext.getString(R.string.tJoinRoomInvitationTitle, roomInvite.getSecond()),
                        message.getTime(),
                        notificationTitle);
            }else{
                item = new NotificationCompat.MessagingStyle.Message(
                        EmoticonUtils.injectEmoticons(message.getText()),
                        message.getTime(),
                        notificationTitle);
            }
            messagingStyle.addMessage(item);

            listIM.add(message.getId());
        }

        // Remembers which message ids this notification shows, so the delete intent can flag
        // exactly these as swiped.
        mCurrentMessageIdsNotificationMap.put(currentNotificationId, listIM);

        int notReadCount = mImData.getNumberOfUnreadMessagesForConversation(imSession.getId());
        // Exactly 1 unread uses the singular text. Any other count is formatted in, for example 4
        // gives the multiple-unread text with 4.
        String subText = notReadCount == 1 ?
                statusBarText :
                String.format(statusBarMultipleText, notReadCount);

        long sessionKey = imSession.getId();
        BriaGraph briaGraph = BriaGraph.INSTANCE;

        // While a call is ringing, notifications go to the low-importance channel so the IM sound
        // does not play over the call.
        String channel =
                briaGraph.getPhoneCtrl().getIncomingCall() != null ? LOW_PRIORITY_CHANNEL_ID :
                        IM_CHANNEL_ID_UPDATED_UPDATED;

        // Create the notification.
        NotificationCompat.Builder b = new NotificationCompat.Builder(mAppContext, channel);

        b.setShowWhen(false);

        if (isNewMessage) {
            NotificationMessagesHelper.setSoundAndVibration(b, mOwnPresenceManager, mAppContext);
        }

        b.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        final Intent dismissedIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        dismissedIntent.putExtra(INTENT_NOTIFICATION_DISMISSED_ID, currentNotificationId);
        dismissedIntent.setAction(INTENT_NOTIFICATION_DISMISSED_MESSAGE);
        // Intent equality ignores extras, so currentNotificationId is passed as the request code
        // to give each posted notification its own delete intent. Without it, every notification
        // would share one PendingIntent and report only the first id.
        b.setDeleteIntent(PendingIntent.getService(
                mAppContext.getApplicationContext(),
                currentNotificationId,
                dismissedIntent, 0));

        b.setWhen(imSession.getModTime());
        // A tap that auto-cancels the notification does not send the delete intent. Only an
        // explicit dismissal marks the messages as swiped.
        b.setAutoCancel(true);

        NotificationHelper.setLightsOn(b, mSettings, mAppContext);
        b.setContentTitle(notificationTitle);
        b.setSmallIcon(icon);
        b.setLargeIcon(largeIcon);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            b.setSubText(subText);
        }

        // Build the pending intent that should be sent when the user clicks the notification.
        Intent notificationIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        notificationIntent.setAction(dismissNotificationAction);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            notificationIntent.putExtra(INTENT_NOTIFICATION_EXTRA_IM_SESSION_KEY, sessionKey);
            // With GROUP_ALERT_SUMMARY the child notifications stay silent inside a group and only
            // the summary alerts. This is why createSummaryBuilder always sets sound and
            // vibration.
            b.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        } else {
            if (sessionKey > 0) {
                notificationIntent.putExtra(INTENT_NOTIFICATION_EXTRA_IM_SESSION_KEY, sessionKey);
            }
        }

        // FLAG_CANCEL_CURRENT drops the previous tap intent for this request code, so the new
        // session extras are the ones delivered.
        PendingIntent pendingNotificationIntent =
                PendingIntent.getActivity(mAppContext, currentNotificationId, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        // Set the intent, flags and the content.
        b.setContentIntent(pendingNotificationIntent);
        b.setStyle(messagingStyle);
        b.setColor(mBrandColors.getColorBrandTint());
        addActionButtons(b, sessionKey, currentNotificationId, false);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (type == NotificationParams.ENotificationType.UnreadIM) {
                b.setGroup(NOTIFICATION_GROUP_IM);
            } else {
                b.setGroup(NOTIFICATION_GROUP_SMS);
            }
            b.setGroupSummary(false);
        }

        // post notification
        NotificationHelper.postNotification(
                currentNotificationId, b.build(), mNotificationManager);

        NotificationHelper.addToActiveMap(type, currentNotificationId);
    }

    /**
     * Posts one combined notification for every conversation in the map, with id = type ordinal.
     * Any conversation with an empty list, a missing conversation or a missing last message aborts
     * the whole post, and nothing is shown for any of them.
     */
    private void processingIMForBelowN(Map<Long, List<MessageNotificationData>> newMessagesForBelowN,
                                       boolean isNewMessage) {
        final String notificationTitle;
        final String statusBarText;

        if (newMessagesForBelowN.size() == 1) {
            Long id = newMessagesForBelowN.keySet().iterator().next();

            ImConversationData conversation = mImData.getConversationById(id);

            notificationTitle = conversation.getParticipants();
            statusBarText = mAppContext.getString(R.string.tOnlyOneConversation);
        } else {
            notificationTitle = mAppContext.getString(R.string.tMultipleChats);
            statusBarText = mAppContext.getString(R.string.tMultipleChats);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        String latestMessage = "";
        ConversationListItemData latestIM = null;

        int notReadMessages = 0;
        // stays true only while every one-to-one conversation is an SMS conversation
        boolean isSmsType = true;

        ArrayList<Long> messageIds = new ArrayList<>();
        for (Map.Entry<Long, List<MessageNotificationData>> s : newMessagesForBelowN.entrySet()) {
            List<MessageNotificationData> messageNotificationDataList = s.getValue();

            if (messageNotificationDataList.size() == 0) {
                return;
            }

            // Only the first message of each list decides group-chat handling and the stored id.
            // The displayed text comes from the conversation's last stored message.
            MessageNotificationData message = messageNotificationDataList.get(0);

            String textMessage;
            String displayName;

            if (message.isGroupChat()) {
                displayName = mAppContext.getString(R.string.tGroupChat);

                notReadMessages += mImData.getChatRepo().getNumberOfUnreadMessagesForConversation(message.getConversationId());

                final Message lastMessage = mImData.getChatRepo().getLastMessageForConversation(message.getConversationId());

                if (lastMessage == null) {
                    return;
                }

                textMessage = lastMessage.getText();
            } else {
                final ImConversationData imConversationData = mImData.getConversationById(s.getKey());

                if (imConversationData == null) {
                    return;
                }

                long conversationId = imConversationData.getId();

                notReadMessages += mImData.getNumberOfUnreadMessagesForConversation(conversationId);

                Log.d(TAG, "conversationId: " + conversationId);

                latestIM = new ConversationListItemData(mAppContext, imConversationData);
                isSmsType = isSmsType && imConversationData.isSMSType();

                InstantMessageData lastMessage = mImData.getLastMessageForConversation(conversationId);

                if (lastMessage == null) {
                    return;
                }

                textMessage = lastMessage.getMessage();
                displayName = NotificationMessagesHelper.getDisplayName(latestIM);
            }

            Pair roomInvite = ImHelper.INSTANCE.parseRoomInvite(textMessage);
            textMessage = roomInvite != null ?
                    mAppContext.getString(R.string.tJoinRoomInvitationTitle, roomInvite.getSecond())
                    : textMessage;

            // Conversations with empty text add no line. latestMessage ends as the last line added
            // in HashMap order, which is not necessarily the newest message.
            if (!TextUtils.isEmpty(textMessage)) {
                latestMessage = displayName + ": " + EmoticonUtils.injectEmoticons(textMessage);
                inboxStyle.addLine(latestMessage);
                messageIds.add(message.getId());
            }
        }

        final NotificationParams.ENotificationType type;
        final String dismissNotificationAction;

        if (isSmsType) {
            type = NotificationParams.ENotificationType.UnreadSMS;
            dismissNotificationAction = INTENT_NOTIFICATION_UNREAD_SMS;
        } else {
            type = NotificationParams.ENotificationType.UnreadIM;
            dismissNotificationAction = INTENT_NOTIFICATION_UNREAD_IM;
        }

        // Stored under the same id the delete intent carries, so swiping this notification flags
        // exactly these messages.
        mCurrentMessageIdsNotificationMap.put(type.ordinal(), messageIds);

        int currentNotificationId = type.ordinal();
        // -1 marks a notification covering several conversations. Below N, that value is then left
        // out of the tap intent.
        long conversation = newMessagesForBelowN.size() == 1 && latestIM != null ?
                latestIM.getImConversationData().getId() : -1;

        BriaGraph briaGraph = BriaGraph.INSTANCE;

        String channel =
                briaGraph.getPhoneCtrl().getIncomingCall() != null ? LOW_PRIORITY_CHANNEL_ID :
                        IM_CHANNEL_ID_UPDATED_UPDATED;

        // Create the notification.
        NotificationCompat.Builder b = new NotificationCompat.Builder(mAppContext, channel);

        b.setShowWhen(false);

        if (isNewMessage) {
            NotificationMessagesHelper.setSoundAndVibration(b, mOwnPresenceManager, mAppContext);
        }

        b.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        final Intent dismissedIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        dismissedIntent.putExtra(INTENT_NOTIFICATION_DISMISSED_ID, currentNotificationId);
        dismissedIntent.setAction(INTENT_NOTIFICATION_DISMISSED_MESSAGE);
        b.setDeleteIntent(PendingIntent.getService(
                mAppContext.getApplicationContext(),
                currentNotificationId,
                dismissedIntent, 0));

        b.setWhen(System.currentTimeMillis());
        b.setAutoCancel(true);
        NotificationHelper.setLightsOn(b, mSettings, mAppContext);
        b.setContentTitle(notificationTitle);
        b.setContentText(statusBarText);

        // Build the pending intent that should be sent when the user clicks the notification.
        Intent notificationIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        notificationIntent.setAction(dismissNotificationAction);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            notificationIntent.putExtra(INTENT_NOTIFICATION_EXTRA_IM_SESSION_KEY, conversation);
            b.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
        } else {
            if (conversation > 0) {
                notificationIntent.putExtra(INTENT_NOTIFICATION_EXTRA_IM_SESSION_KEY, conversation);
            }
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext, currentNotificationId, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        b.setContentIntent(pendingIntent);

        if (isSmsType) {
            b.setSmallIcon(R.drawable.ic_stat_notify_sms);
        } else {
            b.setSmallIcon(R.drawable.ic_stat_notify_im);
        }

        // More than one unread message in total switches to the inbox style with the count. For
        // example, conversations with 1 and 2 unread give 3 in the title. Otherwise the single
        // latest line is shown as big text.
        if (notReadMessages > 1) {
            inboxStyle.setSummaryText(mAppContext.getString(R.string.tTotalNumberOfSessions));

            if (isSmsType) {
                inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadSms), notReadMessages));
                b.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadSms), notReadMessages));
            } else {
                inboxStyle.setBigContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), notReadMessages));
                b.setContentTitle(String.format(mAppContext.getString(R.string.tMultipleUnreadIm), notReadMessages));
            }
            b.setStyle(inboxStyle);

        } else {
            b.setStyle(new NotificationCompat.BigTextStyle().bigText(latestMessage));
            b.setContentText(latestMessage);

            if (isSmsType) {
                b.setContentTitle(mAppContext.getString(R.string.tSingleUnreadSms));
            } else {
                b.setContentTitle(mAppContext.getString(R.string.tSingleUnreadIm));
            }
        }

        // The badge number is the count of conversations, not the count of messages.
        b.setNumber(newMessagesForBelowN.size());
        addActionButtons(b, conversation, currentNotificationId, false);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (type == NotificationParams.ENotificationType.UnreadIM) {
                b.setGroup(NOTIFICATION_GROUP_IM);
            } else {
                b.setGroup(NOTIFICATION_GROUP_SMS);
            }
            b.setGroupSummary(false);
        }

        // post notification
        NotificationHelper.postNotification(
                currentNotificationId, b.build(), mNotificationManager);

        NotificationHelper.addToActiveMap(type, currentNotificationId);
    }

    private void processingGroupChatIM(ConversationListItemData dataHolder,
                                       List<MessageNotificationData> messages,
                                       boolean isNewMessage) {
        final NotificationParams.ENotificationType type = NotificationParams.ENotificationType.UnreadIM;
        final String statusBarText = mAppContext.getString(R.string.tSingleUnreadIm);
        final String statusBarMultipleText = mAppContext.getString(R.string.tMultipleUnreadIm);
        Bitmap largeIcon = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.icon_group_disabled);
        final int currentNotificationId = NotificationHelper.generateNotificationId(dataHolder.getChatRoom().getId());

        // The count here is the number of messages in this list, not the repository's unread count
        // for the room.
        String subText = messages.size() == 1 ? statusBarText : String.format(statusBarMultipleText, messages.size());

        String notificationTitle;
        String contentText;
        // On N and later the MessagingStyle conversation title supplies the header, so title and
        // text stay null.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            notificationTitle = null;
            contentText = null;
        } else {
            notificationTitle = mAppContext.getString(R.string.tGroupChat);
            contentText = messages.size() == 1 ? statusBarText : String.format(statusBarMultipleText, messages.size());
        }

        // Create the messaging style notification.
        NotificationCompat.MessagingStyle messagingStyle =
                new NotificationCompat.MessagingStyle(mAppContext.getString(R.string.tYou));
        messagingStyle.setConversationTitle(dataHolder.getChatRoom().getMembers().getShortParticipantList(mAppContext));
        messagingStyle.setGroupConversation(true);

        ArrayList<Long> messagesIds = new ArrayList<>();
        for (MessageNotificationData message : messages) {


            // This blocks until the contact search completes, once per message.
            Contact contact = BriaGraph.INSTANCE.startContactsSearch()
                    .byNumber(message.getRemoteAddress())
                    .asMaybe()
                    .blockingGet();
            String displayName = null;

            // The display name falls back from contact name, to buddy name, to the address without
            // its domain. It stays null when the address is empty.
            if (contact == null) {
                if (!TextUtils.isEmpty(message.getRemoteAddress())) {
                    String userKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, dataHolder.getChatRoom().getAccountId(), message.getRemoteAddress());
                    Buddy buddy = BriaGraph.INSTANCE.getBuddies().getBuddyByNewKey(userKey);

                    if (buddy != null) {
                        displayName = buddy.getDisplayName();
                    } else {
                        displayName = ImpsUtils.removeDomainFromAddress(message.getRemoteAddress());
                    }
                }
            } else {
                displayName = contact.getDisplayName();
            }

            String messageText = EmoticonUtils.injectEmoticons(message.getText());
            NotificationCompat.MessagingStyle.Message item = new NotificationCompat.MessagingStyle.Message(
                    messageText,
                    message.getTime(),
                    displayName);

            messagingStyle.addMessage(item);
            messagesIds.add(message.getId());
        }

        // The ids are stored even when nothing is posted below.
        mCurrentMessageIdsNotificationMap.put(currentNotificationId, messagesIds);

        if (messagingStyle.getMessages().size() == 0) {
            return;
        }

        long sessionKey = dataHolder.getChatRoom().getId();
        BriaGraph briaGraph = BriaGraph.INSTANCE;

        String channel =
                briaGraph.getPhoneCtrl().getIncomingCall() != null ? LOW_PRIORITY_CHANNEL_ID :
                        IM_CHANNEL_ID_UPDATED_UPDATED;

        // Create the notification.
        NotificationCompat.Builder b = new NotificationCompat.Builder(mAppContext, channel);

        b.setShowWhen(false);

        if (isNewMessage) {
            NotificationMessagesHelper.setSoundAndVibration(b, mOwnPresenceManager, mAppContext);
        }

        b.setCategory(NotificationCompat.CATEGORY_MESSAGE);

        final Intent dismissedIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        dismissedIntent.putExtra(INTENT_NOTIFICATION_DISMISSED_ID, currentNotificationId);
        dismissedIntent.setAction(INTENT_NOTIFICATION_DISMISSED_MESSAGE);
        b.setDeleteIntent(PendingIntent.getService(
                mAppContext.getApplicationContext(),
                currentNotificationId,
                dismissedIntent, 0));

        b.setWhen(dataHolder.getChatRoom().getModTime());
        b.setAutoCancel(true);

        NotificationHelper.setLightsOn(b, mSettings, mAppContext);
        b.setContentTitle(notificationTitle);
        b.setContentText(contentText);
        b.setSmallIcon(R.drawable.ic_stat_notify_im);
        b.setLargeIcon(largeIcon);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            b.setSubText(subText);
        }

        // Build the pending intent that should be sent when the user clicks the notification.
        Intent notificationIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        notificationIntent.setAction(INTENT_NOTIFICATION_UNREAD_CHAT_ROOM);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            notificationIntent.putExtra(INTENT_NOTIFICATION_EXTRA_IM_SESSION_KEY, sessionKey);
            notificationIntent.putExtra(INTENT_NOTIFICATION_EXTRA_IM_IS_GROUP_CHAT, true);
        } else {
            if (sessionKey > 0) {
                notificationIntent.putExtra(INTENT_NOTIFICATION_EXTRA_IM_SESSION_KEY, sessionKey);
                notificationIntent.putExtra(INTENT_NOTIFICATION_EXTRA_IM_IS_GROUP_CHAT, true);
            }
        }

        PendingIntent pendingNotificationIntent =
                PendingIntent.getActivity(mAppContext, currentNotificationId, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        // Set the intent, flags and the content.
        b.setContentIntent(pendingNotificationIntent);
        b.setStyle(messagingStyle);
        b.setColor(Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandTint)));
        addActionButtons(b, sessionKey, currentNotificationId, true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            if (type == NotificationParams.ENotificationType.UnreadIM) {
                b.setGroup(NOTIFICATION_GROUP_IM);
            } else {
                b.setGroup(NOTIFICATION_GROUP_SMS);
            }
            b.setGroupSummary(false);
        }

        // post notification
        NotificationHelper.postNotification(
                currentNotificationId, b.build(), mNotificationManager);

        NotificationHelper.addToActiveMap(type, currentNotificationId);
    }

    /**
     * Builds the group summary for the IM or SMS group; any other type throws. Sound and vibration
     * are always set, since the children defer alerts to the summary. The summary id is the
     * PendingIntent request code, keeping it apart from per-conversation requests.
     */
    private NotificationCompat.Builder createSummaryBuilder(final int id, final NotificationParams.ENotificationType type) {
        int color = mBrandColors.getColorBrandTint();
        String CHANNEL_ID = IM_CHANNEL_ID_UPDATED_UPDATED;

        BriaGraph briaGraph = BriaGraph.INSTANCE;

        if (briaGraph.getPhoneCtrl().getIncomingCall() != null) {
            CHANNEL_ID = LOW_PRIORITY_CHANNEL_ID;
        }

        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(mAppContext, CHANNEL_ID)
                .setColor(color)
                .setContentTitle(mAppContext.getString(R.string.app_name))
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);

        NotificationMessagesHelper.setSoundAndVibration(summaryBuilder, mOwnPresenceManager, mAppContext);

        Intent notificationIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());

        if (type == NotificationParams.ENotificationType.UnreadIM) {
            notificationIntent.setAction(INTENT_NOTIFICATION_UNREAD_IM);
            summaryBuilder.setSmallIcon(R.drawable.ic_stat_notify_im)
                    .setGroup(NOTIFICATION_GROUP_IM);
        } else if (type == NotificationParams.ENotificationType.UnreadSMS) {
            notificationIntent.setAction(INTENT_NOTIFICATION_UNREAD_SMS);
            summaryBuilder.setSmallIcon(R.drawable.ic_stat_notify_sms)
                    .setGroup(NOTIFICATION_GROUP_SMS);
        } else {
            if (type != null)
                Log.e(TAG, "type: " + type.name());
            throw new IllegalStateException("notification type should be set");
        }

        summaryBuilder.setContentIntent(PendingIntent.getActivity(mAppContext, id, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        return summaryBuilder;
    }

    /**
     * Briefly confirms a sent inline reply. It is posted under its own fixed id and cancelled one
     * second later on the main thread.
     */
    private void buildReply() {
        Notification.Builder builder = new Notification.Builder(mAppContext);

        Notification notification = builder.setSmallIcon(R.drawable.ic_stat_notify_im)
                .setContentText(mAppContext.getString(R.string.tMessageReplied))
                .build();

        NotificationHelper.postNotification(
                MESSAGE_REPLIED_NOTIFICATION_ID, notification, mNotificationManager);

        // cancel notification
        int markAsReadNotificationId = MESSAGE_REPLIED_NOTIFICATION_ID;
        mHandler.postDelayed(() -> NotificationHelper.cancelNotification(markAsReadNotificationId, mNotificationManager), 1000);
    }

    /**
     * Runs on the IM executor. It cancels this conversation's notification, and also its group
     * summary when at most one active id of that type remains. The notification is reposted with
     * sound after the snooze time. The repost runs on the main-looper handler and is skipped if
     * the conversation is gone or has no unread text messages left.
     */
    public void snoozeOneOnOne(int currentNotificationId, long conversation) {
        BriaGraph.INSTANCE.getImExecutorService().execute(() -> {
            final ImConversationData imConversationData = mImData.getConversationById(conversation);

            if (imConversationData == null) {
                return;
            }

            final boolean isImType = imConversationData.isImType();

            // Cancel notification.

            if (isImType) {
                NotificationHelper.cancelNotifications(
                        currentNotificationId, NotificationParams.ENotificationType.UnreadIM,
                        mNotificationManager);

                // Cancel summary notification
                if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM) != null &&
                        NotificationHelper.mActiveNotificationsMap.get(
                                NotificationParams.ENotificationType.UnreadIM).size() <= 1) {

                    NotificationHelper.cancelNotifications(IM_SUMMARY_NOTIFICATION_ID,
                            NotificationParams.ENotificationType.UnreadIM, mNotificationManager);

                    if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM) != null) {
                        NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM)
                                .remove(IM_SUMMARY_NOTIFICATION_ID);
                    }
                }
            } else {
                NotificationHelper.cancelNotifications(
                        currentNotificationId, NotificationParams.ENotificationType.UnreadSMS,
                        mNotificationManager);

                // Cancel summary notification
                if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadSMS) != null &&
                        NotificationHelper.mActiveNotificationsMap.get(
                                NotificationParams.ENotificationType.UnreadSMS).size() <= 1) {

                    NotificationHelper.cancelNotifications(SMS_SUMMARY_NOTIFICATION_ID,
                            NotificationParams.ENotificationType.UnreadSMS, mNotificationManager);

                    if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadSMS) != null) {
                        NotificationHelper.mActiveNotificationsMap.get(
                                NotificationParams.ENotificationType.UnreadSMS).remove(
                                SMS_SUMMARY_NOTIFICATION_ID);
                    }
                }
            }

            // This runs later on the main thread. The conversation and its unread messages are
            // read again at that time, since they may have been read or deleted during the snooze.
            mSnoozeRunnable = () -> {
                final ImConversationData d = mImData.getConversationById(conversation);
                if (d == null) {
                    return;
                }

                final ConversationListItemData dataHolder = new ConversationListItemData(mAppContext, d);

                final List<MessageNotificationData> messages =
                        mapInstantMessagesDataWithUniqueData(
                                mImData.getUnreadMessagesForConversation(conversation));

                if (messages == null || messages.size() == 0) {
                    return;
                }

                processingIM(dataHolder, messages, true);

                if (!d.isSMSType()) {
                    if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM) != null) {
                        Set<Integer> messageIds = NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM);

                        if (messageIds != null &&
                                !messageIds.contains(IM_SUMMARY_NOTIFICATION_ID)) {

                            // The summary is posted again only if it is absent and at least one
                            // notification of the type is active. After this, the summary id is
                            // tracked in the active set like the others.
                            if (messageIds.size() >= 1) {
                                // Create IM summary
                                NotificationCompat.Builder builder = createSummaryBuilder(IM_SUMMARY_NOTIFICATION_ID, NotificationParams.ENotificationType.UnreadIM);
                                builder.setWhen(d.getModTime());
                                Notification summaryNotification = builder.build();
                                NotificationHelper.postNotification(IM_SUMMARY_NOTIFICATION_ID, summaryNotification, mNotificationManager);

                                messageIds.add(IM_SUMMARY_NOTIFICATION_ID);
                            }
                        }
                    }
                } else if (d.isSMSType()) {
                    if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadSMS) != null) {
                        Set<Integer> messageIds = NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadSMS);

                        if (messageIds != null &&
                                !messageIds.contains(SMS_SUMMARY_NOTIFICATION_ID)) {

                            if (messageIds.size() >= 1) {
                                // Create SMS summary
                                NotificationCompat.Builder builder = createSummaryBuilder(SMS_SUMMARY_NOTIFICATION_ID, NotificationParams.ENotificationType.UnreadSMS);
                                builder.setWhen(d.getModTime());
                                Notification summaryNotification = builder.build();
                                NotificationHelper.postNotification(SMS_SUMMARY_NOTIFICATION_ID, summaryNotification, mNotificationManager);

                                messageIds.add(SMS_SUMMARY_NOTIFICATION_ID);
                            }
                        }
                    }
                }
            };

            // Post the IM/SMS notification again after the snooze time.
            mHandler.postDelayed(mSnoozeRunnable, mSettings.getInt(ESetting.NotificationsSnoozeTime) * 1000);
        });
    }

    /**
     * Same flow as snoozeOneOnOne for a chat room. Group chats always count as UnreadIM, so only
     * the IM summary is affected.
     */
    public void snoozeGroupChat(int currentNotificationId, long chatRoomId) {
        BriaGraph.INSTANCE.getImExecutorService().execute(() -> {
            final ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(chatRoomId);

            if (chatRoom == null) {
                return;
            }

            // Cancel notification.
            NotificationHelper.cancelNotifications(
                    currentNotificationId, NotificationParams.ENotificationType.UnreadIM,
                    mNotificationManager);

            // Cancel summary notification
            if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM) != null &&
                    NotificationHelper.mActiveNotificationsMap.get(
                            NotificationParams.ENotificationType.UnreadIM).size() <= 1) {

                NotificationHelper.cancelNotifications(IM_SUMMARY_NOTIFICATION_ID,
                        NotificationParams.ENotificationType.UnreadIM, mNotificationManager);

                if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM) != null) {
                    NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM)
                            .remove(IM_SUMMARY_NOTIFICATION_ID);
                }
            }


            mSnoozeRunnable = () -> {
                final ChatRoom d = mImData.getChatRepo().getChatRoom(chatRoomId);
                if (d == null) {
                    return;
                }

                final ConversationListItemData dataHolder = new ConversationListItemData(mAppContext, d);

                final List<MessageNotificationData> messages =
                        mapInstantMessagesDataWithUniqueData(
                                mImData.getUnreadMessagesForConversation(chatRoomId));

                if (messages == null || messages.size() == 0) {
                    return;
                }

                processingGroupChatIM(dataHolder, messages, true);

                if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM) != null) {
                    Set<Integer> messageIds = NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM);

                    if (messageIds != null &&
                            !messageIds.contains(IM_SUMMARY_NOTIFICATION_ID)) {

                        if (messageIds.size() >= 1) {
                            // Create IM summary
                            NotificationCompat.Builder builder = createSummaryBuilder(IM_SUMMARY_NOTIFICATION_ID, NotificationParams.ENotificationType.UnreadIM);
                            builder.setWhen(d.getModTime());
                            Notification summaryNotification = builder.build();
                            NotificationHelper.postNotification(IM_SUMMARY_NOTIFICATION_ID, summaryNotification, mNotificationManager);

                            messageIds.add(IM_SUMMARY_NOTIFICATION_ID);
                        }
                    }
                }
            };

            // Post the group chat notification again after the snooze time.
            mHandler.postDelayed(mSnoozeRunnable, mSettings.getInt(ESetting.NotificationsSnoozeTime) * 1000);
        });
    }

    /**
     * Runs on the IM executor, after the caller has returned. Entries whose conversation no longer
     * exists are kept. Iterator removal is supported on ConcurrentHashMap.
     */
    private void clearMessagesFromCurrentMap(final boolean imType) {
        BriaGraph.INSTANCE.getImExecutorService().execute(() -> {
            Iterator<Map.Entry<Long, List<MessageNotificationData>>> iterator =
                    mCurrentImNotificationMap.entrySet().iterator();

            while (iterator.hasNext()) {
                final ImConversationData imSession = mImData.getConversationById(iterator.next().getKey());

                if (imSession == null) {
                    continue;
                }

                if ((imType && imSession.isImType()) ||
                        (!imType && imSession.isSMSType())) {
                    iterator.remove();
                }
            }
        });
    }


    /**
     * On N and later the id is per conversation. Below N, every conversation of a type shares that
     * type's ordinal.
     */
    private int getNotificationId(Long conversationId, Boolean isImType) {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N ?
                NotificationHelper.generateNotificationId(conversationId) :
                isImType ?
                        NotificationParams.ENotificationType.UnreadIM.ordinal() :
                        NotificationParams.ENotificationType.UnreadSMS.ordinal();
    }

    /**
     * The cancelled id is removed from both active sets, so neither set keeps a notification that
     * is gone.
     */
    private void cancelUnreadMessages(final Long conversationId) {
        ImConversationData imConversationData = mImData.getConversationById(conversationId);
        if (imConversationData == null) {
            return;
        }
        final int currentNotificationId = getNotificationId(imConversationData.getId(),
                imConversationData.isImType());

        NotificationHelper.cancelNotification(currentNotificationId, mNotificationManager);

        if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM) != null) {
            // single notification is canceled
            NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadIM)
                    .remove(currentNotificationId);
        }

        if (NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadSMS) != null) {
            // single notification is canceled
            NotificationHelper.mActiveNotificationsMap.get(NotificationParams.ENotificationType.UnreadSMS)
                    .remove(currentNotificationId);
        }
    }

    /**
     * File transfers are skipped, and the result is always non-null. An empty input gives an empty
     * list. Every entry is marked as not a group chat.
     */
    private static List<MessageNotificationData> mapInstantMessagesDataWithUniqueData(@NonNull final List<InstantMessageData> messages) {
        List<MessageNotificationData> list = new ArrayList<>();
        MessageNotificationData m;

        for (InstantMessageData message : messages) {
            if (FileTransferExtensionsKt.isTransfer(message)) {
                continue;
            }

            m = new MessageNotificationData(message.getId(), false, message.getMessage());
            m.setConversationId(message.getConversationId()); //session id
            m.setTime(message.getModTime());
            m.setRemoteAddress(message.getRemoteAddress());
            m.setStatus(message.getStatus());

            list.add(m);
        }

        return list;
    }
}
