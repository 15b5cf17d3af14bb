package com.lanvino.common.controller.phone.callsapi;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;

/**
 * Callbacks for call lifecycle, audio output and recording changes. The call argument is never
 * null.
 */
public interface ICallsApiListener {

    /**
     * first tells whether this is the only call, i.e. there were no calls before it.
     */
    public void onNewCall(@NonNull CallInfo call, boolean first);

    public void onCallUpdated(@NonNull CallInfo call);

    /**
     * last tells whether no calls are left.
     */
    public void onCallEnded(@NonNull CallInfo call, boolean last);

    public void onActiveCallChanged(@NonNull CallInfo call);

    public void onOutputChanged(@NonNull EPhoneAudioOutput phoneAudioOutput);

    public void onCallRecordingStatusChanged();

    public void onCallRecordingStartRequested();
}
