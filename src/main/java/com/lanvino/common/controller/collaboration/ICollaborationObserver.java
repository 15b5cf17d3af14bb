/*
 * Callback contract, extending IRealCtrlObserver, through which collaboration events are delivered
 * to listeners. The events cover PIN prompts and subscription results, joining, kicking and
 * locking, participant list updates, voice activity, recording, screen share, connection and
 * conference changes. Errors arrive either as an Android string resource id or as a BriaError.
 */
package com.lanvino.common.controller.collaboration;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.util.BriaError;
import com.rendator.sdk.pb.VccsConference;

import java.util.List;

public interface ICollaborationObserver extends IRealCtrlObserver {

    void onPinRequired();

    void onPinSubscriptionSuccess(@NonNull String uri);

    void onConferenceLockedSubscribeFailed();

    void onPinSubscriptionFailed(@NonNull String reason);

    void onSelfJoinedConference();

    void onConferenceIsLocked();

    void onSelfNetworkMuteChanged();

    void onScreenshareUpdate();

    /**
     * Delivers the complete participant list, in contrast to the delta callback below.
     */
    void onNewParticipantList(@NonNull List<VccsConference.ParticipantStatus> newParticipantList);

    void OnRequestVccsPrompt(Uri data);

    void onPresenterInfoChanged();

    /**
     * The argument is a string resource id to resolve for display, not a message text.
     */
    void onCollabError(@StringRes int messageId);

    void onCollabCallError(BriaError error);

    void onSelfKicked();

    void OnCollabConnectionFailed();

    void OnCollabSubscribeFail(String reason);

    void onCollabKillActivity();

    /**
     * Reports changes split into three non-null lists of joined, left and updated participants.
     */
    void onParticipantListChanged(@NonNull List<VccsConference.ParticipantStatus> joinedParticipants, @NonNull List<VccsConference.ParticipantStatus> leftParticipants, @NonNull List<VccsConference.ParticipantStatus> updatedParticipants);

    void onNetworkRecordingChanged(boolean isRecording);

    void onParticipantVoiceActivityChanged(@NonNull VccsConference.OnVoiceActivityChanged participantVoiceACtivity);

    void onCollabEnded();

    void onCollabChatStarted();

    /**
     * Supplies a non-null URL, unlike the nullable getScreenshareUrl accessor on the actions
     * interface.
     */
    void onScreenshareStarted(@NonNull String screenshareUrl);

    void OnSameVccsJoinRequested();

    void onVccsConnectionChanged(boolean available);

    void onScreenshareStopped();

    void onConferenceChanged(@NonNull SimpleVccsConference conference);
}
