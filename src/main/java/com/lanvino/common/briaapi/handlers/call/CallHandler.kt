/*
 * Exposes phone call control as request routes: each handler checks for a body, parses the XML
 * with a Simple XML `Persister` into a request type, acts on `PhoneController`, `Settings` or
 * `IAccounts`, and returns a `Response` whose status code reports the outcome, echoing the
 * request's transaction id in most cases. `/status/callOptions` and `/status/call` build
 * snapshots: the option states come from settings, and each call in the controller's call list is
 * turned into a `Call` with one `Participant`. A phone observer pushes a `/statusChange` event
 * through the `EventHandler` when calls start, connect or change, and it resets the UI suppression
 * flag that `/call` can set. Routes are registered in the first `init`, and the observer is
 * attached in the second `init`, after its field exists.
 */
package com.lanvino.common.briaapi.handlers.call

import android.content.Context

import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.ApiEvent
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.Event
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.call.dtos.AnswerCallRequest
import com.lanvino.common.briaapi.handlers.call.dtos.Call
import com.lanvino.common.briaapi.handlers.call.dtos.CallOptionsRequest
import com.lanvino.common.briaapi.handlers.call.dtos.CallOptionsResponse
import com.lanvino.common.briaapi.handlers.call.dtos.CallRequest
import com.lanvino.common.briaapi.handlers.call.dtos.DtmfRequest
import com.lanvino.common.briaapi.handlers.call.dtos.EndCallRequest
import com.lanvino.common.briaapi.handlers.call.dtos.HoldCallRequest
import com.lanvino.common.briaapi.handlers.call.dtos.Participant
import com.lanvino.common.briaapi.handlers.call.dtos.ResumeCallRequest
import com.lanvino.common.briaapi.handlers.call.dtos.StartCallRecording
import com.lanvino.common.briaapi.handlers.call.dtos.StateType
import com.lanvino.common.briaapi.handlers.call.dtos.StatusCallResponse
import com.lanvino.common.briaapi.handlers.call.dtos.StopCallRecording
import com.lanvino.common.briaapi.handlers.call.dtos.TransferCallRequest
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.observers.ECallStates
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.RecordingUtils

import org.simpleframework.xml.core.Persister

/**
 * Handler for call routes; `phoneCtrl` performs every call action, and `settings` holds both the
 * call options and the SuppressCallUI flag that `/call` and the observer share.
 */
