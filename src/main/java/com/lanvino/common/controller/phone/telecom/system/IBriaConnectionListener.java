/*
 * Receives the callbacks forwarded by BriaConnection, each tagged with that connection's integer
 * call id. The state parameter is a raw Connection state constant. Both telecom reject variants
 * arrive as onReject.
 */
package com.lanvino.common.controller.phone.telecom.system;

import android.telecom.CallAudioState;

public interface IBriaConnectionListener {
    void onShowIncomingCallUi(int callId);

    void onCallAudioStateChanged(int callId, CallAudioState state);

    void onAnswer(int callId, int videoState);

    void onReject(int callId);

    void onDisconnect(int callId);

    void onPlayDtmfTone(int callId, char c);

    void onStopDtmfTone(int callId);

    void onSilence(int callId);

    void onStateChanged(int callId, int state);

    void onHold(int callId);

    void onUnhold(int callId);
}
