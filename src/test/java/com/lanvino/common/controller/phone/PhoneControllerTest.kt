/*
 * Places and receives calls through PhoneController against a loopback party. It checks observer
 * callbacks, call state, audio routing, call blocking and the incoming-call notification. setUp
 * builds the app graph and SIP stack once per process and reuses one registered account across
 * tests, since the graph outlives each test instance. Each test records observer callbacks as
 * names in told and compares the sequence at the end. Conditions that depend on work posted to the
 * main thread are awaited with the main looper idled before every check.
 */
package com.lanvino.common.controller.phone

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import com.lanvino.common.ControllerAndSipStackInitializer
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsKit
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.video.VideoData
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.voip.service.BriaVoipService
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.notification.NotificationHelper
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.rendator.sdk.LoopbackParty
import com.rendator.sdk.SipConversation
import com.rendator.sdk.SipConversationApi
import com.rendator.sdk.handler.SipConversationHandler
import com.rendator.sdk.pb.Conversation
import com.rendator.sdk.pb.Conversation.ConversationEvents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls through PhoneController over the SDK stand-in's loopback party. */
@RunWith(RobolectricTestRunner::class)
class PhoneControllerTest {
    /**
     * New for each test instance, so each test compares only its own callbacks.
     */
    private val told = mutableListOf<String>()
    /**
     * Only the call lifecycle, phone-state and UI callbacks are recorded; the rest are ignored.
     */
    private val observer = object : IPhoneCtrlObserver {
        override fun onCallStarted(callId: Int) { told += "started" }
        override fun onCallConnected(callId: Int) { told += "connected" }
        override fun onCallEnded(callId: Int) { told += "ended" }
        // Skips a state name equal to the last entry, so repeated data updates for one state are
        // recorded once.
        override fun OnCallDataUpdated(c: CallData) { if (told.lastOrNull() != c.callState.name) told += c.callState.name }
        override fun onPhoneStateChanged(state: IPhoneCtrlEvents.EPhoneState, callData: CallData?) { told += state.name }
        override fun onIncomingCallUiNeeded() { told += "ui" }
        override fun onFallbackCallToNative(uri: String?) {}
        override fun onPoorNetworkQuality(poorQuality: Boolean) {}
        override fun OnAudioOutputChanged() {}
        override fun onMicrophoneMuteChanged() {}
        override fun onForceCallUi() {}
        override fun onCallEndedForAnalytics(callData: CallData?, videoData: VideoData?, statistics: Conversation.ConversationStatistics?) {}
        override fun onNoAudioFix(callData: CallData?, ntkType: INetworkObserver.ENetworkType?) {}
        override fun onCallRecordingStateChanged(event: CallRecordingStateChanged) {}
    }
    private lateinit var phone: PhoneController
    private lateinit var account: Account

    @Before
    fun setUp() {
        // The graph lives as long as the process: it is started once, as BriaApplication starts it.
        if (runCatching { ControllerAndSipStackInitializer.sipPhoneAndroid }.isFailure) {
            BriaGraph.initialize(RuntimeEnvironment.getApplication())
            // What the manifest's VoipModuleClasses provider registers; the activities stand as plain ones (none is started here).
            if (runCatching { ModuleClassFinder.instance }.isFailure) {
                val screen = Activity::class.java
                // The last argument is the service class that notification actions must target, as
                // the notification test checks.
                ModuleClassFinder.init(ModuleClassFinder(screen, screen, screen, screen, screen, screen, screen, BriaVoipService::class.java))
            }
            ControllerAndSipStackInitializer.initialize(BriaGraph.application)
        }
        phone = BriaGraph.phoneCtrl
        // Attached weakly, so it stays alive only because this field holds it.
        phone.observable.attachWeakObserver(observer)
        // Reuses the account made by an earlier test, since accounts persist with the graph.
        account = BriaGraph.accounts.getAccountByNickname("phone") ?: AccountsKit.create(BriaGraph.accounts,
                BriaGraph.settings, EAccountType.Sip, "phone", "secret", EAccountSetting.AccountName to "phone")
        await("account registered") { account.isActive }
    }

    private fun await(what: String, condition: () -> Boolean) =
            AccountsKit.await(what) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun placedCallRingsConnectsHoldsResumesTakesDtmfAndEnds() {
        val conversations = mutableListOf<SipConversation>()
        // Captures the SDK conversation so the test can read the remote party it reached.
        SipConversationApi.get(account.sdkSipAccount).addHandler(object : SipConversationHandler {
            override fun onNewConversation(c: SipConversation, e: ConversationEvents.NewConversationEvent) { conversations += c }
            override fun onConversationStateChanged(c: SipConversation, e: ConversationEvents.ConversationStateChangedEvent) {}
            override fun onConversationEnded(c: SipConversation, e: ConversationEvents.ConversationEndedEvent) {}
        })
        assertTrue(phone.call("2001", "phone", "Bob", CallData.ECallType.Generic))
        val call = phone.callListCopy.single()
        await("answered") { call.callState == com.lanvino.common.observers.ECallStates.STATE_CONFIRMED }
        val party: LoopbackParty = conversations.single().loopbackParty
        // The dialled number is completed with the account's domain.
        assertEquals("2001@example.com", party.address)

        // Digits sent before the hold are checked only after resume, once all of them have
        // arrived.
        phone.sendDtmf(call.callId, "12#")
        assertTrue(phone.hold(call.callId))
        await("held") { party.isHeld && call.onHold }
        assertTrue(phone.resume(call.callId))
        await("resumed") { !party.isHeld && !call.onHold }
        assertEquals("12#", party.receivedDtmf)

        val stats = phone.getCallStatisticsText(call.callId)
        // Each line is a name, a tab and a value, ending with a newline; the check includes the
        // newline so that a value cannot match as the prefix of a longer one.
        listOf("Remote\t2001@example.com", "Account\tphone", "Direction\tOutgoing", "State\tCONFIRMED",
                "Status\t200 OK", "Audio codec\tPCMU 8000 Hz").forEach { assertTrue(stats, stats.contains("$it\n")) }

        assertTrue(phone.hangup(call.callId))
        await("ended") { phone.callCount == 0 && phone.phoneState == IPhoneCtrlEvents.EPhoneState.eIdle }
        // Hold and resume show up only as data updates, between "connected" and "ended".
        assertEquals(listOf("started", "eInCall", "STATE_EARLY", "connected", "STATE_CONFIRMED", "STATE_ON_HOLD",
                "STATE_CONFIRMED", "ended", "eCallEnded", "eIdle"), told)
        // Statistics are still available for the ended call, now with state DISCONNECTED.
        assertTrue(phone.getCallStatisticsText(call.callId).contains("State\tDISCONNECTED\n"))
    }

