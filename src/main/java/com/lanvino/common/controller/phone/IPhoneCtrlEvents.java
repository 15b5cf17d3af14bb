/*
 * Declares the phone controller's contract. It covers placing calls through several call overloads
 * and accepting, declining or disposing of incoming calls. It also covers acting on live calls by
 * session id (hold, resume, hangup, transfer, DTMF), routing audio among speaker, earpiece, wired
 * headset and Bluetooth, and recording. Audio fixes are tried per network type and account. Calls
 * are addressed by an int session or call id and described by CallData objects.
 */
package com.lanvino.common.controller.phone;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;
import java.util.List;

public interface IPhoneCtrlEvents {
    /**
     * Coarse states returned by getPhoneState and accepted by resetPhoneState.
     */
    public enum EPhoneState {
        eIdle,
        eInCall,
        eIncomingVoipCall,
        eRinging,
        eCallEnded
    }

    /**
     * Between them, the call overloads take the same values DialData stores: contact, nickname,
     * contactDisplayName, offerVideo, forGrab, callType, intercomCallType, isPrefixCall,
     * callingMode, suppressCallUI and the VCCS flag. The shorter forms omit some of them.
     */
    public abstract boolean call(String contact, String nickname, String contactDisplayName, CallData.ECallType callType);

    public abstract boolean call(String contact, String nickname, String contactDisplayName, CallData.ECallType callType, boolean suppressCallUI);

    /**
     * Same argument order as the ten-argument DialData constructor, with isVccsEnabled last.
     * callType and intercomCallType are adjacent values of one type, so swapping them still
     * compiles.
     */
    public abstract boolean call(String contact, String nickname, String contactDisplayName, boolean offerVideo, boolean forGrab, CallData.ECallType callType, CallData.ECallType intercomCallType, boolean isPrefixCall, int callingMode, boolean isVccsEnabled);

    public abstract boolean prefixCall(String contact, String nickname, String contactDisplayName);

    /**
     * Takes seven parameters and, unlike the call overloads, no call type.
     */
    public abstract boolean call7Params(String contact, String nickname, String contactDisplayName, boolean offerVideo, boolean forGrab, boolean isPrefixCall, int callingMode);

    public abstract boolean callVideo(String contact, String nickname, String contactDisplayName);

    public abstract boolean callVideo(String contact, String nickname, boolean suppressCallUI);

    public abstract void callBack(String number);

    /**
     * Incoming VoIP calls are accepted or declined by session id; the two-argument accept also
     * passes an int type.
     */
    public abstract void incomingVoipCallAccepted(int sessionId);

    public abstract void incomingVoipCallAccepted(int sessionId, int type);

    public abstract void dialNative();

    public abstract void dialNative(String cleanNumber, boolean toBeHeld);

    public abstract boolean isPrefixCallingEnabled();

    public abstract void incomingVoipCallDeclined(int sessionId);

    public abstract boolean isMicrophoneMuted();

    /**
     * Takes the disposition as a mode value, whereas dispositionSendToVoicemail and
     * dispositionPushToMobile each name one action.
     */
    public abstract boolean disposeIncomingCall(int sessionId, ECallDispositionMode dispositionMode, boolean fLegacy);

    public abstract void dispositionSendToVoicemail(int sessionId);

    public abstract void dispositionPushToMobile(int sessionId);

    public abstract boolean hold(int sessionId);

    public abstract boolean resume(int sessionId);

    public abstract void splitConference();

    public abstract void conference();

    /**
     * Takes the session ids to check, unlike the no-argument isTurnOffRecordingPossible declared
     * further down.
     */
    public abstract boolean isTurnOffRecordingPossible(int[] sessions);

    public abstract boolean hangup(int sessionId);

    public abstract boolean hangup(int sessionId, boolean flipCalls);

    public abstract boolean hangupAll();

    public abstract boolean hasActiveCall();

    public abstract void idle(int sessionId);

    public abstract void microphoneMuteChanged();

    public abstract boolean pushToCell(@Nullable Account account);

    public abstract boolean isPushedToCell();

    public abstract String pushToVoIP(@Nullable Account account);

    /**
     * Returns a String, as pushToVoIP, meetMeConference and callVoiceMail do. The account may be
     * null here but not for callVoiceMail.
     */
    public abstract String callGrabber(@Nullable Account account, boolean confirmed);

    String meetMeConference(@Nullable Account account);

    public abstract boolean genbandQSfeature(String fsFeatureName);

    public abstract String callVoiceMail(@NonNull Account account);

    public abstract int getCallCount();

    public abstract String getLastCalled();

    public abstract boolean pullCall(String number);

    void transferReplace(int callIdStays, int replacesCallId);

    /**
     * @param callId to get the corresponding {@link CallData}
     * @return may return {@code NULL} if the call represented by {@code callId} does not exist
     * anymore.
     */
    CallData getCall(int callId);

    /**
     * Declared non-null, so an empty list rather than null is expected when no call is held.
     */
    @NonNull
    List<CallData> getHeldCalls();

    CallLogEntity getLastCallLogEntity();

    public abstract void setMicrophoneMute(boolean muted);

    public abstract BriaError getLastError();

    public abstract EPhoneAudioOutput getPhoneAudioOutput();

