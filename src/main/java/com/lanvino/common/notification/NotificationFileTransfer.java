package com.lanvino.common.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.im.ChatApi;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.storiodb.entities.FileTransferExtensionsKt;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.notifications.NotificationParams;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.OwnPresenceRepository;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.branding.BrandColors;
import com.lanvino.common.uireusable.datatypes.ConversationListItemData;
import com.lanvino.common.uireusable.datatypes.MessageListItemData;
import com.lanvino.common.util.Log;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class NotificationFileTransfer {
    private static final String TAG = "NotificationsFileTransfer";
    private static final String NOTIFICATION_FILE_TRANSFER_ID_EXTRA = "NOTIFICATION_FILE_TRANSFER_ID_EXTRA";
    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final BrandColors mBrandColors;
    private final ChatApi mChatApi;
    private final OwnPresenceManager mOwnPresenceManager;
    private final OwnPresenceRepository mOwnPresenceRepository;
    private Settings mSettings;
    private ImData mImData;
    private final CompositeDisposable mCompositeDisposable;
    private Disposable mUnreadMessagesDisposable;

    // map conversationID with file transfer messages
    private Map<Long, List<FileTransferNotificationData>> mCurrentFileTransferNotificationMap = new ConcurrentHashMap<>();

    private final ISettingsObserver mSettingsObserver;
    private final ISettingsOwnerObserver mSettingsOwnerObserver;

    NotificationFileTransfer(@NonNull Context appContext, @NonNull NotificationManagerCompat notificationManager,
                             @NonNull OwnPresenceManager ownPresenceManager,
                             @NonNull OwnPresenceRepository ownPresenceRepository,
                             @NonNull ChatApi chatApi,
                             @NonNull ImData imData,
                             @NonNull BrandColors brandColors) {
        mAppContext = appContext;
        mNotificationManager = notificationManager;
        mImData = imData;
        mOwnPresenceManager = ownPresenceManager;
        mOwnPresenceRepository = ownPresenceRepository;
        mChatApi = chatApi;
        mBrandColors = brandColors;
        mSettings = Settings.get(mAppContext);

        mCompositeDisposable = new CompositeDisposable();

        listenImDataObservables();

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.deleteNotificationChannel("file_transfer_channel_id");
            mNotificationManager.deleteNotificationChannel("file_transfer_channel_id_updated");
            final CharSequence name = mAppContext.getString(R.string.tNotificationChannelFileTransferTitle);
            final NotificationChannel mChannel = new NotificationChannel("file_transfer_channel_id_updated_updated", name, NotificationManager.IMPORTANCE_HIGH);
            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + mAppContext.getPackageName() + "/raw/im_sound");
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    // This marks the sound to be played/used as a notification
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build();
            mChannel.setSound(soundUri, audioAttributes);
            mChannel.enableVibration(true);
            mChannel.enableLights(true);
            mChannel.setGroup("MESSAGING_GROUP_ID");
            mNotificationManager.createNotificationChannel(mChannel);
        }

        mSettingsObserver = (Set<ESetting> items) -> {
            if (items.contains(ESetting.ImPresence) && !mSettings.getBool(ESetting.ImPresence)) {
                clearMessagesFromCurrentMap(true);
                NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.FileTransfer, mNotificationManager);
                NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.FileTransferMultiple, mNotificationManager);
            }
            if (items.contains(ESetting.NotificationsIMEnabled)) {
                if (mSettings.getBool(ESetting.NotificationsIMEnabled)) {
                    updateUnreadMessagesNotification(false);
                } else {
                    mNotificationManager.cancel(NotificationParams.ENotificationType.FileTransfer.ordinal());
                    mNotificationManager.cancel(NotificationParams.ENotificationType.FileTransferMultiple.ordinal());
                }
            }
        };

        mSettingsOwnerObserver = () -> {
            NotificationHelper.cancelNotifications(mNotificationManager);
            listenImDataObservables();
            setupNotification();
        };

        mSettings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.NotificationsEnabled, ESetting.ImPresence, ESetting.Sms, ESetting.NotificationsIMEnabled, ESetting.NotificationsSMSEnabled));
        mSettings.attachWeakOwnerObserver(mSettingsOwnerObserver);
    }

    /**
     * Adds decline and accept buttons to a file transfer notification that waits for the user's answer
     *
     * @param type          notification type
     * @param data          file transfer data
     * @param notificationID id of the notification
     */
    void addActionButtons(NotificationCompat.Builder builder, NotificationParams.ENotificationType type, FileTransferNotificationData data, int notificationID) {
        if (type == NotificationParams.ENotificationType.FileTransfer) {
            Log.d(TAG, "isWaiting: " + FileTransferExtensionsKt.isWaitingForUserPrompt(data));
            if (FileTransferExtensionsKt.isWaitingForUserPrompt(data) && PermissionHandler.checkPermission(mAppContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && builder.mActions.isEmpty()) {
                final Intent declineIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                declineIntent.setAction("NOTIFICATION_DECLINE_FILE_TRANSFER");
                declineIntent.putExtra(NOTIFICATION_FILE_TRANSFER_ID_EXTRA, data.getId());
                final PendingIntent declineOpenPendingIntent = PendingIntent.getService(mAppContext, notificationID, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notif_transfer_declined, mAppContext.getString(R.string.tDecline), declineOpenPendingIntent);

                final Intent acceptIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                acceptIntent.setAction("NOTIFICATION_ACCEPT_FILE_TRANSFER");
                acceptIntent.putExtra(NOTIFICATION_FILE_TRANSFER_ID_EXTRA, data.getId());
                final PendingIntent acceptOpenPendingIntent = PendingIntent.getService(mAppContext, notificationID, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_notif_accept_file, mAppContext.getString(R.string.tAccept), acceptOpenPendingIntent);
            }
        }
    }

    void setupNotification() {
        if (mImData != null) {
            updateUnreadMessagesNotification(true);
        }
    }

    void destroy() {
        mSettings.detachOwnerObserver(mSettingsOwnerObserver);
        mSettings.detachObserver(mSettingsObserver);
        mCompositeDisposable.dispose();
    }

    void handleAction(@Nullable Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case "NOTIFICATION_ACCEPT_FILE_TRANSFER": {
                final Long fileTransferID = intent.getLongExtra(NOTIFICATION_FILE_TRANSFER_ID_EXTRA, 0);
                NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(fileTransferID), NotificationParams.ENotificationType.FileTransfer, mNotificationManager);
                InstantMessageData instantMessage = mImData.getMessageById(fileTransferID);
                if (instantMessage != null) {
                    MessageListItemData messageToSend = new MessageListItemData(instantMessage);
                    messageToSend.setRead(true);

                    mChatApi.acceptMessage(messageToSend);
                    FileTransferExtensionsKt.markRead(instantMessage);
                    List<InstantMessageData> messagesList = new ArrayList<>();
                    messagesList.add(instantMessage);
                    mImData.markMessagesRead(messagesList);
                }
                final Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(closeDialogsIntent);
                break;
            }
            case "NOTIFICATION_DECLINE_FILE_TRANSFER": {
                final Long fileTransferID = intent.getLongExtra(NOTIFICATION_FILE_TRANSFER_ID_EXTRA, 0);
                NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(fileTransferID), NotificationParams.ENotificationType.FileTransfer, mNotificationManager);
                InstantMessageData instantMessage = mImData.getMessageById(fileTransferID);
                if (instantMessage != null) {
                    MessageListItemData messageToSend = new MessageListItemData(instantMessage);
                    mChatApi.rejectMessage(messageToSend);
                    FileTransferExtensionsKt.markRead(instantMessage);
                    List<InstantMessageData> messagesList = new ArrayList<>();
                    messagesList.add(instantMessage);
                    mImData.markMessagesRead(messagesList);
                }
                if (NotificationHelper.mCachedBuilders.containsKey(NotificationHelper.generateFileTransferNotificationId(fileTransferID))) {
                    NotificationHelper.mCachedBuilders.remove(NotificationHelper.generateFileTransferNotificationId(fileTransferID));
                }
                final Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                mAppContext.sendBroadcast(closeDialogsIntent);
                break;
            }
            case "NOTIFICATION_DISMISSED_FILE_TRANSFER": {
                if (intent.getExtras() == null) {
                    return;
                }
                int notificationID = (int) intent.getExtras().getInt("notification_dismissed_id");
                Long instantfile_transfer_id = NotificationHelper.getFileTransferIdByNotificationId(notificationID);
                InstantMessageData instantMessage = mImData.getMessageById(instantfile_transfer_id);
                if (instantMessage != null && !instantMessage.isRead()) {
                    instantMessage.setSwiped(true);
                    mImData.updateMessage(instantMessage);
                }
                break;
            }
        }
    }


    private void listenImDataObservables() {
        mCompositeDisposable.clear();
        //messages
        Disposable dataChangedDisposable = mImData.getObservableOnDataChanged()
                .debounce(750, TimeUnit.MILLISECONDS, Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe(o -> {
                    Log.d(TAG, "dataChangedDisposable");
                    updateUnreadMessagesNotification(true);
                }, e -> Log.e(TAG, "Throwable ", e));


        mCompositeDisposable.add(dataChangedDisposable);
    }

    /**
     * Update notification node based on currently present messages data in the database
     */
    private void updateUnreadMessagesNotification(boolean reSetupNotification) {
        if (!mSettings.getBool(ESetting.NotificationsEnabled) || !mSettings.getBool(ESetting.NotificationsIMEnabled)) {
            cancelNotifications();
            return;
        }

        boolean isDnd = NotificationMessagesHelper.isPresenceStatusDnd(mOwnPresenceManager, mOwnPresenceRepository);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && isDnd) {
            return;
        }

        Disposable getOneOnOneMessagesDisposable = mImData.getUnreadNotSwipedMessagesRx()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(NotificationFileTransfer::mapInstantMessagesDataWithFileTransferData)
                .subscribe(list -> {
                    if (list.isEmpty()) {
                        Log.d(TAG, "cancel file transfer notifications");
                        cancelNotifications();

                        mCurrentFileTransferNotificationMap.clear();
                    }
                    Log.d(TAG, "getOneOnOneMessagesDisposable");
                    rearrangeMessages(list, reSetupNotification);
                }, e -> Log.e(TAG, "Throwable ", e));

        if (mUnreadMessagesDisposable != null) {
            mCompositeDisposable.remove(mUnreadMessagesDisposable);
        }
        mUnreadMessagesDisposable = getOneOnOneMessagesDisposable;
        mCompositeDisposable.add(getOneOnOneMessagesDisposable);
    }

    /**
     * Posts or updates one file transfer notification per conversation.
     *
     * @param map file transfers grouped by conversation id
     */
    private void updateFileTransferNotification(Map<Long, List<FileTransferNotificationData>> map) {
        int icon = R.drawable.ic_notif_file;

        FileTransferNotificationData oneFileTransferData = null;
        for (Map.Entry<Long, List<FileTransferNotificationData>> entry : map.entrySet()) {
            boolean alertWithSound = false;
            boolean showAlertForNotificationOnce = false;
            boolean displayActionButton = false;
            PendingIntent declineOpenPendingIntent = null;

            List<FileTransferNotificationData> value = entry.getValue();
            long convoId = entry.getKey();

            String message; // text for notification
            ImConversationData convData;
            ENotificationType type;

            // generate notificationId
            int notificationID = NotificationHelper.generateFileTransferNotificationId(entry.getKey());

            if (value.size() > 1) {
                // more than one transfer in this conversation
                type = ENotificationType.FileTransferMultiple;
                message = mAppContext.getString(R.string.tSentMultipleFiles);
                convData = mImData.getConversationById(entry.getKey());
            } else {
                // a single transfer in this conversation

                oneFileTransferData = value.get(0);
                Log.d(TAG, "isInProgress: " + FileTransferExtensionsKt.isInProgress(oneFileTransferData));
                if (FileTransferExtensionsKt.isInProgress(oneFileTransferData)) {
                    message = String.format(mAppContext.getString(R.string.tSentFilePercentage), oneFileTransferData.getFileTransferProgress());

                    final Intent declineIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                    declineIntent.setAction("NOTIFICATION_DECLINE_FILE_TRANSFER");
                    declineIntent.putExtra(NOTIFICATION_FILE_TRANSFER_ID_EXTRA, oneFileTransferData.getId());
                    declineOpenPendingIntent = PendingIntent.getService(mAppContext, notificationID, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    displayActionButton = true;
                } else {
                    if (FileTransferExtensionsKt.isIncomingReceived(oneFileTransferData)) {
                        showAlertForNotificationOnce = true;
                    }

                    message = oneFileTransferData.getText();
                    alertWithSound = true;
                }
                type = ENotificationType.FileTransfer;
                notificationID = NotificationHelper.generateFileTransferNotificationId(oneFileTransferData.getId());
                convData = mImData.getConversationById(oneFileTransferData.getConversationId());
            }

            ConversationListItemData itemData = null;
            if (convData != null) {
                itemData = new ConversationListItemData(mAppContext, convData);
            }

            if (itemData == null) {
                continue;
            }

            String displayName = NotificationMessagesHelper.getDisplayName(itemData);
            Bitmap avatar = itemData.getAvatar();

            NotificationCompat.Builder notificationBuilder;
            if (NotificationHelper.mCachedBuilders.get(notificationID) != null) {
                notificationBuilder = NotificationHelper.mCachedBuilders.get(notificationID);
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                notificationBuilder.setContentText(message);
            } else {
                String channelId = "file_transfer_channel_id_updated_updated";
                if (BriaGraph.INSTANCE.getPhoneCtrl().getIncomingCall() != null) {
                    channelId = "silent_channel_id";
                }

                notificationBuilder = new NotificationCompat.Builder(mAppContext, channelId);
                notificationBuilder.setShowWhen(false);
                if (alertWithSound) {
                    NotificationMessagesHelper.setSoundAndVibration(notificationBuilder, mOwnPresenceManager, mAppContext);
                }
                notificationBuilder.setCategory(Notification.CATEGORY_MESSAGE);
                Intent dismissIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                dismissIntent.putExtra("notification_dismissed_id", notificationID);
                dismissIntent.setAction("NOTIFICATION_DISMISSED_FILE_TRANSFER");
                PendingIntent swipePendingIntent = PendingIntent.getService(mAppContext.getApplicationContext(), notificationID, dismissIntent, 0);
                notificationBuilder.setDeleteIntent(swipePendingIntent);
                notificationBuilder.setWhen(convData.getModTime());
                notificationBuilder.setContentTitle(displayName);
                notificationBuilder.setContentText(message);
                notificationBuilder.setOnlyAlertOnce(true);
                notificationBuilder.setSmallIcon(icon);
                notificationBuilder.setLargeIcon(avatar);
                notificationBuilder.setAutoCancel(true);
                NotificationHelper.setLightsOn(notificationBuilder, mSettings, mAppContext);
                final Intent launchImIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
                launchImIntent.setAction("INTENT_NOTIFICATION_FILE_TRANSFER");
                launchImIntent.putExtra("NOTIFICATION_EXTRA_IM_SESSION_KEY", convoId);

                PendingIntent pendingIntentImScreen = PendingIntent.getActivity(mAppContext, notificationID, launchImIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                notificationBuilder.setContentIntent(pendingIntentImScreen);
                notificationBuilder.setColor(mBrandColors.getColorBrandTint());
                NotificationHelper.mCachedBuilders.put(notificationID, notificationBuilder);
            }

            if (showAlertForNotificationOnce || displayActionButton) {
                notificationBuilder.mActions.clear();

                if (displayActionButton) {
                    notificationBuilder.addAction(R.drawable.ic_notif_transfer_declined, mAppContext.getString(R.string.tCancel), declineOpenPendingIntent);
                }
            }

            addActionButtons(notificationBuilder, type, oneFileTransferData, notificationID);

            Notification notification = notificationBuilder.build();

            Log.d(TAG, "updateFileTransferNotification: notificationID =" + notificationID);
            NotificationHelper.postNotification(notificationID, notification, mNotificationManager);
            NotificationHelper.addToActiveMap(type, notificationID);
        }
    }

    private void rearrangeMessages(List<FileTransferNotificationData> unreadMessagesList, boolean reSettup) {
        Map<Long, List<FileTransferNotificationData>> map = new ConcurrentHashMap<>();

        for (FileTransferNotificationData oneMessageData : unreadMessagesList) {

            if (map.containsKey(oneMessageData.getConversationId())) {
                map.get(oneMessageData.getConversationId()).add(oneMessageData);
            } else {
                List<FileTransferNotificationData> value = new ArrayList<>();
                value.add(oneMessageData);
                map.put(oneMessageData.getConversationId(), value);
            }
        }

        // cancel notifications of conversations that no longer have unread transfers
        for (Long oneConversationKey : mCurrentFileTransferNotificationMap.keySet()) {
            if (!map.containsKey(oneConversationKey)) {

                for (FileTransferNotificationData oneMessageData : mCurrentFileTransferNotificationMap.get(oneConversationKey)) {
                    NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(oneMessageData.getId()), NotificationParams.ENotificationType.FileTransfer, mNotificationManager);
                    if (NotificationHelper.mCachedBuilders.containsKey(NotificationHelper.generateFileTransferNotificationId(oneMessageData.getId()))) {
                        NotificationHelper.mCachedBuilders.remove(NotificationHelper.generateFileTransferNotificationId(oneMessageData.getId()));
                    }
                }

                NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(oneConversationKey), NotificationParams.ENotificationType.FileTransferMultiple, mNotificationManager);
            } else {
                List<FileTransferNotificationData> oldList = mCurrentFileTransferNotificationMap.get(oneConversationKey);
                int newSize = map.get(oneConversationKey).size();
                if (oldList != null && oldList.size() == 1 && newSize > 1) {
                    int oldSingleId = NotificationHelper.generateFileTransferNotificationId(oldList.get(0).getId());
                    NotificationHelper.cancelNotifications(oldSingleId, NotificationParams.ENotificationType.FileTransfer, mNotificationManager);
                    NotificationHelper.mCachedBuilders.remove(oldSingleId);
                } else if (oldList != null && oldList.size() > 1 && newSize == 1) {
                    NotificationHelper.cancelNotifications(NotificationHelper.generateFileTransferNotificationId(oneConversationKey), NotificationParams.ENotificationType.FileTransferMultiple, mNotificationManager);
                }
            }
        }

        mCurrentFileTransferNotificationMap.clear();
        mCurrentFileTransferNotificationMap = map;
        if (map.size() > 0) {
            updateFileTransferNotification(map);
        }
    }

    private void cancelNotifications() {
        NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.FileTransfer, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationParams.ENotificationType.FileTransferMultiple, mNotificationManager);
    }

    private void clearMessagesFromCurrentMap(boolean im) {
        for (Iterator<Map.Entry<Long, List<FileTransferNotificationData>>> it = mCurrentFileTransferNotificationMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, List<FileTransferNotificationData>> entry = it.next();
            ImConversationData convData = mImData.getConversationById(entry.getKey());
            if (convData != null) {
                if ((im && convData.isImType()) || (!im && convData.isSMSType())) {
                    it.remove();
                }
            }
        }
    }

    private static List<FileTransferNotificationData> mapInstantMessagesDataWithFileTransferData(List<InstantMessageData> imList) {
        List<FileTransferNotificationData> fileTransferList = new ArrayList<>();
        for (InstantMessageData data : imList) {
            if (FileTransferExtensionsKt.isTransfer(data)) {
                FileTransferNotificationData value = new FileTransferNotificationData(data.getId(), data.getConversationId(), data.getMessage());
                value.setFileTransferProgress(data.getFileTransferState());
                value.setStatus(data.getStatus());

                fileTransferList.add(value);
            }
        }
        return fileTransferList;
    }
}
