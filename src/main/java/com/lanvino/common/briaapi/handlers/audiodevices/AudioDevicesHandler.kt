/*
 * Answers four request routes on top of PhoneController and the system AudioManager. Status routes
 * read the current output, mute, speaker and voice-call volume and return them as bodies. Set
 * routes parse the XML body with Simple XML's Persister and apply it. Every response echoes the
 * request's transaction id, with 400 when a set request has no body or names no usable device.
 */
package com.lanvino.common.briaapi.handlers.audiodevices

import android.content.Context
import android.media.AudioManager
import com.lanvino.common.briaapi.EventHandler
import com.lanvino.common.briaapi.core.Header
import com.lanvino.common.briaapi.core.Request
import com.lanvino.common.briaapi.core.Response
import com.lanvino.common.briaapi.core.Route
import com.lanvino.common.briaapi.handlers.HandlerBase
import com.lanvino.common.briaapi.handlers.audiodevices.dtos.AudioDevicesRequest
import com.lanvino.common.briaapi.handlers.audiodevices.dtos.AudioDevicesResponse
import com.lanvino.common.briaapi.handlers.audiodevices.dtos.AudioProperties
import com.lanvino.common.briaapi.handlers.audiodevices.dtos.DeviceType
import com.lanvino.common.briaapi.handlers.audiodevices.dtos.Role
import com.lanvino.common.briaapi.handlers.audiodevices.dtos.SelectedDevice
import com.lanvino.common.briaapi.handlers.audiodevices.dtos.Status
import com.lanvino.common.briaapi.handlers.audiodevices.dtos.StatusAudioProperties
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.phone.PhoneController
import org.simpleframework.xml.core.Persister

/**
 * Serves the audio routes: the output devices the phone can use and the one selected, and the
 * mute, speaker and volume properties.
 */
class AudioDevicesHandler(eventHandler: EventHandler, val phoneCtrl: PhoneController, val context: Context) :
    HandlerBase(eventHandler) {

    /**
     * Volume reads and writes all use the voice-call stream.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    override val routes: List<Route> = listOf(
        Route("/status/audioDevices") { statusAudioDevices(it) },
        Route("/selectAudioDevices") { setAudioDevices(it) },
        Route("/status/audioProperties") { statusAudioProperties(it) },
        Route("/audioProperties") { setAudioProperties(it) }
    )

    private fun statusAudioDevices(request: Request): Response {
        val selected = phoneCtrl.getPhoneAudioOutput()
        // Each available output is listed with its enum ordinal as id; only the selected one
        // carries its role.
        val devices = phoneCtrl.getAvailableOutputDevices().map {
            SelectedDevice(it.name, it.ordinal.toString(), DeviceType.output,
                SelectedDevice.Selected(it == selected, if (it == selected) listOf(it.role()) else null))
        }
        return ok(request, Response.Body(AudioDevicesResponse(devices)))
    }

    private fun setAudioDevices(request: Request): Response {
        val body = request.body ?: return badRequest(request)
        // Only the first output entry of the request counts, matched by role to the first
        // available output with that role; since several outputs map to earpiece, earpiece picks
        // whichever of them is listed first.
        val output = Persister().read(AudioDevicesRequest::class.java, body.xml).devices
            .firstOrNull { it.type == DeviceType.output }
            ?.let { device -> phoneCtrl.getAvailableOutputDevices().firstOrNull { it.role() == device.role } }
            ?: return badRequest(request)
        phoneCtrl.setPhoneAudioOutput(output)
        return ok(request)
    }

    private fun statusAudioProperties(request: Request): Response {
        // Speaker mute means voice-call volume at zero, and the microphone level is 0 when muted
        // and 100 otherwise.
        val properties = StatusAudioProperties(
            status(phoneCtrl.isMicrophoneMuted()),
            status(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == 0),
            status(phoneCtrl.getOutputDevice() == EPhoneAudioOutput.eSpeakerPhone),
            percent(AudioManager.STREAM_VOICE_CALL),
            if (phoneCtrl.isMicrophoneMuted()) 0 else 100
        )
        return ok(request, Response.Body(properties))
    }

    private fun setAudioProperties(request: Request): Response {
        val body = request.body ?: return badRequest(request)
        val properties = Persister().read(AudioProperties::class.java, body.xml)
        // A request without mute or speaker reads them as disabled, so it unmutes and turns the
        // speaker off.
        phoneCtrl.setMicrophoneMute(properties.mute == Status.enabled)
        val speakerOn = properties.speaker == Status.enabled
        // Only switches when the speaker state changes; turning it off goes to eDefault, not to
        // the previous route.
        if (speakerOn != (phoneCtrl.getOutputDevice() == EPhoneAudioOutput.eSpeakerPhone)) {
            phoneCtrl.setPhoneAudioOutput(if (speakerOn) EPhoneAudioOutput.eSpeakerPhone else EPhoneAudioOutput.eDefault)
        }
        properties.speakerVolume()?.let {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
            // Percent to stream index with integer division, e.g. 50 with a maximum of 7 gives 3;
            // values outside 0..100 are clamped and flag 0 shows no volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, it.coerceIn(0, 100) * max / 100, 0)
        }
        return ok(request)
    }

    private fun percent(stream: Int): Int {
        val max = audioManager.getStreamMaxVolume(stream)
        // A zero maximum gives 0 instead of dividing by zero; volume 3 of 7 gives 42.
        return if (max == 0) 0 else audioManager.getStreamVolume(stream) * 100 / max
    }

    private fun status(on: Boolean) = if (on) Status.enabled else Status.disabled

    /**
     * Every output other than these three, eDefault included, reports as earpiece.
     */
    private fun EPhoneAudioOutput.role() = when (this) {
        EPhoneAudioOutput.eSpeakerPhone -> Role.speaker
        EPhoneAudioOutput.eWiredHeadset -> Role.headset
        EPhoneAudioOutput.eBluetooth -> Role.bluetooth
        else -> Role.earpiece
    }

    /**
     * The transaction id is copied so the caller can pair each response with its request.
     */
    private fun ok(request: Request, body: Response.Body? = null) =
        Response(Header(statusCode = Header.StatusCode.OK_200, transactionId = request.header.transactionId), body)

    private fun badRequest(request: Request) =
        Response(Header(statusCode = Header.StatusCode.BAD_REQUEST_400, transactionId = request.header.transactionId))
}