class CallHandler(eventHandler: EventHandler,
                  val phoneCtrl: PhoneController,
                  val accounts: IAccounts,
                  val settings: Settings,
                  val context: Context) : HandlerBase(eventHandler) {

    /**
     * Filled once in the first `init`; each `Route` pairs a path with the private handler that
     * serves it.
     */
    override val routes = mutableListOf<Route>()
    /**
     * The twelve keypad symbols accepted by `/dtmf`; a tone is sent only when its digit is exactly
     * one of these characters.
     */
    private val dtmfDigits = arrayListOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#')
    init {
        // Each path is bound to exactly one private handler below; paths and handlers must stay in
        // step when either is renamed.
        routes.add(Route("/status/callOptions") { getCallOptions(request = it) })
        routes.add(Route("/callOptions") { setCallOptions(request = it) })
        routes.add(Route("/call") { call(request = it) })
        routes.add(Route("/status/call") { statusCall(request = it) })
        routes.add(Route("/answer") { answer(request = it) })
        routes.add(Route("/hold") { hold(request = it) })
        routes.add(Route("/resume") { resume(request = it) })
        routes.add(Route("/transferCall") { transfer(request = it) })
        routes.add(Route("/end") { end(request = it) })
        routes.add(Route("/dtmf") { dtmf(request = it) })
        routes.add(Route("/startCallRecording") { startCallRecording(request = it) })
        routes.add(Route("/stopCallRecording") { stopCallRecording(request = it) })
    }


    // get /status/callOptions
    private fun getCallOptions(request: Request): Response {
        // A body is required here even though its contents are never read; this rejection carries
        // no transaction id, unlike the other handlers.
        if (request.body == null) return Response(header = Header(statusCode = Header.StatusCode.BAD_REQUEST_400))

        val headerResponse = Header(statusCode = Header.StatusCode.OK_200)
        // The boolean settings are mapped to `StateType`; call waiting is reported inverted, so
        // DisableCallWaiting = true is reported as callWaiting = disabled.
        val bodyResponse = Response.Body(
                CallOptionsResponse(
                        anonymous = getStateType(settings.getBool(ESetting.CallBlockingUnknownEnabled)),
                        lettersToNumbers = getStateType(settings.getBool(ESetting.TurnLettersToNumbers)),
                        autoAnswer = getStateType(settings.getBool(ESetting.AutoAnswerCalls)),
                        callWaiting = getStateType(!settings.getBool(ESetting.DisableCallWaiting)))
        )

        return Response(header = headerResponse, body = bodyResponse)
    }

    // post /callOptions
    private fun setCallOptions(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val requestBody = request.body
        // `Persister.read` throws if the XML cannot be mapped to `CallOptionsRequest`, so a
        // malformed body leaves this method by exception rather than with a status code.
        val xml = Persister().read(CallOptionsRequest::class.java, requestBody.xml)

        // All four settings are written on every request, so a client must send every option, not
        // only the one it wants to change.
        settings.set(ESetting.CallBlockingUnknownEnabled, getBooleanFromStateType(xml.anonymous))
        settings.set(ESetting.TurnLettersToNumbers, getBooleanFromStateType(xml.lettersToNumbers))
        settings.set(ESetting.AutoAnswerCalls, getBooleanFromStateType(xml.autoAnswer))
        // This is the inverse of the read side: callWaiting = enabled stores DisableCallWaiting =
        // false, so a value read and then written back is unchanged.
        settings.set(ESetting.DisableCallWaiting, !getBooleanFromStateType(xml.callWaiting))

        return Response(header = Header(statusCode = Header.StatusCode.OK_200,
                transactionId = request.header.transactionId))
    }

    /**
     * Exhaustive over Boolean; it is the reverse of `getBooleanFromStateType`, and the two must
     * change together.
     */
    private fun getStateType(value: Boolean) = when(value) {
        true -> StateType.enabled
        false -> StateType.disabled
    }

    /**
     * Exhaustive over `StateType`, so adding a constant to that enum will not compile until this
     * mapping handles it.
     */
    private fun getBooleanFromStateType(value: StateType) = when(value) {
        StateType.enabled -> true
        StateType.disabled -> false
    }

    //post /call
    private fun call(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val requestBody = request.body

        val xml = Persister().read(CallRequest::class.java, requestBody.xml)
        // With no `accountId` the primary account is used, and a missing primary account is
        // answered with 503; a given id that matches no account is answered with 400.
        val account = if (xml.accountId == null) {
            accounts.primaryAccount ?: return Response(Header(
                    statusCode = Header.StatusCode.SERVICE_UNAVAILABLE_503,
                    transactionId = request.header.transactionId))
        } else {
            accounts.getAccount(xml.accountId) ?: return Response(Header(
                    statusCode = Header.StatusCode.BAD_REQUEST_400,
                    transactionId = request.header.transactionId))
        }

        // Only ever set to true here; the call-ended observer below clears it, so suppression
        // lasts until a call ends.
        if (xml.suppressMainWindow) {
            settings.set(ESetting.SuppressCallUI, true)
        }

        // A null dial type places no call but still returns 200.
        when (xml.dialType) {
            // audio calls dial the number without its domain part
            CallRequest.DialType.audio -> phoneCtrl.call(xml.number.substringBefore("@"), account, xml.displayName)
            // Video calls pass the number unchanged, domain included.
            CallRequest.DialType.video -> phoneCtrl.callVideo(xml.number, account, xml.displayName)
            null -> {}
        }
        return Response(header = Header(statusCode = Header.StatusCode.OK_200,
                transactionId = request.header.transactionId))
    }

    // get /status/call
    private fun statusCall(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val callList = arrayListOf<Call>()

        // Iterates a copy of the call list, so calls added or ended while this loop runs do not
        // affect it.
        phoneCtrl.callListCopy.forEach { call ->
            val localPath =
                    if (call.isCallRecorded) RecordingUtils.getTempFileAbsolutePath(context, call.callId)
                    else null

            // Plain calls (not hosted collab and with no collab URL) report the bare remote user.
            // Collab calls report the user with its domain. The display name is the call's, else that user.
            val useDirect = !call.isHostedCollab && call.collabUrl.isNullOrEmpty()
            val remoteUserTel = if (useDirect) call.remoteUser else call.remoteUserWithDomain
            val displayName = call.getCallDisplayString(!useDirect)
            // Each call reports exactly one participant, the remote party, with a state derived
            // from the call state.
            val participants = arrayListOf(Participant(remoteUserTel, displayName, getCallStatus(call)))

            // The numeric call id is sent as a string, and the action routes parse it back with
            // `toInt`.
            callList.add(Call(id = call.callId.toString(),
                    holdStatus = getHoldStatus(call),
                    recordingStatus = getRecordingStatus(call),
                    recordingFile = localPath,
                    timeInitiated = call.callStartTimestamp,
                    participants = participants))
        }

        return Response(header = Header(statusCode = Header.StatusCode.OK_200,
                transactionId = request.header.transactionId),
                body = Response.Body(StatusCallResponse(callList)))
    }

    // post /answer
    private fun answer(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val requestBody = request.body
        val xml = Persister().read(AnswerCallRequest::class.java, requestBody.xml)

        val statusCode = when {
            // `toInt` throws `NumberFormatException` when the id is not numeric; an id that is
            // numeric but unknown gets 400.
            phoneCtrl.getCall(xml.callId.callId.toInt()) == null -> Header.StatusCode.BAD_REQUEST_400
            else -> {
                // Any result of accepting is ignored, so a known call always gets 200.
                phoneCtrl.incomingVoipCallAccepted(xml.callId.callId.toInt())
                Header.StatusCode.OK_200
            }
        }
        return Response(header = Header(statusCode = statusCode,
                transactionId = request.header.transactionId))
    }

    // post /hold
    private fun hold(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val requestBody = request.body
        val xml = Persister().read(HoldCallRequest::class.java, requestBody.xml)
        // There are three outcomes: an unknown call gets 400, `hold` returning true gets 200, and
        // `hold` returning false gets 503.
        val statusCode = when {
            phoneCtrl.getCall(xml.callId.callId.toInt()) == null -> Header.StatusCode.BAD_REQUEST_400
            phoneCtrl.hold(xml.callId.callId.toInt()) -> Header.StatusCode.OK_200
            else -> Header.StatusCode.SERVICE_UNAVAILABLE_503
        }
        return Response(header = Header(statusCode = statusCode,
                transactionId = request.header.transactionId))
    }

    // post /resume
    private fun resume(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val requestBody = request.body
        val xml = Persister().read(ResumeCallRequest::class.java, requestBody.xml)
        // Same pattern as `/hold`: 400 for an unknown call, and otherwise 200 or 503 depending on
        // what `resume` returns.
        val statusCode = when {
            phoneCtrl.getCall(xml.callId.callId.toInt()) == null -> Header.StatusCode.BAD_REQUEST_400
            phoneCtrl.resume(xml.callId.callId.toInt()) -> Header.StatusCode.OK_200
            else -> Header.StatusCode.SERVICE_UNAVAILABLE_503
        }
        return Response(header = Header(statusCode = statusCode,
                transactionId = request.header.transactionId))
    }

    // post /transferCall
    private fun transfer(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val requestBody = request.body
        val xml = Persister().read(TransferCallRequest::class.java, requestBody.xml)
        // The call is looked up once and reused, so the transfer runs on the same call's id and
        // account nickname.
        val call = phoneCtrl.getCall(xml.callId.callId.toInt())
        val statusCode = when {
            call == null -> Header.StatusCode.BAD_REQUEST_400
            else -> {
                // The transfer result is not checked, so any known call gets 200.
                phoneCtrl.transfer(call.callId, xml.target, call.accountNickname, false)
                Header.StatusCode.OK_200
            }
        }
        return Response(header = Header(statusCode = statusCode,
                transactionId = request.header.transactionId))
    }

    // post /end
    private fun end(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val requestBody = request.body
        val xml = Persister().read(EndCallRequest::class.java, requestBody.xml)
        // Same pattern as `/hold`: 400 for an unknown call, then `hangup` decides between 200 and
        // 503.
        val statusCode = when {
            phoneCtrl.getCall(xml.callId.callId.toInt()) == null -> Header.StatusCode.BAD_REQUEST_400
            phoneCtrl.hangup(xml.callId.callId.toInt()) -> Header.StatusCode.OK_200
            else -> Header.StatusCode.SERVICE_UNAVAILABLE_503
        }
        return Response(header = Header(statusCode = statusCode,
                transactionId = request.header.transactionId))
    }

    // post /dtmf
    private fun dtmf(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val requestBody = request.body
        val xml = Persister().read(DtmfRequest::class.java, requestBody.xml)
        val digit = xml.tone.digit
        val control = xml.tone.control

        // Tones always go to the active call, not to a call named in the request; with no active
        // call the answer is 400.
        val call = phoneCtrl.activeCall
        val statusCode = when {
            call == null -> Header.StatusCode.BAD_REQUEST_400
            // For example, "5" or "#" is sent, while "12" or "A" fails this check and falls
            // through to 400.
            digit.length == 1 && dtmfDigits.contains(digit[0]) -> {
                when (control) {
                    // A start control sends the tone with sound, and a stop control sends it
                    // without sound.
                    DtmfRequest.Tone.ToneControl.start -> phoneCtrl.sendDtmf(call.callId, digit)
                    DtmfRequest.Tone.ToneControl.stop -> phoneCtrl.sendDtmfWithoutSound(call.callId, digit)
                }
                Header.StatusCode.OK_200
            }
            else -> Header.StatusCode.BAD_REQUEST_400
        }
        return Response(header = Header(statusCode = statusCode,
                transactionId = request.header.transactionId))
    }

    // post /startCallRecording
    private fun startCallRecording(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val requestBody = request.body
        val xml = Persister().read(StartCallRecording::class.java, requestBody.xml)

        var isVceAvailable = false

        // The id is only checked for null and is not passed on, because `turnOnCallRecording`
        // takes no call id.
        if (xml.id != null) {
            // When call recording is not enabled nothing is turned on, and the request ends with
            // 400.
            if (phoneCtrl.callRecordingEnabled()) {
                phoneCtrl.turnOnCallRecording()
                isVceAvailable = true
            }
        }
        val statusCode = when {
            isVceAvailable -> Header.StatusCode.OK_200
            else -> Header.StatusCode.BAD_REQUEST_400
        }
        return Response(header = Header(statusCode = statusCode,
                transactionId = request.header.transactionId))
    }

    // post /stopCallRecording
    private fun stopCallRecording(request: Request): Response {
        if (request.body == null) return Response(Header(
                statusCode = Header.StatusCode.BAD_REQUEST_400,
                transactionId = request.header.transactionId))

        val requestBody = request.body
        val xml = Persister().read(StopCallRecording::class.java, requestBody.xml)

        var isVceAvailable = false

        // This mirrors the start path: with a non-null id and recording enabled, recording is
        // turned off and the answer is 200; in any other case it is 400.
        if (xml.id != null) {
            if (phoneCtrl.callRecordingEnabled()) {
                phoneCtrl.turnOffCallRecording()
                isVceAvailable = true
            }
        }
        val statusCode = when {
            isVceAvailable -> Header.StatusCode.OK_200
            else -> Header.StatusCode.BAD_REQUEST_400
        }
        return Response(header = Header(statusCode = statusCode,
                transactionId = request.header.transactionId))
    }

    /**
     * Order matters: a call that is not on hold reports `offHold` whatever `remoteHold` says. A
     * held call with `remoteHold` true reports `remoteHold`, and otherwise `localHold`.
     */
    private fun getHoldStatus(data: CallData) = when {
        !data.onHold -> Call.HoldStatus.offHold
        data.remoteHold -> Call.HoldStatus.remoteHold
        else -> Call.HoldStatus.localHold
    }

    /**
     * Based only on `isCallRecorded`, the same flag that decides whether `statusCall` reports a
     * recording file.
     */
    private fun getRecordingStatus(data: CallData) = when {
        data.isCallRecorded ->  Call.RecordingStatus.recordingInProgress
        else -> Call.RecordingStatus.notRecording
    }

    /**
     * A null call state is treated as STATE_NULL and reported as failed. Exhaustive over
     * `ECallStates`, so a new state will not compile until it is mapped here.
     */
    private fun getCallStatus(data: CallData) = when (data.callState ?: ECallStates.STATE_NULL) {
        ECallStates.STATE_NULL -> Participant.State.failed
        ECallStates.STATE_CALLING -> Participant.State.connecting
        ECallStates.STATE_INCOMING -> Participant.State.ringing
        ECallStates.STATE_EARLY -> Participant.State.connecting
        ECallStates.STATE_CONNECTING -> Participant.State.connecting
        ECallStates.STATE_CONFIRMED -> Participant.State.connected
        ECallStates.STATE_DISCONNECTED -> Participant.State.ended
        // A held call's participant still reads connected; hold details are carried by
        // `holdStatus` instead.
        ECallStates.STATE_ON_HOLD -> Participant.State.connected
    }

    // held in a field because the controller only keeps a weak reference to it
    private val mPhoneListener = object : PhoneObserverAdapter() {
        // Runs when any call ends, whatever `numberOfCalls` is, so suppression set for one call is
        // cleared when any call ends.
        override fun onCallEnded(numberOfCalls: Int) {
            if (settings.getBool(ESetting.SuppressCallUI)) {
                settings.set(ESetting.SuppressCallUI, false)
            }
        }

        override fun OnCallDataUpdated(callData: CallData?) {
            // The event names only "call" and carries no call data; the current details are
            // available from `/status/call`.
            eventHandler.onNewEvent(ApiEvent(
                    header = Header(Header.Method.POST, "/statusChange"),
                    body = ApiEvent.Body(Event("call"))))
        }

        // Sends the same `/statusChange` event as a data update, so listeners cannot tell a start
        // apart from other changes.
        override fun onCallStarted(numberOfCalls: Int) {
            eventHandler.onNewEvent(ApiEvent(
                    header = Header(Header.Method.POST, "/statusChange"),
                    body = ApiEvent.Body(Event("call"))))
        }

        // The same event again, this time on connect.
        override fun onCallConnected(numberOfCalls: Int) {
            eventHandler.onNewEvent(ApiEvent(
                    header = Header(Header.Method.POST, "/statusChange"),
                    body = ApiEvent.Body(Event("call"))))
        }
    }

    /**
     * Kotlin runs initializers in source order, so this block must stay below `mPhoneListener`;
     * placed earlier, it would find that field not yet initialized.
     */
    init {
        phoneCtrl.observable.attachWeakObserver(mPhoneListener)
    }
}
