/*
 * Runs every SIP call of the app through the SDK call manager, which becomes available once the
 * stack observable emits. callListener routes new, changed and ended calls into handlers that keep
 * the calls list, the connected set and phoneState in step. Each change then goes out to
 * observers, to the CallsApi, to the telecom framework and to the Rx observables. Every outgoing
 * request, whatever call overload it enters by, ends in placeCall: it checks settings and the
 * account, builds the address, holds confirmed calls and dials. The audio route is either an
 * explicit choice or is derived from the headset and Bluetooth flags that AudioDeviceCallback
 * keeps current. destroy undoes what init registers.
 */
package com.lanvino.common.controller.phone

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState
import com.lanvino.common.controller.phone.callsapi.CallsApi
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.controller.phone.telecom.ITelecomFramework
import com.lanvino.common.controller.phone.telecom.TelecomFramework
import com.lanvino.common.controller.phone.telecom.actions.IIncomingCallActions
import com.lanvino.common.controller.phone.telecom.actions.IOutgoingCallActions
import com.lanvino.common.controller.phone.telecom.phone.IPhoneApi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ECallDispositionMode
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sdkwrapper.CallManager
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.sdkwrapper.SoundManager
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.device.Device
import com.rendator.sdk.pb.Conversation

import io.reactivex.disposables.Disposable

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The phone: places and answers SIP calls through the SDK's call manager, holds, resumes, ends,
 * transfers them and sends DTMF, refuses blocked callers, keeps the phone state and the audio
 * output, and tells IPhoneCtrlObserver, ICallsApi listeners, the telecom framework and
 * PhoneStateRxObservable of every change. SDK events are handled on the main thread.
 */
