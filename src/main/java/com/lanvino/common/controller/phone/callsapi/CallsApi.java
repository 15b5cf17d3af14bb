/*
 * Keeps a map of per-call snapshots, keyed by call id, that the phone controller keeps current
 * through onNewCall, onCallUpdated and onCallEnded. Each change becomes listener callbacks,
 * followed by a recheck of which call is active. The synchronized methods share one lock over the
 * map, so listener callbacks from those three methods run while it is held. Queries pick calls
 * from the map by state and hold flag. The call actions look up a call there and pass its id to
 * the PhoneController, or to the VideoController reached through BriaGraph.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.Size;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.video.VideoController;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.CallData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone controller's calls as CallInfo snapshots. The controller feeds it each call change;
 * listeners hear of new calls (with whether it is the first), changed and ended calls (with whether
 * it was the last), of the active call changing and of the audio output and recording. The actions
 * without a call id act on the most important call: the incoming one, else the active one, else
 * the outgoing one, else a held one.
 */
public class CallsApi implements ICallsApi {

    private final PhoneController mPhone;
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback; each loop
     * walks the list as it was when that loop began.
     */
    private final List<ICallsApiListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * SparseArray keeps keys sorted, so every scan below visits calls in ascending id order, and
     * find returns the lowest matching id.
     */
    private final SparseArray<CallInfo> mCalls = new SparseArray<>();
    /**
     * Id last announced through onActiveCallChanged, or -1 when no unheld active call exists.
     */
    private int mActiveCallId = -1;
    /**
     * Set by silenceRingtone and cleared only when onNewCall reports a first call.
     */
    private boolean mRingtoneSilenced;

