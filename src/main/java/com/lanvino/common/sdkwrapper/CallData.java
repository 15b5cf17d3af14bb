/*
 * Holds everything known about one call in plain fields behind accessors, with no synchronisation
 * of its own. Only a few setters do more than store: setRemoteUri splits a SIP address into user
 * and domain, setInConference remembers whether the call was held when it joined,
 * setVideoMediaStatus remembers that video was ever active, and the text setters turn null into an
 * empty string. The display getters fall back from the app's name to the signalled name and then
 * to the remote user. AnalyticsData travels inside each call so it can be read after the call
 * ends.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ECallStates;
import com.lanvino.common.observers.EMediaStatus;
import com.lanvino.common.util.SipAddressUtils;

/**
 * One call as the SDK wrapper sees it. CallManager fills it from the SDK's conversation events;
 * the phone controller adds what the app decided (blocking, call UI, recording). Directions: 0
 * outgoing, 1 incoming. Timestamps are wall clock milliseconds, 0 while not reached; the call timer
 * is an uptime base, as CallInfo expects.
 */
public class CallData {

    /**
     * Generic is the only kind here and the default for every call.
     */
    public enum ECallType {
        Generic
    }

    /** What the analytics report reads about a call once it has ended. */
    public static class AnalyticsData {
        /**
         * Strings start as "" so the getters return a non-null value until something sets them;
         * setAudioCodec keeps that by turning null into "".
         */
        private String mAudioCodec = "";
        private String mVideoCodec = "";
        private boolean mInConference;
        private boolean mOneWayAudio;
        private boolean mNetworkAddressChanged;
        private String mVQmonReport = "";

        public String getAudioCodec() {
            return mAudioCodec;
        }

        public void setAudioCodec(String audioCodec) {
            mAudioCodec = audioCodec == null ? "" : audioCodec;
        }

        public String getVideoCodec() {
            return mVideoCodec;
        }

        public boolean wasInConference() {
            return mInConference;
        }

        /**
         * There is no way to clear this flag: once a call was in a conference, its analytics say
         * so.
         */
        public void setInConference() {
            mInConference = true;
        }

        public boolean isOneWayAudio() {
            return mOneWayAudio;
        }

        public void setOneWayAudio(boolean oneWayAudio) {
            mOneWayAudio = oneWayAudio;
        }

        public boolean isNetworkAddressChanged() {
            return mNetworkAddressChanged;
        }

        public String getVQmonReport() {
            return mVQmonReport;
        }
    }

    private final int mCallId;
    private final int mDirection;
    private final String mAccountNickname;
    /**
     * Created with the call and kept for its whole life, so the same object can be filled while
     * the call runs and read after it ends.
     */
    private final AnalyticsData mAnalyticsData = new AnalyticsData();
    private ECallType mCallType = ECallType.Generic;
    private ECallStates mCallState = ECallStates.STATE_NULL;
    /**
     * Null until a media state is reported; CallManager sets audio back to null when the call
     * ends.
     */
    private EMediaStatus mAudioMediaStatus;
    private EMediaStatus mVideoMediaStatus;
    /**
     * The remote fields default to "" rather than null; the constructor then replaces mRemoteUri
     * through setRemoteUri.
     */
    private String mRemoteUri = "";
    private String mRemoteUser = "";
    /**
     * The remote user as parsed from the first URI; later setRemoteUri calls do not change it, and
     * isVoiceMail compares against this value.
     */
    private String mRemoteUserNoDialPlanApplied = "";
    private String mRemoteDomain = "";
    private String mRemoteDisplayName = "";
    private String mRemoteSipDisplayName = "";
    private String mContactMethod = "";
    /**
     * Unlike the fields above, these two default to null, and their setters store null as given.
     */
    private String mForwardTo;
    private String mCollabUrl;
    private boolean mOnHold;
    private boolean mRemoteHold;
    private boolean mPreConfHold;
    private boolean mInConference;
    private boolean mInServerConference;
    private boolean mAudioEncrypted;
    private boolean mTransferPossible;
    private int mTransferStatus;
    private int mStatusCode;
    private String mStatusText = "";
    private boolean mCallCancelled;
    private boolean mCallRedirected;
    private boolean mSuppressLog;
    private boolean mSuppressCallUI;
    private boolean mSuppressMissedCall;
    /**
     * Defaults to true: a call shows its UI unless something turns it off.
     */
    private boolean mShowUi = true;
    private boolean mCallDispositionVM;
    private boolean mVccsCall;
    private boolean mHostedCollab;
    private boolean mAutoAnswered;
    private boolean mIncomingVideoCall;
    private boolean mWasVideoActive;
    private boolean mBlocked;
    private boolean mCallRecorded;
    private int mPushCallSipAccountId = -1;
    /**
     * An uptime base, not wall clock time; CallManager moves it to the moment of answering.
     */
    private long mCallTimer;
    private long mCallStartTimestamp;
    private long mCallAnswerTimestamp;
    private long mCallDisconnectTimestamp;