    /**
     * @return The audio output device last queried by {@link #setPhoneAudioOutput(EPhoneAudioOutput)}.
     */
    public abstract EPhoneAudioOutput getOutputDevice();

    /**
     * The outgoing, incoming and active call getters may return null, so callers must check before
     * use. getCall and getLastCall carry no annotation, and getCall's own comment allows null.
     */
    @Nullable
    public abstract CallData getOutgoingCall();

    @Nullable
    public abstract CallData getIncomingCall();

    @Nullable
    CallData getActiveCall();

    public abstract EPhoneState getPhoneState();

    public abstract boolean isSpeakerphoneOn();

    public abstract boolean toggleSpeakerphone();

    public abstract void transfer(int targetSessionId, String targetUri, String displayName, boolean busyTalk);

    public abstract boolean isIncomingCallInProgress();

    public abstract boolean isNativeCallInProgress();

    public abstract boolean isNativeCallRinging();

    CallData getLastCall();

    public abstract void swap();

    public abstract boolean isSwapInProgress();

    public abstract boolean isAboutToTransfer();

    public abstract void setAboutToTransfer(boolean aboutToTransfer);

    /**
     * Takes the request code, permission names and grant results in the shape Android passes to
     * onRequestPermissionsResult, where permissions[i] pairs with results[i].
     */
    public void microphonePermissionResult(final int code, final @NonNull String[] permissions, final @NonNull int[] results);

    public abstract boolean isAboutToCallPark();

    public abstract void setAboutToCallPark(boolean aboutToCallPark);

    public abstract void onAudioStreamChanged(int newMode);

    @NonNull
    public abstract EPhoneAudioOutput[] getAvailableOutputDevices();

    public abstract int getRequestedCallId();

    public abstract void setRequestedCallId(int requestedCallId);

    public abstract void setPhoneAudioOutput(EPhoneAudioOutput audioOutput);

    public abstract void setPhoneAudioOutputVariable(EPhoneAudioOutput audioOutput);

    public abstract void playDtmf(int keyCode);

    public abstract void sendDtmf(int sessionId, String dtmf);

    public abstract void sendDtmfWithoutSound(int sessionId, String support);

    public abstract String getCallStatisticsText(int sessionId);

    public abstract void resetPhoneState(EPhoneState state);

    public abstract void setBluetoothConnected(boolean btConnected);

    public abstract boolean isBluetoothConnected();

    public abstract void setWiredHeadsetConnected(boolean connected);

    public abstract boolean getWiredHeadsetIsPlugged();

    public abstract boolean isWiredHeadsetOn();

    public abstract String getSavedDialerNumber();

    public abstract void setSavedDialerNumber(String saved);

    public abstract void muteRingtone();

    public int getGenbandSpecificCallCode();

    public abstract boolean isVoIPOutgoingCallAvailable();

    public abstract boolean isIncomingVoIPAvailable(String accountName);

    public abstract boolean isNetworkConnectivityFailure();

    public abstract boolean isTurnOnRecordingPossible();

    public abstract boolean isTurnOffRecordingPossible();

    /**
     * Declared non-null and typed as a concrete ArrayList, unlike getHeldCalls, which returns a
     * List.
     */
    @NonNull
    ArrayList<CallData> getCallListCopy();

    public abstract void connectLocationTracker();

    public abstract void disconnectLocationTracker();

    public abstract boolean isAutoRefreshCallStatistics(int sessionId);

    public abstract void setAutoRefreshCallStatistics(int sessionId, boolean autoRefresh);

    public abstract void rearrangeCallingString(String contact, Account account, boolean mIsPullToRefresh);

    public abstract boolean isAddGpsHeaderEnabled();

    public abstract void turnOnCallRecording();

    public abstract void turnOffCallRecording();

    public abstract void turnOnCallRecording(@NonNull CallRecordingStateChanged event);

    public abstract boolean hasEarpiece();

    /**
     * Tries the next audio fix for the given network type.
     */
    public abstract boolean tryToFixAudio(INetworkObserver.ENetworkType ntkType);

    /**
     * IncomingCall audio fix revert to original state.
     */
    public abstract void revertFixAudio();

    /**
     * IncomingCall audio fix revert to original state for given account
     */
    public abstract void removeAudioFixForAccount(Account account);

    /**
     * Audio fix shouldn't be applied for the given network type and account.
     */
    public abstract void doNotFixAudio(INetworkObserver.ENetworkType ntkType, String accountName);

    /**
     * Not annotated, unlike getCallListCopy, so the declaration does not rule out a null return.
     */
    public ArrayList<CallData> getCallsForAccount(String accountName);

    /**
     * @return true if call back is enabled, false otherwise.
     */
    boolean isCallbackEnabled();

    /**
     * @return true if call pull is enabled, false otherwise.
     */
    boolean isPullCallEnabled();

    public boolean callRecordingEnabled();

    public boolean canAutoRecordCall(CallData call);


    /**
     * @return true if call park is enabled, false otherwise.
     */
    boolean isCallParkEnabled();

    /**
     * @param number - phone number.
     * @return true if call grabber is enabled, false otherwise.
     */
    boolean isCallGrabberEnabled(String number);

    /**
     * @return true if call mode is available, false otherwise.
     */
    boolean isCallModeAvailable();

    public boolean isConferenceCall();

    public boolean isDataConnectionAvailable();

    public ICallsApi getCallsApi();
}
