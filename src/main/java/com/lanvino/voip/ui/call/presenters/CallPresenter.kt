/*
 * Backs the call screen. Its getters read the most important call and the audio state fresh from
 * the PhoneController on each access, and its actions act on that call by its callId. While
 * subscribed, it listens to the calls API and turns each call or output change into CALL_UPDATED.
 * When the last call ends it sends NO_CALLS instead.
 */
package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.phone.callsapi.ICallsApi
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

/**
 * The call the call screen shows (the ringing one first, else the active, outgoing or held one)
 * and the controls that act on it through the PhoneController.
 */
class CallPresenter : AbstractPresenter() {

    /**
     * Looked up on each use rather than cached.
     */
    private val phone: PhoneController
        get() = BriaGraph.phoneCtrl

    private val callsApi: ICallsApi
        get() = phone.getCallsApi()

    enum class Events : IPresenterEventTypeEnum {
        /** The shown call, the calls or the audio output changed. */
        CALL_UPDATED,
        /** The last call ended. */
        NO_CALLS
    }

    /**
     * Re-read on every access, so the actions copy it to a local before checking its state and
     * calling the controller.
     */
    val call: CallInfo?
        get() = callsApi.getMostImportantCall()

    val isMuted: Boolean
        get() = phone.isMicrophoneMuted()

    val isSpeakerOn: Boolean
        get() = phone.isSpeakerphoneOn()

    override fun onSubscribe() {
        super.onSubscribe()
        // The listener lives only between subscribe and unsubscribe, so no events reach an
        // unsubscribed screen.
        callsApi.addListener(mCallsListener)
    }

    override fun onUnsubscribe() {
        callsApi.removeListener(mCallsListener)
        super.onUnsubscribe()
    }

    fun answer() {
        // Does nothing unless the shown call is still ringing, so a late tap on an answered call
        // is ignored.
        call?.takeIf { it.state == CallInfo.ECallState.INCOMING }?.let { phone.incomingVoipCallAccepted(it.callId) }
    }

    /**
     * Declines a ringing call, ends any other.
     */
    fun hangUp() {
        // With no call there is nothing to end.
        val call = call ?: return
        if (call.state == CallInfo.ECallState.INCOMING) {
            phone.incomingVoipCallDeclined(call.callId)
        } else {
            phone.hangup(call.callId)
        }
    }

    fun toggleHold() {
        val call = call ?: return
        // Only a hold set from this side counts: a call held only by the remote party is put on
        // hold, not resumed.
        if (call.isLocalHold) phone.resume(call.callId) else phone.hold(call.callId)
    }

    fun toggleMute() {
        phone.setMicrophoneMute(!phone.isMicrophoneMuted())
        // No calls-API callback is shown for mute or speaker, so the presenter fires the redraw
        // itself.
        firePresenterEvent(Events.CALL_UPDATED)
    }

    fun toggleSpeaker() {
        phone.toggleSpeakerphone()
        firePresenterEvent(Events.CALL_UPDATED)
    }

    fun sendDtmf(digit: String) {
        call?.let { phone.sendDtmf(it.callId, digit) }
    }

    private val mCallsListener = object : CallsApiAdapter() {
        override fun onNewCall(call: CallInfo, first: Boolean) = firePresenterEvent(Events.CALL_UPDATED)

        override fun onCallUpdated(call: CallInfo) = firePresenterEvent(Events.CALL_UPDATED)

        override fun onActiveCallChanged(call: CallInfo) = firePresenterEvent(Events.CALL_UPDATED)

        override fun onOutputChanged(phoneAudioOutput: EPhoneAudioOutput) = firePresenterEvent(Events.CALL_UPDATED)

        // last tells the screen to close, and any other ended call only refreshes it, since
        // another call may now be the most important.
        override fun onCallEnded(call: CallInfo, last: Boolean) =
            firePresenterEvent(if (last) Events.NO_CALLS else Events.CALL_UPDATED)
    }
}
