/*
 * Posts and keeps up to date the status-bar notification for an incoming call, picking one of four
 * notification types (ringing or silent, with or without heads-up) from per-call silencing state,
 * user settings and whether another call is already active. The constructor registers this object
 * as a calls listener and a screen-state receiver, creates the four notification channels on
 * Android O and later, and subscribes to the call-UI and quick-response observables. A new
 * incoming call goes through updateIncomingPhoneNotification, then an optional delayed contact
 * lookup that re-posts with the contact's name, and registration of the gravity sensor. Turning
 * the screen off, the face-down gesture or choosing a quick response records the call id in a
 * field and re-posts a quieter notification. Answer/decline button intents come back through
 * handleAction, and every incoming type for a call is cancelled when it becomes active or ends;
 * destroy undoes the constructor's registrations.
 */
package com.lanvino.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.ModuleClassFinder;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.modules.android.SystemServices;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.branding.BrandColors;
import com.lanvino.common.uiframework.helpers.CallUiActive;
import com.lanvino.common.uiframework.helpers.QuickRensponseActive;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.genband.FriendUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for building and informing the user about an incoming call by using the status bar notification.
 * The notification is updated in case of contact name found in the addressbook.
 */
@SuppressWarnings("WeakerAccess")
public class NotificationIncomingCall implements ICallsApiListener {
    private static final String TAG = "NotificationIncomingCall";

    /**
     * Extra keys that carry the call id in the answer and decline service intents; handleAction
     * reads them back with a default of 0 when the extra is missing.
     */
    private static final String NOTIFICATION_ANSWER_CALL_ID_EXTRA = "NOTIFICATION_ANSWER_CALL_ID_EXTRA";
    private static final String NOTIFICATION_DECLINE_CALL_ID_EXTRA = "NOTIFICATION_DECLINE_CALL_ID_EXTRA";

    private final Context mAppContext;
    private final IAccounts mAccounts;
    private final NotificationManagerCompat mNotificationManager;
    private final OwnPresenceManager mOwnPresenceManager;
    private final IPhoneCtrlEvents mPhoneC;
    private final Settings mSettings;
    private final SensorManager mSensorManager;
    private final BrandColors mBrandColors;
    private final SystemServices mSystemServices;

    /**
     * Last orientation reported by the gravity listener; null until the first reading and reset to
     * None when a call ends, so a shush needs a real FaceUp-to-FaceDown transition.
     */
    private ESensorDevice mCurrentFacing;
    /**
     * Subscription to the call-UI observable, kept so destroy can dispose it.
     */
    private final Disposable mCallUIActive;
    /**
     * Latest value emitted by the call-UI observable, read by the contact lookup callback to
     * decide whether to re-post; stays null until the first emission.
     */
    private Boolean mIsCallUIActive;
    private final Disposable mQuickRensponseActive;
    /**
     * Id of the call for which a quick response was chosen, or -1 if none; a matching call is
     * re-posted as silent without heads-up.
     */
    private int mQuickResponseChosenForCallId = -1;
    /**
     * Id of the call that was incoming when the screen turned off, or -1; a matching call is
     * forced to silent without heads-up.
     */
    private int mSilencedCallId = -1;
    /**
     * Id of the call silenced by the face-down gesture, or -1; a matching call becomes silent but
     * keeps heads-up when the heads-up setting is on.
     */
    private int mShushedCallId = -1;

    /**
     * None means no reading yet for the current call, or the call has ended.
     */
    public enum ESensorDevice {
        None,
        FaceDown,
        FaceUp
    }

