/*
 * Keeps one missed-call notification in step with the call log's unread missed calls. The
 * constructor subscribes to the missed-call notification setting. While it is off, the
 * notification is cancelled. While it is on, the repository's unread missed-call list is watched,
 * and each emitted list rebuilds the notification. On Android O and later, the constructor also
 * replaces the old call-history channel with a quiet low-importance one. Swiping the notification
 * away sends an ACTION_CALL_LOG_DISMISS intent to the service class, and handleAction reacts to
 * that action by marking all calls read. destroy() ends both subscriptions.
 */
package com.lanvino.common.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.broadworks.BroadworksModule;
import com.lanvino.common.controller.calllog.CallLogExtensionsKt;
import com.lanvino.common.controller.calllog.PttCallLog;
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.calllog.repository.CallLogRepo;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.pushtotalk.PushToTalk;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.rx.RxSettings;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import static com.lanvino.common.notification.NotificationChannelId.CALL_HISTORY_CHANNEL_ID;
import static com.lanvino.common.notification.NotificationChannelId.CALL_HISTORY_CHANNEL_ID_OLD;

public class NotificationCallLog {
    private static final String TAG = "NotificationCallLog";
    private final Context mAppContext;
    private final NotificationManagerCompat mNotificationManager;
    private final Settings mSettings;
    private final IAccounts mAccountsC;
    private final PushToTalk mPushToTalk;
    private final PttCallLog mPttCallLog;
    @NonNull
    private final CallLogRepo mCallLogApi;
    @Nullable
    private Disposable mClearMissedCallsDisposable;
    @Nullable
    private Disposable mMainDisposable;