    public CallData(int callId, int direction, @NonNull String accountNickname, @NonNull String remoteUri, long callStartTimestamp, long callTimer) {
        mCallId = callId;
        mDirection = direction;
        mAccountNickname = accountNickname;
        mCallStartTimestamp = callStartTimestamp;
        mCallTimer = callTimer;
        // The order matters: setRemoteUri fills mRemoteUser first and the next line copies it, so
        // both start out equal.
        setRemoteUri(remoteUri);
        mRemoteUserNoDialPlanApplied = mRemoteUser;
    }

    public int getCallId() {
        return mCallId;
    }

    public int getDirection() {
        return mDirection;
    }

    public String getAccountNickname() {
        return mAccountNickname;
    }

    public AnalyticsData getAnalyticsData() {
        return mAnalyticsData;
    }

    public ECallType getCallType() {
        return mCallType;
    }

    public void setCallType(ECallType callType) {
        mCallType = callType;
    }

    public ECallStates getCallState() {
        return mCallState;
    }

    public void setCallState(ECallStates callState) {
        mCallState = callState;
    }

    public EMediaStatus getAudioMediaStatus() {
        return mAudioMediaStatus;
    }

    public void setAudioMediaStatus(EMediaStatus status) {
        mAudioMediaStatus = status;
    }

    public EMediaStatus getVideoMediaStatus() {
        return mVideoMediaStatus;
    }

    public void setVideoMediaStatus(EMediaStatus status) {
        mVideoMediaStatus = status;
        if (status == EMediaStatus.ACTIVE) {
            // Sticky: later statuses, including null, do not clear it, so a call that once had
            // video still reports it after video stops.
            mWasVideoActive = true;
        }
    }

    public boolean getWasVideoActive() {
        return mWasVideoActive;
    }

    /** "sip:user@domain" or "Name <sip:user@domain>" sets the remote user and domain too. */
    public void setRemoteUri(@NonNull String remoteUri) {
        mRemoteUri = remoteUri;
        String address = remoteUri;
        // An angle-bracketed part wins over the display name in front of it; without a closing
        // '>', everything after '<' is taken.
        int lt = address.indexOf('<');
        if (lt >= 0) {
            int gt = address.indexOf('>', lt);
            address = address.substring(lt + 1, gt > lt ? gt : address.length());
        }
        int colon = address.indexOf(':');
        if (colon >= 0 && (address.indexOf('@') < 0 || colon < address.indexOf('@'))) {
            address = address.substring(colon + 1);
        }
        int at = address.indexOf('@');
        // Without an '@' the whole rest is the user and the domain is empty, e.g. "sip:1234" gives
        // user "1234".
        mRemoteUser = at >= 0 ? address.substring(0, at) : address;
        mRemoteDomain = at >= 0 ? address.substring(at + 1) : "";
    }

    public String getRemoteUri() {
        return mRemoteUri;
    }

    public String getRemoteUser() {
        return mRemoteUser;
    }

    public String getRemoteUserNoDialPlanApplied() {
        return mRemoteUserNoDialPlanApplied;
    }