    /**
     * Registers as a calls listener first, so calls arriving from construction onward reach
     * onNewCall, then the screen receiver, the channels and the two subscriptions; each
     * registration is undone in destroy.
     */
    NotificationIncomingCall(Context appContext,
                             IAccounts accounts,
                             NotificationManagerCompat notificationManager,
                             OwnPresenceManager presenceManager,
                             PhoneController phoneC,
                             BrandColors brandColors,
                             SystemServices systemServices) {
        mAppContext = appContext;
        mAccounts = accounts;
        mNotificationManager = notificationManager;
        mOwnPresenceManager = presenceManager;
        mPhoneC = phoneC;
        mBrandColors = brandColors;
        mSystemServices = systemServices;
        mSettings = Settings.get(mAppContext);
        // From here on this object receives onNewCall, onCallUpdated and onCallEnded for every
        // call.
        mPhoneC.getCallsApi().addListener(this);
        mSensorManager = (SensorManager) mAppContext.getSystemService(Context.SENSOR_SERVICE);

        // The receiver must exist for the whole lifetime because destroy unregisters it
        // unconditionally.
        listenForScreenTurningOff();
        // Channels exist only on O and later; on older versions sound and vibration are set on
        // each notification in updateIncomingPhoneNotification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //create notification groups
            String name = mAppContext.getString(R.string.tNotificationChannelGroupIncomingCall);
            // All four channels below are placed in this group id so they appear together in the
            // system settings.
            NotificationChannelGroup incomingCallsGroup = new NotificationChannelGroup("INCOMING_CALLS_GROUP_ID", name);
            mNotificationManager.createNotificationChannelGroup(incomingCallsGroup);

            //create notification channels
            mNotificationManager.deleteNotificationChannel("incoming_calls_channel_id");
            // The ringing channel uses a new id and the old id is deleted just above, because once
            // a channel exists its sound and vibration can no longer be changed by the app.
            String channelName = mAppContext.getString(R.string.tNotificationChannelIncomingCallsTitle);
            NotificationChannel channel =
                new NotificationChannel("incoming_calls_channel_id_updated", channelName, NotificationManager.IMPORTANCE_HIGH);//setting importance to HIGH enables heads-up notifications

            channel.enableVibration(true);
            // The first value is the delay before vibrating, then the values alternate between
            // vibrating and pausing, so this gives sixteen one-second steps starting at once.
            channel.setVibrationPattern(new long[]{0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000});
            channel.enableLights(true);

            AudioAttributes audioAttributes =
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            // The channel sound is fixed when the channel is created: the bundled Chromebook
            // ringtone or the ringtone setting at that moment, so a later change to the setting
            // does not reach an existing channel.
            Uri sound =
                (Utils.System.isChromebook(mAppContext))
                ? Uri.parse("android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_ringtone")
                : Uri.parse(mSettings.getStr(ESetting.Ringtone));

            channel.setSound(sound, audioAttributes);
            channel.setGroup("INCOMING_CALLS_GROUP_ID");

            mNotificationManager.createNotificationChannel(channel);                    //create channel for normal incoming calls layout

            // Silent heads-up channel: high importance still pops the notification up, but
            // vibration, lights and sound are off.
            channelName = mAppContext.getString(R.string.tNotificationChannelSilentIncomingCallsTitle);
            channel =
                new NotificationChannel("incoming_calls_silent_channel_id", channelName, NotificationManager.IMPORTANCE_HIGH);//heads up enabled

            channel.enableVibration(false);
            channel.enableLights(false);
            // A null URI removes sound from the channel.
            channel.setSound(null, channel.getAudioAttributes());
            channel.setGroup("INCOMING_CALLS_GROUP_ID");

            mNotificationManager.createNotificationChannel(channel);                    //create channel for silent incoming calls layout

            mNotificationManager.deleteNotificationChannel("incoming_calls_without_headsup_channel_id");  //legacy
            channelName = mAppContext.getString(R.string.tNotificationChannelIncomingCallsWithoutHeadsUpTitle);
            // Default importance gives no heads-up pop-up; otherwise it rings and vibrates like
            // the first channel, with the same sound and pattern.
            channel =
                new NotificationChannel("incoming_calls_without_headsup_channel_id_updated", channelName, NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableVibration(true);
            channel.enableLights(true);
            // Keeps the incoming-call notification from adding a badge to the launcher icon.
            channel.setShowBadge(false);
            channel.setVibrationPattern(new long[]{0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000});

            // Same attributes as the ringing channel, rebuilt for this channel.
            audioAttributes =
                new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
            channel.setSound(sound, audioAttributes);
            channel.setGroup("INCOMING_CALLS_GROUP_ID");

            mNotificationManager.createNotificationChannel(channel);

            channelName = mAppContext.getString(R.string.tNotificationChannelSilenceIncomingCallsWithoutHeadsUpTitle);
            // Silent and without heads-up, the quietest channel; it is the one used for
            // quick-response, screen-off and most shushed calls.
            channel =
                new NotificationChannel("incoming_calls_silent_without_headsup_channel_id", channelName, NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(false);
            // Reuses the attributes only to pass a null sound, which disables sound for this
            // channel.
            channel.setSound(null, audioAttributes);
            channel.setGroup("INCOMING_CALLS_GROUP_ID");

            mNotificationManager.createNotificationChannel(channel);
        }

        // Errors from this stream are handed to CrashInDebug rather than ending the app.
        mCallUIActive = CallUiActive.INSTANCE.getObservable()
            .subscribe(
                newValue -> {
                    mIsCallUIActive = newValue;
                },
                error -> CrashInDebug.with(TAG, error)
            );

        // Each emission marks the current incoming call as answered by quick response and re-posts
        // its notification; with no incoming call the emission is only logged.
        mQuickRensponseActive = QuickRensponseActive.INSTANCE.getObservable()
            .subscribe(
                unused -> {
                    Log.d(TAG, "Quick response chosen.");
                    CallInfo call = mPhoneC.getCallsApi().getIncomingCall();
                    if (call == null) {
                        Log.w(TAG, "No call.");
                        return;
                    }
                    // Must be stored before the re-post, because updateIncomingPhoneNotification
                    // compares the call id with this field to choose the silent type.
                    mQuickResponseChosenForCallId = call.getCallId();
                    Log.d(TAG, "Call id: " + mQuickResponseChosenForCallId);
                    updateIncomingPhoneNotification(call);
                },
                error -> CrashInDebug.with(TAG, error)
            );
    }

    /**
     * Undoes the constructor's listener, receiver and subscriptions; the gravity listener is
     * handled by the call callbacks instead.
     */
    void destroy() {
        mPhoneC.getCallsApi().removeListener(this);
        mAppContext.unregisterReceiver(mScreenOff);

        if (mQuickRensponseActive != null) {
            mQuickRensponseActive.dispose();
        }

        if (mCallUIActive != null) {
            mCallUIActive.dispose();
        }

    }

    /**
     * Handles the intents sent by the notification's Answer and Decline buttons; intents without
     * an action, or with any other action, are ignored.
     */
    void handleAction(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            switch (action) {
                // All four incoming types are cancelled because the notification for this id may
                // have been posted as any of them, and the gravity listener is removed so a later
                // face-down cannot re-post it.
                case "NOTIFICATION_ANSWER_CALL":
                    int answerCallId = intent.getIntExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, 0);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(answerCallId), ENotificationType.IncomingCall, mNotificationManager);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(answerCallId), ENotificationType.IncomingCallSilent, mNotificationManager);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(answerCallId), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(answerCallId), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
                    if (mSensorManager != null) {
                        mSensorManager.unregisterListener(mSensorListener);
                    }
                    // answer() takes no id, so it acts on whatever call the calls API treats as
                    // incoming, not necessarily answerCallId.
                    mPhoneC.getCallsApi().answer();
                    Intent i = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
                    // NEW_TASK is needed to start an activity from the application context;
                    // CLEAR_TOP reuses an existing call activity instead of stacking a new one.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.setAction(Intent.ACTION_VIEW);
                    i.putExtra("AVOID_WIZARD", true);
                    try {
                        Log.d(TAG, "Starting activity: " + i);
                        mAppContext.startActivity(i);
                    } catch (Exception e) {
                        // A failure to open the call screen is only logged; the call has already
                        // been answered at this point.
                        Log.fail(TAG, "", e);
                    }

                    Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);  // close notification panel
                    mAppContext.sendBroadcast(it);
                    break;
                // Same cancellation and sensor removal as answering, then the call is declined by
                // the id carried in the intent.
                case "NOTIFICATION_DECLINE_CALL":
                    int declineCallId = intent.getIntExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, 0);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declineCallId), ENotificationType.IncomingCall, mNotificationManager);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declineCallId), ENotificationType.IncomingCallSilent, mNotificationManager);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declineCallId), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(declineCallId), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
                    if (mSensorManager != null) {
                        mSensorManager.unregisterListener(mSensorListener);
                    }
                    mPhoneC.incomingVoipCallDeclined(declineCallId);
                    Intent i2 = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);  // close notification panel
                    mAppContext.sendBroadcast(i2);
                    break;
            }
        }
    }

    /**
     * Picks the ringtone for pre-O notifications: the matched contact's ringtone, otherwise the
     * default ringtone setting, and if the result points into external storage without read
     * permission, the silent ringtone string. The contact search blocks the calling thread.
     * Example: no contact match gives an empty string, so the setting is used; if that value
     * contains "/external/" and READ_EXTERNAL_STORAGE is not granted, tSilentRingtone is returned.
     */
    private String prepareRingtoneUri() {
        String ringtoneUri = "";
        CallInfo incomingCallInfo = mPhoneC.getCallsApi().getIncomingCall();
        if (incomingCallInfo != null) {
            // blockingGet with a default returns the empty string when the search finds no
            // contact.
            ringtoneUri = BriaGraph.INSTANCE.startContactsSearch()
                .byNumber(incomingCallInfo.getSearchData()).asMaybe()
                .map(Contact::getRingToneUri).blockingGet("");
        }

        if (TextUtils.isEmpty(ringtoneUri)) {
            Log.d(TAG, "playRingtone: using default ringtone, no ringtone found for user = " + (incomingCallInfo != null ? incomingCallInfo.getRemoteUser() : "incomingCall is null"));
            ringtoneUri = mSettings.getStr(ESetting.Ringtone);
        }

        if (ringtoneUri.contains("/external/") && !PermissionHandler.checkPermission(mAppContext, "android.permission.READ_EXTERNAL_STORAGE")) {
            ringtoneUri = mAppContext.getString(R.string.tSilentRingtone);
        }

        return ringtoneUri;
    }

    /**
     * Builds and posts the notification under an id derived from the call id, so each re-post for
     * the same call replaces the previous one while the type, and with it the channel, can change
     * between posts.
     */
    private void updateIncomingPhoneNotification(@Nullable CallInfo call) {
        if (call == null) {
            Log.e(TAG, "No call info.");
            return;
        }
        Log.d(TAG, "updateIncomingPhoneNotification for call id: " + call.getCallId());

        // May already hold a contact's name if the delayed lookup in onNewCall set it before this
        // re-post.
        String remoteDisplayName = call.getRemoteDisplayName();
        String title = call.isIncomingVideoCall() ?
            mAppContext.getString(R.string.tIncomingTypeCallFrom, mAppContext.getString(R.string.tCallStatVideo)) :
            mAppContext.getString(R.string.tIncomingTypeCallFrom, mAppContext.getString(R.string.tCallStatAudio));

        ENotificationType type;

        // Order sets priority: quick response and screen-off both force silent without heads-up,
        // shush keeps heads-up only when the setting allows, and otherwise heads-up follows the
        // setting or mustUseHeadsUp. Example: call 5 shushed with the heads-up setting on gives
        // IncomingCallSilent; if call 5 was also silenced by screen-off, that earlier branch wins.
        if (call.getCallId() == mQuickResponseChosenForCallId) {
            type = ENotificationType.IncomingCallSilentWithoutHeadsUp;
        } else if (call.getCallId() == mSilencedCallId) {
            type = ENotificationType.IncomingCallSilentWithoutHeadsUp;
        } else if (call.getCallId() == mShushedCallId) {
            if (mSettings.getBool(ESetting.NotificationsUseHeadsUp)) {
                type = ENotificationType.IncomingCallSilent;
            } else {
                type = ENotificationType.IncomingCallSilentWithoutHeadsUp;
            }
        } else if (mSettings.getBool(ESetting.NotificationsUseHeadsUp) || mustUseHeadsUp()) {
            type = ENotificationType.IncomingCall;
        } else {
            type = ENotificationType.IncomingCallWithoutHeadsUp;
        }
        Log.d(TAG, "Selected notification type: " + type);
        int notId = NotificationHelper.generateIncomingCallNotificationId(call.getCallId());
        Log.d(TAG, "updateIncomingPhoneNotification: call status: " + call.getState() + " notificationID = " + notId);

        // With another call in progress, ringing types become their silent counterparts while
        // keeping the heads-up choice; for example IncomingCallWithoutHeadsUp becomes
        // IncomingCallSilentWithoutHeadsUp, and types already silent stay as they are.
        if (mPhoneC.getCallsApi().getActiveCall() != null) {
            Log.d(TAG, "updateIncomingPhoneNotification: if there is an active call, do not sound and vibrate");
            type = type == ENotificationType.IncomingCall ? ENotificationType.IncomingCallSilent : type;
            type = type == ENotificationType.IncomingCallWithoutHeadsUp ? ENotificationType.IncomingCallSilentWithoutHeadsUp : type;
            Log.d(TAG, "updateIncomingPhoneNotification: notificationType = " + type);
        }

        String channelId;
        // Maps each type to a channel id created in the constructor; on versions before O the
        // channel id is ignored by NotificationCompat.
        switch (type) {
            case IncomingCall:
                channelId = "incoming_calls_channel_id_updated";
                break;
            case IncomingCallWithoutHeadsUp:
                channelId = "incoming_calls_without_headsup_channel_id_updated";
                break;
            case IncomingCallSilent:
                channelId = "incoming_calls_silent_channel_id";
                break;
            case IncomingCallSilentWithoutHeadsUp:
                channelId = "incoming_calls_silent_without_headsup_channel_id";
                break;
            // Any other type falls back to the ringing channel after reporting the case through
            // CrashInDebug.
            default:
                CrashInDebug.with(TAG, "Unexpected type: " + type);
                channelId = "incoming_calls_channel_id_updated";
        }
        NotificationCompat.Builder ntfBuilder = new NotificationCompat.Builder(mAppContext, channelId);
        // The posting time is hidden on the notification.
        ntfBuilder.setShowWhen(false);
        if (!BriaGraph.INSTANCE.getSettings().getBool(ESetting.NotificationsWearOS)) {//disable OnGoing flag when WearOS feature is enabled
            ntfBuilder.setOngoing(true);
        }
        ntfBuilder.setContentTitle(title);
        ntfBuilder.setContentText(remoteDisplayName);
        ntfBuilder.setSmallIcon(R.drawable.ic_stat_notify_incall);

        // Both flags stay false on O and later, where the channel alone decides sound and
        // vibration.
        boolean alertSound = false, alertVibrate = false;
        // Only ringing types may alert, and never while the user's own presence is DoNotDisturb.
        if ((type == ENotificationType.IncomingCall || type == ENotificationType.IncomingCallWithoutHeadsUp) && mOwnPresenceManager.getPresence().getStatus() != EPresenceStatus.DoNotDisturb) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                alertSound = mSettings.getBool(ESetting.PlayRingtone);   //check if the ringtone is enabled
                alertVibrate = mSettings.getBool(ESetting.Vibrate);      //check if vibration is enabled

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    // On M and below vibration also requires the system "vibrate_when_ringing"
                    // value to be 1; a missing value reads as 0 and turns vibration off.
                    alertVibrate &= android.provider.Settings.System.getInt(mAppContext.getContentResolver(), "vibrate_when_ringing", 0) == 1;  // check if 'vibrate when ringing' is enabled, so alert only if this setting is enabled (vibrateSetting = 1)
                }

                // With more than one call, the new call neither rings nor vibrates.
                if (mPhoneC.getCallCount() > 1) {
                    alertSound = false;
                    alertVibrate = false;
                }

                if (alertSound && (type == ENotificationType.IncomingCall || type == ENotificationType.IncomingCallWithoutHeadsUp)) {
                    String ringtoneUri;
                    // Chromebooks always use the bundled ringtone and skip the contact lookup in
                    // prepareRingtoneUri.
                    if (Utils.System.isChromebook(mAppContext)) {
                        ringtoneUri = "android.resource://" + mAppContext.getPackageName() + "/raw/chromebook_ringtone";
                    } else {
                        ringtoneUri = prepareRingtoneUri();
                    }

                    // An empty URI leaves the notification without sound.
                    if (!TextUtils.isEmpty(ringtoneUri)) {
                        ntfBuilder.setSound(Uri.parse(ringtoneUri), AudioManager.STREAM_RING);
                        Log.i(TAG, "playRingtone: ringtone uri = " + ringtoneUri);
                    }
                }

                if (alertVibrate && (type == ENotificationType.IncomingCall || type == ENotificationType.IncomingCallWithoutHeadsUp)) {
                    // Vibrates at once for one second, then pauses one second.
                    ntfBuilder.setVibrate(new long[]{0, 1000, 1000});
                }
                Log.d(TAG, "alertSound: " + alertSound + ", alertVibrate: " + alertVibrate);
            }
        }

        // This is the activity the user will get redirected to with a tap on the notification
        Intent intent = new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());

        // setColorized applies the brand tint as the notification background where the platform
        // allows it.
        ntfBuilder.setColor(mBrandColors.getColorBrandTint());
        ntfBuilder.setColorized(true);
        intent.setAction("com.lanvino.voip.action.ACTIVE_CALL");
        // The request code is the notification id, so each call gets its own pending intent;
        // FLAG_CANCEL_CURRENT replaces any earlier one for the same call on every re-post.
        PendingIntent pIntent = PendingIntent.getActivity(mAppContext, notId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        ntfBuilder.setContentIntent(pIntent);

        // Marks the notification as a call so the system ranks and treats it as one.
        ntfBuilder.setCategory(NotificationCompat.CATEGORY_CALL);

        // Allow action buttons on the notification only if it's the main incoming one, please.
        if (type == ENotificationType.IncomingCall || type == ENotificationType.IncomingCallSilent) {
            // Only the two heads-up types get a full-screen intent and the answer/decline buttons.
            boolean isListening;
            PowerManager powerManager = mSystemServices.getPowerManager();
            //deprecated but there is no replacement for Android < M
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // isInteractive is true when the device is ready for user interaction, which is
                // how "listening" is judged here.
                isListening = powerManager.isInteractive();
            } else {
                isListening = powerManager.isScreenOn();
            }
            Log.d(TAG, "updateIncomingPhoneNotification: isInteractive " + isListening);
            // When the device is interactive the full-screen intent carries an empty Intent;
            // otherwise it opens the call activity, so a non-interactive device brings up the call
            // screen directly.
            Intent intentFullScreen = isListening ? new Intent() : new Intent(mAppContext, ModuleClassFinder.instance.getCallActivityClass());
            PendingIntent pIntentFullScreen = PendingIntent.getActivity(mAppContext, notId, intentFullScreen, 0);
            ntfBuilder.setFullScreenIntent(pIntentFullScreen, true);

            // When the feature setting is on, CCCD is checked on the primary account, or on the
            // incoming call's account when there is no primary; if it is enabled the Answer and
            // Decline buttons are left off.
            boolean isCCCD = false;
            if (mSettings.getBool(ESetting.FeatureGenband)) {
                Account primaryAccount = mAccounts.getPrimaryAccount();
                if (primaryAccount == null && mPhoneC.getCallsApi().getIncomingCall() != null) {
                    primaryAccount = mAccounts.getAccount(mPhoneC.getCallsApi().getIncomingCall().getAccountId());
                }
                if (primaryAccount != null) {
                    isCCCD = FriendUtils.isCCCDEnabledForAccount(primaryAccount, mAppContext);
                }
            }

            if (!isCCCD) {
                // Decline
                Intent declineServiceIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                declineServiceIntent.setAction("NOTIFICATION_DECLINE_CALL");
                declineServiceIntent.putExtra(NOTIFICATION_DECLINE_CALL_ID_EXTRA, call.getCallId());

                // Decline and answer share the notification id as request code but differ in
                // action, so they stay separate pending intents; FLAG_UPDATE_CURRENT refreshes the
                // call id extra on each re-post.
                PendingIntent declineServicePIntent = PendingIntent.getService(mAppContext, notId, declineServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                ntfBuilder.addAction(R.drawable.ic_notification_dissmis, mAppContext.getString(R.string.tDecline), declineServicePIntent);

                // Answer
                Intent answerServiceIntent = new Intent(mAppContext, ModuleClassFinder.instance.getServiceClass());
                answerServiceIntent.setAction("NOTIFICATION_ANSWER_CALL");
                answerServiceIntent.putExtra(NOTIFICATION_ANSWER_CALL_ID_EXTRA, call.getCallId());

                PendingIntent answerServicePIntent = PendingIntent.getService(mAppContext, notId, answerServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Added after Decline, so Answer is the second button shown.
                ntfBuilder.addAction(R.drawable.ic_notification_answer, mAppContext.getString(R.string.tAnswer), answerServicePIntent);
            }
        }


        Notification ntf = ntfBuilder.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the user opens
        // the notification panel.
        ntf.flags |= Notification.FLAG_INSISTENT;

        // The type is recorded with the id after posting, alongside the helper's cancel calls that
        // take the same id and type.
        NotificationHelper.postNotification(notId, ntf, mNotificationManager);
        NotificationHelper.addToActiveMap(type, notId);
    }

    /**
     * On Q and later heads-up is forced when the app is in the background and may not draw
     * overlays; on older versions this always returns false.
     */
    private boolean mustUseHeadsUp() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return (BriaGraph.INSTANCE.getBackgroundOrForegroundObservable().getCurrentState() == BackgroundOrForegroundState.Background &&
                !BriaGraph.INSTANCE.getPermissionChecker().getSpecialPermissions().canDrawOverlays());
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Shhh gesture with gravity sensor
    //

    private void listenForScreenTurningOff() {
        // Screen on and user present are also delivered, but the receiver acts only on screen off.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered with the application context and removed in destroy.
        mAppContext.registerReceiver(mScreenOff, filter);
    }

    /**
     * Turning the screen off during an incoming call marks that call as silenced and re-posts it
     * as silent without heads-up; on N and below the ringing notifications are cancelled before
     * the re-post.
     */
    private BroadcastReceiver mScreenOff = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            CallInfo call = mPhoneC.getCallsApi().getIncomingCall();
            if (call != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.d(TAG, "onReceive: ACTION_SCREEN_OFF");
                mSilencedCallId = call.getCallId();
                Log.d(TAG, "Incoming call id: " + mSilencedCallId);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
                    NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                }
                updateIncomingPhoneNotification(call);
            }
        }
    };

    /**
     * Registered when an incoming call arrives and removed on answer, decline or call end; it
     * detects the face-down gesture that silences the ring.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {

        @SuppressWarnings("SuspiciousNameCombination")
        public void onSensorChanged(SensorEvent event) {

            // Compared by identity with the event's sensor so that only gravity readings are
            // handled.
            Sensor gravitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

            if (event.sensor == gravitySensor) {
                // The z axis of gravity turns negative when the screen faces the ground, so a
                // value below this threshold counts as face down.
                boolean isFacingDown = (event.values[2] < -9.316318f);

                if (isFacingDown) { // facing down
                    // turning the device from face up to face down silences the incoming call
                    if (mCurrentFacing == ESensorDevice.FaceUp) {
                        Log.d(TAG, "Shush gesture.");
                        CallInfo call = mPhoneC.getCallsApi().getIncomingCall();
                        if (call != null) {
                            // Stored before the re-post so the type selection picks the shushed
                            // branch for this call.
                            mShushedCallId = call.getCallId();
                            Log.d(TAG, "onSensorChanged: turn off the sound and vibration");
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
                                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
                                NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
                            }
                            updateIncomingPhoneNotification(call);
                        }
                    }
                    if (mCurrentFacing != ESensorDevice.FaceDown) {
                        Log.i(TAG, "DOWN");
                        mCurrentFacing = ESensorDevice.FaceDown;
                    }
                } else { // facing up
                    if (mCurrentFacing != ESensorDevice.FaceUp) {
                        Log.i(TAG, "UP");
                        mCurrentFacing = ESensorDevice.FaceUp;
                    }
                }
            }
        }

        // Accuracy changes are not used.
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    };


    ///////////////////////////////////////////////////////////////////////////////////////////////
    // ICallsApiListener implementation
    //

    @Override
    public void onCallUpdated(@NonNull CallInfo call) {
        // Once the call becomes active, every incoming type for its id is removed, whichever one
        // was posted.
        if (call.getState() == CallInfo.ECallState.ACTIVE) {
            Log.d(TAG, "onCallUpdated: call state: " + call.getState() + " notificationID: " + NotificationHelper.generateIncomingCallNotificationId(call.getCallId()));
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilent, mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
            NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
        }
    }

    @Override
    public void onNewCall(@NonNull CallInfo call, boolean isActive) {
        // Auto-answered calls and outgoing calls get no incoming notification, contact lookup or
        // gravity listener.
        if (call.isIncoming() && !call.isAutoAnswer()) {
            Log.d(TAG, "onNewCall: call id:" + call.getCallId());
            
            // Posted at once with the name the call already has; the lookup below may replace it.
            updateIncomingPhoneNotification(call);

            // If caller ID in notification is enabled, we also need to get the friendly name from our address
            // book and update the notification accordingly.
            if (mSettings.getBool(ESetting.CallerIdContactsMatching)) {
                // The search waits one second on the computation scheduler and delivers on the
                // main thread; no match completes without calling the success lambda, and errors
                // are only logged.
                BriaGraph.INSTANCE.startContactsSearch()
                    .byNumber(call.getSearchData()).asMaybe()
                    .delay(1, TimeUnit.SECONDS, Schedulers.computation())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(contact -> {
                            // By the time the result arrives the call may have been answered, ended or
                            // the call screen opened. In either case the notification is left as
                            // it is.
                            if (mPhoneC.getCallsApi().getCalls().size() > 0 && call.isIncoming()) {
                                // A call that has already been answered keeps its current
                                // notification state.
                                if (mPhoneC.getCallsApi().getActiveCall() != null && mPhoneC.getCallsApi().getActiveCall().getCallId() == call.getCallId()) {
                                    Log.d(TAG, "onNewCall: contacts found, newCall id: " + call.getCallId() + " already answered, do not update incoming notif.");
                                    return;
                                }
                                if (!mIsCallUIActive) {
                                    // Changes the call object itself, so any later re-post of this
                                    // call also uses the contact's name.
                                    call.setRemoteDisplayName(contact.getDisplayName());
                                    Log.d(TAG, "onNewCall: contacts found, newCall id: " + call.getCallId());
                                    updateIncomingPhoneNotification(call);
                                } else {
                                    Log.d(TAG, "onNewCall: contacts found, newCall id: " + call.getCallId() + "call UI is active, do not update incoming notif");
                                }
                            }
                        },
                        error -> Log.e(TAG, "Contacts error: ", error)
                    );
            }

            // The gravity listener is registered per incoming call and removed when the call is
            // answered, declined or ends.
            if (mSensorManager != null) {
                Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                mSensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onCallEnded(@NonNull CallInfo call, boolean twoOrMoreCalls) {
        Log.d(TAG, "onCallEnded: call state: " + call.getState() + " notificationID: " + NotificationHelper.generateIncomingCallNotificationId(call.getCallId()));
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCall, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallWithoutHeadsUp, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilentWithoutHeadsUp, mNotificationManager);
        NotificationHelper.cancelNotifications(NotificationHelper.generateIncomingCallNotificationId(call.getCallId()), ENotificationType.IncomingCallSilent, mNotificationManager);
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mSensorListener);
            mCurrentFacing = ESensorDevice.None;
        }
    }

    /**
     * These callbacks are required by the listener interface and have no effect on the incoming
     * notification.
     */
    @Override public void onActiveCallChanged(@NonNull CallInfo call) {/*no op*/}
    @Override public void onOutputChanged(@NonNull EPhoneAudioOutput output) {/*no op*/}
    @Override public void onCallRecordingStartRequested() {/*no op*/}
    @Override public void onCallRecordingStatusChanged() {/*no op*/}
}
