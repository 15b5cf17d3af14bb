/*
 * Represents one call to the Android telecom system as a Connection. The call id is fixed when the
 * connection is built and is attached to every callback passed on to IBriaConnectionListener.
 * Callbacks for showing incoming UI, audio state, answer, reject, disconnect, DTMF, silence, state
 * changes and hold are forwarded. Abort, deflect, RTT, separate, post-dial, external pull, call
 * events, handover and extras changes are only logged.
 */
package com.lanvino.common.controller.phone.telecom.system;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.lanvino.common.controller.phone.telecom.TelecomLog;

import java.lang.ref.WeakReference;

/**
 * Connection and ConnectionService exist from API 23 (M), so the class is limited to those
 * versions.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class BriaConnection extends Connection {

    private static final String TAG = "BriaConnection";

    /**
     * A weak reference, so this connection does not by itself keep the listener from being
     * collected.
     */
    private WeakReference<IBriaConnectionListener> mListener;
    /**
     * Never reassigned after construction. It lets one listener tell apart callbacks from several
     * connections.
     */
    private int mCallId;

    public BriaConnection(int callId, IBriaConnectionListener listener) {
        TelecomLog.dv(TAG, "Ctor - call id: " + callId);
        mCallId = callId;
        mListener = new WeakReference<>(listener);
    }

    public int getCallId() {
        return mCallId;
    }

    @Override
    public void onShowIncomingCallUi() {
        TelecomLog.dv(TAG, "onShowIncomingCallUi, call id: " + mCallId);
        // Telecom calls this when the app should present its own incoming-call screen. The
        // listener receives only the call id.
        mListener.get().onShowIncomingCallUi(mCallId);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {
        TelecomLog.dv(TAG, "onCallAudioStateChanged - call id: " + mCallId + ", state: " + state.toString());
        mListener.get().onCallAudioStateChanged(mCallId, state);
    }

    @Override
    public void onAbort() {
        // Logged only. No listener method exists for abort, so the listener is not told.
        TelecomLog.dv(TAG, "onAbort - call id: " + mCallId);
    }

    @Override
    public void onAnswer(int videoState) {
        TelecomLog.dv(TAG, "onAnswer - call id: " + mCallId + ", video state: " + videoState);
        // The videoState value from telecom is passed through unchanged.
        mListener.get().onAnswer(mCallId, videoState);
    }

    @Override
    public void onDeflect(Uri address) {
        TelecomLog.dv(TAG, "onDeflect - call id: " + mCallId + ", address: " + address);
    }

    @Override
    public void onReject() {
        TelecomLog.dv(TAG, "onReject - call id: " + mCallId);
        // Both reject overloads end in the same listener call, so a reject with a reply message
        // looks the same to the listener as a plain reject.
        mListener.get().onReject(mCallId);
    }

    @Override
    public void onReject(String replyMessage) {
        TelecomLog.dv(TAG, "onReject - call id: " + mCallId + ", reply message: " + replyMessage);
        // The reply message appears only in the log and is not forwarded.
        mListener.get().onReject(mCallId);
    }

    @Override
    public void onDisconnect() {
        TelecomLog.dv(TAG, "onDisconnect - call id: " + mCallId);
        mListener.get().onDisconnect(mCallId);
    }

    @Override
    public void onPlayDtmfTone(char tone) {
        TelecomLog.dv(TAG, "onPlayDtmfTone - call id: " + mCallId + ", tone: " + tone);
        // onStopDtmfTone carries no tone argument, so the listener gets only the call id when the
        // tone stops.
        mListener.get().onPlayDtmfTone(mCallId, tone);
    }

    @Override
    public void onStopDtmfTone() {
        TelecomLog.dv(TAG, "onStopDtmfTone - call id: " + mCallId);
        mListener.get().onStopDtmfTone(mCallId);
    }

    @Override
    public void onSilence() {
        TelecomLog.dv(TAG, "onSilence - call id: " + mCallId);
        mListener.get().onSilence(mCallId);
    }

    @Override
    public void onStartRtt(@NonNull RttTextStream rttTextStream) {
        // RTT start, stop and upgrade responses are only logged. The stream is not passed on.
        TelecomLog.dv(TAG, "onStartRtt - call id: " + mCallId);
    }

    @Override
    public void onStopRtt() {
        TelecomLog.dv(TAG, "onStopRtt - call id: " + mCallId);
    }

    @Override
    public void handleRttUpgradeResponse(@Nullable RttTextStream rttTextStream) {
        TelecomLog.dv(TAG, "handleRttUpgradeResponse - call id: " + mCallId);
    }

    @Override
    public void onStateChanged(int state) {
        // stateToString is used only for the log text. The listener receives the raw Connection
        // state constant.
        TelecomLog.dv(TAG, "onStateChanged - call id: " + mCallId + ", state: " + Connection.stateToString(state));
        mListener.get().onStateChanged(mCallId, state);
    }

    @Override
    public void onHold() {
        TelecomLog.dv(TAG, "onHold - call id: " + mCallId);
        mListener.get().onHold(mCallId);
    }

    @Override
    public void onUnhold() {
        TelecomLog.dv(TAG, "onUnhold - call id: " + mCallId);
        mListener.get().onUnhold(mCallId);
    }

    @Override
    public void onSeparate() {
        // This and the overrides below, up to onExtrasChanged, only log with the call id and take
        // no other action.
        TelecomLog.dv(TAG, "onSeparate - call id: " + mCallId);
    }

    @Override
    public void onPostDialContinue(boolean proceed) {
        TelecomLog.dv(TAG, "onPostDialContinue - call id: " + mCallId);
    }

    @Override
    public void onPullExternalCall() {
        TelecomLog.dv(TAG, "onPullExternalCall - call id: " + mCallId);
    }

    @Override
    public void onCallEvent(String event, Bundle extras) {
        TelecomLog.dv(TAG, "onCallEvent - call id: " + mCallId + ", event: " + event);
    }

    @Override
    public void onHandoverComplete() {
        TelecomLog.dv(TAG, "onHandoverComplete - call id: " + mCallId);
    }

    @Override
    public void onExtrasChanged(Bundle extras) {
        TelecomLog.dv(TAG, "onExtrasChanged - call id: " + mCallId);
    }
}
