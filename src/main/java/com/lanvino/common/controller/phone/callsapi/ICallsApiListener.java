package com.lanvino.common.controller.phone.callsapi;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;

/**
 * Callbacks for call lifecycle, audio output and recording changes. The call argument is never
 * null.
 */
public interface ICallsApiListener {

    /**
     * videoOn reports whether video was on for the call at this event.
     */
    public void onNewCall(@NonNull CallInfo call, boolean videoOn);

    public void onCallUpdated(@NonNull CallInfo call);

    public void onCallEnded(@NonNull CallInfo call, boolean videoOn);

    public void onActiveCallChanged(@NonNull CallInfo call);

    public void onOutputChanged(@NonNull EPhoneAudioOutput phoneAudioOutput);

    public void onCallRecordingStatusChanged();

    public void onCallRecordingStartRequested();
}
