/*
 * Gives each ICallsApiListener callback an empty body, so a listener can extend this class and
 * override only the call events it handles instead of implementing all of them.
 */
package com.lanvino.common.controller.phone.callsapi;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;

public class CallsApiAdapter implements ICallsApiListener {

    @Override
    public void onNewCall(@NonNull CallInfo call, boolean first) {}

    @Override
    public void onCallUpdated(@NonNull CallInfo call) {}

    @Override
    public void onCallEnded(@NonNull CallInfo call, boolean last) {}

    @Override
    public void onActiveCallChanged(@NonNull CallInfo call) {}

    @Override
    public void onOutputChanged(@NonNull EPhoneAudioOutput phoneAudioOutput) {}

    @Override
    public void onCallRecordingStatusChanged() {}

    @Override
    public void onCallRecordingStartRequested() {}
}