    public void setRemoteUserNoDialPlanApplied(String user) {
        mRemoteUserNoDialPlanApplied = user;
    }

    public String getRemoteDomain() {
        return mRemoteDomain;
    }

    public String getRemoteUserWithDomain() {
        // Without a domain, the bare user is returned instead of a joined address.
        return TextUtils.isEmpty(mRemoteDomain) ? mRemoteUser : SipAddressUtils.getAddress(mRemoteUser, mRemoteDomain);
    }

    /** The name to show: the one set by the app (a contact's), else the one the call carried. */
    public String getRemoteDisplayName() {
        return TextUtils.isEmpty(mRemoteDisplayName) ? mRemoteSipDisplayName : mRemoteDisplayName;
    }

    public void setRemoteDisplayName(String name) {
        mRemoteDisplayName = name == null ? "" : name;
    }

    /** The display name the SIP signalling carried. */
    public String getRemoteSipDisplayName() {
        return mRemoteSipDisplayName;
    }

    public void setRemoteSipDisplayName(String name) {
        mRemoteSipDisplayName = name == null ? "" : name;
    }

    /**
     * Falls back in order: the app's name, then the signalled name, then the user with or without
     * the domain as asked.
     */
    public String getCallDisplayString(boolean showDomain) {
        String name = getRemoteDisplayName();
        if (!TextUtils.isEmpty(name)) {
            return name;
        }
        return showDomain ? getRemoteUserWithDomain() : mRemoteUser;
    }

    public String getContactMethod() {
        return mContactMethod;
    }

    public void setContactMethod(String contactMethod) {
        mContactMethod = contactMethod == null ? "" : contactMethod;
    }

    public String getForwardTo() {
        return mForwardTo;
    }

    public void setForwardTo(String forwardTo) {
        mForwardTo = forwardTo;
    }

    public String getCollabUrl() {
        return mCollabUrl;
    }

    public void setCollabUrl(String collabUrl) {
        mCollabUrl = collabUrl;
    }

    public boolean getOnHold() {
        return mOnHold;
    }

    public void setOnHold(boolean onHold) {
        mOnHold = onHold;
    }

    public boolean getRemoteHold() {
        return mRemoteHold;
    }

    public void setRemoteHold(boolean remoteHold) {
        mRemoteHold = remoteHold;
    }

    public boolean getPreConfHold() {
        return mPreConfHold;
    }

    public boolean getInConference() {
        return mInConference;
    }

    /** Joining a local conference resumes a held call; preConfHold remembers it was held before. */
    public void setInConference(boolean inConference) {
        // Only the step from outside a conference to inside one captures the hold flag; repeated
        // true calls keep the first value, and leaving does not clear it. Example: held, then
        // setInConference(true) makes preConfHold true; a later setInConference(true) after
        // resuming still leaves it true.
        if (inConference && !mInConference) {
            mPreConfHold = mOnHold;
        }
        mInConference = inConference;
    }

    public boolean getInServerConference() {
        return mInServerConference;
    }

    public void setInServerConference(boolean inServerConference) {
        mInServerConference = inServerConference;
    }

    public boolean getIsAudioEncrypted() {
        return mAudioEncrypted;
    }

    public boolean isTransferPossible() {
        return mTransferPossible;
    }

    public void setTransferPossible(boolean transferPossible) {
        mTransferPossible = transferPossible;
    }

    /** 0 while the call was never transferred. */
    public int getTransferStatus() {
        return mTransferStatus;
    }

