/*
 * Declares the call-control interface: a lifecycle of initialize and destroy, listener
 * registration, queries that return CallInfo snapshots, and actions on calls, audio output,
 * microphone, ringtone, DTMF and video. getCalls is annotated non-null, while each single-call
 * query is annotated nullable, so callers must handle a missing call.
 */
package com.lanvino.common.controller.phone.callsapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;

import java.util.List;

public interface ICallsApi {

    public void initialize();
    public void destroy();

    public void addListener(@NonNull ICallsApiListener listener);
    public void removeListener(@NonNull ICallsApiListener listener);

    public @NonNull List<CallInfo> getCalls();
    public @Nullable CallInfo getActiveCall();
    public @Nullable CallInfo getIncomingCall();
    public @Nullable CallInfo getOutgoingCall();
    public @Nullable CallInfo getMostImportantCall();

    public void call(@NonNull String number, int accountId);
    public void hangup(int callId);
    public void hold();
    public void resume();
    public void swap();
    public void merge();
    public void split();
    public void attendedTransfer();
    public void answer();
    public void transferTo(@NonNull String target);


    // Audio specific operations
    public void toggleSpeaker();
    public void setOutputDevice(EPhoneAudioOutput audioOutput, boolean isUserChoice);
    public void setOutputDevice(EPhoneAudioOutput audioOutput);
    public void setMicMuteState(boolean isOn);
    public void silenceRingtone();
    /**
     * Annotated to take exactly one symbol per call; a sequence of tones needs one call per
     * symbol.
     */
    public void sendDtmf(@NonNull @Size(1) String symbol);

    // Video specific operations
    public void startCapture();
    public void stopCapture();
    public boolean canStartVideo();
    public boolean canStopVideo();
    public boolean isVideoEnabled();
    public void startVideo();
    public void stopVideo();
    public void swapCamera();
    public boolean isConference();
    public boolean isUsingOneAccount();

}