    @Test
    fun theSpeakerSwitchedInACallIsWhereTheAudioGoes() {
        assertTrue(phone.call("2002", "phone", "Bob", CallData.ECallType.Generic))
        val call = phone.callListCopy.single()
        await("answered") { call.callState == ECallStates.STATE_CONFIRMED }
        val audio = BriaGraph.application.getSystemService(AudioManager::class.java)
        // What the call screen's speaker button does; this device has no earpiece, so the speaker is its default.
        phone.toggleSpeakerphone()
        assertTrue(phone.isSpeakerphoneOn())
        assertTrue(audio.isSpeakerphoneOn)
        assertTrue(phone.hangup(call.callId))
        await("ended") { phone.callCount == 0 }
    }

    @Test
    fun incomingCallFromABlockedNumberIsRefused() {
        // Blocking is switched on before the number is added as a user entry.
        BriaGraph.settings.set(ESetting.CallBlockingFeature, true)
        BriaGraph.callBlockerHelper.addCallBlockingItem(CallBlockingItem("3003", false))
        val api = SipConversationApi.get(account.sdkSipAccount)
        val blocked = LoopbackParty.callIn(api, "3003@example.com", "Spam")
        // The stand-in ends the call on its thread; the controller logs it on the main thread.
        await("refused") { blocked.conversation?.state == Conversation.STATE_ENDED && phone.lastCall?.isBlocked == true }
        assertFalse(blocked.isAnswered)
        // The refused call is logged with SIP status 603, Decline.
        assertEquals(603, phone.lastCall!!.statusCode)
        // A refused call reaches no observer callback at all.
        assertEquals(emptyList<String>(), told)

        // A caller not on the list rings.
        LoopbackParty.callIn(api, "3004@example.com", "Friend")
        await("ringing") { phone.incomingCall != null }
        phone.incomingVoipCallDeclined(phone.incomingCall!!.callId)
        await("declined") { phone.callCount == 0 }
        // State names from data updates are filtered out, leaving the lifecycle events of one ring
        // and one decline.
        assertEquals(listOf("started", "eIncomingVoipCall", "ui", "ended", "eCallEnded", "eIdle"), told.filter { !it.startsWith("STATE") })
    }

    @Test
    fun incomingCallNotificationAnswersAndDeclines() {
        // The service builds the notifications handler and hands it the notification's actions.
        val service = Robolectric.buildService(BriaVoipService::class.java).create()
        shadowOf(Looper.getMainLooper()).idle()
        val app = BriaGraph.application
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        val api = SipConversationApi.get(account.sdkSipAccount)
        // Returns the calling party and the controller's call data for the same incoming call.
        fun ring(from: String): Pair<LoopbackParty, CallData> {
            val party = LoopbackParty.callIn(api, "$from@example.com", "Caller $from")
            await("ringing") { phone.incomingCall != null }
            return party to phone.incomingCall!!
        }
        // Notifications are looked up by an id derived from the call id, so each call has its own.
        fun notification(call: CallData): Notification? =
                shown.getNotification(NotificationHelper.generateIncomingCallNotificationId(call.callId))
        // Finds the action by its localised title and checks that its intent targets the service.
        // It then delivers that intent as a start command and waits for the notification to go.
        fun press(call: CallData, label: Int) {
            val intent = shadowOf(notification(call)!!.actions.single { it.title == app.getString(label) }.actionIntent).savedIntent
            assertEquals(ModuleClassFinder.instance.serviceClass.name, intent.component?.className)
            service.withIntent(intent).startCommand(0, label)
            await("notification gone") { notification(call) == null }
        }

        val (caller, call) = ring("4001")
        val ringing = notification(call)!!
        // The text is the display name that was passed to callIn.
        assertEquals("Incoming audio call from", ringing.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Caller 4001", ringing.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Decline comes before Answer in the notification's actions.
        assertEquals(listOf("Decline", "Answer"), ringing.actions.map { it.title.toString() })
        press(call, R.string.tAnswer)
        // Both sides must see the answer: the controller's call is confirmed and the party is
        // answered.
        await("answered") { call.callState == ECallStates.STATE_CONFIRMED && caller.isAnswered }
        assertTrue(phone.hangup(call.callId))
        await("hung up") { phone.callCount == 0 }

        val (declined, second) = ring("4002")
        press(second, R.string.tDecline)
        // Declining ends the conversation on the caller's side without it ever being answered.
        await("declined") { phone.callCount == 0 && declined.conversation?.state == Conversation.STATE_ENDED }
        assertFalse(declined.isAnswered)
        service.destroy()
    }
}