    public CallsApi(@NonNull PhoneController phone) {
        mPhone = phone;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void destroy() {
        // Only the listeners are dropped; the call map keeps its entries.
        mListeners.clear();
    }

    @Override
    public void addListener(@NonNull ICallsApiListener listener) {
        // Skips a listener that is already present, so each listener gets one callback per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(@NonNull ICallsApiListener listener) {
        mListeners.remove(listener);
    }

    // ------------------------------------------------------------ fed by the phone controller

    public synchronized void onNewCall(@NonNull CallData call, @Nullable VideoData video, boolean first) {
        CallInfo info = new CallInfo(call.getCallId());
        info.update(call);
        if (video != null) {
            info.update(video);
        }
        // put replaces any entry already stored under this id.
        mCalls.put(call.getCallId(), info);
        if (first) {
            mRingtoneSilenced = false;
        }
        // Listeners hear onNewCall before checkActiveCall can report the same call as active.
        for (ICallsApiListener l : mListeners) {
            l.onNewCall(info, first);
        }
        checkActiveCall();
    }

    public synchronized void onCallUpdated(@NonNull CallData call, @Nullable VideoData video) {
        CallInfo info = mCalls.get(call.getCallId());
        if (info == null) {
            return;
        }
        // Uses |= rather than || so the video update still runs when the call update has already
        // reported a change.
        boolean changed = info.update(call);
        if (video != null) {
            changed |= info.update(video);
        }
        if (changed) {
            for (ICallsApiListener l : mListeners) {
                l.onCallUpdated(info);
            }
        }
        // Runs even when no change was reported, keeping mActiveCallId in step with the map.
        checkActiveCall();
    }

    public synchronized void onCallEnded(@NonNull CallData call, boolean last) {
        CallInfo info = mCalls.get(call.getCallId());
        if (info == null) {
            return;
        }
        // Applied before removal so listeners receive the call's final state; ids never added
        // through onNewCall were already ignored above.
        info.update(call);
        mCalls.remove(call.getCallId());
        for (ICallsApiListener l : mListeners) {
            l.onCallEnded(info, last);
        }
        checkActiveCall();
    }

    public void onOutputChanged(@NonNull EPhoneAudioOutput output) {
        for (ICallsApiListener l : mListeners) {
            l.onOutputChanged(output);
        }
    }

    public void onRecordingChanged() {
        for (ICallsApiListener l : mListeners) {
            l.onCallRecordingStatusChanged();
        }
    }

    /**
     * Only a switch to a different non-null active call is announced. Example: call 3 is active
     * and is put on hold, so the id becomes -1 with no callback; resuming it gives 3 again, and
     * listeners hear onActiveCallChanged.
     */
    private void checkActiveCall() {
        CallInfo active = getActiveCall();
        int id = active == null ? -1 : active.getCallId();
        if (id != mActiveCallId) {
            mActiveCallId = id;
            if (active != null) {
                for (ICallsApiListener l : mListeners) {
                    l.onActiveCallChanged(active);
                }
            }
        }
    }

    public boolean isRingtoneSilenced() {
        return mRingtoneSilenced;
    }

    // ------------------------------------------------------------ ICallsApi

    @NonNull
    @Override
    public synchronized List<CallInfo> getCalls() {
        // A fresh list that holds the same CallInfo objects as the map, so later updates to those
        // calls show through it.
        List<CallInfo> list = new ArrayList<>(mCalls.size());
        for (int i = 0; i < mCalls.size(); i++) {
            list.add(mCalls.valueAt(i));
        }
        return list;
    }

    @Nullable
    private synchronized CallInfo find(CallInfo.ECallState state, boolean held) {
        for (int i = 0; i < mCalls.size(); i++) {
            CallInfo info = mCalls.valueAt(i);
            // A call counts as held when either side holds it, and both the state and the hold
            // flag must match.
            if (info.getState() == state && (info.isLocalHold() || info.isRemoteHold()) == held) {
                return info;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public CallInfo getActiveCall() {
        return find(CallInfo.ECallState.ACTIVE, false);
    }

    @Nullable
    @Override
    public CallInfo getIncomingCall() {
        return find(CallInfo.ECallState.INCOMING, false);
    }

    @Nullable
    @Override
    public CallInfo getOutgoingCall() {
        return find(CallInfo.ECallState.OUTGOING, false);
    }

    @Nullable
    @Override
    public CallInfo getMostImportantCall() {
        CallInfo call = getIncomingCall();
        if (call == null) {
            call = getActiveCall();
        }
        if (call == null) {
            call = getOutgoingCall();
        }
        if (call == null) {
            call = find(CallInfo.ECallState.ACTIVE, true);
        }
        return call;
    }

    @Override
    public void call(@NonNull String number, int accountId) {
        Account account = BriaGraph.INSTANCE.getAccounts().getAccount(accountId);
        mPhone.call(number, account, null);
    }

    @Override
    public void hangup(int callId) {
        mPhone.hangup(callId);
    }

    @Override
    public void hold() {
        CallInfo call = getActiveCall();
        if (call != null) {
            mPhone.hold(call.getCallId());
        }
    }

    @Override
    public void resume() {
        // When several calls are held, this picks the held active call with the lowest id.
        CallInfo call = find(CallInfo.ECallState.ACTIVE, true);
        if (call != null) {
            mPhone.resume(call.getCallId());
        }
    }

    @Override
    public void swap() {
        mPhone.swap();
    }

    @Override
    public void merge() {
        mPhone.conference();
    }

    @Override
    public void split() {
        mPhone.splitConference();
    }

    /** Transfers the held call to the active one, which stays. */
    @Override
    public void attendedTransfer() {
        CallInfo active = getActiveCall();
        CallInfo held = find(CallInfo.ECallState.ACTIVE, true);
        // Does nothing unless both an unheld and a held active call exist.
        if (active != null && held != null) {
            mPhone.transferReplace(held.getCallId(), active.getCallId());
        }
    }

    @Override
    public void answer() {
        CallInfo call = getIncomingCall();
        if (call != null) {
            mPhone.incomingVoipCallAccepted(call.getCallId());
        }
    }

    @Override
    public void transferTo(@NonNull String target) {
        CallInfo call = getMostImportantCall();
        if (call != null) {
            mPhone.transfer(call.getCallId(), target, null, false);
        }
    }

    @Override
    public void toggleSpeaker() {
        mPhone.toggleSpeakerphone();
    }

    @Override
    public void setOutputDevice(EPhoneAudioOutput audioOutput, boolean isUserChoice) {
        // The one-argument overload below passes true, so it always takes this branch.
        if (isUserChoice) {
            mPhone.setPhoneAudioOutput(audioOutput);
        } else {
            mPhone.setPhoneAudioOutputVariable(audioOutput);
        }
    }

    @Override
    public void setOutputDevice(EPhoneAudioOutput audioOutput) {
        setOutputDevice(audioOutput, true);
    }

    @Override
    public void setMicMuteState(boolean isOn) {
        mPhone.setMicrophoneMute(isOn);
    }

    @Override
    public void silenceRingtone() {
        // Listeners get onCallUpdated for the incoming call even though its CallInfo is unchanged;
        // the flag itself is read through isRingtoneSilenced.
        mRingtoneSilenced = true;
        CallInfo call = getIncomingCall();
        if (call != null) {
            for (ICallsApiListener l : mListeners) {
                l.onCallUpdated(call);
            }
        }
    }

    @Override
    public void sendDtmf(@NonNull @Size(1) String symbol) {
        CallInfo call = getActiveCall();
        if (call != null) {
            mPhone.sendDtmf(call.getCallId(), symbol);
        }
    }

    private VideoController video() {
        return BriaGraph.INSTANCE.getVideoController();
    }

    private void videoChanged(int callId) {
        // Re-reads the call from the controller and pushes it, with fresh video data, through
        // onCallUpdated, which notifies listeners only if an update reports a change. An id the
        // controller no longer returns is skipped.
        CallData data = mPhone.getCall(callId);
        if (data != null) {
            onCallUpdated(data, video().getVideoData(callId));
        }
    }

    @Override
    public void startCapture() {
        CallInfo call = getActiveCall();
        // The snapshot is refreshed only when setCapture returns true.
        if (call != null && video().setCapture(call.getCallId(), true)) {
            videoChanged(call.getCallId());
        }
    }

    @Override
    public void stopCapture() {
        CallInfo call = getActiveCall();
        if (call != null && video().setCapture(call.getCallId(), false)) {
            videoChanged(call.getCallId());
        }
    }

    @Override
    public boolean canStartVideo() {
        CallInfo call = getActiveCall();
        // Requires an unheld active call without video whose account the video controller allows
        // video for.
        return call != null && !call.isVideo()
                && video().isVideoEnabled(BriaGraph.INSTANCE.getAccounts().getAccount(call.getAccountId()));
    }

    @Override
    public boolean canStopVideo() {
        CallInfo call = getActiveCall();
        return call != null && call.isVideo();
    }

    @Override
    public boolean isVideoEnabled() {
        // Unlike canStartVideo, this uses the most important call, which may be incoming, outgoing
        // or held.
        CallInfo call = getMostImportantCall();
        return call != null && video().isVideoEnabled(BriaGraph.INSTANCE.getAccounts().getAccount(call.getAccountId()));
    }

    @Override
    public void startVideo() {
        if (canStartVideo()) {
            // The result of startVideo is not consulted; the refresh runs whenever the check above
            // passed.
            int callId = getActiveCall().getCallId();
            video().startVideo(callId);
            videoChanged(callId);
        }
    }

    @Override
    public void stopVideo() {
        CallInfo call = getActiveCall();
        if (call != null && video().stopVideo(call.getCallId())) {
            videoChanged(call.getCallId());
        }
    }

    @Override
    public void swapCamera() {
        CallInfo call = getActiveCall();
        if (call != null) {
            video().swapCamera(call.getCallId());
        }
    }

    @Override
    public boolean isConference() {
        return mPhone.isConferenceCall();
    }

    @Override
    public synchronized boolean isUsingOneAccount() {
        // Integer.MIN_VALUE marks that no account has been seen yet, so an empty map returns true.
        // Example: accounts 5, 5, 7 return false on reaching 7; accounts 5, 5 return true.
        int accountId = Integer.MIN_VALUE;
        for (int i = 0; i < mCalls.size(); i++) {
            int id = mCalls.valueAt(i).getAccountId();
            if (accountId != Integer.MIN_VALUE && id != accountId) {
                return false;
            }
            accountId = id;
        }
        return true;
    }
}