open class PhoneController(
    private val context: Context,
    private val deviceFeatures: DeviceFeatures,
    private val audioManager: AudioManager,
    private val device: Device,
) : IPhoneCtrlEvents {

    /**
     * Runs the audio device callbacks and the delayed release of tone generators.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val observers = SyncObservableDelegate<IPhoneCtrlObserver>()
    /**
     * Copy-on-write lists iterate over a snapshot, so a forEach that holds or hangs up calls does
     * not break when an SDK handler changes the list meanwhile. addCall adds entries and
     * handleCallEnded removes them.
     */
    private val calls = CopyOnWriteArrayList<CallData>()
    /**
     * Final statistics of ended calls, keyed by call id. getCallStatisticsText reads them once the
     * call manager no longer has the call.
     */
    private val lastStatistics = HashMap<Int, Conversation.ConversationStatistics>()
    private val autoRefreshStatistics = HashMap<Int, Boolean>()
    /**
     * One adapter per account and network type pair. tryToFixAudio creates each adapter on first
     * use and keeps it, so later attempts move on to the adapter's next step.
     */
    private val audioFixes = ArrayList<IPhoneAudioAutoFixAdapter>()
    /**
     * Keys have the form "nickname/networkType", as doNotFixAudio writes them and tryToFixAudio
     * checks them.
     */
    private val noAudioFix = HashSet<String>()
    private val callsApiImpl = CallsApi(this)
    private val telecom: TelecomFramework
    /**
     * Subscription to the stack stream; destroy disposes it.
     */
    private val stackDisposable: Disposable

    /** The SIP stack, once it has been started. */
    var stackManager: SipStackManager? = null
        private set

    /**
     * Changed only through setPhoneState, which drops repeats.
     */
    private var phoneState = EPhoneState.eIdle
    /**
     * Code 0 with an empty text stands for no error; placeCall resets it to that after each
     * successful dial.
     */
    private var mLastError = BriaError(0, "")
    private var lastCall: CallData? = null
    private var lastCalled: String = ""
    /**
     * A null value means no explicit choice, and getPhoneAudioOutput then picks from the connected
     * devices. requestedOutput holds the last value given to setPhoneAudioOutput, eDefault
     * included.
     */
    private var audioOutput: EPhoneAudioOutput? = null
    private var requestedOutput: EPhoneAudioOutput? = null
    private var bluetoothConnected = false
    private var wiredHeadsetConnected = false
    private var aboutToTransfer = false
    private var aboutToCallPark = false
    /**
     * Holds -1 until setRequestedCallId stores a call id.
     */
    private var requestedCallId = -1
    private var savedDialerNumber: String = ""
    private var swapInProgress = false

    val observable: IObservable<IPhoneCtrlObserver>
        get() = observers

    /**
     * Attached to the call manager each time a stack arrives and detached in destroy.
     */
    private val callListener = object : CallManager.Listener {
        override fun onNewCall(call: CallData) = handleIncomingCall(call)

        override fun onCallStateChanged(call: CallData) = handleCallStateChanged(call)

        override fun onCallEnded(call: CallData, statistics: Conversation.ConversationStatistics) =
            handleCallEnded(call, statistics)
    }

    private val accountsObserver = object : IAccountsStateObserver {
        override fun onStateChanged(account: Account, state: ERegistrationState) {
            // Only a newly registered account starts listening for calls; the other states and
            // channel changes are ignored.
            if (state == ERegistrationState.Registered) {
                listenTo(account)
            }
        }

        override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
        }
    }

    /**
     * TelecomFramework receives this at construction; the telecom side sends its requests back
     * through it. The TAPI switches do nothing.
     */
    private val phoneApi = object : IPhoneApi {
        override fun enableTAPI() {}
        override fun disableTAPI() {}
        override fun showUi(callId: Int) = notify { it.onIncomingCallUiNeeded() }
        override fun call(number: String, callerId: String) {
            call(number, null, callerId, CallData.ECallType.Generic)
        }
        override fun answer(callId: Int) = incomingVoipCallAccepted(callId)
        override fun decline(callId: Int) = incomingVoipCallDeclined(callId)
        override fun hold(callId: Int) {
            this@PhoneController.hold(callId)
        }
        override fun resume(callId: Int) {
            this@PhoneController.resume(callId)
        }
        override fun hangup(callId: Int) {
            this@PhoneController.hangup(callId)
        }
        override fun sendDtmf(callId: Int, digits: String) = sendDtmfWithoutSound(callId, digits)
        // The callId is not used, because the route applies to all calls. The Variable form is
        // used so that telecom does not get its own change echoed back.
        override fun setAudioOutput(callId: Int, audioOutput: EPhoneAudioOutput) = setPhoneAudioOutputVariable(audioOutput)
        override fun silence(callId: Int) = muteRingtone()
        override fun getCall(callId: Int): CallData? = this@PhoneController.getCall(callId)
        override fun playCallWaitingTone(playWhenActive: Boolean) {
            // Plays the waiting tone when the caller asks for it, or when no call is confirmed.
            if (playWhenActive || getActiveCall() == null) {
                playTone(ToneGenerator.TONE_SUP_CALL_WAITING, 300)
            }
        }
    }

    /** Tells of a headset plugged in or unplugged and of a Bluetooth headset connected or gone (API 23 on). */
    private val audioDeviceCallback by lazy {
        object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = headsetsChanged()
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = headsetsChanged()
        }
    }

    init {
        telecom = TelecomFramework(context, phoneApi)
        // AudioDeviceCallback exists only from API 23, so registration here and removal in destroy
        // sit behind the same check. Callbacks arrive on mainHandler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) audioManager.registerAudioDeviceCallback(audioDeviceCallback, mainHandler)
        BriaGraph.accounts.attachStateObserver(accountsObserver)
        // Every stack that the observable emits replaces stackManager, gets the listener, and
        // listens on all accounts that are already active. Accounts that register later are picked
        // up by accountsObserver.
        stackDisposable = SipStackManagerInstanceObservable.getObservable().subscribe({ stack ->
            stackManager = stack
            stack.callManager.setListener(callListener)
            BriaGraph.accounts.getAccounts(AccountsFilter.ACTIVE_SIP).forEach { listenTo(it) }
        }, { Log.e(TAG, "Error on SIP stack stream", it) })
    }

    private fun listenTo(account: Account) {
        // An account without an SDK account is skipped. Before the stack exists the call does
        // nothing, and the subscription in init listens on the account once the stack arrives.
        val sdkAccount = account.sdkSipAccount ?: return
        stackManager?.callManager?.listen(sdkAccount, account.nickname)
    }

    fun getTelecomFramework(): ITelecomFramework = telecom

    /**
     * Reverses init, so that SDK, account and audio device callbacks stop reaching a destroyed
     * controller.
     */
    open fun destroy() {
        stackDisposable.dispose()
        BriaGraph.accounts.detachStateObserver(accountsObserver)
        stackManager?.callManager?.setListener(null)
        telecom.destroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
    }

    private fun headsetsChanged() {
        // Both flags are rebuilt from the full output list on every add or remove, so the device
        // arrays passed to the callback are not needed. For example, with a wired headset
        // unplugged and a SCO device still present, the wired flag becomes false and the Bluetooth
        // flag stays true.
        val types = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        setWiredHeadsetConnected(types.any {
            it == AudioDeviceInfo.TYPE_WIRED_HEADSET || it == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it == AudioDeviceInfo.TYPE_USB_HEADSET
        })
        setBluetoothConnected(AudioDeviceInfo.TYPE_BLUETOOTH_SCO in types)
    }

    private fun notify(action: (IPhoneCtrlObserver) -> Unit) {
        observers.notifyObservers(INotificationAction { action(it) })
    }

    /**
     * Stores the error for getLastError and returns false, so a caller can write return fail(...)
     * in a single step.
     */
    private fun fail(code: Int, description: String): Boolean {
        mLastError = BriaError(code, description)
        Log.w(TAG, "Call failed: $description")
        return false
    }

    // ---------------------------------------------------------------- placing calls

    override fun call(contact: String?, nickname: String?, contactDisplayName: String?, callType: CallData.ECallType?): Boolean =
        call(contact, nickname, contactDisplayName, callType, false)

    /**
     * Defaults passed: no video, no grab, the same type for the call and the intercom, no prefix,
     * calling mode 0.
     */
    override fun call(contact: String?, nickname: String?, contactDisplayName: String?, callType: CallData.ECallType?, suppressCallUI: Boolean): Boolean {
        val dial = DialData(contact, nickname, contactDisplayName, false, false, callType, callType, false, 0)
        dial.suppressCallUI = suppressCallUI
        return placeCall(dial)
    }

    override fun call(
        contact: String?, nickname: String?, contactDisplayName: String?, offerVideo: Boolean, forGrab: Boolean,
        callType: CallData.ECallType?, intercomCallType: CallData.ECallType?, isPrefixCall: Boolean, callingMode: Int,
        isVccsEnabled: Boolean
    ): Boolean = placeCall(
        DialData(contact, nickname, contactDisplayName, offerVideo, forGrab, callType, intercomCallType, isPrefixCall, callingMode, isVccsEnabled)
    )

    fun call(contact: String?, account: Account?, contactDisplayName: String?): Boolean =
        call(contact, account?.nickname, contactDisplayName, CallData.ECallType.Generic)

    fun callVideo(contact: String?, account: Account?, contactDisplayName: String?): Boolean =
        callVideo(contact, account?.nickname, contactDisplayName)

    fun prefixCall(contact: String?, account: Account?, contactDisplayName: String?): Boolean =
        prefixCall(contact, account?.nickname, contactDisplayName)

    override fun prefixCall(contact: String?, nickname: String?, contactDisplayName: String?): Boolean =
        placeCall(DialData(contact, nickname, contactDisplayName, false, false, CallData.ECallType.Generic, CallData.ECallType.Generic, true, 0))

    override fun call7Params(contact: String?, nickname: String?, contactDisplayName: String?, offerVideo: Boolean, forGrab: Boolean, isPrefixCall: Boolean, callingMode: Int): Boolean =
        placeCall(DialData(contact, nickname, contactDisplayName, offerVideo, forGrab, CallData.ECallType.Generic, CallData.ECallType.Generic, isPrefixCall, callingMode))

    override fun callVideo(contact: String?, nickname: String?, contactDisplayName: String?): Boolean =
        placeCall(DialData(contact, nickname, contactDisplayName, true, false, CallData.ECallType.Generic, CallData.ECallType.Generic, false, 0))

    override fun callVideo(contact: String?, nickname: String?, suppressCallUI: Boolean): Boolean {
        val dial = DialData(contact, nickname, null, true, false, CallData.ECallType.Generic, CallData.ECallType.Generic, false, 0)
        dial.suppressCallUI = suppressCallUI
        return placeCall(dial)
    }

    /** The account a call goes out on: the one with the nickname, else the primary, else the first active SIP one. */
    private fun accountFor(nickname: String?): Account? {
        val accounts = BriaGraph.accounts
        val named = accounts.getAccountByNickname(nickname)
        if (named != null && named.type == EAccountType.Sip) {
            return named
        }
        val primary = accounts.primaryAccount
        if (primary != null && primary.type == EAccountType.Sip && primary.isActive) {
            return primary
        }
        return accounts.getAccount(AccountsFilter.ACTIVE_SIP)
    }

    private fun placeCall(dial: DialData): Boolean {
        val settings = BriaGraph.settings
        // A null, empty or blank contact fails first, before any setting is read.
        var number = dial.contact?.trim() ?: ""
        if (number.isEmpty()) {
            return fail(ERROR_NO_NUMBER, "No number to call")
        }
        // Every failure from here down sets lastError and returns false before calls is touched.
        // The checks run in order: setting, account, active, stack, SDK account.
        if (!settings.getBool(ESetting.AllowVoipCalls)) {
            return fail(ERROR_NOT_ALLOWED, "VoIP calls are not allowed")
        }
        val account = accountFor(dial.nickname)
            ?: return fail(ERROR_NO_ACCOUNT, "No SIP account is available for calls")
        if (!account.isActive) {
            return fail(ERROR_NO_ACCOUNT, "Account ${account.nickname} is not registered")
        }
        val stack = stackManager ?: return fail(ERROR_NOT_READY, "The phone is not ready")
        val sdkAccount = account.sdkSipAccount ?: return fail(ERROR_NO_ACCOUNT, "Account ${account.nickname} is not registered")
        // When video is not enabled for the account, the video request is dropped without any
        // error and the call goes out as audio.
        if (dial.offerVideo && !BriaGraph.videoController.isVideoEnabled(account)) {
            dial.offerVideo = false
        }
        // The prefix is added only when the dial asked for it and isPrefixCallingEnabled agrees.
        // For example, prefix "9" and number "5551234" dial "95551234".
        if (dial.isPrefixCall && isPrefixCallingEnabled()) {
            number = settings.getStr(ESetting.CustomPrefixCallingNumber) + number
        }
        // A number containing "@" is taken as a full SIP address and passed through unSipify.
        // Anything else is combined with the account's domain setting.
        val address = if (number.contains("@")) SipAddressUtils.unSipify(number)
        else SipAddressUtils.getAddress(number, account.getStr(EAccountSetting.Domain))

        // calls already in progress are put on hold, the new one becomes the active call
        calls.filter { it.callState == ECallStates.STATE_CONFIRMED }.forEach { stack.callManager.hold(it.callId) }

        // Confirmed calls are held above before dialing, so the new call does not start alongside
        // them.
        val call = stack.callManager.makeCall(sdkAccount, account.nickname, address, dial.offerVideo)
        // Keeps the trimmed number as it was entered, without the prefix, while lastCalled records
        // the prefixed number that was dialed.
        call.setRemoteUserNoDialPlanApplied(dial.contact?.trim() ?: number)
        call.remoteDisplayName = dial.contactDisplayName ?: ""
        call.callType = dial.callType ?: CallData.ECallType.Generic
        // The global SuppressCallUI setting hides the call UI even if the dial did not ask for
        // that.
        call.isSuppressCallUI = dial.suppressCallUI || settings.getBool(ESetting.SuppressCallUI)
        call.isVccsCall = dial.isVccs
        if (dial.offerVideo) {
            BriaGraph.videoController.initVideo(call.callId)
        }
        lastCalled = number
        mLastError = BriaError(0, "")
        // The call is listed before telecom is told, so failed() can still find it through getCall
        // when it hangs up.
        addCall(call)
        // A call placed from the UI opens the call screen on it.
        if (!call.isSuppressCallUI) {
            notify { it.onForceCallUi() }
        }
        if (telecom.isTelecomEnabled) {
            // Telecom gets the call back from success(); failed() ends it through hangup, which
            // for an outgoing call asks the manager to end it.
            telecom.outgoingCall(Uri.fromParts("sip", address, null), object : IOutgoingCallActions {
                override fun success(): CallData = call
                override fun failed() {
                    hangup(call.callId)
                }
            })
        }
        return true
    }

    /**
     * first is read before the add, so the CallsApi learns whether this call opens a new session.
     * The phone state is updated last, once observers and the CallsApi know the call.
     */
    private fun addCall(call: CallData) {
        val first = calls.isEmpty()
        calls.add(call)
        notify { it.onCallStarted(call.callId) }
        callsApiImpl.onNewCall(call, BriaGraph.videoController.getVideoData(call.callId), first)
        updatePhoneState(call)
    }

    // ---------------------------------------------------------------- SDK events

    private fun handleIncomingCall(call: CallData) {
        val stack = stackManager ?: return
        val account = BriaGraph.accounts.getAccountByNickname(call.accountNickname)
        // A blocked call is rejected with SIP 603 and never added. Its later end event is then not
        // known: listeners get nothing, but statistics, quality, lastCall and the call log are
        // still handled.
        if (isBlocked(call, account)) {
            Log.i(TAG, "Refusing blocked caller ${call.remoteUri}")
            call.isBlocked = true
            stack.callManager.reject(call.callId, SIP_DECLINE)
            return
        }
        // With call waiting off, any second call gets 486 Busy Here. The missed-call flag is
        // cleared here, unlike a user decline, which sets it.
        if (calls.isNotEmpty() && BriaGraph.settings.getBool(ESetting.DisableCallWaiting)) {
            Log.i(TAG, "Call waiting is off, refusing ${call.remoteUri}")
            call.isSuppressMissedCall = false
            stack.callManager.reject(call.callId, SIP_BUSY_HERE)
            return
        }
        call.isSuppressCallUI = BriaGraph.settings.getBool(ESetting.SuppressCallUI)
        addCall(call)
        if (telecom.isTelecomEnabled) {
            telecom.incomingCall(object : IIncomingCallActions {
                override fun accept(): CallData = call
                override fun decline() = incomingVoipCallDeclined(call.callId)
            })
        } else {
            notify { it.onIncomingCallUiNeeded() }
        }
        // calls.size is checked after addCall, so auto answer applies only when this is the only
        // call; a waiting call is left ringing.
        if (BriaGraph.settings.getBool(ESetting.AutoAnswerCalls) && calls.size == 1) {
            call.isAutoAnswered = true
            incomingVoipCallAccepted(call.callId)
        }
    }

    /** A caller on the block list, or one without a number when unknown callers are blocked. */
    private fun isBlocked(call: CallData, account: Account?): Boolean {
        val settings = BriaGraph.settings
        if (!settings.getBool(ESetting.CallBlockingFeature)) {
            return false
        }
        val helper = BriaGraph.callBlockerHelper
        val user = call.remoteUser
        // Anonymous means an empty or blank user, or the user "anonymous" in any case. This counts
        // only when the helper's anonymous blocking is on.
        if (helper.isAnonymousBlockCallEnabled() && (user.isBlank() || user.equals("anonymous", true))) {
            return true
        }
        // The no-name rule needs both the SIP display name and the user to be blank.
        if (settings.getBool(ESetting.CallBlockingNoName) && call.remoteSipDisplayName.isBlank() && user.isBlank()) {
            return true
        }
        // The domain comes from the receiving account, or from the caller if that account is
        // unknown. Each entry is matched against the caller's full address and also against the
        // caller's user with that domain, so an entry saved without a domain still matches.
        val domain = account?.getStr(EAccountSetting.Domain) ?: call.remoteDomain
        val remote = call.remoteUserWithDomain
        return helper.getBlockedListWithDomain(domain).any {
            SipAddressUtils.compare(it.number, remote) || SipAddressUtils.compare(it.number, SipAddressUtils.getAddress(user, domain))
        }
    }

    private fun handleCallStateChanged(call: CallData) {
        // Events for calls that were never added, such as rejected blocked ones, are ignored.
        if (!calls.contains(call)) {
            return
        }
        // CONFIRMED is reported again after a hold and resume. The connected set makes
        // onCallConnected, the start of video and auto recording happen only once per answered
        // call.
        if (call.callState == ECallStates.STATE_CONFIRMED && call.callAnswerTimestamp > 0 && !connected.contains(call.callId)) {
            connected.add(call.callId)
            notify { it.onCallConnected(call.callId) }
            val video = BriaGraph.videoController.getVideoData(call.callId)
            if (video != null) {
                BriaGraph.videoController.startVideo(call.callId)
                call.videoMediaStatus = com.lanvino.common.observers.EMediaStatus.ACTIVE
            }
            if (canAutoRecordCall(call)) {
                turnOnCallRecording(CallRecordingStateChanged(call.callId, true))
            }
        }
        // Observers, telecom and the CallsApi hear about every state change, not just the first
        // connect.
        notify { it.OnCallDataUpdated(call) }
        telecom.phoneListener.onCallStateChange(call.callId)
        callsApiImpl.onCallUpdated(call, BriaGraph.videoController.getVideoData(call.callId))
        updatePhoneState(call)
    }

    /**
     * Ids of calls that connected; handleCallEnded removes each one and uses the result to tell
     * answered calls from unanswered ones.
     */
    private val connected = HashSet<Int>()

    private fun handleCallEnded(call: CallData, statistics: Conversation.ConversationStatistics) {
        // remove returns false for a call that was never listed, and the listener notifications
        // below are skipped for it.
        val known = calls.remove(call)
        val wasConnected = connected.remove(call.callId)
        // The statistics and lastCall are stored before listeners are told, so
        // getCallStatisticsText already works for the ended call from inside onCallEnded.
        lastStatistics[call.callId] = statistics
        val video = BriaGraph.videoController.removeVideoData(call.callId)
        lastCall = call
        if (known) {
            notify { it.onCallEnded(call.callId) }
            notify { it.onCallEndedForAnalytics(call, video, statistics) }
            telecom.phoneListener.onCallStateChange(call.callId)
            // calls is already shorter here, so isEmpty tells the CallsApi whether this was the
            // last call.
            callsApiImpl.onCallEnded(call, calls.isEmpty())
        }
        val quality = CallQuality.fromSdkValue(statistics.nano.callQuality)
        CallQualityObservable.publishValue(quality)
        // A connected call of good quality counts towards the app-rating prompt (GoodReviewDriver).
        if (wasConnected) {
            // Only calls that connected take part: Good publishes Proven, and Fair, Poor or
            // Unknown publish NotProven.
            GoodCallQualityProvenObservable.publishValue(if (quality == CallQuality.Good)
                GoodCallQualityProvenObservable.CallQuality.Proven else GoodCallQualityProvenObservable.CallQuality.NotProven)
        }
        logCall(call)
        updatePhoneState(call)
    }

    private fun logCall(call: CallData) {
        if (call.isSuppressLog) {
            return
        }
        try {
            // A new helper is built for each call. A RuntimeException while building the entry is
            // caught below, and a failed asynchronous write is logged by the subscribe error
            // handler.
            val helper = CallLogHelper(context, BriaGraph.settings, BriaGraph.accounts, BriaGraph.callLogApi,
                BriaGraph.collaborationController, this)
            val entity = helper.generateCallLogEntity(call)
            // Set before the write finishes, so getLastCallLogEntity returns the entry even if
            // storing it fails.
            lastCallLogEntity = entity
            BriaGraph.callLogApi.put(entity).subscribe({}, { Log.e(TAG, "Call log write failed", it) })
        } catch (e: RuntimeException) {
            Log.e(TAG, "Call log entry not written", e)
        }
    }

    private var lastCallLogEntity: CallLogEntity? = null

    private fun updatePhoneState(changed: CallData?) {
        // No calls gives eCallEnded, or stays eIdle if already idle. Any ringing call gives
        // eIncomingVoipCall when it is alone and eRinging when it waits beside others; otherwise
        // the state is eInCall. For example, one confirmed call plus one incoming call gives
        // eRinging.
        val newState = when {
            calls.isEmpty() -> if (phoneState == EPhoneState.eIdle) EPhoneState.eIdle else EPhoneState.eCallEnded
            calls.any { it.callState == ECallStates.STATE_INCOMING } ->
                if (calls.size == 1) EPhoneState.eIncomingVoipCall else EPhoneState.eRinging
            else -> EPhoneState.eInCall
        }
        setPhoneState(newState, changed)
        // eCallEnded is published and then at once replaced by eIdle, so observers always see both
        // steps.
        if (newState == EPhoneState.eCallEnded) {
            setPhoneState(EPhoneState.eIdle, changed)
        }
    }

    private fun setPhoneState(state: EPhoneState, call: CallData?) {
        // Repeats are dropped, so the Rx observable, the observers and telecom only see
        // transitions, and they are told in that order.
        if (state == phoneState) {
            return
        }
        phoneState = state
        PhoneStateRxObservable.publishValue(state)
        notify { it.onPhoneStateChanged(state, call) }
        telecom.phoneListener.onPhoneStateChange(state)
    }

    // ---------------------------------------------------------------- call control

    override fun incomingVoipCallAccepted(sessionId: Int) = incomingVoipCallAccepted(sessionId, 0)

    override fun incomingVoipCallAccepted(sessionId: Int, type: Int) {
        val stack = stackManager ?: return
        val call = getCall(sessionId) ?: return
        // Only a ringing call can be answered; a second accept or one for a finished call does
        // nothing.
        if (call.callState != ECallStates.STATE_INCOMING) {
            return
        }
        // The identity check leaves out the call being answered; every other confirmed call is
        // held first.
        calls.filter { it !== call && it.callState == ECallStates.STATE_CONFIRMED }.forEach { stack.callManager.hold(it.callId) }
        // Video starts only for an incoming video call on an account that has video enabled.
        if (call.isIncomingVideoCall && BriaGraph.videoController.isVideoEnabled(BriaGraph.accounts.getAccountByNickname(call.accountNickname))) {
            BriaGraph.videoController.initVideo(call.callId)
        }
        stack.callManager.answer(sessionId)
    }

    override fun incomingVoipCallDeclined(sessionId: Int) {
        val call = getCall(sessionId) ?: return
        if (call.callState == ECallStates.STATE_INCOMING) {
            // A declined call is marked as not missed and is rejected with SIP 603.
            call.isSuppressMissedCall = true
            stackManager?.callManager?.reject(sessionId, SIP_DECLINE)
            // A declined caller is called back later: the reminder's notification opens the history.
            if (BriaGraph.settings.getBool(ESetting.CallReminderEnabled)) {
                // The reminder uses the display name, or the user when the name is empty; the
                // string resource combines that name with the user.
                val name = call.remoteDisplayName.ifEmpty { call.remoteUser }
                BriaGraph.callReminders.scheduleCallReminder(name, context.getString(R.string.tCallReminderDisplayText, name, call.remoteUser))
            }
        }
    }

    override fun disposeIncomingCall(sessionId: Int, dispositionMode: ECallDispositionMode?, fLegacy: Boolean): Boolean {
        // Marks the call as a voicemail disposition and rejects it with 603. This returns false
        // for an unknown call or when no stack exists.
        val call = getCall(sessionId) ?: return false
        call.isCallDispositionVM = true
        return stackManager?.callManager?.reject(sessionId, SIP_DECLINE) ?: false
    }

    /**
     * The voicemail and push-to-mobile dispositions both take this same path through
     * disposeIncomingCall.
     */
    override fun dispositionSendToVoicemail(sessionId: Int) {
        disposeIncomingCall(sessionId, null, false)
    }

    override fun dispositionPushToMobile(sessionId: Int) {
        disposeIncomingCall(sessionId, null, false)
    }

    /**
     * Unknown calls and a missing stack both give false.
     */
    override fun hold(sessionId: Int): Boolean {
        if (getCall(sessionId) == null) {
            return false
        }
        return stackManager?.callManager?.hold(sessionId) ?: false
    }

    override fun resume(sessionId: Int): Boolean {
        val stack = stackManager ?: return false
        if (getCall(sessionId) == null) {
            return false
        }
        // Other confirmed calls are held before the unhold, except those in a conference, so the
        // resumed call joins its conference instead of replacing it.
        calls.filter { it.callId != sessionId && it.callState == ECallStates.STATE_CONFIRMED && !it.inConference }
            .forEach { stack.callManager.hold(it.callId) }
        return stack.callManager.unhold(sessionId)
    }

    override fun swap() {
        // Resuming the first held call holds the confirmed one through resume. The flag is true
        // only while that resume call runs.
        val held = calls.firstOrNull { it.onHold } ?: return
        swapInProgress = true
        resume(held.callId)
        swapInProgress = false
    }

    override fun isSwapInProgress(): Boolean = swapInProgress

    override fun conference() {
        // With fewer than two calls nothing happens; otherwise every call is marked as conferenced
        // and taken off hold.
        if (calls.size < 2) {
            return
        }
        calls.forEach {
            it.analyticsData.setInConference()
            it.setInConference(true)
            stackManager?.callManager?.unhold(it.callId)
        }
    }

    override fun splitConference() {
        calls.forEach { it.setInConference(false) }
        // The first listed call stays active, and every later one is held.
        calls.drop(1).forEach { stackManager?.callManager?.hold(it.callId) }
    }

    /**
     * True only when at least two calls carry the conference mark.
     */
    override fun isConferenceCall(): Boolean = calls.count { it.inConference } > 1

    override fun hangup(sessionId: Int): Boolean = hangup(sessionId, false)

    override fun hangup(sessionId: Int, flipCalls: Boolean): Boolean {
        val call = getCall(sessionId) ?: return false
        val manager = stackManager?.callManager ?: return false
        // A ringing call cannot be ended, so it is rejected with 603 and marked as not missed.
        if (call.callState == ECallStates.STATE_INCOMING) {
            call.isSuppressMissedCall = true
            return manager.reject(sessionId, SIP_DECLINE)
        }
        val ended = manager.end(sessionId)
        // With flipCalls set, the first other held call is resumed, but only after the end request
        // succeeds.
        if (ended && flipCalls) {
            calls.firstOrNull { it.callId != sessionId && it.onHold }?.let { resume(it.callId) }
        }
        return ended
    }

    override fun hangupAll(): Boolean {
        var all = true
        // The hangup is evaluated before the && so each call is tried even after one fails; the
        // result is true only if every call succeeded.
        calls.forEach { all = hangup(it.callId) && all }
        return all
    }

    override fun hasActiveCall(): Boolean = calls.isNotEmpty()

    override fun idle(sessionId: Int) {
        // The phone is forced idle only when no call remains.
        if (calls.isEmpty()) {
            setPhoneState(EPhoneState.eIdle, null)
        }
    }

    override fun transfer(targetSessionId: Int, targetUri: String?, displayName: String?, busyTalk: Boolean) {
        val call = getCall(targetSessionId) ?: return
        // A null or blank target, or transfers turned off in the settings, returns quietly.
        val target = targetUri?.trim() ?: return
        if (target.isEmpty() || BriaGraph.settings.getBool(ESetting.DisableCallTransfer)) {
            return
        }
        val account = BriaGraph.accounts.getAccountByNickname(call.accountNickname)
        // The address is built as in placeCall. Without a known account there is no domain, so the
        // target is used as given.
        val address = if (target.contains("@") || account == null) SipAddressUtils.unSipify(target)
        else SipAddressUtils.getAddress(target, account.getStr(EAccountSetting.Domain))
        // Clears the pending-transfer flag that the UI sets, then sends the request with the sip
        // scheme added.
        aboutToTransfer = false
        stackManager?.callManager?.transfer(targetSessionId, SipAddressUtils.sipify(address))
    }

    override fun transferReplace(callIdStays: Int, replacesCallId: Int) {
        val target = getCall(replacesCallId) ?: return
        // The call that stays is transferred to the remote URI of the other call.
        transfer(callIdStays, target.remoteUri, target.remoteDisplayName, false)
    }

    override fun playDtmf(keyCode: Int) {
        // Both the key codes and the tones for 0-9 are consecutive. For example, KEYCODE_7 gives
        // TONE_DTMF_0 + 7, which is TONE_DTMF_7. Other keys return without a tone.
        val tone = when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> ToneGenerator.TONE_DTMF_0 + (keyCode - KeyEvent.KEYCODE_0)
            KeyEvent.KEYCODE_STAR -> ToneGenerator.TONE_DTMF_S
            KeyEvent.KEYCODE_POUND -> ToneGenerator.TONE_DTMF_P
            else -> return
        }
        // The local tone plays only with PlayKeypadTone on. No digit is sent to the call here.
        if (BriaGraph.settings.getBool(ESetting.PlayKeypadTone)) {
            playTone(tone, DTMF_TONE_MILLIS)
        }
    }

    override fun sendDtmf(sessionId: Int, dtmf: String?) {
        if (dtmf.isNullOrEmpty()) {
            return
        }
        // Each digit, '*' and '#' plays locally. Any other character plays nothing, but it is
        // still part of the string sent below.
        dtmf.forEach { digit ->
            val keyCode = when (digit) {
                in '0'..'9' -> KeyEvent.KEYCODE_0 + (digit - '0')
                '*' -> KeyEvent.KEYCODE_STAR
                '#' -> KeyEvent.KEYCODE_POUND
                else -> -1
            }
            if (keyCode >= 0) {
                playDtmf(keyCode)
            }
        }
        sendDtmfWithoutSound(sessionId, dtmf)
    }

    override fun sendDtmfWithoutSound(sessionId: Int, support: String?) {
        if (support.isNullOrEmpty()) {
            return
        }
        // The digits go to the SDK without local tones; without a stack nothing is sent.
        stackManager?.callManager?.sendDtmf(sessionId, support)
    }

    private fun playTone(tone: Int, millis: Int) {
        try {
            // A new generator at half volume is made for each tone and released on the main
            // handler 50 ms after the tone ends. If one cannot be created, the RuntimeException is
            // logged and no tone plays.
            val generator = ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME / 2)
            generator.startTone(tone, millis)
            mainHandler.postDelayed({ generator.release() }, millis + 50L)
        } catch (e: RuntimeException) {
            Log.w(TAG, "No tone generator: $e")
        }
    }

    // ---------------------------------------------------------------- calls

    override fun getCall(callId: Int): CallData? = calls.firstOrNull { it.callId == callId }

    override fun getHeldCalls(): List<CallData> = calls.filter { it.onHold }

    override fun getCallListCopy(): ArrayList<CallData> = ArrayList(calls)

    override fun getCallsForAccount(accountName: String?): ArrayList<CallData> =
        ArrayList(calls.filter { it.accountNickname == accountName })

    override fun getCallCount(): Int = calls.size

    /**
     * direction 0 is outgoing, as in the statistics text. Such a call counts until it is answered,
     * which means while it is CALLING or EARLY.
     */
    override fun getOutgoingCall(): CallData? = calls.firstOrNull {
        it.direction == 0 && (it.callState == ECallStates.STATE_CALLING || it.callState == ECallStates.STATE_EARLY)
    }

    override fun getIncomingCall(): CallData? = calls.firstOrNull { it.callState == ECallStates.STATE_INCOMING }

    /** The connected call that is not on hold. */
    override fun getActiveCall(): CallData? = calls.firstOrNull { it.callState == ECallStates.STATE_CONFIRMED }

    override fun getLastCall(): CallData? = lastCall

    override fun getLastCalled(): String = lastCalled

    override fun getLastCallLogEntity(): CallLogEntity? = lastCallLogEntity

    override fun getPhoneState(): EPhoneState = phoneState

    override fun resetPhoneState(state: EPhoneState) {
        setPhoneState(state, null)
    }

    override fun getLastError(): BriaError = mLastError

    override fun isIncomingCallInProgress(): Boolean = getIncomingCall() != null

    override fun getCallsApi(): ICallsApi = callsApiImpl

    /**
     * Tab separated "title\tvalue" lines about the call (or the ended call, with its final
     * statistics); empty when the call is unknown.
     */
    override fun getCallStatisticsText(sessionId: Int): String {
        // An ended call is still found through lastCall if the ids match; any other id gives an
        // empty string.
        val call = getCall(sessionId) ?: lastCall?.takeIf { it.callId == sessionId } ?: return ""
        // Live statistics come first, and the ones saved at the end are used once the call manager
        // no longer returns any.
        val stats = stackManager?.callManager?.getStatistics(sessionId) ?: lastStatistics[sessionId]
        val sb = StringBuilder()
        fun line(title: String, value: Any?) = sb.append(title).append('\t').append(value ?: "").append('\n')
        line("Remote", call.remoteUserWithDomain)
        line("Account", call.accountNickname)
        line("Direction", if (call.direction == 0) "Outgoing" else "Incoming")
        // The enum name loses its prefix, so STATE_CONFIRMED shows as CONFIRMED.
        line("State", call.callState.name.removePrefix("STATE_"))
        // trim drops the trailing space when the status text is empty, so "200 " becomes "200".
        line("Status", "${call.statusCode} ${call.statusText}".trim())
        if (stats != null) {
            // For example, 3725000 ms gives 3725 s, which formats as 01:02:05.
            val seconds = stats.connectedMillis / 1000
            line("Duration", String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
            line("Audio codec", "${stats.audio.codecName} ${stats.audio.clockRate} Hz")
            line("Packets sent", stats.audio.packetsSent)
            line("Packets received", stats.audio.packetsReceived)
            line("Packets lost", stats.audio.packetsLost)
            line("Jitter", "${stats.audio.jitterMillis} ms")
            line("Round trip", "${stats.audio.roundTripMillis} ms")
            line("Quality", CallQuality.fromSdkValue(stats.nano.callQuality).name)
        }
        line("Encryption", if (call.isAudioEncrypted) "SRTP" else "None")
        return sb.toString()
    }

    override fun isAutoRefreshCallStatistics(sessionId: Int): Boolean = autoRefreshStatistics[sessionId] ?: false

    override fun setAutoRefreshCallStatistics(sessionId: Int, autoRefresh: Boolean) {
        // Flags stay keyed by call id; the statistics screen reads them through
        // isAutoRefreshCallStatistics.
        autoRefreshStatistics[sessionId] = autoRefresh
    }

    // ---------------------------------------------------------------- recording

    /** Calls can be recorded once the SIP stack runs. */
    override fun callRecordingEnabled(): Boolean = stackManager != null

    override fun canAutoRecordCall(call: CallData?): Boolean =
        call != null && callRecordingEnabled() && BriaGraph.settings.getBool(ESetting.AutoRecordCalls)

    /**
     * Possible only when a confirmed call exists and is not already being recorded.
     */
    override fun isTurnOnRecordingPossible(): Boolean =
        callRecordingEnabled() && getActiveCall()?.let { !it.isCallRecorded } ?: false

    override fun isTurnOffRecordingPossible(): Boolean = getActiveCall()?.isCallRecorded ?: false

    override fun isTurnOffRecordingPossible(sessions: IntArray?): Boolean =
        sessions?.any { getCall(it)?.isCallRecorded == true } ?: false

    override fun turnOnCallRecording() {
        val call = getActiveCall() ?: return
        turnOnCallRecording(CallRecordingStateChanged(call.callId, true))
    }

    override fun turnOnCallRecording(event: CallRecordingStateChanged) {
        val call = getCall(event.callId) ?: return
        val manager = stackManager?.callManager ?: return
        // The folder is created first; recording goes to a temp file for that call id. The flag
        // and notifications change only if the SDK reports a start.
        RecordingUtils.createRecordingFolder(context)
        if (manager.startCallRecording(call.callId, File(RecordingUtils.getTempFileAbsolutePath(context, call.callId)))) {
            call.isCallRecorded = true
            notify { it.onCallRecordingStateChanged(event) }
            callsApiImpl.onRecordingChanged()
        }
    }

    override fun turnOffCallRecording() {
        // Stops the first recorded call in the list, which need not be the active one.
        val call = calls.firstOrNull { it.isCallRecorded } ?: return
        if (stackManager?.callManager?.stopCallRecording(call.callId) == true) {
            call.isCallRecorded = false
            notify { it.onCallRecordingStateChanged(CallRecordingStateChanged(call.callId, false)) }
            callsApiImpl.onRecordingChanged()
        }
    }

    // ---------------------------------------------------------------- audio

    override fun hasEarpiece(): Boolean = deviceFeatures.context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    override fun getAvailableOutputDevices(): Array<EPhoneAudioOutput> {
        val list = ArrayList<EPhoneAudioOutput>()
        // The speaker is always listed; the headsets appear only while their connected flags are
        // set.
        if (hasEarpiece()) list.add(EPhoneAudioOutput.eHandsetEarpiece)
        list.add(EPhoneAudioOutput.eSpeakerPhone)
        if (wiredHeadsetConnected) list.add(EPhoneAudioOutput.eWiredHeadset)
        if (bluetoothConnected) list.add(EPhoneAudioOutput.eBluetooth)
        return list.toTypedArray()
    }

    /**
     * Without a choice, the route is Bluetooth, then wired, then earpiece, then speaker. For
     * example, with both headsets connected, Bluetooth wins.
     */
    override fun getPhoneAudioOutput(): EPhoneAudioOutput = audioOutput ?: when {
        bluetoothConnected -> EPhoneAudioOutput.eBluetooth
        wiredHeadsetConnected -> EPhoneAudioOutput.eWiredHeadset
        hasEarpiece() -> EPhoneAudioOutput.eHandsetEarpiece
        else -> EPhoneAudioOutput.eSpeakerPhone
    }

    override fun getOutputDevice(): EPhoneAudioOutput = requestedOutput ?: getPhoneAudioOutput()

    override fun setPhoneAudioOutput(audioOutput: EPhoneAudioOutput) {
        requestedOutput = audioOutput
        setPhoneAudioOutputVariable(audioOutput)
        telecom.setAudioOutput(audioOutput)
    }

    /** Routes the audio without telling the telecom framework (which is where this came from). */
    override fun setPhoneAudioOutputVariable(audioOutput: EPhoneAudioOutput) {
        // eDefault is always accepted. An unavailable output is logged and ignored, and the route
        // stays as it was.
        if (audioOutput != EPhoneAudioOutput.eDefault && audioOutput !in getAvailableOutputDevices()) {
            Log.w(TAG, "Audio output $audioOutput is not available")
            return
        }
        @Suppress("DEPRECATION")
        if (audioOutput == EPhoneAudioOutput.eBluetooth) audioManager.startBluetoothSco() else audioManager.stopBluetoothSco()
        // eDefault is stored as null, which hands the route back to automatic choice.
        this.audioOutput = if (audioOutput == EPhoneAudioOutput.eDefault) null else audioOutput
        // The speakerphone flag follows the resolved route, not the raw request, so eDefault can
        // still turn it on.
        val output = getPhoneAudioOutput()
        // The default output is the speaker on a device without an earpiece.
        audioManager.isSpeakerphoneOn = output == EPhoneAudioOutput.eSpeakerPhone
        notify { it.OnAudioOutputChanged() }
        callsApiImpl.onOutputChanged(output)
        SoundManager.publishAudioOutputChange(output)
    }

    override fun isSpeakerphoneOn(): Boolean = getPhoneAudioOutput() == EPhoneAudioOutput.eSpeakerPhone

    override fun toggleSpeakerphone(): Boolean {
        // Turning off goes to eDefault rather than the earpiece, so a connected headset takes over
        // again.
        val speaker = !isSpeakerphoneOn()
        setPhoneAudioOutput(if (speaker) EPhoneAudioOutput.eSpeakerPhone else EPhoneAudioOutput.eDefault)
        return speaker
    }

    override fun setBluetoothConnected(btConnected: Boolean) {
        bluetoothConnected = btConnected
        // When the chosen device goes away, routing falls back to automatic. Connecting a device
        // does not replace an explicit choice; with no choice, getPhoneAudioOutput picks it up by
        // itself.
        if (!btConnected && audioOutput == EPhoneAudioOutput.eBluetooth) {
            setPhoneAudioOutputVariable(EPhoneAudioOutput.eDefault)
        }
    }

    override fun isBluetoothConnected(): Boolean = bluetoothConnected

    override fun setWiredHeadsetConnected(connected: Boolean) {
        wiredHeadsetConnected = connected
        if (!connected && audioOutput == EPhoneAudioOutput.eWiredHeadset) {
            setPhoneAudioOutputVariable(EPhoneAudioOutput.eDefault)
        }
    }

    override fun getWiredHeadsetIsPlugged(): Boolean = wiredHeadsetConnected

    override fun isWiredHeadsetOn(): Boolean = getPhoneAudioOutput() == EPhoneAudioOutput.eWiredHeadset

    override fun onAudioStreamChanged(newMode: Int) {
        Log.d(TAG, "Audio mode changed to $newMode")
    }

    override fun isMicrophoneMuted(): Boolean = audioManager.isMicrophoneMute

    override fun setMicrophoneMute(muted: Boolean) = setMicrophoneMute(muted, true)

    /** Mutes the microphone; observers are told only when notifyObservers is set. */
    fun setMicrophoneMute(muted: Boolean, notifyObservers: Boolean) {
        audioManager.isMicrophoneMute = muted
        if (notifyObservers) {
            microphoneMuteChanged()
        }
    }

    override fun microphoneMuteChanged() {
        notify { it.onMicrophoneMuteChanged() }
    }

    override fun microphonePermissionResult(code: Int, permissions: Array<String>, results: IntArray) {
        // Acts only when RECORD_AUDIO was part of the request. A missing result counts as refused,
        // because getOrNull returns null, which is not GRANTED; every call is then hung up.
        val index = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
        if (index >= 0 && results.getOrNull(index) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Microphone permission refused, ending calls")
            hangupAll()
        }
    }

    override fun muteRingtone() {
        callsApiImpl.silenceRingtone()
    }

    // ---------------------------------------------------------------- audio fixes

    override fun tryToFixAudio(ntkType: INetworkObserver.ENetworkType): Boolean {
        // Needs a confirmed call whose account is known; otherwise nothing is tried and the result
        // is false.
        val account = getActiveCall()?.let { BriaGraph.accounts.getAccountByNickname(it.accountNickname) } ?: return false
        if (noAudioFix.contains("${account.nickname}/$ntkType")) {
            return false
        }
        // The adapter for this account and network pair is reused, so each attempt moves one step
        // further. When it runs out, observers get onNoAudioFix with the active call.
        val fix = audioFixes.firstOrNull { it.account == account && it.networkType == ntkType }
            ?: PhoneAudioAutoFixAdapter(account, ntkType, BriaGraph.accounts, BriaGraph.settings).also { audioFixes.add(it) }
        val fixed = fix.tryFixAudio()
        if (!fixed) {
            val call = getActiveCall()
            notify { it.onNoAudioFix(call, ntkType) }
        }
        return fixed
    }

    override fun revertFixAudio() {
        // Every account's settings are restored before the adapters are dropped, so the next
        // attempt starts from the first fix.
        audioFixes.forEach { it.revertToOriginal() }
        audioFixes.clear()
    }

    override fun removeAudioFixForAccount(account: Account?) {
        // filter builds a new list, so removing from audioFixes inside the loop is allowed.
        audioFixes.filter { it.account == account }.forEach {
            it.revertToOriginal()
            audioFixes.remove(it)
        }
    }

    override fun doNotFixAudio(ntkType: INetworkObserver.ENetworkType, accountName: String?) {
        noAudioFix.add("$accountName/$ntkType")
    }

    // ---------------------------------------------------------------- voice mail, native, features

    override fun callVoiceMail(account: Account): String? = callVoiceMail(account, false)

    /** Calls the account's voice mail number; returns the number once the call is placed, or null (lastError tells why). */
    fun callVoiceMail(account: Account, suppressCallUI: Boolean): String? {
        // A blank number sets lastError and returns null without dialing.
        val number = account.getStr(EAccountSetting.VMNumber)
        if (number.isNullOrBlank()) {
            fail(ERROR_NO_NUMBER, "No voice mail number is set for ${account.nickname}")
            return null
        }
        // The call goes out on the voicemail account as a Generic call; a failure leaves its
        // reason in lastError.
        return if (call(number, account.nickname, null, CallData.ECallType.Generic, suppressCallUI)) number else null
    }

    override fun callBack(number: String?) {
        if (!number.isNullOrBlank()) {
            call(number, null, null, CallData.ECallType.Generic)
        }
    }

    /**
     * Uses the number saved from the dialer and does not hold any call.
     */
    override fun dialNative() = dialNative(savedDialerNumber, false)

    override fun dialNative(cleanNumber: String?, toBeHeld: Boolean) {
        if (cleanNumber.isNullOrBlank()) {
            return
        }
        if (toBeHeld) {
            // Confirmed VoIP calls are held before the native dial only when toBeHeld is set.
            calls.filter { it.callState == ECallStates.STATE_CONFIRMED }.forEach { hold(it.callId) }
        }
        if (telecom.isTelecomEnabled) {
            telecom.dialNative(cleanNumber)
        } else {
            // Without telecom, ACTION_DIAL opens the system dialer with the number filled in;
            // NEW_TASK allows starting it from a non-activity context.
            val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", cleanNumber, null))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    override fun isPrefixCallingEnabled(): Boolean = BriaGraph.settings.let {
        // All three must hold: the feature exists, it is switched on, and a prefix number is set.
        it.getBool(ESetting.FeatureCustomPrefixCalling) && it.getBool(ESetting.CustomPrefixCallingEnabled)
            && it.getStr(ESetting.CustomPrefixCallingNumber).isNotEmpty()
    }

    /** Moving calls to the cellular network, grabbing and pulling calls and meet-me bridges are server features this phone does not have. */
    override fun pushToCell(account: Account?): Boolean = fail(ERROR_NOT_ALLOWED, "Push to cell is not available")

    override fun isPushedToCell(): Boolean = false

    override fun pushToVoIP(account: Account?): String? = null

    override fun callGrabber(account: Account?, confirmed: Boolean): String? = null

    override fun meetMeConference(account: Account?): String? = null

    override fun genbandQSfeature(fsFeatureName: String?): Boolean = false

    override fun getGenbandSpecificCallCode(): Int = 0

    override fun pullCall(number: String?): Boolean = fail(ERROR_NOT_ALLOWED, "Call pull is not available")

    override fun isCallbackEnabled(): Boolean = false

    override fun isPullCallEnabled(): Boolean = false

    override fun isCallParkEnabled(): Boolean = false

    override fun isCallGrabberEnabled(number: String?): Boolean = false

    override fun isCallModeAvailable(): Boolean = false

    override fun isAddGpsHeaderEnabled(): Boolean = BriaGraph.settings.getBool(ESetting.FeatureAddGpsSipHeader)

    override fun connectLocationTracker() {}

    override fun disconnectLocationTracker() {}

    override fun rearrangeCallingString(contact: String?, account: Account?, mIsPullToRefresh: Boolean) {
        // Only stores the contact as the saved dialer number; the other arguments are not used.
        savedDialerNumber = contact ?: ""
    }

    override fun isNativeCallInProgress(): Boolean = nativeCallState() != android.telephony.TelephonyManager.CALL_STATE_IDLE

    override fun isNativeCallRinging(): Boolean = nativeCallState() == android.telephony.TelephonyManager.CALL_STATE_RINGING

    /**
     * A missing telephony service or a SecurityException both count as idle.
     */
    @Suppress("DEPRECATION")
    private fun nativeCallState(): Int = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? android.telephony.TelephonyManager)?.callState
            ?: android.telephony.TelephonyManager.CALL_STATE_IDLE
    } catch (e: SecurityException) {
        android.telephony.TelephonyManager.CALL_STATE_IDLE
    }

    /**
     * Outgoing VoIP needs a running stack and at least one active SIP account.
     */
    override fun isVoIPOutgoingCallAvailable(): Boolean =
        stackManager != null && BriaGraph.accounts.getAccount(AccountsFilter.ACTIVE_SIP) != null

    /**
     * An unknown account name gives false.
     */
    override fun isIncomingVoIPAvailable(accountName: String?): Boolean =
        BriaGraph.accounts.getAccountByNickname(accountName)?.isActive ?: false

    override fun isNetworkConnectivityFailure(): Boolean =
        BriaGraph.networkModule.connectionType == INetworkObserver.ENetworkType.NONE

    override fun isDataConnectionAvailable(): Boolean = !isNetworkConnectivityFailure()

    override fun isAboutToTransfer(): Boolean = aboutToTransfer

    override fun setAboutToTransfer(aboutToTransfer: Boolean) {
        this.aboutToTransfer = aboutToTransfer
    }

    override fun isAboutToCallPark(): Boolean = aboutToCallPark

    override fun setAboutToCallPark(aboutToCallPark: Boolean) {
        this.aboutToCallPark = aboutToCallPark
    }

    override fun getRequestedCallId(): Int = requestedCallId

    override fun setRequestedCallId(requestedCallId: Int) {
        this.requestedCallId = requestedCallId
    }

    override fun getSavedDialerNumber(): String = savedDialerNumber

    override fun setSavedDialerNumber(saved: String?) {
        savedDialerNumber = saved ?: ""
    }

    companion object {
        private const val TAG = "PhoneController"
        /**
         * Standard SIP response codes given to reject: 486 Busy Here for call waiting, 603 Decline
         * for blocked and declined calls.
         */
        private const val SIP_BUSY_HERE = 486
        private const val SIP_DECLINE = 603
        private const val DTMF_TONE_MILLIS = 150
        /**
         * Codes stored in lastError by fail and read back through getLastError.
         */
        const val ERROR_NO_NUMBER = 1
        const val ERROR_NO_ACCOUNT = 2
        const val ERROR_NOT_READY = 3
        const val ERROR_NOT_ALLOWED = 4
    }
}
