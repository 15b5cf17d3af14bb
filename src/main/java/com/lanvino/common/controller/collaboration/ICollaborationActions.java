/*
 * Declares the operations a collaboration controller offers for a conference: status checks,
 * setters and actions, and accessors. The status checks cover availability, screen share,
 * recording, mute, lock, chime and live state. The setters and actions cover layout, video floor,
 * presenter, mute, lock, recording, kicking, PIN sending, and joining or leaving by link. The
 * accessors return the conference call, monitored conference, chat info and voice activity.
 * Accessors marked nullable may return null, so callers must handle absence, while rx() always
 * yields a non-null reactive view of the same API.
 */
package com.lanvino.common.controller.collaboration;

import android.net.Uri;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.sdkwrapper.CallData;
import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.pb.VccsConference;

public interface ICollaborationActions {

    boolean isCollabAvailable();

    boolean isScreenshareActive();

    boolean isRecordingPossible(int accountId);

    boolean getNetworkRecordingStatus();

    void setRecordingCall(boolean start);

    boolean hasAssignedVideoFloor();

    boolean isMuteAllParticipants();

    boolean isLockBridgeMute();

    /**
     * Compares against a raw URI string rather than a parsed Uri.
     */
    boolean equalsVccsLink(String uriString);

    boolean isChimeActive();

    boolean isConferenceLive();

    boolean isConferenceLocked();

    boolean isNetworkMuted();

    boolean isAlternativeScreenshareAvailable();

    boolean hasConferenceCall();

    @Nullable
    String getScreenshareUrl();

    boolean isCollabStatusConnecting();

    @Nullable
    ScreenShareConfig GetScreenShareConfig();

    boolean hasVccsConnection();

    void setVideoFloor(int participantId);

    int getVideoLayout();

    void sendPinAuthentication(String password);

    /**
     * Overload that identifies the call by its numeric id; the CallData overload requires a
     * non-null call.
     */
    boolean isConferenceCall(int callId);

    /**
     * Accepts any VideoLayout value, whatever the parameter name suggests.
     */
    void setVideoLayout(VccsConference.VideoLayout video_layout_side_by_side);

    boolean startCollaboration(Uri data);

    void setMuteAllParticipant(boolean muteState);

    void setLockBridgeMute(boolean muteState);

    void setNetworkRecording(boolean muteState);

    void kickParticipant(int participantId);

    void muteParticipant(boolean muteState, int participantId);

    void tryToJoinCollabConference(Uri data);

    /**
     * Accepts a null link, and may itself return null.
     */
    @Nullable
    SipVccsAccountApi.CrackVCCSURLResult parseLink(@Nullable String link);

    boolean isConferenceCall(@NonNull CallData call);

    @Nullable
    CallData getConferenceCall();

    @Nullable
    SimpleVccsConference getMonitoredConference();

    @Nullable
    CollabXmppChatInfo getConferenceChatInfo();

    /**
     * Voice activity events indexed by an int key in a SparseArray.
     */
    SparseArray<VccsConference.OnVoiceActivityChanged> getVoiceActivityChangeList();

    @NonNull
    ReactiveCollabApi rx();

    void setScreenSharePresenter(int participantId);

    boolean leaveConference();

    void setLockConference(boolean muteState);

    void networkMute(boolean doMute);

    void setChime(boolean isEnabled);

}
