/*
 * Runs push-to-talk conversations by keeping a single current session (None, Tentative or Ongoing)
 * in a serialized behavior subject. SDK callbacks, user requests (open dialog, tap hold and
 * release, two-way call), hardware button broadcasts and new SIP or native calls all move that
 * state. Changes to the SIP stack, the enable flag, accounts, unicast port, IP ranges and
 * keep-alive are combined and debounced, and each change creates, reconfigures or shuts down the
 * SDK service. Subscriptions on the session subject drive side effects: the dialog timeout,
 * microphone and speaker muting, and audio output routing. Call log entries go through a publish
 * subject into the PTT call log.
 */
package com.lanvino.common.pushtotalk

import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.PowerManager
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.PttCallLog
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttSessionType
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable
import com.lanvino.common.modules.android.BackgroundOrForegroundState
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.notification.NotificationPtt
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.pushtotalk.PttConversations.PttSession.Some.Ongoing.State.Companion.fromSdk
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SoundManager
import com.lanvino.common.util.AccountsRx
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.dumpToString
import com.lanvino.common.util.rx.RxSettings
import com.rendator.sdk.CpPushToTalk
import com.rendator.sdk.CpPushToTalkApi
import com.rendator.sdk.SipPhone
import com.rendator.sdk.handler.CpPushToTalkHandler
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttIncomingCallEvent
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttServiceStartedEvent
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttSessionErrorEvent
import com.rendator.sdk.pb.PushToTalk.PushToTalkEvents.PttSessionStateChangedEvent
import com.rendator.sdk.pb.PushToTalk.PushToTalkServiceSettings
import com.rendator.sdk.pb.nano.Pushtotalk

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

import java.util.concurrent.TimeUnit

/**
 * Collaborators are injected, and getString resolves string resources for toasts. Building an
 * instance registers SIP and telephony listeners and starts the configuration pipeline. destroy()
 * must be called to dispose the subscriptions, remove the listeners, shut the service down and
 * release the wake lock.
 */