    public void setTransferStatus(int transferStatus) {
        mTransferStatus = transferStatus;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusText() {
        return mStatusText;
    }

    public void setStatus(int code, String text) {
        mStatusCode = code;
        // A null text is stored as "", so the status text is never null after this call.
        mStatusText = text == null ? "" : text;
    }

    public boolean getCallCancelled() {
        return mCallCancelled;
    }

    public void setCallCancelled(boolean cancelled) {
        mCallCancelled = cancelled;
    }

    public boolean getCallRedirected() {
        return mCallRedirected;
    }

    public void setCallRedirected(boolean redirected) {
        mCallRedirected = redirected;
    }

    public boolean isSuppressLog() {
        return mSuppressLog;
    }

    public void setSuppressLog(boolean suppressLog) {
        mSuppressLog = suppressLog;
    }

    public boolean isSuppressCallUI() {
        return mSuppressCallUI;
    }

    public void setSuppressCallUI(boolean suppressCallUI) {
        mSuppressCallUI = suppressCallUI;
    }

    public boolean isSuppressMissedCall() {
        return mSuppressMissedCall;
    }

    public void setSuppressMissedCall(boolean suppressMissedCall) {
        mSuppressMissedCall = suppressMissedCall;
    }

    /** False once the call UI was declined for this call, e.g. a call the system shows instead. */
    public boolean getShowUi() {
        return mShowUi;
    }

    public void setShowUi(boolean showUi) {
        mShowUi = showUi;
    }

    public boolean isCallDispositionVM() {
        return mCallDispositionVM;
    }

    public void setCallDispositionVM(boolean dispositionVM) {
        mCallDispositionVM = dispositionVM;
    }

    public boolean isVccsCall() {
        return mVccsCall;
    }

    public void setVccsCall(boolean vccsCall) {
        mVccsCall = vccsCall;
    }

    public boolean isHostedCollab() {
        return mHostedCollab;
    }

    public void setHostedCollab(boolean hostedCollab) {
        mHostedCollab = hostedCollab;
    }

    public boolean isAutoAnswered() {
        return mAutoAnswered;
    }

    public void setAutoAnswered(boolean autoAnswered) {
        mAutoAnswered = autoAnswered;
    }

    public boolean isIncomingVideoCall() {
        return mIncomingVideoCall;
    }

    public void setIncomingVideoCall(boolean incomingVideoCall) {
        mIncomingVideoCall = incomingVideoCall;
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    public boolean isCallRecorded() {
        return mCallRecorded;
    }

    public void setCallRecorded(boolean recorded) {
        mCallRecorded = recorded;
    }

    public int getPushCallSipAccountId() {
        return mPushCallSipAccountId;
    }

    public long getCallTimer() {
        return mCallTimer;
    }

    public void setCallTimer(long callTimer) {
        mCallTimer = callTimer;
    }

    public long getCallStartTimestamp() {
        return mCallStartTimestamp;
    }

    public long getCallAnswerTimestamp() {
        return mCallAnswerTimestamp;
    }

    public void setCallAnswerTimestamp(long timestamp) {
        mCallAnswerTimestamp = timestamp;
    }

    public long getCallDisconnectTimestamp() {
        return mCallDisconnectTimestamp;
    }

    public void setCallDisconnectTimestamp(long timestamp) {
        mCallDisconnectTimestamp = timestamp;
    }

    /** True when the remote user is the voice mail number of the call's account. */
    public boolean isVoiceMail(@NonNull Context context) {
        // The account is looked up by nickname on each call; an unknown nickname means not voice
        // mail.
        Account account = BriaGraph.INSTANCE.getAccounts().getAccountByNickname(mAccountNickname);
        if (account == null) {
            return false;
        }
        String vm = account.getStr(EAccountSetting.VMNumber);
        // An empty voice mail setting never matches; otherwise the setting, with
        // SipAddressUtils.removeDomain applied, must equal the remote user as first parsed,
        // exactly and case-sensitively, so later changes to the remote URI do not affect the
        // answer.
        return !TextUtils.isEmpty(vm) && SipAddressUtils.removeDomain(vm).equals(mRemoteUserNoDialPlanApplied);
    }

    @NonNull
    @Override
    public String toString() {
        // Direction 0 prints as "out" and any other value as "in"; "held" appears only while the
        // local hold flag is set.
        return "CallData{" + mCallId + ", " + mCallState + ", " + (mDirection == 0 ? "out " : "in ") + mRemoteUri
                + (mOnHold ? ", held" : "") + "}";
    }
}
