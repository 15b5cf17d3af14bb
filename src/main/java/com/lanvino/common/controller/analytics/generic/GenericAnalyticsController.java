/*
 * Collects usage analytics for calls, instant messages, registration failures, provisioning
 * attempts and crashes, stores them through AnalyticsDatabaseHelper, and periodically posts a
 * report to a configured server. The constructor wires observers on accounts, provisioning, phone
 * and IM streams that update counters as events arrive, and starts a one-minute RxJava interval
 * that drives onTock. On each tick, onTock checks that analytics are enabled, that the user is
 * logged in and that the reporting period has elapsed since the stored start time, then purges
 * stale accounts and calls sendReport. sendReport builds the report on an AsyncTask under
 * mSendReportLock, posts it with postToServer and, on HTTP 200, resets the stored counters so a
 * new period begins.
 */
package com.lanvino.common.controller.analytics.generic;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDO;
import com.lanvino.common.controller.analytics.generic.db.AnalyticsDatabaseHelper;
import com.lanvino.common.controller.im.ImData;
import com.lanvino.common.controller.im.roomdb.ChatId;
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.im.roomdb.entities.Message;
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;
import com.lanvino.common.controller.phone.CallQuality;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.StringUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.rendator.sdk.pb.Conversation;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns its subscriptions and observer registrations from construction until destroy() is called;
 * callers must call destroy() to detach the observers and stop the timer.
 */
public class GenericAnalyticsController {
    private static final String TAG = "GenericAnalyticsController";

    /**
     * 6 * 60 * 60 = 21600 seconds, used as a floor for the configured reporting period.
     */
    private static final int MIN_REPORTING_FREQ_IN_SEC = (int) (6F*60F*60F); // in sec, min 6 hours

    /**
     * Held weakly so this long-lived controller does not keep the context alive; each get() may
     * therefore return null once the context is gone.
     */
    private WeakReference<Context> mContextRef;
    private final ISettingsReader<ESetting> mSettingsCtrl;
    private final IAccounts mAccountsCtrl;
    private final IProvisioning mProvisioningCtrlActions;
    private final IPhoneCtrlEvents mPhoneCtrl;
    private final IObservable<IPhoneCtrlObserver> mPhoneCtrlObservable;
    final private ImData mImData;
    private final AnalyticsDatabaseHelper mDbHelper;
    private final AnalyticsTemplateManager mTemplateManager;
    private final NetworkModule mNetworkModule;
    /**
     * The one-minute timer that drives onTock; disposed in destroy().
     */
    private final Disposable mIntervalDisposable;

    /**
     * Misc-data key holding the epoch seconds at which the current reporting period began; onTock
     * compares it with now, and resetAnalyticsData moves it forward after a successful send.
     */
    private final String DB_MISC_START_TIME = "startTime";

    /**
     * Ensures only one background report build-and-send runs at a time, so two sends cannot
     * insert, post and reset the same rows at once.
     */
    private final ReentrantLock mSendReportLock = new ReentrantLock();
    /**
     * Collects the IM subscriptions so destroy() can dispose all of them with one call.
     */
    private final CompositeDisposable mImDisposable = new CompositeDisposable();

    /**
     * Maps a chat to the account nickname it belongs to, holding up to 50 entries, so repeated
     * messages in the same chat skip the repository lookup. Room-database chats use their real
     * chat type as part of the key; older conversation messages use ChatType.INVALID.
     */
    LruCache<ChatId, String> mLruCache = new LruCache<>(50);

