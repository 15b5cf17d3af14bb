/*
 * Gives each IPhoneCtrlObserver callback declared here an empty body. A subclass can then override
 * only the phone events it reacts to and inherit no-ops for the rest. Because the class is
 * concrete, an instance can also be registered as it is, and it then ignores these notifications.
 */
package com.lanvino.common.controller.phone.adapter;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.phone.CallRecordingStateChanged;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.rendator.sdk.pb.Conversation;

public class PhoneObserverAdapter implements IPhoneCtrlObserver {

    @Override
    public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState arg0, CallData arg1) {}

    @Override
    public void onCallStarted(int callId) {}

    @Override
    public void onCallConnected(int callId) {}

    @Override
    public void onCallEnded(int callId) {}

    @Override
    public void OnCallDataUpdated(CallData arg0) {}

    @Override
    public void onIncomingCallUiNeeded() {}

    @Override
    public void OnAudioOutputChanged() {}

    @Override
    public void onPoorNetworkQuality(boolean noNetwork) {}

    @Override
    public void onFallbackCallToNative(String phoneNumber) {}

    @Override
    public void onMicrophoneMuteChanged() {}

    /**
     * Delivers the call's data, its video data and the conversation statistics together once the
     * call ends; the empty default discards all three.
     */
    @Override
    public void onCallEndedForAnalytics(CallData callData, VideoData videoData, Conversation.ConversationStatistics convStats) {}

    @Override
    public void onCallRecordingStateChanged(@NonNull CallRecordingStateChanged state) {}

    @Override
    public void onForceCallUi() {}

    @Override
    public void onNoAudioFix(CallData callData, INetworkObserver.ENetworkType networkType) {}
}