class PttConversations(
        private val application: Application,
        private val getString: (Int) -> String,
        private val pushToTalk: PushToTalk,
        private val sipStackManagerObservable: Observable<SipStackManager>,
        private val settings: ISettings<ESetting>,
        private val toaster: Toaster,
        private val phoneController: PhoneController,
        private val accountsRx: AccountsRx,
        private val accounts: IAccounts,
        private val rxSettings: RxSettings,
        private val pttCallLog: PttCallLog,
        val systemServices: SystemServices,
        private val pttChannels: PttChannels,
        private val pttMute: PttMute,
        private val pttAudioDevice: PttAudioDevice,
        private val permissionChecker: PermissionChecker,
        private val backgroundOrForegroundObservable: BackgroundOrForegroundObservable,
        private val xmppBuddies: XmppBuddies,
        private val xmppBuddyNameFormatter: XmppBuddyNameFormatter,
        private val notificationPtt: NotificationPtt
) {

    companion object {
        /**
         * Also used by the nested State.fromSdk when it reports an unknown SDK value.
         */
        private const val TAG = "PttConversations"
    }

    /**
     * Observers registered through getShowDialogObservable are told to show the overlay.
     * requestToShowPopup does this only when the app is in the background and overlay drawing is
     * permitted.
     */
    interface IShowCallHead {
        fun showCallHeadRequested(): Unit
    }

    /**
     * Notified whenever the popup must close. This happens on the 15-second timeout, in
     * terminateSession, when the service is reconfigured or shut down, and after a two-way call
     * starts.
     */
    interface ICloseDialog {
        fun closeDialogRequested(): Unit
    }

    /**
     * Assigned in the second init block, registered with the calls API there and removed in
     * destroy. Any new SIP call ends the PTT session through terminateSession.
     */
    private val callsApiListener : CallsApiAdapter
    /**
     * Holds the subscriptions created in the init block and is cleared in destroy. The
     * subscriptions kept in their own fields below are disposed one by one in destroy.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * This is the single source of truth for the session and starts at None. It is serialized
     * because it is written from SDK callbacks, from computation-scheduler subscriptions and from
     * UI calls. sessionObservable hands it out directly, so new subscribers get the current
     * session at once.
     */
    private val pttSessionSubject: Subject<PttSession> = BehaviorSubject.createDefault<PttSession>(PttSession.None).toSerialized()
    /**
     * Reading does not wait, because a BehaviorSubject replays its latest value to blockingFirst.
     * Every write emits to the timeout, microphone, speaker and audio-output subscriptions.
     * Changing the fields of an Ongoing object emits nothing until it is assigned here again.
     */
    private var pttSession : PttSession
        get() = pttSessionSubject.blockingFirst()
        set(value) = pttSessionSubject.onNext(value)

    private val showDialogObservers = SyncObservableDelegate<IShowCallHead>()
    private val closeDialogObservers = SyncObservableDelegate<ICloseDialog>()
    /**
     * Entities pushed here are written by pttCallLog.add through the flatMapSingle subscription in
     * init, so callers never wait on the database.
     */
    private val saveCallLog = PublishSubject.create<PttCallLogEntity>()

    /**
     * Assigned later, on a looper thread scheduled in init, rather than while the constructor
     * runs.
     */
    internal lateinit var phoneStateListener: PhoneStateListener

    /**
     * Taken from the SIP stack the first time the SDK API is obtained in configurePttService.
     * Until then, tones and speaker muting are skipped by the null-safe calls.
     */
    private var soundManager: SoundManager? = null

    /**
     * Non-null while a service made by createPttService exists. A handle of 0 is treated as a
     * failed creation and is never stored. onPttServiceStarted compares incoming handles against
     * this value.
     */
    private var pttServiceHandle: Int? = null
    /**
     * Obtained once, the first time PTT is enabled, and reused across later reconfigurations. The
     * handler is added only at that moment.
     */
    private var pushToTalkApi: CpPushToTalkApi? = null
    /**
     * Reset to false on every enabled configuration and set to true only when the started event
     * carries the current handle. handleTapHold refuses to create an outgoing session while it is
     * false.
     */
    private var serviceStarted: Boolean = false

    /**
     * Registered when PTT is first enabled and kept across reconfigurations. It is unregistered
     * when PTT is disabled or in destroy.
     */
    private var hardButtonBroadcastReceiver: HardButtonBroadcastReceiver? = null

    /**
     * The latest started event for the current handle. getDebugInfos reports its discovery
     * counters.
     */
    private var serviceStartedEvent: PttServiceStartedEvent = PttServiceStartedEvent()
    /**
     * The settings last passed to configureService, kept only for getDebugInfos.
     */
    private var pushToTalkServiceSettings: PushToTalkServiceSettings = PushToTalkServiceSettings()
    /**
     * Added to the API once in configurePttService. Every SDK event is logged and then passed to
     * the handlers below, on whatever thread the SDK uses.
     */
    private val mPushToTalkHandler = object : CpPushToTalkHandler {
        override fun onPttServiceStarted(serviceHandle: Int, evt: PttServiceStartedEvent) {
            Log.d(TAG, "PTT service started - service handle: $serviceHandle")
            // A started event for a handle that a reconfiguration has since replaced is ignored,
            // so serviceStarted only ever describes the current service.
            if (pttServiceHandle == serviceHandle) {
                serviceStarted = true
                serviceStartedEvent = evt
            }
        }

        override fun onPttSessionStateChanged(sdk: CpPushToTalk, data: PttSessionStateChangedEvent) {
            Log.d(TAG, "h: ${sdk.handle()}, " +
                    " current state ${fromSdk(data.currentState)}, " +
                    "previous state: ${fromSdk(data.previousState)}, " +
                    " connected calls: ${data.connectedCalls}, " +
                    "total calls: ${data.totalCalls}, channelId: ${data.channelId}")
            // The handler ignores events from any SDK session object other than the one held by
            // the current Ongoing session.
            handlePttSessionStateChanged(sdk, data)
        }

        override fun onPttIncomingCall(cpPushToTalk: CpPushToTalk, data: PttIncomingCallEvent) {
            Log.d(TAG, data.dumpToString())
            handleIncomingCall(cpPushToTalk, data)
        }

        override fun onPttSessionError(cpPushToTalk: CpPushToTalk, evt: PttSessionErrorEvent) {
            Log.d(TAG, "PttSessionErrorEvent")
            handleSessionError(cpPushToTalk, evt)
        }
    }

    // A dialog left without any session change for 15 seconds gets closed.
    private val sessionViewTimeoutDisposable = pttSessionSubject
            .debounce(15, TimeUnit.SECONDS, Schedulers.computation())
            .filter { it is PttSession.Some.Tentative }
            .subscribe(
                    {
                        // debounce emits only after 15 s with no new session value, and the filter
                        // runs after it, so only a Tentative that stayed unchanged triggers a
                        // close. For example, a Tentative set at t=0 and an Ongoing at t=5 restart
                        // the timer. If the session falls back to Tentative at t=20 and nothing
                        // follows, the dialog closes at t=35.
                        Log.d(TAG, "15s timeout, closing dialog.")
                        // This runs on a computation thread. The None emitted here is filtered
                        // out, so it does not trigger another close.
                        pttSession = PttSession.None
                        closeDialogObservers.notifyObservers(INotificationAction<ICloseDialog> { it.closeDialogRequested() })
                        notificationPtt.dismissNotification()
                    },
                    { CrashInDebug.with(TAG, it) })

    /**
     * The microphone is muted whenever an Ongoing session exists and the local user is not
     * talking, which covers an outgoing session between spurts and every incoming session. None,
     * Tentative and outgoing Talking unmute it. distinctUntilChanged sends only real changes to
     * the phone controller.
     */
    private val microphoneMuteDisposable = pttSessionSubject
            .map { it is PttSession.Some.Ongoing && !it.isLocalUserTalking() }
            .distinctUntilChanged()
            .subscribe(
                    {
                        phoneController.setMicrophoneMute(it, false)
                    },
                    { CrashInDebug.with(TAG, it) })

    /**
     * Every emission of an Ongoing session, including state updates, checks the output device
     * again, so routing is set again after each transition.
     */
    private val audioOutputDisposable = pttSessionSubject.subscribe(
            {
                if (it is PttSession.Some.Ongoing) {
                    setAudioOutputDevice()
                }
            },
            { CrashInDebug.with(TAG, it) })

    /**
     * System audio output changes are debounced for 100 ms so a burst of changes leads to a single
     * check. Outside an Ongoing session they are ignored.
     */
    private val audioOutputDisposable2 = SoundManager.getAudioOutputChangeObservable()
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .subscribe(
                    {
                        if (pttSession is PttSession.Some.Ongoing) {
                            Log.d(TAG, "Detected change in audio output, see if we need to set different output.")
                            setAudioOutputDevice()
                        }
                    },
                    { CrashInDebug.with(TAG, it) })

    /**
     * Changes of the user's chosen PTT device are handled the same way: debounced for 100 ms and
     * applied only during an Ongoing session.
     */
    private val audioOutputDisposable3 = pttAudioDevice.deviceSelectedByUserChanged
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .subscribe(
                    {
                        if (pttSession is PttSession.Some.Ongoing) {
                            Log.d(TAG, "Detected change in user audio output choice, set to new.")
                            setAudioOutputDevice()
                        }
                    },
                    { CrashInDebug.with(TAG, it) })

    /**
     * A partial wake lock that is held while the PTT service is configured and enabled.
     */
    private val wakeLock: PowerManager.WakeLock

    init {
        wakeLock = systemServices.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bria:PTT")
        // configurePttService acquires the lock on every enabled reconfiguration. Because the lock
        // is not reference counted, a single release frees it however many acquires came before.
        wakeLock.setReferenceCounted(false)
    }

    init {
        // A new SIP call always ends PTT: a Tentative session becomes None, and an Ongoing one is
        // flagged and ended through the SDK.
        callsApiListener = object : CallsApiAdapter() {
            override fun onNewCall(newCall: CallInfo, first: Boolean) {
                Log.d(TAG, "New sip call with id: ${newCall.callId}, any active PTT session will be ended.")
                terminateSession()
            }
        }
        // The phone state listener needs a thread with a looper.
        ThreadExecutors.scheduleOnThreadWithLooper(Runnable {
            phoneStateListener = object : PhoneStateListener() {
                override fun onCallStateChanged(state: Int, phoneNumber: String?) {
                    // Both ringing and off-hook count. Only the return to idle is ignored.
                    if (state != TelephonyManager.CALL_STATE_IDLE) {
                        Log.d(TAG, "Native call state: $state, any active PTT session will be ended.")
                        terminateSession()
                    }
                }
            }
            // Registration happens on the looper thread after phoneStateListener is assigned.
            // destroy unregisters it with LISTEN_NONE.
            systemServices.telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        })
        phoneController.getCallsApi().addListener(callsApiListener)

        // combineLatest emits a ConfigurationData once all six sources have emitted, and again
        // whenever any of them changes. distinctUntilChanged uses the data class equality to drop
        // identical configurations. The 30 ms debounce merges changes that arrive together. For
        // example, if accounts and the unicast port change within 30 ms, the service is
        // reconfigured once, on a computation thread, with both new values.
        Observables
                .combineLatest(sipStackManagerObservable,
                        pushToTalk.isEnabledObservable,
                        accountsRx.accountsObservable,
                        rxSettings.pttUnicastPort,
                        rxSettings.pttUnicastIpRanges,
                        rxSettings.pttKeepAlive) { sipStackManager, pttEnabled, sipAndXmppAccounts, unicastPort, unicastIpRanges, pttKeepAlive ->
                    ConfigurationData(sipStackManager, pttEnabled, unicastPort, unicastIpRanges, sipAndXmppAccounts, pttKeepAlive)
                }
                .distinctUntilChanged()
                .debounce(30, TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribe(
                        {
                            Log.d(TAG, "before configure service.  pttServiceHandle: $pttServiceHandle")
                            configurePttService(it.sipStackManager, it.pttEnabled, it.unicastPort,
                                    it.unicastIpRanges, it.sipAndXmppAccounts, it.pttKeepAlive)
                            Log.d(TAG, "Reconfigured service. pttServiceHandle: $pttServiceHandle")
                        },
                        { CrashInDebug.with(TAG, it) })
                .addTo(compositeDisposable)

        // flatMapSingle subscribes to the Single returned for each entity. Successful results are
        // ignored, and errors go to CrashInDebug.
        saveCallLog
                .flatMapSingle {
                    pttCallLog.add(it)
                }
                .subscribe(
                        { },
                        { CrashInDebug.with(TAG, it) })
                .addTo(compositeDisposable)

        // Subscribes at once. Because the session subject replays None, the speaker is set to
        // unmuted as soon as soundManager exists and a value arrives.
        ensureAudioStreamIsMutedWhenAppropriate()
                .addTo(compositeDisposable)

        // Ends any session when the network type stops supporting PTT.
        trackSupportedNetworkType()
                .addTo(compositeDisposable)
    }

    /**
     * The field subscriptions are disposed first, so the session changes made by terminateSession
     * below no longer reach the timeout, microphone or audio-output handlers. The SDK session is
     * ended before shutdownService while the handle is still valid. The state fields are then
     * reset, and the wake lock is released last.
     */
    fun destroy() {
        sessionViewTimeoutDisposable.dispose()
        microphoneMuteDisposable.dispose()
        audioOutputDisposable.dispose()
        audioOutputDisposable2.dispose()
        audioOutputDisposable3.dispose()

        compositeDisposable.clear()

        phoneController.getCallsApi().removeListener(callsApiListener)

        val telephony = systemServices.telephonyManager
        telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)

        hardButtonBroadcastReceiver?.let {
            application.unregisterReceiver(it)
        }
        hardButtonBroadcastReceiver = null
        // The session is terminated and the service shut down only when a service handle exists.
        pttServiceHandle?.let {
            terminateSession()
            pushToTalkApi?.shutdownService(it)
        }
        pttServiceHandle = null
        serviceStarted = false
        if (wakeLock.isHeld) {
            wakeLock.release()
        }
    }

    /**
     * Decides whether to accept an incoming SDK call. A SIP call or a native call causes a
     * rejection that is logged as missed. Channel and one-to-one policy checks reject without
     * logging. What remains depends on the current session. An accepted call becomes an Ongoing
     * incoming session, gets an INCOMING log entry, plays a tone and shows the popup.
     */
    private fun handleIncomingCall(sdk: CpPushToTalk, data: PttIncomingCallEvent) {
        val identity = PttIdentity.fromSdkIdentity(data.callerIdentity, xmppBuddies, xmppBuddyNameFormatter)
        // A non-empty channelId makes this a channel call. A null or empty channelId makes it a
        // one-to-one call keyed by the caller's identity.
        val sessionKind = if (!data.channelId.isNullOrEmpty()) {
            PttSession.Some.SessionKind.Channel(data.channelId)
        } else {
            PttSession.Some.SessionKind.OneToOne(identity)
        }

        Log.d(TAG, "Incoming ${data.channelId}, $identity.")

        if (twoWaySipCallIsInProgress) {
            Log.d(TAG, "There are sip calls, so reject ptt call")
            // Busy rejections are recorded as MISSED through the event-to-entity mapping.
            saveCallLog.onNext(data.mapToEntity())
            sdk.reject()
            return
        }
        if (nativeCallIsInProgress) {
            Log.d(TAG, "There is native call, so reject ptt call")
            saveCallLog.onNext(data.mapToEntity())
            sdk.reject()
            return
        }
        // The channel must pass three checks: channels enabled, channel provisioned, and channel
        // not disabled. Rejections at this point are not written to the call log.
        if (sessionKind is PttSession.Some.SessionKind.Channel) {
            if (!pushToTalk.areChannelsEnabled) {
                Log.d(TAG, "Channels are not enabled so rejecting.")
                sdk.reject()
                return
            }
            if (!pttChannels.isProvisioned(data.channelId)) {
                Log.d(TAG, "Channel ${data.channelId} not among provisioned ones so rejecting.")
                sdk.reject()
                return
            }
            if (pttChannels.isDisabled(data.channelId)) {
                Log.d(TAG, "Channel ${data.channelId} is disabled so rejecting.")
                sdk.reject()
                return
            }
        }
        if (sessionKind is PttSession.Some.SessionKind.OneToOne &&
                !pushToTalk.isOneToOneEnabled) {
            Log.d(TAG, "One to one is not enabled so rejecting.")
            sdk.reject()
            return
        }

        // The session is set before sdk.accept(), so state events caused by accepting find a
        // matching Ongoing session with the same sdk. Both counts start at zero and are filled in
        // by later state events.
        fun acceptIncomingCall() {
            pttSession = PttSession.Some.Ongoing(sessionKind,
                    PttSession.Some.Ongoing.Direction.Incoming(identity),
                    sdk,
                    PttSession.Some.Ongoing.State.fromSdk(data.currentState),
                    0, 0)
            Log.d(TAG, "Accepting call.")
            sdk.accept()
            // pttSession is now Ongoing, so mapToEntity returns an INCOMING entry here.
            pttSession.mapToEntity()?.let { saveCallLog.onNext(it) }
            playIncomingPttTone()
            requestToShowPopup()
        }

        // None always accepts and Ongoing always rejects. A Tentative session accepts only a call
        // of equal kind.
        ensure {
            when (pttSession) {
                PttSession.None -> {
                    Log.d(TAG, "Incoming ${data.channelId}, ${identity}.")
                    acceptIncomingCall()
                }
                is PttSession.Some.Tentative -> {
                    val tentative = pttSession as PttSession.Some.Tentative
                    // SessionKind subclasses are data classes, so this compares channel ids or
                    // identities. For example, with the dialog open on channel "A", an incoming
                    // call on "A" is accepted, while a call on "B" is rejected and logged as
                    // missed.
                    if (tentative.sessionKind == sessionKind) {
                        Log.d(TAG, "Same session kind, ok to accept.")
                        acceptIncomingCall()
                    } else {
                        Log.d(TAG, "Different session kind, so rejecting. Incoming: ${data.channelId}, $identity, " +
                                "current: ${tentative.sessionKind}")
                        saveCallLog.onNext(data.mapToEntity())
                        sdk.reject()
                    }
                }
                is PttSession.Some.Ongoing -> {
                    val ongoing = pttSession as PttSession.Some.Ongoing
                    Log.d(TAG, "Incoming call during ongoing session. Rejecting. Incoming: ${data.channelId} , " +
                            "caller: ${identity}, current: ${ongoing.sessionKind}")
                    saveCallLog.onNext(data.mapToEntity())
                    sdk.reject()
                }
            }
        }
    }

    /**
     * State events count only when the current session is Ongoing and holds the same SDK object.
     * Events for None or Tentative, or from an SDK session that has been replaced, are logged and
     * dropped. Matching events are routed by direction.
     */
    private fun handlePttSessionStateChanged(sdk: CpPushToTalk, data: PttSessionStateChangedEvent) {
        ensure {
            when (pttSession) {
                PttSession.None, is PttSession.Some.Tentative -> {
                    Log.d(TAG, "Not in session. Got ${sdk.handle()}")
                }
                is PttSession.Some.Ongoing -> {
                    val ongoing = pttSession as PttSession.Some.Ongoing
                    if (ongoing.sdk == sdk) {
                        ensure {
                            when (ongoing.direction) {
                                PttSession.Some.Ongoing.Direction.Outgoing -> {
                                    handleOutgoingSessionStateChange(ongoing, data)
                                }
                                is PttSession.Some.Ongoing.Direction.Incoming -> {
                                    handleIncomingSessionStateChange(ongoing, data)
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "Different SDK object. Not the current session. " +
                                "Current ${ongoing.sdk.handle()}, got ${sdk.handle()}")
                    }
                }
            }
        }
    }

    /**
     * Updates the current outgoing session in place, then chooses what follows it. Idle leads to
     * None if terminateSession flagged the session. Otherwise it leads to a Tentative of the same
     * kind, so the dialog stays open and the next tap creates a new SDK session.
     */
    private fun handleOutgoingSessionStateChange(session: PttSession.Some.Ongoing, data: PttSessionStateChangedEvent) {
        val previousState = fromSdk(data.previousState)
        session.state = fromSdk(data.currentState)
        session.connectedCalls = data.connectedCalls
        session.totalCalls = data.totalCalls
        var newSession: PttSession = session
        ensure {
            when (session.state) {
                PttSession.Some.Ongoing.State.Idle -> {
                    if (session.shouldEnd) {
                        Log.d(TAG, "Session ${session.sdk.handle()} was marked for ending.")
                        newSession = PttSession.None
                    } else {
                        newSession = PttSession.Some.Tentative(session.sessionKind)
                    }
                }
                // A typical press runs like this. handleTapHold creates the session at Idle and
                // calls start(). The SDK reports Initiated and then Active from Initiated, so the
                // ready tone plays and, with tapHold still true, a talk spurt starts. The SDK
                // reports Talking. The release ends the spurt, and Active from Talking plays the
                // end tone.
                PttSession.Some.Ongoing.State.Active -> {
                    ensure {
                        when (previousState) {
                            PttSession.Some.Ongoing.State.Initiated -> {
                                playReadyTone()
                            }
                            PttSession.Some.Ongoing.State.Talking -> {
                                playEndPttTone()
                            }
                            PttSession.Some.Ongoing.State.Idle,
                            PttSession.Some.Ongoing.State.Active,
                            PttSession.Some.Ongoing.State.Ending -> {
                                CrashInDebug.with(TAG, "Unexpected transition to Active from $previousState.")
                            }
                        }
                    }
                    // The end flag is checked before tapHold, so a session flagged by
                    // terminateSession (for example, while its spurt was ending) is ended even if
                    // the button is held.
                    if (session.shouldEnd) {
                        Log.d(TAG, "Ending session as it was marked for end.")
                        session.sdk.end()
                    } else if (tapHold) {
                        Log.d(TAG, "Still holding, starting spurt.")
                        // An OUTGOING log entry is written for each spurt started here.
                        pttSession.mapToEntity()?.let { saveCallLog.onNext(it) }
                        session.sdk.startTalkSpurt()
                    }
                }
                PttSession.Some.Ongoing.State.Talking -> {
                    // The button may have been released between startTalkSpurt and this report,
                    // while handleTapRelease still saw Active and did nothing. In that case the
                    // spurt is ended now.
                    if (tapHold) {
                        Log.d(TAG, "Transitioned to Talking, button still held, we are fine.")
                    } else {
                        Log.d(TAG, "Button not held, ending spurt.")
                        session.sdk.endTalkSpurt()
                    }
                }
                PttSession.Some.Ongoing.State.Initiated,
                PttSession.Some.Ongoing.State.Ending -> {
                    Log.d(TAG, "Transitioned to ${session.state}.")
                }
            }
        }
        // Assigning the same Ongoing object still emits it, so subscribers see the updated state
        // and counts. Without this the changes made in place would never reach the mute and audio
        // handlers.
        pttSession = newSession
    }

    /**
     * An incoming session only leaves Ongoing when it reaches Idle. After Ending it becomes None
     * if flagged. Otherwise it becomes a Tentative of the same kind, which lets the user reply to
     * the caller or channel. An Idle reached from any other state still becomes Tentative but is
     * reported by CrashInDebug. Initiated, Active and Talking only record the fields copied above.
     */
    private fun handleIncomingSessionStateChange(session: PttSession.Some.Ongoing, data: PttSessionStateChangedEvent) {
        val previousState = fromSdk(data.previousState)
        session.state = fromSdk(data.currentState)
        session.connectedCalls = data.connectedCalls
        session.totalCalls = data.totalCalls
        var newSession: PttSession = session
        ensure {
            when (session.state) {
                PttSession.Some.Ongoing.State.Idle -> {
                    ensure {
                        when (previousState) {
                            PttSession.Some.Ongoing.State.Ending -> {
                                if (session.shouldEnd) {
                                    Log.d(TAG, "Session: ${session.sdk.handle()} was marked for ending.")
                                    newSession = PttSession.None
                                } else {
                                    newSession = PttSession.Some.Tentative(session.sessionKind)
                                }
                            }
                            else -> {
                                CrashInDebug.with(TAG, "Unexpected previous state: $previousState")
                                newSession = PttSession.Some.Tentative(session.sessionKind)
                            }
                        }
                    }
                }
                PttSession.Some.Ongoing.State.Initiated -> {

                }
                PttSession.Some.Ongoing.State.Active -> {

                }
                PttSession.Some.Ongoing.State.Talking -> {

                }
                PttSession.Some.Ongoing.State.Ending -> {
                    // The end tone marks the remote speaker's spurt finishing, before Idle
                    // follows.
                    playEndPttTone()
                }
            }
        }
        pttSession = newSession
    }

    /**
     * Plays the error tone (unless PTT is muted) and logs the error by its constant name. The
     * session state is left for the following state events to change.
     */
    private fun handleSessionError(sdk: CpPushToTalk, data: PttSessionErrorEvent) {
        Log.w(TAG, "Session: ${sdk.handle()} error: ${decodeSessionError(data.errorCode)}")
        playErrorTone()
        ensure {
            when (pttSession) {
                PttSession.None, is PttSession.Some.Tentative -> {
                    CrashInDebug.with(TAG, "Unexpected, in state $pttSession.")
                }
                is PttSession.Some.Ongoing -> {
                    Log.e(TAG, "Session error: ${sdk.handle()} ${data.errorCode}")
                }
            }
        }
    }

    /**
     * Uses reflection over the fields of the SDK's PushToTalk class. It returns "NAME (value)" for
     * the first field whose name starts with "PttSessionError_" and whose static int value equals
     * the code. getInt(null) reads the field as static. If no field matches it returns null, which
     * is logged as the text "null".
     */
    private fun decodeSessionError(value: Int): String? {
        com.rendator.sdk.pb.PushToTalk::class.java.declaredFields.forEach {
            if (it.name.startsWith("PttSessionError_") && it.getInt(null) == value) {
                return "${it.name} ($value)"
            }
        }
        return null
    }

    /**
     * Channels are looked up by name, so channelId must equal PttChannel.name. An unknown or
     * disabled channel produces a foreground toast and nothing else. openDialogForChannel repeats
     * the disabled check together with its other guards.
     */
    fun openDialogForChannelId(channelId: String) {
        val channel = pttChannels.allChannels.find { it.name == channelId }
        if (channel == null) {
            toaster.toastLongWhenInForeground(getString(R.string.tPttUnknownChannel))
            Log.d(TAG, "Unknown channel: $channelId")
            return
        } else {
            if (channel.disabled) {
                toaster.toastLongWhenInForeground(getString(R.string.tPttChannelIsDisabled))
                Log.d(TAG, "Channel is disabledUnknown channel: $channelId")
                return
                }
        }
        openDialogForChannel(channel)
    }

    /**
     * The guards run in a fixed order, each showing its toast only in the foreground: channels
     * enabled, channel not disabled, network type supports PTT, no native call, no SIP call. Only
     * then is the session touched, and every path that passes the guards shows the popup.
     */
    fun openDialogForChannel(channel: PttChannel) {
        Log.d(TAG, "Got request to open dialog for channel: $channel. Current session: $pttSession")

        if (!pushToTalk.areChannelsEnabled) {
            Log.w(TAG, "Channels are not enabled. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttChannelsAreNotEnabled))
            return
        }

        if (channel.disabled) {
            Log.d(TAG, "Tapped on disabled channel.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttChannelIsDisabled))
            return
        }

        if (!pushToTalk.networkConnectionTypeSupportsPtt) {
            Log.w(TAG, "No Wi-Fi. Aborting.")
            toaster.toastLongWhenInForeground(application.getString(R.string.tPttWiFiConnectionLost))
            return
        }
        if (nativeCallIsInProgress) {
            Log.w(TAG, "Native call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }
        if (twoWaySipCallIsInProgress) {
            Log.w(TAG, "Two way SIP call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }

        ensure {
            when (pttSession) {
                PttSession.None, is PttSession.Some.Tentative -> {
                    // Even the same channel gets a new Tentative object. Its emission restarts the
                    // 15-second dialog timeout.
                    pttSession = PttSession.Some.Tentative(PttSession.Some.SessionKind.Channel(channel.name))
                    requestToShowPopup()
                }
                is PttSession.Some.Ongoing -> {
                    // This is null when the ongoing kind is one-to-one, so an ongoing one-to-one
                    // session always counts as a different channel.
                    val channelName = ((pttSession as PttSession.Some).sessionKind as? PttSession.Some.SessionKind.Channel)?.channelId
                    Log.d(TAG, "openDialogForChannel PttSession.Some.Ongoing channelName = $channelName")
                    if (channelName != channel.name) {
                        val local = pttSession as PttSession.Some.Ongoing
                        Log.d(TAG, "openDialogForChannel local.state = ${local}.state")
                        // Only a session still in Initiated is ended through the SDK here. Later
                        // events from the replaced SDK session are dropped by
                        // handlePttSessionStateChanged, because the current session is no longer
                        // Ongoing.
                        if (local.state == PttSession.Some.Ongoing.State.Initiated) {
                            Log.d(TAG, "End current session and open new channel")
                            local.sdk.end()
                        }
                        pttSession = PttSession.Some.Tentative(PttSession.Some.SessionKind.Channel(channel.name))
                    }
                    requestToShowPopup()
                }
            }
        }
        return
    }

    /**
     * Works like openDialogForChannel but without the channel checks. After the guards, a SIP
     * username without '@' is completed with a domain. The session is then replaced by a Tentative
     * one-to-one session, unless an Ongoing session already has the same remote identity.
     */
    fun openDialogForOneToOne(identity: PttIdentity) {
        var remoteIdentity = identity
        Log.d(TAG, "Got request to open dialog for: $remoteIdentity. Current session: $pttSession")

        if (!pushToTalk.networkConnectionTypeSupportsPtt) {
            Log.w(TAG, "No Wi-Fi. Aborting.")
            toaster.toastLongWhenInForeground(application.getString(R.string.tPttWiFiConnectionLost))
            return
        }

        if (!pushToTalk.isOneToOneEnabled) {
            Log.w(TAG, "One to one is not enabled. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttOneToOneIsNotEnabled))
            return
        }

        if (nativeCallIsInProgress) {
            Log.w(TAG, "Native call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }
        if (twoWaySipCallIsInProgress) {
            Log.w(TAG, "Two way SIP call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }

        // A SIP username without a domain gets the domain of the first SIP account.
        if (remoteIdentity.username.contains('@')) {
            // Nothing to do here.
        } else {
            if (remoteIdentity.type == PttIdentity.Type.Sip) {
                val sipAccount = accounts.accounts.firstOrNull { it.type == EAccountType.Sip }
                // With no SIP account the request is dropped without a toast.
                if (sipAccount == null) {
                    Log.w(TAG, "No @ in SIP URI and no SIP account for a domain. Aborting.")
                    return
                }
                val newUserName = "${remoteIdentity.username}@${sipAccount?.getStr(EAccountSetting.Domain)}"
                remoteIdentity = PttIdentity(remoteIdentity.type, ImpsUtils.removePortFromDomain(newUserName), remoteIdentity.displayName)
                Log.w(TAG, "No @ in SIP URI. Fixed to ${remoteIdentity.username}")
            } else {
                // An XMPP identity without '@' is reported and then used unchanged.
                CrashInDebug.with(TAG, "No @ in JID. $remoteIdentity.username")
            }
        }

        ensure {
            when (pttSession) {
                PttSession.None, is PttSession.Some.Tentative -> {
                    val sessionKind = PttSession.Some.SessionKind.OneToOne(remoteIdentity)
                    pttSession = PttSession.Some.Tentative(sessionKind)
                    requestToShowPopup()
                }
                is PttSession.Some.Ongoing -> {
                    // For an ongoing incoming channel session this is the caller. So opening a
                    // one-to-one dialog for the person currently talking on the channel keeps the
                    // channel session and only shows the popup.
                    val remoteId = pttSession.getRemoteIdentity()
                    if (remoteId == remoteIdentity) {
                        // Nothing to do here, identity is the same.
                    } else {
                        val local = pttSession as PttSession.Some.Ongoing
                        Log.d(TAG, "openDialogForOneToOne PttSession.Some.Ongoing local.state = ${local}.state")
                        // As in openDialogForChannel, only an Initiated SDK session is ended
                        // before the Tentative replaces it.
                        if (local.state == PttSession.Some.Ongoing.State.Initiated) {
                            Log.d(TAG, "End current session and open new one to one")
                            local.sdk.end()
                        }
                        val sessionKind = PttSession.Some.SessionKind.OneToOne(remoteIdentity)
                        pttSession = PttSession.Some.Tentative(sessionKind)
                    }
                    requestToShowPopup()
                }
            }
        }
        return
    }

    /**
     * Always closes the dialog and dismisses the notification. A Tentative session becomes None at
     * once. An Ongoing session is flagged and asked to end through the SDK, but it stays Ongoing
     * until the SDK reports Idle. The flag then makes the state handlers choose None instead of
     * Tentative.
     */
    fun terminateSession() {
        Log.d(TAG, "Terminate ptt session and close ptt pop up.")
        closeDialogObservers.notifyObservers(INotificationAction<ICloseDialog> { it.closeDialogRequested() })
        notificationPtt.dismissNotification()

        ensure {
            when (pttSession) {
                PttSession.None -> {
                    Log.d(TAG, "No session.")
                }
                is PttSession.Some.Tentative -> {
                    pttSession = PttSession.None
                }
                is PttSession.Some.Ongoing -> {
                    val ongoing = pttSession as PttSession.Some.Ongoing
                    ongoing.flagSessionForEnding()
                    ensure {
                        when (ongoing.direction) {
                            PttSession.Some.Ongoing.Direction.Outgoing -> {
                                ensure {
                                    when (ongoing.state) {
                                        // If an outgoing session is still Idle, start() is
                                        // pending. The flag makes the later Active report call
                                        // end(), so nothing is done here.
                                        PttSession.Some.Ongoing.State.Idle,
                                        PttSession.Some.Ongoing.State.Ending -> {
                                            Log.d(TAG, "State is ${ongoing.state}, nothing to do.")
                                        }
                                        PttSession.Some.Ongoing.State.Initiated -> {
                                            Log.d(TAG, "State is ${ongoing.state}, calling sdk end.")
                                            ongoing.sdk.end()
                                        }
                                        PttSession.Some.Ongoing.State.Active -> {
                                            Log.d(TAG, "State is active. Ending.")
                                            ongoing.sdk.end()
                                        }
                                        PttSession.Some.Ongoing.State.Talking -> {
                                            Log.d(TAG, "Talking, must endTalkSpurt()")
                                            // Only the spurt is ended. The SDK then reports
                                            // Active, and because the session is flagged,
                                            // handleOutgoingSessionStateChange calls end() from
                                            // there.
                                            ongoing.sdk.endTalkSpurt()
                                        }
                                    }
                                }
                            }
                            is PttSession.Some.Ongoing.Direction.Incoming -> {
                                Log.d(TAG, "Closing dialog on incoming session.")
                                ongoing.sdk.end()
                            }
                        }
                    }
                }
            }
        }
        return
    }

    /**
     * True between a tap or button press and its release or stopTalkSpurt. The outgoing state
     * handler reads it after asynchronous transitions to decide whether to start or end a spurt.
     */
    private var tapHold: Boolean = false

    /**
     * A press always unmutes PTT first. In a Tentative session it creates the SDK session. The
     * spurt itself starts later, when handleOutgoingSessionStateChange sees Active with tapHold
     * still true. In an Ongoing outgoing session that is already Active it starts the spurt
     * directly. All other states are only logged.
     */
    fun handleTapHold() {
        tapHold = true
        Log.d(TAG, "Tap holding, state : $pttSession")

        pttMute.unmute()

        ensure {
            when (pttSession) {
                PttSession.None -> {
                    CrashInDebug.with(TAG, "Unexpected tap in None.")
                }
                is PttSession.Some.Tentative -> {
                    Log.d(TAG, "In tentative session. Creating outgoing session.")
                    val pushToTalkApi = pushToTalkApi ?: null
                    val pttServiceHandle = pttServiceHandle ?: null
                    // Early returns leave the session Tentative and tapHold true, so a later
                    // release simply does nothing.
                    if (pttServiceHandle == null) {
                        CrashInDebug.with(TAG, "No PTT service.")
                        return
                    }
                    if (!serviceStarted) {
                        Log.d(TAG, "PTT service not started yet.")
                        toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttPleaseWaitPttNotYetInitialized))
                        return
                    }
                    // Throws if the API is absent or createPttSession returns null.
                    val sdk = pushToTalkApi?.createPttSession(pttServiceHandle) ?: throw NullPointerException()
                    val session = pttSession as PttSession.Some.Tentative
                    // The Ongoing session is published before setChannel and start, so state
                    // events triggered by start() already find a matching session and SDK object.
                    pttSession = PttSession.Some.Ongoing(session.sessionKind,
                            PttSession.Some.Ongoing.Direction.Outgoing,
                            sdk,
                            PttSession.Some.Ongoing.State.Idle,
                            0, 0)
                    ensure {
                        when (session.sessionKind) {
                            is PttSession.Some.SessionKind.Channel -> {
                                Log.d(TAG, "setChannel()")
                                sdk.setChannel(session.sessionKind.channelId)
                                Log.d(TAG, "start()")
                                sdk.start()
                            }
                            is PttSession.Some.SessionKind.OneToOne -> {
                                val sdkIdentity = session.sessionKind.identity.toSdkIdentity()
                                Log.d(TAG, "addRecipient(), ${sdkIdentity.nano.identityType} ${sdkIdentity.nano.userName} ${sdkIdentity.nano.displayName}")
                                sdk.addRecipient(sdkIdentity.nano)
                                Log.d(TAG, "start()")
                                sdk.start()
                            }
                        }
                    }

                    return
                }
                is PttSession.Some.Ongoing -> {
                    ensure {
                        when ((pttSession as PttSession.Some.Ongoing).direction) {
                            PttSession.Some.Ongoing.Direction.Outgoing -> {
                                val ongoing = pttSession as PttSession.Some.Ongoing
                                ensure {
                                    when ((pttSession as PttSession.Some.Ongoing).state) {
                                        PttSession.Some.Ongoing.State.Idle -> {
                                            CrashInDebug.with(TAG, "State is $pttSession. Should not allow tapping.")
                                        }
                                        PttSession.Some.Ongoing.State.Initiated -> {
                                            Log.w(TAG, "Tapped while initiating. Ignoring.")
                                        }
                                        PttSession.Some.Ongoing.State.Active -> {
                                            Log.d(TAG, "Tap while active. Start spurt.")
                                            ongoing.sdk.startTalkSpurt()
                                        }
                                        PttSession.Some.Ongoing.State.Talking -> {
                                            CrashInDebug.with(TAG, "Talking, lets just ignore this.")
                                        }
                                        PttSession.Some.Ongoing.State.Ending -> {
                                            CrashInDebug.with(TAG, "Ending, button should be disabled.")
                                        }
                                    }
                                }
                            }
                            is PttSession.Some.Ongoing.Direction.Incoming -> {
                                Log.w(TAG, "Tap on incoming - unsupported.")
                            }
                        }
                    }
                }
            }
        }
        return
    }

    /**
     * Clearing tapHold first also covers releases during Initiated or Active, which are handled
     * when the SDK reaches Active. Only an outgoing session that is Talking ends its spurt here.
     */
    fun handleTapRelease() {
        tapHold = false
        Log.d(TAG, "Tap release, state : $pttSession")

        ensure {
            when (pttSession) {
                PttSession.None, is PttSession.Some.Tentative -> {

                }
                is PttSession.Some.Ongoing -> {
                    ensure {
                        when ((pttSession as PttSession.Some.Ongoing).direction) {
                            is PttSession.Some.Ongoing.Direction.Incoming -> {
                                CrashInDebug.with(TAG, "Unexpected direction: $pttSession")
                            }
                            PttSession.Some.Ongoing.Direction.Outgoing -> {
                                val ongoing = pttSession as PttSession.Some.Ongoing
                                ensure {
                                    when ((pttSession as PttSession.Some.Ongoing).state) {
                                        PttSession.Some.Ongoing.State.Idle,
                                        PttSession.Some.Ongoing.State.Initiated,
                                        PttSession.Some.Ongoing.State.Active,
                                        PttSession.Some.Ongoing.State.Ending -> {
                                            Log.w(TAG, "In state: ${ongoing.state}. Doing nothing.")
                                        }
                                        PttSession.Some.Ongoing.State.Talking -> {
                                            Log.d(TAG, "Talking. Ending spurt.")
                                            val sdk = ongoing.sdk
                                            sdk.endTalkSpurt()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return
    }

    /**
     * Channel sessions are logged as ONE_TO_MANY and one-to-one sessions as ONE_TO_ONE.
     */
    private fun PttSession.Some.SessionKind.getCallLogSessionType(): PttSessionType {
        return ensure {
            when (this@getCallLogSessionType) {
                is PttSession.Some.SessionKind.Channel -> {
                    PttSessionType.ONE_TO_MANY
                }
                is PttSession.Some.SessionKind.OneToOne -> {
                    PttSessionType.ONE_TO_ONE
                }
            }
        }
    }

    /**
     * Each tone helper returns without sound when PTT is muted or no sound manager exists.
     * Otherwise it plays a tone spec string on the current phone audio output through
     * STREAM_MUSIC. This one runs when an outgoing session becomes Active from Initiated.
     */
    private fun playReadyTone() {
        if (pttMute.isMuted) {
            return
        }
        Log.d(TAG, "playReadyTone() ${phoneController.getPhoneAudioOutput()}")
        soundManager?.apply {
            playSound(phoneController.getPhoneAudioOutput(), AudioManager.STREAM_MUSIC,
                    "tone:" + Integer.toString(24) + ";" + "duration=100",
                    false)
        }
    }

    /**
     * Plays when an outgoing session returns from Talking to Active, and when an incoming session
     * enters Ending.
     */
    private fun playEndPttTone() {
        if (pttMute.isMuted) {
            return
        }
        Log.d(TAG, "playEndPttTone() ${phoneController.getPhoneAudioOutput()}")
        soundManager?.apply {
            playSound(phoneController.getPhoneAudioOutput(), AudioManager.STREAM_MUSIC,
                    "tone:" + Integer.toString(28) + ";" + "duration=700",
                    false)
        }
    }

    /**
     * Plays when an incoming call is accepted.
     */
    private fun playIncomingPttTone() {
        if (pttMute.isMuted) {
            return
        }
        Log.d(TAG, "playIncomingPttTone() ${phoneController.getPhoneAudioOutput()}")
        soundManager?.apply {
            playSound(phoneController.getPhoneAudioOutput(), AudioManager.STREAM_MUSIC,
                    "tone:" + Integer.toString(27) + ";" + "duration=880",
                    false)
        }
    }

    /**
     * Plays on every session error event.
     */
    private fun playErrorTone() {
        if (pttMute.isMuted) {
            return
        }
        Log.d(TAG, "playErrorTone() ${phoneController.getPhoneAudioOutput()}")
        soundManager?.apply {
            playSound(phoneController.getPhoneAudioOutput(), AudioManager.STREAM_MUSIC,
                    "tone:" + Integer.toString(26) + ";" + "duration=400",
                    false)
        }
    }

    fun getShowDialogObservable(): IObservable<IShowCallHead> {
        return showDialogObservers
    }

    fun getCloseDialogObservable(): IObservable<ICloseDialog> {
        return closeDialogObservers
    }

    /**
     * Returns the subject itself, so subscribers get the current session at once, followed by
     * every later assignment.
     */
    val sessionObservable: Observable<PttSession>
        get() = pttSessionSubject

    /**
     * When PTT is enabled, this holds the wake lock, obtains the API once and creates a service
     * handle, or recreates it after ending the current session. It then applies port, keep-alive,
     * IP ranges and local identities, starts the service, and registers the button receiver once.
     * When PTT is disabled, it tears all of that down and releases the lock.
     */
    @SuppressLint("WakelockTimeout")
    private fun configurePttService(sipStackManager: SipStackManager, pttEnabled: Boolean, unicastPort: Int,
                                    unicastIpRanges: List<PttUnicastIpRange>,
                                    sipAndXmppAccounts: List<Account>, pttKeepAlive: Boolean) {

        if (pttEnabled) {
            Log.d(TAG, "pttEnabled $pttEnabled, pttServiceHandle: $pttServiceHandle, " +
                    "unicastPort: $unicastPort, unicast IP ranges: ${unicastIpRanges.size}")

            Log.d(TAG, "Acquiring wake lock.")
            wakeLock.acquire()
            Log.d(TAG, "Wake lock acquired.")

            // Cleared before any new handle exists. Only the started event for the new handle sets
            // it to true again.
            serviceStarted = false
            // The API, the handler and soundManager are set up only the first time. Later
            // configurations reuse them, even when the combined source emits a different
            // SipStackManager.
            val pushToTalkApi = pushToTalkApi ?: run {
                val sdk = CpPushToTalkApi.get(sipStackManager.sipPhone as SipPhone)
                        ?: throw NullPointerException()
                this.pushToTalkApi = sdk
                sdk.addHandler(mPushToTalkHandler)
                soundManager = sipStackManager.soundManager
                sdk
            }
            if (pttServiceHandle == null) {
                Log.d(TAG, "Creating service. pttServiceHandle is null")
                val handle = pushToTalkApi.createPttService()
                // On failure the handle stays null and the lock is released, so taps report that
                // no PTT service exists.
                if (handle == 0) {
                    CrashInDebug.with(TAG, "Failed to create PTT service.")
                    wakeLock.release()
                    return
                }
                pttServiceHandle = handle
                Log.d(TAG, "Created service. pttServiceHandle: $handle")
            } else {
                // Any configuration change while PTT stays enabled fully restarts the service. For
                // example, changing only keep-alive from false to true produces a distinct
                // ConfigurationData, which ends the session, closes the dialog, shuts the old
                // handle down and creates a new one.
                terminateSession()
                closeDialogObservers.notifyObservers(INotificationAction<ICloseDialog> { it.closeDialogRequested() })
                pushToTalkApi.shutdownService(pttServiceHandle ?: throw NullPointerException())
                pttServiceHandle = null
                Log.d(TAG, "Shutdown pttService and clear pttServiceHandle")
                val handle = pushToTalkApi.createPttService()
                if (handle == 0) {
                    CrashInDebug.with(TAG, "Failed to create PTT service.")
                    wakeLock.release()
                    return
                }
                pttServiceHandle = handle
                Log.d(TAG, "Created service. New pttServiceHandle = $handle")
            }

            // A new settings object is built each time: the unicast port, the keep-alive flag, one
            // range object per configured start and end address, and the local identities.
            val settings = PushToTalkServiceSettings()
            settings.unicastPort = unicastPort
            settings.setKeepAliveEnabled(pttKeepAlive)
            unicastIpRanges.forEach {
                val nanoIpRange = com.rendator.sdk.pb.PushToTalk.PushToTalkIpAddressRange()
                nanoIpRange.setIpAddrStart(it.start)
                nanoIpRange.setIpAddrEnd(it.end)
                settings.addUnicastIpRanges(nanoIpRange)
            }

            // Accounts that fromAccount cannot turn into an identity are dropped. Sorting gives
            // the same identity order for the same accounts before they are converted to SDK
            // identities.
            val localIdentities = sipAndXmppAccounts
                    .mapNotNull {
                        return@mapNotNull PttIdentity.fromAccount(it, xmppBuddies, xmppBuddyNameFormatter)
                    }
                    .sorted()
                    .map { it.toSdkIdentity() }
            localIdentities.forEach {
                settings.addLocalIdentities(it)
            }
            // Stored before configureService, so getDebugInfos shows what was requested even if
            // the service never starts.
            pushToTalkServiceSettings = settings
            Log.d(TAG, "configureService")
            pushToTalkApi.configureService(pttServiceHandle ?: throw NullPointerException(), settings)
            Log.d(TAG, "startService. pttServiceHandle = $pttServiceHandle")
            pushToTalkApi.startService(pttServiceHandle ?: throw NullPointerException())
            if (hardButtonBroadcastReceiver == null) {
                hardButtonBroadcastReceiver = HardButtonBroadcastReceiver()
                application.registerReceiver(hardButtonBroadcastReceiver, hardButtonBroadcastReceiver?.intentFilter)
            }
        } else {
            // The service is torn down only when a handle exists. Otherwise, disabling only has to
            // release a lock that may still be held.
            if (pttServiceHandle != null) {
                Log.e(TAG, "Shutting down.")
                terminateSession()
                closeDialogObservers.notifyObservers(INotificationAction<ICloseDialog> { it.closeDialogRequested() })
                pushToTalkApi?.shutdownService(pttServiceHandle ?: throw NullPointerException())
                Log.d(TAG, "Shutting down. pttServiceHandle = $pttServiceHandle")
                pttServiceHandle = null
                serviceStarted = false
                hardButtonBroadcastReceiver?.let {
                    application.unregisterReceiver(it)
                }
                hardButtonBroadcastReceiver = null
            }

            if (wakeLock.isHeld) {
                Log.d(TAG, "Releasing wake lock.")
                wakeLock.release()
                Log.d(TAG, "Wake lock released.")
            } else {
                Log.d(TAG, "Wake lock not held.")
            }
        }
    }

    /**
     * The telephony state is read on every access. Any state other than idle, meaning ringing or
     * off-hook, counts as a native call.
     */
    private val nativeCallIsInProgress: Boolean
        get() {
            val telephonyManager = systemServices.telephonyManager
            val state = telephonyManager.callState
            Log.d(TAG, "telephony.callState : $state")
            return state  != TelephonyManager.CALL_STATE_IDLE
        }

    /**
     * Places a regular SIP call to sipUri. The session only decides whether a call is possible,
     * which identity gives the display name, and whether the SDK session must end first. Channel
     * sessions with no known talker (Tentative, or outgoing) get a "no one to call" toast. An
     * incoming channel session calls with the caller's identity.
     */
    fun startTwoWayCall(sipUri: String) {
        Log.d(TAG, "Two way call requested. State: $pttSession")

        fun invokeCall(identity: PttIdentity) {
            if (!phoneController.call(sipUri,
                    "acc_nickname",
                    identity.displayName,
                    CallData.ECallType.Generic)) {
                // On failure the controller's last error is shown as a toast. On success the PTT
                // dialog closes.
                toaster.toastLongWhenInBackgroundOrForeground(phoneController.getLastError().description)
            } else {
                closeDialogObservers.notifyObservers(INotificationAction<ICloseDialog> { it.closeDialogRequested() })
            }
        }

        ensure {
            when (pttSession) {
                PttSession.None -> {
                    CrashInDebug.with(TAG, "Unexpected call.")
                }
                is PttSession.Some.Tentative -> {
                    ensure {
                        when ((pttSession as PttSession.Some.Tentative).sessionKind) {
                            is PttSession.Some.SessionKind.Channel -> {
                                toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttThereIsNoOneToCall))
                            }
                            is PttSession.Some.SessionKind.OneToOne -> {
                                invokeCall(((pttSession as PttSession.Some.Tentative).sessionKind as PttSession.Some.SessionKind.OneToOne).identity)
                            }
                        }
                    }
                }
                is PttSession.Some.Ongoing -> {
                    ensure {
                        val ongoing = pttSession as PttSession.Some.Ongoing
                        when (ongoing.sessionKind) {
                            is PttSession.Some.SessionKind.Channel -> {
                                ensure {
                                    when (ongoing.direction) {
                                        PttSession.Some.Ongoing.Direction.Outgoing -> {
                                            toaster.toastLongWhenInBackgroundOrForeground(getString(R.string.tPttThereIsNoOneToCall))
                                        }
                                        is PttSession.Some.Ongoing.Direction.Incoming -> {
                                            ensure {
                                                when (ongoing.state) {
                                                    // The SDK session is already idle or ending, so it
                                                    // is not ended again before calling.
                                                    PttSession.Some.Ongoing.State.Idle,
                                                    PttSession.Some.Ongoing.State.Ending -> {
                                                        invokeCall((ongoing.direction as PttSession.Some.Ongoing.Direction.Incoming).identity)
                                                    }
                                                    PttSession.Some.Ongoing.State.Initiated,
                                                    PttSession.Some.Ongoing.State.Active,
                                                    PttSession.Some.Ongoing.State.Talking -> {
                                                        Log.d(TAG, "end")
                                                        ongoing.sdk.end()
                                                        invokeCall((ongoing.direction as PttSession.Some.Ongoing.Direction.Incoming).identity)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            is PttSession.Some.SessionKind.OneToOne -> {
                                ensure {
                                    when (ongoing.state) {
                                        PttSession.Some.Ongoing.State.Idle,
                                        PttSession.Some.Ongoing.State.Ending -> {
                                            invokeCall((ongoing.sessionKind as PttSession.Some.SessionKind.OneToOne).identity)
                                        }
                                        PttSession.Some.Ongoing.State.Initiated,
                                        PttSession.Some.Ongoing.State.Active -> {
                                            Log.d(TAG, "end")
                                            ongoing.sdk.end()
                                            invokeCall((ongoing.sessionKind as PttSession.Some.SessionKind.OneToOne).identity)
                                        }
                                        // A spurt that is still running is ended before the
                                        // session itself is ended.
                                        PttSession.Some.Ongoing.State.Talking -> {
                                            Log.d(TAG, "end spurt")
                                            ongoing.sdk.endTalkSpurt()
                                            Log.d(TAG, "end")
                                            ongoing.sdk.end()
                                            invokeCall((ongoing.sessionKind as PttSession.Some.SessionKind.OneToOne).identity)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses how to show the session. In the background it uses the overlay observers when
     * overlay drawing is allowed, or a notification for the current session when it is not. In the
     * foreground it starts the PTT activity, where FLAG_ACTIVITY_NEW_TASK is needed because the
     * application context is not an Activity.
     */
    private fun requestToShowPopup() {
        Log.d(TAG, "Requesting to show popup.")

        if (backgroundOrForegroundObservable.currentState == BackgroundOrForegroundState.Background) {
            Log.d(TAG, "In background.")

            if (permissionChecker.specialPermissions.canDrawOverlays()) {
                Log.d(TAG, "Permission present, trying to show overlay.")
                showDialogObservers.notifyObservers(INotificationAction<IShowCallHead> { it.showCallHeadRequested() })
            } else {
                Log.d(TAG, "No permission. Showing notification.")
                notificationPtt.showNotification(pttSession)
            }
        } else {
            Log.d(TAG, "In foreground. Showing activity.")
            application.startActivity(
                    Intent(application, ModuleClassFinder.instance.pttActivityClass).apply {
                        action = Intent.ACTION_VIEW
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra("AVOID_WIZARD", true)
                    })
        }
    }

    /**
     * Builds a MISSED entry for a rejected incoming call, owned by the provisioning username. A
     * channel call is stored as ONE_TO_MANY under the channel id. Otherwise the entry is
     * ONE_TO_ONE, and the caller's username gets a "sip:" prefix when identityType is 0 and
     * "xmpp:" for any other value. For example, identityType 0 with userName "bob@host" gives
     * "sip:bob@host".
     */
    private fun PttIncomingCallEvent.mapToEntity() : PttCallLogEntity {
        val entity: PttCallLogEntity

        if (nano.channelId.length > 0) {
            entity = PttCallLogEntity(
                    owner = settings.getStr(ESetting.ProvisioningUsername),
                    sessionType = PttSessionType.ONE_TO_MANY,
                    callType = PttCallType.MISSED,
                    remoteId = channelId,
                    remoteDisplayName = nano.callerIdentity.displayName)

        } else {
            entity = PttCallLogEntity(
                    owner = settings.getStr(ESetting.ProvisioningUsername),
                    sessionType = PttSessionType.ONE_TO_ONE,
                    callType = PttCallType.MISSED,
                    remoteId = "${if (callerIdentity.identityType == 0) "sip:" else "xmpp:"}${nano.callerIdentity.userName}",
                    remoteDisplayName = nano.callerIdentity.displayName)
        }

        return entity;
    }

    /**
     * Returns null for None and Tentative, so only real SDK sessions are logged. The remote id is
     * the channel id, or the identity's username prefixed by "sip:" or "xmpp:" according to its
     * type.
     */
    private fun PttSession.mapToEntity() : PttCallLogEntity? {
        if (this is PttSession.None) {
            Log.d(TAG, "Mapping none to call log.")
            return null
        }

        if (this is PttSession.Some.Tentative) {
            Log.d(TAG, "Tentative session, no need to create call history item.")
            return null
        }

        // Ongoing is the only subtype left after the two checks above.
        val ongoing = this as PttSession.Some.Ongoing
        val baseUri = when (ongoing.sessionKind) {
            is PttSession.Some.SessionKind.Channel -> {
                (ongoing.sessionKind as PttSession.Some.SessionKind.Channel).channelId
            }
            is PttSession.Some.SessionKind.OneToOne -> {
                "${if ((ongoing.sessionKind as PttSession.Some.SessionKind.OneToOne).identity.type == PttIdentity.Type.Sip) "sip:" else "xmpp:"}" +
                        "${(ongoing.sessionKind as PttSession.Some.SessionKind.OneToOne).identity.username}"
            }
        }

        val entity: PttCallLogEntity = ensure {
            when (ongoing.direction) {
                PttSession.Some.Ongoing.Direction.Outgoing -> {
                    PttCallLogEntity(
                            owner = settings.getStr(ESetting.ProvisioningUsername),
                            sessionType = ongoing.sessionKind.getCallLogSessionType(),
                            callType = PttCallType.OUTGOING,
                            remoteId = baseUri,
                            remoteDisplayName = when ((ongoing.sessionKind)) {
                                is PttSession.Some.SessionKind.Channel -> ""
                                is PttSession.Some.SessionKind.OneToOne -> (ongoing.sessionKind as PttSession.Some.SessionKind.OneToOne).identity.displayName
                            })
                }
                is PttSession.Some.Ongoing.Direction.Incoming -> {
                    val incoming = ongoing.direction as PttSession.Some.Ongoing.Direction.Incoming
                    PttCallLogEntity(
                            owner = settings.getStr(ESetting.ProvisioningUsername),
                            sessionType = ongoing.sessionKind.getCallLogSessionType(),
                            callType = PttCallType.INCOMING,
                            remoteId = baseUri,
                            remoteDisplayName = when ((ongoing.sessionKind)) {
                                is PttSession.Some.SessionKind.Channel -> {
                                    // For incoming channel calls the display name falls back to
                                    // the username when it is empty. An outgoing channel entry
                                    // always has an empty display name.
                                    if (incoming.identity.displayName.length > 0) {
                                        incoming.identity.displayName
                                    } else {
                                        incoming.identity.username
                                    }
                                }
                                is PttSession.Some.SessionKind.OneToOne -> (ongoing.sessionKind as PttSession.Some.SessionKind.OneToOne).identity.displayName
                            })
                }
            }
        }
        return entity
    }

    /**
     * Receives a device broadcast whose int extra describes the state of a hardware PTT button. It
     * is registered against the application context by configurePttService.
     */
    private inner class HardButtonBroadcastReceiver : BroadcastReceiver() {
        private val audioPttStateChange = "com.honeywell.intent.action.AUDIO_PTT_STATE_CHANGE"

        val intentFilter = IntentFilter(audioPttStateChange)

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                Log.w(TAG, "Intent is null.")
                return
            }

            // The value 1 means pressed and 0 means released. Any other value, including the -17
            // default used when the extra is missing, is reported and handled as a release.
            val extra = intent.getIntExtra("audioPTTState", -17)
            Log.d(TAG, "Hard button state: $extra")
            ensure {
                val pressed = when (extra) {
                    0 -> false
                    1 -> true
                    else -> {
                        CrashInDebug.with(TAG, "Unexpected value: $extra")
                        false
                    }
                }

                if (pressed) {
                    handleHardButtonHold()
                } else {
                    handleHardButtonRelease()
                }
            }
        }
    }

    /**
     * A hardware press works even when no dialog is open. In None it opens the default channel and
     * presses immediately, but only when channels are enabled and a default channel exists and is
     * not disabled. In any other session it is an ordinary tap on the current session.
     */
    private fun handleHardButtonHold() {
        Log.d(TAG, "Hard button pressed. $pttSession")

        if (nativeCallIsInProgress) {
            Log.w(TAG, "Native call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }

        if (twoWaySipCallIsInProgress) {
            Log.w(TAG, "Two way SIP call in progress. Aborting.")
            toaster.toastLongWhenInForeground(getString(R.string.tPttATwoWayCallIsInProgress))
            return
        }

        ensure {
            when (pttSession) {
                PttSession.None -> {
                    if (!pushToTalk.areChannelsEnabled) {
                        Log.w(TAG, "Channels are not available. Ignoring hard button.")
                        return
                    }

                    val defaultChannel = pttChannels.defaultChannel
                    if (defaultChannel == null) {
                        Log.w(TAG, "No default channel. Ignoring hard button.")
                        return
                    }

                    if (defaultChannel.disabled) {
                        Log.w(TAG, "Default channel is disabled. Ignoring hard button.")
                        return
                    }

                    // The dialog is opened first so that handleTapHold finds a Tentative channel
                    // session to start.
                    openDialogForChannel(defaultChannel)
                    handleTapHold()
                }
                is PttSession.Some -> {
                    handleTapHold()
                }
            }
        }
    }

    /**
     * A release without a session is ignored. Otherwise it follows the same path as releasing the
     * on-screen button.
     */
    private fun handleHardButtonRelease() {
        Log.d(TAG, "Hard button released. $pttSession")
        ensure {
            when (pttSession) {
                PttSession.None -> {
                    return
                }
                is PttSession.Some -> {
                    handleTapRelease()
                }
            }
        }
    }

    /**
     * The speaker is muted while an Ongoing session exists and either PTT is muted or the local
     * user is talking. For example, an outgoing Talking session mutes it, and an incoming session
     * with PTT unmuted does not. None or Tentative always unmute it. Repeated identical values are
     * dropped.
     */
    private fun ensureAudioStreamIsMutedWhenAppropriate() = Observables
            .combineLatest(pttSessionSubject,
                    pttMute.isMutedObservable)
            .map { (session, isMuted) ->
                session is PttSession.Some.Ongoing && (isMuted || session.isLocalUserTalking())
            }
            .distinctUntilChanged()
            .subscribe(
                    {
                        if (it) {
                            Log.d(TAG, "setSpeakerMute(true)")
                            soundManager?.setSpeakerMute(true)
                        } else {
                            Log.d(TAG, "setSpeakerMute(false)")
                            soundManager?.setSpeakerMute(false)
                        }
                    },
                    { CrashInDebug.with(TAG, it) })

    /**
     * Only a false emission during a Tentative or Ongoing session acts. It shows a toast and
     * terminates the session, while true emissions do nothing.
     */
    private fun trackSupportedNetworkType() = pushToTalk.networkConnectionTypeSupportsPttObservable
            .subscribe(
                    {
                        if (pttSession is PttSession.Some && !it) {
                            Log.w(TAG, "No Wi-Fi. Aborting session.")
                            toaster.toastLongWhenInBackgroundOrForeground(application.getString(R.string.tPttWiFiConnectionLost))
                            terminateSession()
                        }
                    },
                    { CrashInDebug.with(TAG, it) })

    /**
     * A public way to stop talking without a button release. Clearing tapHold also stops a pending
     * Active transition from starting a new spurt. The SDK is called only for an outgoing session
     * that is Talking.
     */
    fun stopTalkSpurt() {
        tapHold = false
        val session = pttSession
        if (session is PttSession.Some.Ongoing &&
                session.direction is PttSession.Some.Ongoing.Direction.Outgoing &&
                session.state == PttSession.Some.Ongoing.State.Talking) {
            Log.d(TAG, "Ending talk spurt.")
            session.sdk.endTalkSpurt()
        }
    }

    /**
     * The output is changed only when the resolved PTT device differs from the current one.
     * Repeated triggers from the three audio subscriptions therefore do nothing once the two
     * match.
     */
    private fun setAudioOutputDevice() {
        val resolvedAudioDevice = pttAudioDevice.resolvedAudioDevice
        val currentAudioDevice = phoneController.getPhoneAudioOutput()
        Log.d(TAG, "Resolved audio device is $resolvedAudioDevice and current audio device is $currentAudioDevice.")
        if (resolvedAudioDevice != currentAudioDevice) {
            Log.d(TAG, "Resolved audio device is $resolvedAudioDevice and current audio device is $currentAudioDevice, so changing audio device.")
            phoneController.setPhoneAudioOutput(resolvedAudioDevice)
        }
    }

    /**
     * Builds a multi-line report from the last applied settings and the last started event. Before
     * any configuration both are default objects. The HTTP port is never set in this class, so it
     * shows whatever the settings object holds.
     */
    fun getDebugInfos(): String {
        val unicastIpRanges = pushToTalkServiceSettings.unicastIpRangesList.map {
            "    ${it.ipAddrStart} - ${it.ipAddrEnd}"
        }.joinToString(System.lineSeparator())
        val describeIdentity = { identity: Pushtotalk.PttIdentity ->
            "    ${identity.identityType} ${identity.userName} ${identity.displayName}"
        }
        val localIdentities = pushToTalkServiceSettings.nano.localIdentities
                .map { describeIdentity(it) }
        val localIdent = localIdentities.joinToString(System.lineSeparator())
        return "\n" +
                "HTTP port:                     ${pushToTalkServiceSettings.httpPort}" +
                "                \n" +
                "Unicast port:                  ${pushToTalkServiceSettings.unicastPort}" +
                "                \n" +
                "Local identities:\n$localIdent" +
                "                \n" +
                "Unicast IP ranges:             \n" +
                unicastIpRanges +
                "                \n" +
                "                \n" +
                "Discovery requests sent:       ${serviceStartedEvent.discoveryRequestsSent}\n" +
                "Discovery responses received:  ${serviceStartedEvent.discoveryResponsesReceived}\n" +
                "Endpoints discovered:          ${serviceStartedEvent.endpointsDiscovered}\n" +
                "            "
    }

    private val twoWaySipCallIsInProgress: Boolean
        get() {
            // Any call counted by the phone controller blocks PTT.
            return phoneController.getCallCount() > 0
        }

    fun notificationDismissed() {
        Log.d(TAG, "Notification was dismissed. Terminating session.")
        // Dismissing the notification ends the session in the same way as closing the dialog.
        terminateSession()
    }

    /**
     * A data class, so distinctUntilChanged compares all six fields. The two lists are compared
     * element by element by List equality.
     */
    private data class ConfigurationData(
        val sipStackManager: SipStackManager,
        val pttEnabled: Boolean,
        val unicastPort: Int,
        val unicastIpRanges: List<PttUnicastIpRange>,
        val sipAndXmppAccounts: List<Account>,
        val pttKeepAlive: Boolean
    )

    /**
     * None means no dialog. Tentative means the dialog is open for a target but no SDK session
     * exists yet. Ongoing wraps an SDK session whose state and call counts are updated in place by
     * the state handlers.
     */
    sealed class PttSession {
        object None : PttSession() {
        }

        sealed class Some(val sessionKind: SessionKind) : PttSession() {
            class Tentative(sessionKind: SessionKind) : Some(sessionKind) {

            }
            class Ongoing(
                sessionKind: SessionKind,
                val direction: Direction,
                val sdk: CpPushToTalk,
                var state: State,
                var connectedCalls: Int,
                var totalCalls: Int) : Some(sessionKind) {
                /**
                 * Incoming keeps the caller identity, which channel sessions use for the call log
                 * and for two-way calls.
                 */
                sealed class Direction {
                    object Outgoing : Direction()
                    data class Incoming(val identity: PttIdentity) : Direction()
                }

                /**
                 * Maps the SDK's integer session states to named values through sdkValue.
                 */
                enum class State(private val sdkValue: Int) {
                    Idle(0),
                    Initiated(1),
                    Active(2),
                    Talking(3),
                    Ending(4);

                    companion object {
                        /**
                         * For example, fromSdk(3) returns Talking. A value with no match, such as
                         * 9, is reported and treated as Idle.
                         */
                        fun fromSdk(sdkValue: Int) : State {
                            return values().find { it.sdkValue == sdkValue } ?: run {
                                CrashInDebug.with(TAG, "Unknown value: $sdkValue")
                                Idle
                            }
                        }
                    }
                }

                /**
                 * Set by terminateSession and never cleared. Every new SDK session gets a new
                 * Ongoing object, so the flag does not carry over to it.
                 */
                private var killMe = false

                fun flagSessionForEnding() {
                    killMe = true;
                }

                /**
                 * Read when the SDK reports Idle, and by outgoing sessions also on Active, to
                 * choose None or end() instead of going back to Tentative.
                 */
                val shouldEnd: Boolean
                    get() { return killMe }

                override fun toString(): String {
                    return super.toString() + ", " + state + ", " + sessionKind + ", h:" + sdk.handle()
                }
            }

            /**
             * Data classes, so two kinds are equal when their channel ids or identities are equal.
             * Incoming acceptance and openDialogForChannel rely on this.
             */
            sealed class SessionKind {
                data class Channel(val channelId: String) : SessionKind()
                data class OneToOne(val identity: PttIdentity) : SessionKind()
            }

            override fun toString(): String {
                return "Ptt session $sessionKind"
            }

        }

        /**
         * None prints as "None". Some and Ongoing override this with kind, state and handle
         * details.
         */
        override fun toString(): String {
            return javaClass.simpleName
        }

        /**
         * Returns null for None, for a Tentative channel session and for an outgoing channel
         * session. It returns the target identity for a one-to-one session and the caller for an
         * incoming channel session.
         */
        fun getRemoteIdentity(): PttIdentity? {
            return if (this == None) {
                null
            } else {
                val some = this as PttSession.Some
                ensure {
                    when (some.sessionKind) {
                        is PttSession.Some.SessionKind.OneToOne -> {
                            some.sessionKind.identity
                        }
                        is PttSession.Some.SessionKind.Channel -> {
                            when (some) {
                                is Some.Tentative -> {
                                    null
                                }
                                is Some.Ongoing -> {
                                    when (some.direction) {
                                        Some.Ongoing.Direction.Outgoing -> null
                                        is Some.Ongoing.Direction.Incoming -> some.direction.identity
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * True only for an Ongoing outgoing session in Talking. Both the microphone and speaker
         * mute subscriptions depend on this.
         */
        fun isLocalUserTalking(): Boolean {
            return if (this !is PttSession.Some.Ongoing) {
                false
            } else {
                ensure {
                    when (direction) {
                        Some.Ongoing.Direction.Outgoing -> {
                            when (state) {
                                PttSession.Some.Ongoing.State.Talking -> true
                                else -> false
                            }
                        }
                        is Some.Ongoing.Direction.Incoming -> false
                    }
                }
            }
        }
    }
}