    public GenericAnalyticsController (@NonNull Context context, ISettingsReader<ESetting> settingsCtrl, IAccounts accountsCtrl,
                                       IProvisioning provisioningCtrlActions, IPhoneCtrlEvents phoneCtrl,
                                       IObservable<IPhoneCtrlObserver> phoneCtrlObservable, NetworkModule networkModule,
                                       ImData imData) {
        Log.d(TAG, TAG + " ctor [start]");

        mContextRef = new WeakReference<>(context);
        mSettingsCtrl = settingsCtrl;
        mAccountsCtrl = accountsCtrl;
        mProvisioningCtrlActions = provisioningCtrlActions;
        mPhoneCtrl = phoneCtrl;
        mPhoneCtrlObservable = phoneCtrlObservable;
        mImData = imData;

        // The helper is obtained with the application context, so it does not depend on the weakly
        // held context passed in.
        mDbHelper = AnalyticsDatabaseHelper.getInstance(context.getApplicationContext());
        mTemplateManager = AnalyticsTemplateManager.getInstance(mContextRef.get(), mSettingsCtrl, mAccountsCtrl, mDbHelper);
		mNetworkModule = networkModule;

        // Observers are attached before the IM subscriptions and the timer, so registration and
        // provisioning events that fire during the rest of construction are already counted.
        mAccountsCtrl.attachStateObserver(mAccountsStateObserver);
        mAccountsCtrl.attachChangeObserver(mAccountsChangeObserver);
        mProvisioningCtrlActions.attachObserver(mProvisioningCtrlObserver);

        // Room-database messages arrive in batches; each one is attributed to an account and
        // counted as incoming or outgoing on the io scheduler.
        mImDisposable.add(mImData.getChatRepo().getOnMessagesAddedObservable()
                .observeOn(Schedulers.io())
                .subscribe(messages -> {
                    for (Message message : messages) {
                        ChatId chatId = new ChatId(message.getChatId(), message.getChatType());
                        String accountNickname = mLruCache.get(chatId);

                        // Only chat rooms are resolved through the repository; a message of any
                        // other chat type with no cached nickname stays unresolved and is not
                        // counted.
                        if ((accountNickname == null) &&
                                (message.getChatType() == ChatType.CHAT_ROOM)) {
                            ChatRoom chatRoom = mImData.getChatRepo().getChatRoom(message.getChatId());
                            if (chatRoom != null) {
                                accountNickname = chatRoom.getAccountId();
                                // Cached only when a room was found, so a missing room is looked
                                // up again on the next message.
                                mLruCache.put(chatId, accountNickname);
                            }
                        }

                        if (accountNickname != null) {
                            collectAnalyticsDataNewIM(accountNickname, message.isIncoming());
                        }
                    }
                }, e -> CrashInDebug.with(TAG, e)));

        // Same attribution for the conversation-based message store, where the owning conversation
        // supplies the account id.
        mImDisposable.add(mImData.getObservableOnListMessagesAdded()
                .subscribe(imList -> {
                    for (InstantMessageData message : imList) {
                        // ChatType.INVALID keeps these keys apart from room-database keys that
                        // might share the same id.
                        ChatId chatId = new ChatId(message.getConversationId(), ChatType.INVALID);
                        String accountNickname = mLruCache.get(chatId);

                        if (accountNickname == null) {
                            ImConversationData conversation = mImData.getConversationById(message.getConversationId());
                            if (conversation != null) {
                                accountNickname = conversation.getAccountId();
                                mLruCache.put(chatId, accountNickname);
                            }
                        }

                        if (accountNickname != null) {
                            collectAnalyticsDataNewIM(accountNickname, message.isIncoming());
                        }
                    }
                }, e -> CrashInDebug.with(TAG, e)));
        // Removing a conversation evicts its cache entry so a later conversation with the same id
        // is looked up fresh; errors on this stream are ignored.
        mImDisposable.add(mImData.getObservableOnConversationRemove()
        .subscribe(conversationData -> {
            ChatId chatId = new ChatId(conversationData.getId(), ChatType.INVALID);
            mLruCache.remove(chatId);
        }, e -> {}));

        
        // Registered weakly; destroy() detaches it explicitly.
        mPhoneCtrlObservable.attachWeakObserver(mPhoneListener);

        // The first tick (value 0) fires one minute after construction and later ticks every
        // minute, all on the io scheduler.
        mIntervalDisposable = Observable.interval(1, 1, TimeUnit.MINUTES, Schedulers.io())
        		.subscribe( tick -> onTock(tick), e-> CrashInDebug.with(TAG, e));

        Log.d(TAG, TAG + " ctor [end]");
    }

