/*
 * Keeps a snapshot of one call, identified by its call id, built from the SDK's CallData and
 * VideoData. The two update methods copy each value across, skip data that carries another call
 * id, and report whether any tracked value changed, so a caller can decide whether to notify
 * listeners. Equality and hashing use the call id alone, so snapshots of the same call match as
 * set or map keys whatever their other fields hold. Call duration is measured from an uptime-based
 * start time and formatted as mm:ss or hh:mm:ss.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.annotation.SuppressLint;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.EMediaStatus;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.phone.PhoneNumberUtils;

public class CallInfo {

    public static final int TIME_BASE_60 = 60; //seconds in a minute
    /**
     * Used as a count of seconds: getCallTimeStr compares whole seconds against 3600 and divides
     * by it to get hours.
     */
    public static final int HOUR_IN_MILLIS = 3600;
    /**
     * Added before dividing milliseconds by 1000 so seconds round to the nearest value, e.g. 1499
     * ms gives 1 s and 1500 ms gives 2 s.
     */
    public static final int MILLIS_CALC_OFFSET = 500;

    private static final String TAG = "CallInfo";

    /**
     * Coarse call states that getCallState maps from the SDK's finer call states.
     */
    public static enum ECallState { INCOMING, OUTGOING, ACTIVE, ENDED }

    private int         mCallId;
    /**
     * Null before the first update and whenever getCallState meets an SDK state it does not map.
     */
    private ECallState  mState;
    private EMediaStatus mAudioMediaStatus;
    /**
     * -1 when no account matches the call's account nickname.
     */
    private int         mAccountId;
    private String      mRemoteUri;
    private String      mRemoteUser;
    private String      mRemoteDisplayName;
    private String      mRemoteDisplayString;
    /**
     * The remote user alone, or the user joined with the remote domain (port stripped) when
     * CallData has a domain; it is recomputed only when the remote user changes.
     */
    private String      mSearchData;
    private boolean     mLocalHold;
    private boolean     mRemoteHold;
    private boolean     mConference;        //local conference
    private boolean     mServerConference;  //server-side conference
    private boolean     mAudioEncrypted;
    private boolean     mIsTransferPossible;
    private boolean     mVideo;             //true if video is started or initialized in the call
    private boolean     mReceivingVideo;    //true if currently receiving remote video
    private boolean     mSendingVideo;      //true if currently sending own video
    private boolean     mVideoRejected;
    private long        mCallTimeStart;     //base time in millis from uptime (boot timer)
    private int         mStatusCode;
    private String      mStatusText;
    private int         mDirection;
    private boolean     mCanceled;
    private boolean     mSuppressedLog;
    private boolean     mRedirected;
    private boolean     mDispositionVM;
    private boolean     mIsVccsCall;
    private int         mPushCallSipAccountId;
    private boolean     mIsAutoAnswer;
    private boolean     mIncomingVideoCall;

    /**
     * Leaves every other field at its Java default (state null, ids 0, strings null) until an
     * update or a setter fills it.
     */
    public CallInfo(int callId) {
        this.mCallId = callId;
    }

    /**
     * Applies CallData before VideoData; if either carries a different call id, that update is
     * skipped with a warning and its fields keep their defaults.
     */
    public CallInfo(int callId, CallData callData, VideoData videoData) {
        this.mCallId = callId;
        update(callData);
        update(videoData);
    }

    /**
     * Compares each tracked CallData value with the stored one, copies it when it differs and
     * returns true if at least one differed. A CallData for another call id changes nothing and
     * returns false. The account id and the call timer are refreshed on every call without
     * counting as a change, so a change in them alone still returns false.
     */
    public boolean update(CallData callData) {
        if (mCallId != callData.getCallId()) {
            Log.w(TAG, "update - CallData callId is not matching");
            return false;
        }
        boolean isChanged = false;
        // May be null for an unmapped SDK state; null then compares like any other state.
        ECallState state = getCallState(callData);
        if (state != mState) {
            mState = state;
            isChanged = true;
        }
        EMediaStatus audioMediaStatus = callData.getAudioMediaStatus();
        if (audioMediaStatus != mAudioMediaStatus) {
            mAudioMediaStatus = audioMediaStatus;
            isChanged = true;
        }
        // The account is looked up by nickname on every update, so a renamed or removed account
        // shows up here as a new id or -1.
        Account account = BriaGraph.INSTANCE.getAccounts().getAccountByNickname(callData.getAccountNickname());
        mAccountId = account == null ? -1 : account.getId();
        if (!TextUtils.equals(callData.getRemoteUri(), mRemoteUri)) {
            mRemoteUri = callData.getRemoteUri();
            isChanged = true;
        }
        // Compared on the remote user with no dial plan applied; a change of domain alone leaves
        // both mRemoteUser and mSearchData as they were.
        if (!TextUtils.equals(callData.getRemoteUserNoDialPlanApplied(), mRemoteUser)) {
            mRemoteUser = callData.getRemoteUserNoDialPlanApplied();
            mSearchData = mRemoteUser;
            if (!TextUtils.isEmpty(callData.getRemoteDomain())) {
                String domain = ImpsUtils.removePortFromDomain(callData.getRemoteDomain());
                mSearchData = ImpsUtils.getAddressWithDomain(mRemoteUser, domain);
            }
            isChanged = true;
        }
        // The formatted name with its fallbacks from getRemoteDisplayName, so an empty SDK name
        // still yields text.
        String remoteDisplayName = getRemoteDisplayName(callData);
        if (!TextUtils.equals(remoteDisplayName, mRemoteDisplayName)) {
            mRemoteDisplayName = remoteDisplayName;
            isChanged = true;
        }        
        // Reads the ShowUriDomain setting on each update, so toggling the setting shows up as a
        // change on the next update of every call.
        String remoteDisplayString = callData.getCallDisplayString(BriaGraph.INSTANCE.getSettings().getBool(ESetting.ShowUriDomain));
        if (!TextUtils.equals(remoteDisplayString, mRemoteDisplayString)) {
            mRemoteDisplayString = remoteDisplayString;
            isChanged = true;
        }
        if (callData.getOnHold() != mLocalHold) {
            mLocalHold = callData.getOnHold();
            isChanged = true;
        }
        if (callData.getRemoteHold() != mRemoteHold) {
            mRemoteHold = callData.getRemoteHold();
            isChanged = true;
        }
        if (callData.getInConference() != mConference) {
            mConference = callData.getInConference();
            isChanged = true;
        }
        if (callData.getInServerConference() != mServerConference) {
            mServerConference = callData.getInServerConference();
            isChanged = true;
        }
        if (callData.getIsAudioEncrypted() != mAudioEncrypted) {
            mAudioEncrypted = callData.getIsAudioEncrypted();
            isChanged = true;
        }
        if (callData.isTransferPossible() != mIsTransferPossible) {
            mIsTransferPossible = callData.isTransferPossible();
            isChanged = true;
        }
        if (callData.getStatusCode() != mStatusCode) {
            mStatusCode = callData.getStatusCode();
            isChanged = true;
        }
        if (!TextUtils.equals(callData.getStatusText(), mStatusText)) {
            mStatusText = callData.getStatusText();
            isChanged = true;
        }
        if (callData.getDirection() != mDirection) {
            mDirection = callData.getDirection();
            isChanged = true;
        }
        if (callData.getCallCancelled() != mCanceled) {
            mCanceled = callData.getCallCancelled();
            isChanged = true;
        }
        if (callData.isSuppressLog() != mSuppressedLog) {
            mSuppressedLog = callData.isSuppressLog();
            isChanged = true;
        }
        if (callData.getCallRedirected() != mRedirected) {
            mRedirected = callData.getCallRedirected();
            isChanged = true;
        }
        if (callData.isCallDispositionVM() != mDispositionVM) {
            mDispositionVM = callData.isCallDispositionVM();
            isChanged = true;
        }
        if (callData.getPushCallSipAccountId() != mPushCallSipAccountId) {
            mPushCallSipAccountId = callData.getPushCallSipAccountId();
            isChanged = true;
        }
        if (callData.isVccsCall() != mIsVccsCall) {
            mIsVccsCall = callData.isVccsCall();
            isChanged = true;
        }
        if (callData.isAutoAnswered() != mIsAutoAnswer) {
            mIsAutoAnswer = callData.isAutoAnswered();
            isChanged = true;
        }
        if (callData.isIncomingVideoCall() != mIncomingVideoCall) {
            mIncomingVideoCall = callData.isIncomingVideoCall();
            isChanged = true;
        }
        // Overwritten unconditionally; getCallTimeMs subtracts it from SystemClock.uptimeMillis,
        // so it has to be on the same uptime base.
        mCallTimeStart = callData.getCallTimer();
        return isChanged;
    }
    
    /**
     * Maps SDK states to ECallState. Pre-connection states are split by direction, e.g.
     * STATE_EARLY with direction 1 gives INCOMING and with direction 0 gives OUTGOING.
     * STATE_ON_HOLD counts as ACTIVE, so a held call is still reported as active; a held state is
     * visible only through the hold flags.
     */
    private ECallState getCallState(CallData callData) {
        switch(callData.getCallState()) {
        case STATE_CALLING:
            return ECallState.OUTGOING;
        case STATE_INCOMING:
            return ECallState.INCOMING;
        case STATE_CONFIRMED:
            return ECallState.ACTIVE;
        case STATE_DISCONNECTED:
            return ECallState.ENDED;
        case STATE_NULL:
        case STATE_EARLY:
        case STATE_CONNECTING:
            // direction 0 is an outgoing call
            if(callData.getDirection() == 0) {
                return ECallState.OUTGOING;
            } else {
                return ECallState.INCOMING;
            }
        case STATE_ON_HOLD:
            return ECallState.ACTIVE;
        }
        // Reached only for SDK states not listed above; callers see a null state.
        return null;
    }

    /**
     * False also while the state is null.
     */
    public boolean isIncoming() {
        return mState == ECallState.INCOMING;
    }
    
    /**
     * Formats the SDK display name; if that yields nothing, falls back to the formatted remote
     * user, prefixed by the contact method and ": " when one exists. For example, an empty name
     * with contact method "Work" gives "Work: " followed by the formatted remote number.
     */
    private String getRemoteDisplayName(CallData callData) {
        PhoneNumberUtils phoneNumberUtils = BriaGraph.INSTANCE.getPhoneNumberUtils();
        String remoteName = phoneNumberUtils.getFormattedNumber(callData.getRemoteDisplayName(), false);
        
        // Empty is normalized to a single space so the next check also covers a name that formats
        // to just a space.
        if (TextUtils.isEmpty(remoteName)) {
            remoteName = " ";
        }
        if(remoteName.equals(" ")) {
            if(!TextUtils.isEmpty(callData.getContactMethod())) {
                remoteName = callData.getContactMethod() + ": " + phoneNumberUtils.getFormattedNumber(callData.getRemoteUser(), false);
            } else {
                remoteName = phoneNumberUtils.getFormattedNumber(callData.getRemoteUser(), false);
            }
        }        
        return remoteName;
    }

    /**
     * Returns true if any of the four video flags changed; data for another call id is ignored and
     * returns false.
     */
    public boolean update(VideoData videoData) {
        if (mCallId != videoData.getCallId()) {
            Log.w(TAG, "update - VideoData callId is not matching");
            return false;
        }
        // Video counts as present while the state is Started or Inited; any other state, including
        // a stopped one, clears it.
        boolean video = videoData.getState() == VideoData.EVideoState.Started || videoData.getState() == VideoData.EVideoState.Inited;
        boolean isChanged = false;
        if (video != mVideo) {
            mVideo = video;
            isChanged = true;
        }
        if (videoData.getReceivingVideo() != mReceivingVideo) {
            mReceivingVideo = videoData.getReceivingVideo();
            isChanged = true;
        }
        if (videoData.getSendLocalVideo() != mSendingVideo) {
            mSendingVideo = videoData.getSendLocalVideo();
            isChanged = true;
        }
        boolean videoRejected = videoData.getVideoRejected();
        if (videoRejected != mVideoRejected) {
            mVideoRejected = videoRejected;
            isChanged = true;
        }

        return isChanged;
    }

    public int getCallId() {
        return mCallId;
    }
    
    /**
     * Changes the object's identity for equals and hashCode: changing it while the object is a key
     * in a hash set or map breaks lookups, and later updates must then carry the new id.
     */
    public void setCallId(int callId) {
        this.mCallId = callId;
    }

    public ECallState getState() {
        return mState;
    }

    /**
     * The setters bypass change tracking; the next update overwrites any value it tracks with the
     * one in CallData.
     */
    public void setState(ECallState state) {
        this.mState = state;
    }

    public EMediaStatus getAudioMediaStatus() {
        return mAudioMediaStatus;
    }

    public int getAccountId() {
        return mAccountId;
    }

    public void setAccountId(int accountId) {
        this.mAccountId = accountId;
    }
    
    public String getRemoteUri() {
        return mRemoteUri;
    }
    
    public void setRemoteUri(String remoteUri) {
        this.mRemoteUri = remoteUri;
    }
    
    public String getRemoteUser() {
        return mRemoteUser;
    }

    public String getSearchData() {
        return mSearchData;
    }

    public String getRemoteDisplayName() {
        return mRemoteDisplayName;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        this.mRemoteDisplayName = remoteDisplayName;
    }

    public String getRemoteDisplayString() {
        return mRemoteDisplayString;
    }

    public void setRemoteDisplayString(String remoteDisplayString) {
        this.mRemoteDisplayString = remoteDisplayString;
    }

    public boolean isLocalHold() {
        return mLocalHold;
    }
    
    public void setLocalHold(boolean localHold) {
        this.mLocalHold = localHold;
    }

    public boolean isRemoteHold() {
        return mRemoteHold;
    }
    
    public void setRemoteHold(boolean remoteHold) {
        this.mRemoteHold = remoteHold;
    }
    
    public boolean isConference() {
        return mConference;
    }
    
    public void setConference(boolean conference) {
        this.mConference = conference;
    }

    public boolean isServerConference() {
        return mServerConference;
    }

    public void setServerConference(boolean serverConference) {
        this.mServerConference = serverConference;
    }

    public boolean isAudioEncrypted() {
        return mAudioEncrypted;
    }

    public void setAudioEncrypted(boolean audioEncrypted) {
        this.mAudioEncrypted = audioEncrypted;
    }
    
    public boolean isTransferPossible() {
        return mIsTransferPossible;
    }

    public void setTransferPossible(boolean transferPossible) {
        this.mIsTransferPossible = transferPossible;
    }

    public boolean isVideo() {
        return mVideo;
    }

    public void setVideo(boolean video) {
        this.mVideo = video;
    }

    public boolean isReceivingVideo() {
        return mReceivingVideo;
    }

    public void setReceivingVideo(boolean receivingVideo) {
        this.mReceivingVideo = receivingVideo;
    }

    public boolean isSendingVideo() {
        return mSendingVideo;
    }

    public boolean isVideoRejected() {
        return mVideoRejected;
    }

    public void setVideoRejected(boolean videoRejected) {
        this.mVideoRejected = videoRejected;
    }

    public void setSendingVideo(boolean sendingVideo) {
        this.mSendingVideo = sendingVideo;
    }

    public long getCallTimeStart() {
        return mCallTimeStart;
    }

    public void setCallTimeStart(long timeStart) {
        this.mCallTimeStart = timeStart;
    }

    /**
     * Elapsed time since mCallTimeStart. SystemClock.uptimeMillis stops during deep sleep, so that
     * time is not counted; if the start was never set (0), the result is the whole uptime.
     */
    public long getCallTimeMs() {
        return SystemClock.uptimeMillis() - mCallTimeStart;
    }
    
    /**
     * E.g. 61499 ms gives (61499 + 500) / 1000 = 61 s.
     */
    public long getCallTimeSec() {
        return (getCallTimeMs() + MILLIS_CALC_OFFSET) / 1000;
    }    
    
    /**
     * Each field is zero-padded to two digits; an hour count of 100 or more prints in full.
     */
    public String getCallTimeStr() {
        StringBuilder sb = new StringBuilder();
        long timeSec = getCallTimeSec();
        // Under one hour the result is mm:ss, e.g. 754 s gives 754 / 60 = 12 and 754 % 60 = 34, so
        // "12:34".
        if (timeSec < HOUR_IN_MILLIS) {
            long value = timeSec / TIME_BASE_60;
            sb.append(value < 10 ? "0"+value : value); sb.append(":");
            value = timeSec % TIME_BASE_60;
            sb.append(value < 10 ? "0"+value : value);
        } else {
            // From one hour on the result is hh:mm:ss, e.g. 3725 s gives 3725 / 3600 = 1, 3725 /
            // 60 % 60 = 2 and 3725 % 60 = 5, so "01:02:05".
            long value = timeSec / HOUR_IN_MILLIS;
            sb.append(value < 10 ? "0"+value : value); sb.append(":");
            value = timeSec / TIME_BASE_60 % TIME_BASE_60;
            sb.append(value < 10 ? "0"+value : value); sb.append(":");
            value = timeSec % TIME_BASE_60;
            sb.append(value < 10 ? "0"+value : value);
        }
        return sb.toString();
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusText() {
        return mStatusText;
    }

    public int getDirection() {
        return mDirection;
    }

    public boolean isSuppressedLog() {
        return mSuppressedLog;
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    public boolean isRedirected() {
        return mRedirected;
    }

    public boolean isDispositionVM() {
        return mDispositionVM;
    }

    public int getPushCallSipAccountId() {
        return mPushCallSipAccountId;
    }

    public boolean isVccsCall() {
        return mIsVccsCall;
    }

    public boolean isAutoAnswer() {
        return mIsAutoAnswer;
    }

    public boolean isIncomingVideoCall() {
        return mIncomingVideoCall;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Summarizes only the id, the state and the hold, conference and video flags.
        return String.format("Call @%d [%s] | local hold %s, remote hold %s, conference %s, video %s", mCallId, mState, onOff(mLocalHold), onOff(mRemoteHold), onOff(mConference), onOff(mVideo));
    }

    /**
     * Two snapshots of the same call id are equal even when their states or flags differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CallInfo)) return false;
        CallInfo callInfo = (CallInfo) o;
        return mCallId == callInfo.mCallId;
    }

    /**
     * Consistent with equals: both depend only on the call id.
     */
    @Override
    public int hashCode() {
        return mCallId;
    }

    private String onOff(boolean value) {
        return value ? "ON" : "OFF";
    }

}