    NotificationCallLog(Context context, IAccounts accountsController, NotificationManagerCompat notificationManager,
                        CallLogRepo callLogApi, PttCallLog pttCallLog,
                        RxSettings rxSettings, PushToTalk pushToTalk) {
        mAppContext = context;
        mNotificationManager = notificationManager;
        mPushToTalk = pushToTalk;
        mSettings = Settings.get(mAppContext);
        mAccountsC = accountsController;
        mCallLogApi = callLogApi;
        mPttCallLog = pttCallLog;

        // switchMap drops the previous unread-calls stream each time the setting emits true again,
        // so only one query feeds the notification. An error goes to CrashInDebug and, under Rx
        // rules, ends this subscription.
        mMainDisposable = rxSettings.getNotificationsMissedCallEnabled()
                .doOnNext(enabled -> {
                    if (!enabled) {
                        // Uses the MissedCall ordinal, the same id updateMissedCallNotification
                        // posts under, so this cancels that notification.
                        mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
                    }
                })
                .filter(enabled -> enabled)
                .switchMap(enabled -> mCallLogApi.getUnreadMissedCalls().toObservable())
                .subscribe(this::updateMissedCallNotification, e -> CrashInDebug.with(TAG, e));

        //remove old channel from phone
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // An app cannot change a channel's importance or sound after creation, so the new
            // settings apply only under the new id, and the old channel is deleted from the
            // device.
            notificationManager.deleteNotificationChannel(CALL_HISTORY_CHANNEL_ID_OLD);

            final String updatedName = mAppContext.getString(R.string.tNotificationChannelCallHistoryTitle);
            NotificationChannel updatedChannel = new NotificationChannel(CALL_HISTORY_CHANNEL_ID,
                    updatedName, NotificationManager.IMPORTANCE_LOW);
            updatedChannel.enableVibration(false);
            updatedChannel.enableLights(true);
            // A null sound makes the channel silent, and passing its own audio attributes leaves
            // those unchanged.
            updatedChannel.setSound(null, updatedChannel.getAudioAttributes());
            notificationManager.createNotificationChannel(updatedChannel);
        }
    }

    public void destroy() {
        dispose(mClearMissedCallsDisposable);
        dispose(mMainDisposable);
    }

    /**
     * Only the exact action string triggers marking read; a null intent or null action is ignored.
     */
    void handleAction(Intent action) {
        if (action != null && action.getAction() != null && "ACTION_CALL_LOG_DISMISS".equals(action.getAction())) {
            markAllRead();
        }
    }


    /**
     * Adds a call-back button, and optionally an SMS button, only when count is 1. It returns
     * without adding anything for a null builder, an empty number or an anonymous caller.
     */
    public void addActionButtons(NotificationCompat.Builder builder, int count, String number, Account account, int id) {
        if (builder == null) {
            return;
        }

        if (TextUtils.isEmpty(number)) {
            return;
        }
        Log.d(TAG, "number: " + number);
        if (Validator.isAnonymousAddress(number) || "anonymous".equalsIgnoreCase(number)) {
            // anonymous numbers get no call back or SMS actions
            return;
        }
        if (count == 1) {
            // Falls back to an empty nickname when the account is unknown, so the extra is never
            // null.
            String accountName = account != null ? account.getNickname() : "";
            Intent calllogIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
            calllogIntent.setAction("FAST_SHORTCUT_ACTION_CALL");
            // For number 5551234, the data URI becomes "cpctel:5551234?dial".
            calllogIntent.setData(Uri.parse("cpctel:" + number + "?dial"));
            calllogIntent.putExtra("CLEAR_MISSED_CALL_NOTIFICATION", true);
            calllogIntent.putExtra("EXTRA_CALL_ACCOUNT", accountName);
            // The call and SMS PendingIntents share the request code, but their intent actions
            // differ, so Android keeps them as separate one-shot intents.
            PendingIntent pIntent = PendingIntent.getActivity(mAppContext, id, calllogIntent, PendingIntent.FLAG_ONE_SHOT);
            builder.addAction(new NotificationCompat.Action(R.drawable.btn_call__comm_log_details, mAppContext.getString(R.string.callLog), pIntent));

            // SMS needs three things: a known account, that account's SMS flag, and the global SMS
            // setting.
            if (account != null && account.getBool(EAccountSetting.IsSMS) && mSettings.getBool(ESetting.Sms)) {
                Intent smsIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
                smsIntent.setAction("ACTION_SEND_SMS");
                smsIntent.putExtra("SEND_SMS_TO", number);
                smsIntent.putExtra("SEND_SMS_FROM", accountName);
                PendingIntent pIntentForSms = PendingIntent.getActivity(mAppContext, id, smsIntent, PendingIntent.FLAG_ONE_SHOT);
                builder.addAction(new NotificationCompat.Action(R.drawable.btn_sms_comm_log_details, mAppContext.getString(R.string.tSendSms), pIntentForSms));
            }

        }

    }

    private void markAllRead() {
        // Disposing first cancels any earlier mark-read job, so repeated dismissals do not run
        // jobs side by side.
        dispose(mClearMissedCallsDisposable);
        List<Completable> completables = new ArrayList<>();
        // ignoreElement drops the repository result so it can be merged with the push-to-talk
        // Completable.
        completables.add(mCallLogApi.markAllRead().ignoreElement());
        // The push-to-talk call log is marked seen only when the feature exists and is also turned
        // on.
        if (mSettings.getBool(ESetting.FeaturePushToTalk) && mSettings.getBool(ESetting.PushToTalkEnabled)) {
            completables.add(mPttCallLog.markAllAsSeen());
        }
        // merge runs the jobs together and completes when all finish. The first error ends the
        // merge and is only logged.
        mClearMissedCallsDisposable = Completable.merge(completables).subscribe(() -> {
        }, e -> Log.e(TAG, "CallLogApi error", e));
    }

    private void updateMissedCallNotification(List<CallLogEntity> entities) {
        String title;
        String body = "";
        Account account = null;
        String number = null;
        // Three cases drive the content. More than one entry gives a count title with an empty
        // body and a null number. Exactly one entry fills the title, contact name, account and
        // number. Zero entries cancel the notification and return.
        if (entities.size() > 1) {
            // For three unread calls, the tMultipleMissedCalls string is formatted with 3.
            title = String.format(mAppContext.getString(R.string.tMultipleMissedCalls), entities.size());
        } else if (entities.size() == 1) {
            CallLogEntity entity = entities.get(0);
            title = mAppContext.getString(R.string.tSingleMissedCall);
            body = CallLogExtensionsKt.getContactDisplayName(entity);
            account = mAccountsC.getAccount(entity.getAccountId());
            number = CallLogExtensionsKt.getNumberForContacts(entity);
            BroadworksModule broadworksModule = BriaGraph.INSTANCE.getBroadWorksModule();
            // In full BroadWorks mode, the BroadWorks account replaces the entity's account. If
            // that lookup throws, the entity's account is kept and the error is logged.
            if (broadworksModule != null && broadworksModule.isBroadworksFullEnabled()) {
                try {
                    account = broadworksModule.getBroadWorksAccount();
                } catch (BroadWorksException e) {
                    Log.e(TAG, "BroadWorks account lookup failed", e);
                }
            }
        } else {
            mNotificationManager.cancel(ENotificationType.MissedCall.ordinal());
            return;
        }
        // This id serves both as the notification id and as the request code for its
        // PendingIntents.
        int id = ENotificationType.MissedCall.ordinal();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext, CALL_HISTORY_CHANNEL_ID);
        builder.setShowWhen(false);
        builder.setAutoCancel(true);

        NotificationHelper.setLightsOn(builder, mSettings, mAppContext);

        builder.setContentTitle(title);
        builder.setContentText(body);

        //set action for click onto notification
        Intent missedCallIntent = new Intent(mAppContext, ModuleClassFinder.instance.getMainActivityClass());
        missedCallIntent.setAction("NOTIFICATION_VOIP_MISSED_CALL");
        // FLAG_CANCEL_CURRENT replaces any earlier content intent under this id, so the tap always
        // uses the newest intent.
        PendingIntent pMissedCallIntent = PendingIntent.getActivity(mAppContext, id, missedCallIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pMissedCallIntent);
        builder.setSmallIcon(R.drawable.ic_stat_notify_call_missed);

        // The account is only set in the single-call case, so grouped notifications have no
        // sub-text.
        if (account != null) {
            builder.setSubText(account.getStr(EAccountSetting.AccountName));
        }

        Intent deleteIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
        deleteIntent.setAction("ACTION_CALL_LOG_DISMISS");
        // Removing the notification sends the dismiss action to the service class, which leads to
        // markAllRead through handleAction.
        PendingIntent pDeleteIntent = PendingIntent.getService(mAppContext, id, deleteIntent, 0);
        builder.setDeleteIntent(pDeleteIntent);
        builder.setNumber(entities.size());

        // With several calls the number is null, so addActionButtons returns before adding any
        // button.
        addActionButtons(builder, entities.size(), number, account, id);

        NotificationHelper.postNotification(id, builder.build(), mNotificationManager);
        // Records the posted id under MissedCall in NotificationHelper's active map.
        NotificationHelper.addToActiveMap(ENotificationType.MissedCall, id);

    }

    private void dispose(@Nullable Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