    /**
     * Runs once a minute and gives up quietly at the first unmet condition: analytics disabled,
     * not logged in, empty username, unreadable start time, or period not yet over.
     */
    private void onTock(long tick) {

        // Only the first tick initialises misc data, so the install date and start time exist
        // before any period check below reads them.
        if (tick == 0) {
           initializeMiscData();
        }

        if (!isCallAnalyticsEnabled()) {
            return;
        }

        // check if logged in
        if (!(mProvisioningCtrlActions.getLoginState() == EProvisioningState.LoggedIn)) {
            Log.d(TAG, "User not logged in. State: " + mProvisioningCtrlActions.getLoginState());
            return;
        }

        // Counters are stored per provisioning username, so nothing can be sent without one.
        String userName = getUsername();
        if (TextUtils.isEmpty(userName)) {
            Log.e(TAG, "Username is empty");
            return;
        }

        // is it time for sync yet?
        String lastSyncTimeStr = mDbHelper.getMiscDataValue(DB_MISC_START_TIME);
        // If the stored start time is missing or not a number, it is set to now and this tick
        // ends, so the full period is counted from that moment.
        Optional<Long> lastSyncAtInSeconds = StringUtils.tryParseLong(lastSyncTimeStr);
        if (!lastSyncAtInSeconds.getHasValue()) {
            Log.d(TAG, "Invalid data in " + DB_MISC_START_TIME + ": " + lastSyncTimeStr);
            mDbHelper.setMiscDataValue(DB_MISC_START_TIME, getSecondsFromEpochAsString(new Date()));
            return;
        }
        // Example: a configured value of 3600 is raised to 21600, so reports go out at most every
        // six hours.
        int reportingPeriodInSeconds = mSettingsCtrl.getInt(ESetting.AnalyticsReportingFrequency);
        if (reportingPeriodInSeconds < MIN_REPORTING_FREQ_IN_SEC) {
            Log.d(TAG, "AnalyticsReportingFrequency set to: " + reportingPeriodInSeconds + " which is less than the minimum of: " + MIN_REPORTING_FREQ_IN_SEC + ". Correcting.");
            reportingPeriodInSeconds = MIN_REPORTING_FREQ_IN_SEC;
        }
        long nowInSeconds = (new Date()).getTime() / 1000L;
        // Example: start 1000 and now 20000 give 19000 seconds passed, below 21600, so no send; at
        // now 22600 the 21600 seconds reach the period and the report is sent.
        long timePassedInSeconds = nowInSeconds - lastSyncAtInSeconds.getValue();
        if (timePassedInSeconds < reportingPeriodInSeconds) {
            Log.d(TAG, "Still not time for sync.  nowInSeconds: " + nowInSeconds + " lastSyncAtInSeconds: " + lastSyncAtInSeconds.getValue() + " reportingPeriodInSeconds: " + reportingPeriodInSeconds);
            return;
        }

        // time for sync will call into async task
        Log.d(TAG, "All prerequisites met, now sending.");
        // Stale account rows are removed first so they do not appear in the report built next.
        purgeDeletedAccounts(userName);
        // A null data object means no new call record is inserted; only stored data is reported.
        // If the send fails, the start time stays unchanged, so the next tick a minute later tries
        // again.
        sendReport(null, userName);
    }

    /**
     * Detaches every observer attached in the constructor and disposes the IM and timer
     * subscriptions; the shared database helper instance is destroyed too.
     */
    public void destroy() {
        mAccountsCtrl.detachStateObserver(mAccountsStateObserver);
        mAccountsCtrl.detachChangeObserver(mAccountsChangeObserver);
        mProvisioningCtrlActions.detachObserver(mProvisioningCtrlObserver);
        mPhoneCtrlObservable.detachObserver(mPhoneListener);
        mImDisposable.dispose();
        AnalyticsDatabaseHelper.destroyInstance();
        if (null != mIntervalDisposable) {
        	mIntervalDisposable.dispose();
        }
    }

    /**
     * A null date means now. Example: a date at 90500 ms gives "90".
     */
    public static String getSecondsFromEpochAsString(Date date) {
        if(date == null) {
            date = new Date();
        }
        return getSecondsFromEpochAsString(date.getTime());
    }

    /**
     * Integer division drops the milliseconds part, so the result is truncated, not rounded.
     */
    private static String getSecondsFromEpochAsString(long millis) {
        return String.valueOf(millis / 1000L);
    }

