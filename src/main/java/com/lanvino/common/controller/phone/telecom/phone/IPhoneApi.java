/*
 * Call-control operations, most addressed by an integer call id: answer, decline, hold, resume,
 * hangup, DTMF, audio routing, silencing and lookup. Placing a call takes a number and caller id
 * instead, since no call exists yet.
 */
package com.lanvino.common.controller.phone.telecom.phone;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.sdkwrapper.CallData;

public interface IPhoneApi {
    void enableTAPI();

    void disableTAPI();

    void showUi(int callId);

    void call(String number, String callerId);

    void answer(int callId);

    void decline(int callId);

    void hold(int callId);

    void resume(int callId);

    void hangup(int callId);

    void sendDtmf(int callId, String digits);

    void setAudioOutput(int callId, EPhoneAudioOutput audioOutput);

    void silence(int callId);

    CallData getCall(int callId);

    void playCallWaitingTone(boolean playWhenActive);
}