    /**
     * Counts a failed registration only when the account reports both an error and the
     * RegistrationFailed state; the state argument passed in is not consulted.
     */
    private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
        @Override
        public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
            if ((account.getError() != null) && (account.getState() == ERegistrationState.RegistrationFailed)) {
                mDbHelper.incAccountFailedRegs(account.getNickname(), getUsername());
            }
        }

        @Override
        public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state) {
        }
    };

    /**
     * Keeps the per-user account rows in step with account changes; removals are processed before
     * additions.
     */
    private IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {
        @Override
        public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {
            String userName = getUsername();
            if (TextUtils.isEmpty(userName)) {
                Log.e(TAG, "Username is empty");
                return;
            }
            for (Account a :accountsChangeInfo.getRemovedAccounts()) {
                mDbHelper.deleteUserAccount(a.getNickname(), userName);
            }
            // Added and updated accounts both use insert-if-not-exist, so repeated notifications
            // for the same nickname leave one row.
            for (Account a :accountsChangeInfo.getAddedAccounts()) {
                mDbHelper.insertUserAccountIfNotExist(a.getNickname(), userName);
            }
            for (Account a :accountsChangeInfo.getUpdatedAccounts()) {
                mDbHelper.insertUserAccountIfNotExist(a.getNickname(), userName);
            }
        }
    };

    /**
     * Counts provisioning outcomes in misc data and forwards a matching state code to BIAnalytics.
     */
    private IProvisioningObserver mProvisioningCtrlObserver = new IProvisioningObserver() {
        @Override
        public void onProvisioningStateChanged() {
            if (mProvisioningCtrlActions.getLoginState() == EProvisioningState.LoggedIn) {
                // Incremented on every state change that finds the user logged in, so repeated
                // notifications in that state each add one.
                mDbHelper.incMiscDataValue("successfulProvisionAttempts");
                BIAnalytics.get().reportProvisioningState(0);
            }
        }

        @Override
        public void onProvisioningError(ProvisioningError error) {
            // Every provisioning error counts as one failed attempt, whatever the error.
            mDbHelper.incMiscDataValue("failedProvisionAttempts");
            BIAnalytics.get().reportProvisioningState(2);
        }
    };

    /**
     * Records the ended call in this controller's database and also hands the same call data to
     * BIAnalytics.
     */
    private IPhoneCtrlObserver mPhoneListener = new PhoneObserverAdapter() {
         @Override
         public void onCallEndedForAnalytics(CallData data, VideoData videoData, Conversation.ConversationStatistics stats) {
             collectAnalyticsDataForCallEnded(data, videoData, stats);
             BIAnalytics.get().reportCallEnd(data);
         }
    };

    /**
     * Builds one call record from the call data, media statistics and current network, then either
     * sends it at once or stores it for the next periodic report. Synchronized so records for
     * calls ending together are built one at a time.
     */
    private synchronized void collectAnalyticsDataForCallEnded(CallData data, VideoData videoData,
    		Conversation.ConversationStatistics stats) {
        if (!isCallAnalyticsEnabled()) {
            return;
        }

        // Before we continue ensuring the username is valid.
        final String username = getUsername();
        if (TextUtils.isEmpty(username)) {
            Log.e(TAG, "No provisioning username");
            return;
        }

        Log.d(TAG, "collectAnalyticsDataForCallEnded");
        AnalyticsDO ado = new AnalyticsDO();
        ado.setValue("userName", username);
        ado.setValue("accountId", data.getAccountNickname());

        // The start timestamp is passed to the millisecond overload, which converts it to seconds.
        long startSeconds = data.getCallStartTimestamp();
        ado.setValue("callStart", getSecondsFromEpochAsString(startSeconds));

        // Unanswered calls keep a duration of 0. Example: answered at 10000 ms and disconnected at
        // 75500 ms gives (65500) / 1000 = 65 seconds.
        long durationSeconds = 0L;
        if (data.getCallAnswerTimestamp() > 0L) {
            durationSeconds = (data.getCallDisconnectTimestamp() - data.getCallAnswerTimestamp()) / 1000L;
        }

        ado.setValue("callDuration", String.valueOf(durationSeconds));
        // direction: 1 - incoming, 0 - outgoing
        ado.setValue("incoming", data.getDirection() == 1);
        // Status 200 counts as success; status 0 counts only if the call had a nonzero duration.
        ado.setValue("callSuccessful", data.getStatusCode() == 200 || (data.getStatusCode() == 0 && durationSeconds > 0));
        // Codes below 300 leave the reason blank; 486, for example, is stored as the number
        // itself.
        ado.setValue("failedDialedCallReason", data.getStatusCode() < 300 ? "" : data.getStatusCode());

        int digitsCounter = 0;
        String remoteUserName = data.getRemoteUser();
        // Digits are counted only for outgoing calls (direction 0). Example: a remote user "12ab3"
        // gives 3.
        if (data.getDirection() == 0) {
            for (int i = 0, size = remoteUserName.length(); i < size; i++) {
                if (Character.isDigit(remoteUserName.charAt(i))) {
                    digitsCounter++;
                }
            }
        }
        String codec = data.getAnalyticsData().getAudioCodec();
        String videoCodec = data.getAnalyticsData().getVideoCodec();
        ado.setValue("numDigitsDialed", digitsCounter);
        ado.setValue("callTransfer", data.getTransferStatus() != 0);
        ado.setValue("localConference", data.getAnalyticsData().wasInConference());
        // A conference is recorded with a fixed participant count of "3"; otherwise "0".
        ado.setValue("maxConferenceParticipants", data.getAnalyticsData().wasInConference() ? "3" : "0");
        ado.setValue("videoConference", "false");
        ado.setValue("audioInCodec", codec);
        ado.setValue("audioOutCodec", codec);
        ado.setValue("mediaEncryption", data.getIsAudioEncrypted() ? "SRTP" : "None");
        ado.setValue("recordedCall", data.isCallRecorded());

        // BT device output
        switch (mPhoneCtrl.getPhoneAudioOutput()) {
            // Only Bluetooth output is recorded; for any other output the bluetoothDevice field is
            // not set.
            case eBluetooth:
                ado.setValue("bluetoothDevice", "headset");
                break;
        }

        // Without statistics, the video fields and the poor-network flag are left unset.
        if (stats != null) {
            // Video fields are filled only when both camera data and at least one video channel
            // exist.
            if ((videoData != null) && (stats.getVideoChannelsCount() > 0)) {
                ado.setValue("videoOutDevice", (videoData.getCameraFacing() == VideoData.ECameraFacing.Front) ? "front camera" : "rear camera");
                ado.setValue("videoOutCodec", videoCodec);
                ado.setValue("videoInCodec", videoCodec);
                // Only the first video channel is read; its encoder gives the sent size and its
                // decoder the received size. Example: 1280x720 is landscape, and an equal width
                // and height counts as portrait.
                Conversation.ConversationStatistics.VideoStatistics videoStat = stats.getVideoChannels(0);
                int outW = videoStat.getEncoder().getWidth();
                int outH = videoStat.getEncoder().getHeight();
                ado.setValue("videoOutWidth", outW);
                ado.setValue("videoOutHeight", outH);
                ado.setValue("videoOutLayout", outW > outH ? "landscape" : "portrait");
                int inW = videoStat.getDecoder().getWidth();
                int inH = videoStat.getDecoder().getHeight();
                ado.setValue("videoInWidth", inW);
                ado.setValue("videoInHeight", inH);
                ado.setValue("videoInLayout", inW > inH ? "landscape" : "portrait");
            }

            // Compares the SDK call quality with the SDK value that CallQuality.Poor maps to.
            ado.setValue("poorNetworkQualityIndicated", (stats.getNano().callQuality == CallQuality.Poor.getSdkValue()));
        }

        ado.setValue("oneWayAudio", data.getAnalyticsData().isOneWayAudio());
        INetworkObserver.ENetworkType networkType = mNetworkModule.getConnectionType();
        // Mobile networks map to "3G" or "4G", Wi-Fi to "WIFI", and any other type to "NONE".
        switch (networkType) {
            case MOBILE: {
                INetworkObserver.EMobileType mobileType = mNetworkModule.getCellModeType();
                Log.i(TAG, "collectAnalyticsData cell network type: " + mobileType);
                // Set first as a default; the inner switch then overwrites it, and any mobile type
                // other than e4G ends up as "3G".
                ado.setValue("dataNetworkType", "3G");
                switch (mobileType) {
                    case eEvDoA:
                    case eEvDo0:
                    case e3G:
                    case e3_5G:
                    case e3_75G:
                        ado.setValue("dataNetworkType", "3G");
                        break;
                    case e4G:
                        ado.setValue("dataNetworkType", "4G");
                        break;
                    default:
                        ado.setValue("dataNetworkType", "3G");
                }
            }
            break;
            case WIFI:
                Log.i(TAG, "collectAnalyticsData cell network type: wifi ");
                ado.setValue("dataNetworkType", "WIFI");
                break;
            default:
                Log.e(TAG, "collectAnalyticsData cell unknown network type");
                ado.setValue("dataNetworkType", "NONE");
        }
        ado.setValue("networkIpChange", data.getAnalyticsData().isNetworkAddressChanged());

        String vqReport = data.getAnalyticsData().getVQmonReport();
        // The report is stored only when it has non-whitespace content.
        if (!TextUtils.isEmpty(vqReport.trim())) {
            ado.setValue("vqmReport", vqReport);
        }

        // Skip saving the report if:
        // codec - NULL and call duration = 0 and Failed Dialed Call Reason blank.
        if (TextUtils.isEmpty(ado.getValue("audioInCodec")) &&
                TextUtils.equals(ado.getValue("callDuration"), "0") &&
                TextUtils.isEmpty(ado.getValue("failedDialedCallReason"))) {
            Log.d(TAG, "collectAnalyticsData - no audioCodec data, callDuration is 0 and no failedDialedCallReason, skip save/send report");
            return;
        }

        // When sending after each call, the record is handed to sendReport, which inserts it under
        // the send lock before building the report; otherwise it waits in the database for the
        // periodic send.
        if (mSettingsCtrl.getBool(ESetting.AnalyticsSendAfterCallEnabled)) {
            sendReport(ado, username);
        } else {
            mDbHelper.insertCall(ado);
        }
    }

    /**
     * Counts one incoming or outgoing IM against an account row for the current provisioning
     * username. Exceptions are logged and swallowed, so a failed count cannot end the IM
     * subscription that called it.
     */
    private void collectAnalyticsDataNewIM(String accID, boolean isIncoming) {

        if (!isCallAnalyticsEnabled()) {
            return;
        }

        String accountId = accID;
        try {
            // Before we continue ensuring the username is valid.
            final String username = getUsername();

            if (TextUtils.isEmpty(username)) {
                return;
            }
            // Set only by the first loop; the second loop runs only when the first found no match.
            boolean isAccountExist = false;
            List<Account> accounts = mAccountsCtrl.getAccounts();
            Iterator<Account> accIter = accounts.iterator();
            while(accIter.hasNext()) {
                Account acc = accIter.next();
                // This compares account user names with the part of the provisioning username
                // before '@'. A username without '@' matches no account here. If no account
                // matches, the part of accID before '@' is
                // tried. If that fails too, accID is counted as given.
                if (username.indexOf("@") > -1 && acc.getStr(EAccountSetting.UserName).contentEquals(username.substring(0, username.indexOf("@")))) {
                    accountId = acc.getNickname();
                    isAccountExist = true;
                    break;
                } else {
                    continue;
                }
            }
            if (!isAccountExist) {
                Iterator<Account> iterator = accounts.iterator();
                while (iterator.hasNext()) {
                    Account acc = iterator.next();
                    String accountName = acc.getStr(EAccountSetting.UserName);
                    int atIdx = accountId.indexOf("@");
                    if (atIdx > -1 && accountName.contentEquals(accountId.substring(0, atIdx))) {
                        accountId = acc.getNickname();
                        break;
                    }
                }
            }
            // The counter is keyed by whatever accountId ended up as: a matched nickname or the
            // accID given.
            if (isIncoming) {
                mDbHelper.incAccountIncomingIMs(accountId, username);
            } else {
                mDbHelper.incAccountOutgoingIMs(accountId, username);
            }
        } catch (Exception e) {
            Log.e(TAG, "collectAnalyticsData error: ", e);
        }
    }

    /**
     * Increments the stored crash counter, which resetAnalyticsData sets back to 0 after a
     * successful send.
     */
    public synchronized void collectAnalyticsDataApplicationCrash() {
        if (!isCallAnalyticsEnabled()) {
            return;
        }

        Log.d(TAG, "collectAnalyticsDataApplicationCrash");
        mDbHelper.incMiscDataValue("numCrashes");
    }

    /**
     * Called on the first tick of each run.
     */
    private void initializeMiscData() {
        Log.d(TAG, "Initializing misc data");

        String secondsNow = getSecondsFromEpochAsString(new Date());

        // The launch time is overwritten on every run; the values below are written only when
        // missing, so they survive restarts.
        mDbHelper.setMiscDataValue("clientLaunchTime", secondsNow);
        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("installationDate"))) {
            mDbHelper.setMiscDataValue("installationDate", secondsNow);
        }
        // An existing start time is kept, so a restart does not reset the reporting period.
        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue(DB_MISC_START_TIME))) {
            mDbHelper.setMiscDataValue(DB_MISC_START_TIME, secondsNow);
        }
        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("successfulProvisionAttempts"))) {
            mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
        }
        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("failedProvisionAttempts"))) {
            mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
        }
        if (TextUtils.isEmpty(mDbHelper.getMiscDataValue("numCrashes"))) {
            mDbHelper.setMiscDataValue("numCrashes", "0");
        }
    }

    /**
     * Deletes stored rows for every nickname that the accounts controller no longer knows for this
     * user.
     */
    private void purgeDeletedAccounts(String userName) {
        List<String> dbAccIds = mDbHelper.getAllAccountNicknamesForUser(userName);
        for (String id :dbAccIds) {
            if (mAccountsCtrl.getAccountByNickname(id) == null) {
                // purge deleted account
                mDbHelper.deleteUserAccount(id, userName);
            }
        }
    }

    /**
     * Starts an asynchronous build-and-send. newDO may be null, meaning only stored data is
     * reported; an empty username stops before any task starts.
     */
    private void sendReport(final AnalyticsDO newDO, final String userName) {
        if (TextUtils.isEmpty(userName)) {
            Log.e(TAG, "Username is empty");
            return;
        }

        AsyncTask<AnalyticsDO, Void, Boolean> at = new AsyncTask<AnalyticsDO, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(AnalyticsDO... params) {
                boolean success = false;
                try {
                    Log.d(TAG, "sendReport - acquiring sendReport lock");
                    // Tries once without waiting, then waits up to 30 seconds; if the lock is
                    // still held, this task returns false and sends nothing.
                    boolean isGot = mSendReportLock.tryLock() || mSendReportLock.tryLock(30, TimeUnit.SECONDS);
                    if (!isGot) {
                        Log.d(TAG, "sendReport - sendReport lock failed, abort report sending");
                        return false;
                    }
                    Log.d(TAG, "sendReport - sendReport lock acquired");

                    // The new record is inserted only after the lock is held, so the report built
                    // next includes it.
                    if (params != null && params.length > 0 && params[0] != null) {
                        mDbHelper.insertCall(params[0]);
                    }

                    Log.d(TAG, "sendReport - parse template");
                    // Builds the report text from the stored data for this user; an empty result
                    // skips the network call entirely.
                    String report = mTemplateManager.parseTemplate(mContextRef.get(), 100, userName);
                    if(!TextUtils.isEmpty(report)) {

                        Log.d(TAG, "sendReport - created report: " + report);

                        boolean needToRetry;
                        int attemptNo = 1;
                        // Loops only for retryable codes, with at most three attempts. Example:
                        // attemptNo goes 1 to 2 and 2 to 3 as the checks 1 < 3 and 2 < 3 pass,
                        // then 3 < 3 fails.
                        do {
                            Log.d(TAG, "sendReport - send report to server" + (attemptNo > 1 ? ", attempt No " + attemptNo : ""));
                            int status = postToServer(report);
                            switch (status) {
                                // These codes delete the stored call records but keep the counters
                                // and start time, so the next tick builds a new report without
                                // those calls.
                                case 413: // payload too large
                                case 500: // Internal Server Error
                                case 400: // Bad Request
                                    needToRetry = false;
                                    Log.w(TAG, "sendReport error - code: " + status + " flushing all call data");
                                    mDbHelper.deleteAllUserCalls(userName);
                                    break;
                                // Retried at once with the same report, with no delay between
                                // attempts.
                                case 503: // service unavailable
                                case 401: // authentication failure
                                case 403: // Forbidden
                                    needToRetry = true;
                                    Log.w(TAG, "sendReport error - code: " + status + (attemptNo < 3 ? " trying again" : ""));
                                    break;
                                // Only this path resets the stored data and starts a new period.
                                case 200: // report successfully sent to the server
                                    needToRetry = false;
                                    success = true;
                                    Log.d(TAG, "sendReport - success, reset all analytics data");
                                    resetAnalyticsData(userName);
                                    break;
                                // Includes -1, which postToServer returns on an exception or empty
                                // report; stored data is kept for a later attempt.
                                default:
                                    needToRetry = false;
                                    Log.w(TAG, "sendReport error - code: " + status + " unexpected case, unknown error code");
                            }
                        } while (needToRetry && attemptNo++ < 3);
                    } else {
                        success = false;
                        Log.e(TAG, "sendReport error - unexpected case: analytics report is null/empty");
                    }
                } catch (InterruptedException e) {
                    // An interrupted wait for the lock ends the task with success still false.
                    Log.d(TAG, "sendReport - "+ e.getClass().getSimpleName(), e);
                } finally {
                    // Released only if this thread holds the lock, which also covers returns
                    // before the lock was acquired.
                    if (mSendReportLock.isHeldByCurrentThread()) {
                        Log.d(TAG, "sendReport - releasing sendReport lock");
                        mSendReportLock.unlock();
                        Log.d(TAG, "sendReport - sendReport lock released");
                    }
                }

                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
            }
        };

        // The record travels as the task parameter and reaches doInBackground as params[0].
        at.execute(newDO);
    }

    /**
     * Posts the report and returns the HTTP status, or -1 if the report is empty or any exception
     * occurs.
     */
    private int postToServer(String report) {
        int status = -1;
        if (TextUtils.isEmpty(report)) {
            Log.e(TAG, "postToServer error - unexpected case, analytics report is null/empty");
            return status;
        }

        CpcHttpConnection conn = null;

        try {
            final String serverUrl = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPostUrl);
            final String username = mSettingsCtrl.getStr(ESetting.VQmonFeedbackUsername);
            final String password = mSettingsCtrl.getStr(ESetting.VQmonFeedbackPassword);
            final String userAgent = LocalString.getBrandedString(mContextRef.get(),
                    mSettingsCtrl.getStr(ESetting.HttpUserAgent));

            // These four values form the query string appended to the configured URL.
            HashMap<String, String> params = new HashMap<>(4);
            params.put("app", Utils.Build.getApplicationName(mContextRef.get()));
            params.put("user", mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
            // A new random 8-hex-digit token is generated for every post and upper-cased with the
            // default locale.
            params.put("token", Utils.Text.makeRandomHex(8).toUpperCase(Locale.getDefault()));
            params.put("device", Utils.System.getHashedDeviceId(mContextRef.get()));

            String query = HttpBasicUtility.getQuery(params);
            URL url = new URL(serverUrl + "?" + query);
            // The loop runs at most twice: the first pass posts without credentials to get a
            // challenge, and the second posts with the authorization header built from it.
            boolean firstEnter = true;
            String authorizationRequest = "";
            // first pass obtains the authorization challenge, second pass sends the authorized request
            do {
                Log.d(TAG, "postToServer - authorization: " + (firstEnter ? "start" : "complete"));

                // Each pass opens a new connection, so the earlier one is closed first.
                if (conn != null) {
                    conn.disconnect();
                }
                conn = Factories.getHttpClientFactory().newHttpConnection(url);
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setRequestProperty("Accept", "text/plain");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Content-Type", "application/xml");
                conn.setRequestProperty("Expect", "100-continue");
                // The length is counted in bytes of the default charset, not in characters.
                conn.setRequestProperty("Content-Length",
                        String.valueOf(report.getBytes(Charset.defaultCharset()).length));
                if (!TextUtils.isEmpty(authorizationRequest)) {
                    conn.setRequestProperty("authorization", authorizationRequest);
                }
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is written before connect(), so the connection is opened by the output
                // stream request.
                HttpBasicUtility.writeToOutputStream(new BufferedOutputStream(conn.getOutputStream()), report);
                conn.connect();

                // Reached on the second pass, after the authorized request has been sent.
                if (!firstEnter) {
                    break;
                }
                firstEnter = false;
                // Built from the first response plus the configured credentials; if it is empty,
                // the loop stops and the first response's status is returned.
                authorizationRequest = HttpBasicUtility.getAuthorizationRequest(conn, username, password);
                if (TextUtils.isEmpty(authorizationRequest)) {
                    Log.e(TAG, "postToServer - authorization: authorizationRequest is null or empty! Seems something went wrong on server side...");
                    break;
                }
            } while (true);

            // Read from the last connection, whichever pass it came from; the response body is
            // read only for the log.
            status = conn.getResponseCode();
            Log.d(TAG, "postToServer - response code is " + status + "; " +
                    HttpBasicUtility.readFromInputStream(((conn.getInputStream()))));

        } catch (Exception e) {
            Log.e(TAG, "postToServer error: " + e.getMessage(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return status;
    }

    /**
     * Clears per-account counters and stored calls for this user, zeroes the provisioning and
     * crash counters, and moves the period start to now, so the next report is due one full period
     * later.
     */
    private void resetAnalyticsData(String userName) {
        mDbHelper.resetUserAccData(userName);
        mDbHelper.deleteAllUserCalls(userName);
        mDbHelper.setMiscDataValue("successfulProvisionAttempts", "0");
        mDbHelper.setMiscDataValue("failedProvisionAttempts", "0");
        mDbHelper.setMiscDataValue("numCrashes", "0");
        // Updating the start time is what keeps onTock from sending again before the next period
        // ends.
        mDbHelper.setMiscDataValue(DB_MISC_START_TIME, getSecondsFromEpochAsString(new Date()));
    }

    // User name from the provisioning settings
    private String getUsername() {
        return mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
    }

    /**
     * Both the feature flag and the user setting must be true.
     */
    public static boolean isCallAnalyticsEnabled(ISettingsReader<ESetting> settingsCtrl) {
        return (settingsCtrl.getBool(ESetting.FeatureAnalytics) && settingsCtrl.getBool(ESetting.EnableAnalytics));
    }

    /**
     * Same check as the static overload, using this controller's settings.
     */
    public boolean isCallAnalyticsEnabled() {
        return (mSettingsCtrl.getBool(ESetting.FeatureAnalytics) && mSettingsCtrl.getBool(ESetting.EnableAnalytics));
    }
}
