/*
 * Lets a class observe collaboration events without writing out every callback of
 * ICollaborationObserver. None of the bodies keeps state or calls another, so overriding one
 * changes only that event, and a subclass need not call super.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.util.BriaError;
import com.rendator.sdk.pb.VccsConference;

import java.util.List;

/**
 * Every callback is an empty no-op, so an observer can extend this and override only the events it
 * handles.
 */
public class CollabObserverAdapter implements ICollaborationObserver {
    @Override public void onPinRequired() {}
    @Override public void onPinSubscriptionSuccess(@NonNull String uri) {}
    @Override public void onConferenceLockedSubscribeFailed() {}
    @Override public void onPinSubscriptionFailed(@NonNull String reason) {}
    @Override public void onSelfJoinedConference() {}
    @Override public void onConferenceIsLocked() {}
    @Override public void onSelfNetworkMuteChanged() {}
    @Override public void onScreenshareUpdate() {}
    @Override public void onNewParticipantList(@NonNull List<VccsConference.ParticipantStatus> newParticipantList) {}
    @Override public void OnRequestVccsPrompt(Uri data) {}
    @Override public void onPresenterInfoChanged() {}
    @Override public void onCollabError(int messageId) {}
    @Override public void onCollabCallError(BriaError error) {}
    @Override public void onSelfKicked() {}
    @Override public void OnCollabConnectionFailed() {}
    @Override public void OnCollabSubscribeFail(String reason) {}
    @Override public void onCollabKillActivity() {}
    /**
     * Receives a change split into joined, left and updated participants. A subclass that wants
     * the whole list overrides onNewParticipantList instead; the adapter links neither callback to
     * the other.
     */
    @Override public void onParticipantListChanged(@NonNull List<VccsConference.ParticipantStatus> joinedParticipants, @NonNull List<VccsConference.ParticipantStatus> leftParticipants, @NonNull List<VccsConference.ParticipantStatus> updatedParticipants) {}
    @Override public void onNetworkRecordingChanged(boolean isRecording) {}
    @Override public void onParticipantVoiceActivityChanged(@NonNull VccsConference.OnVoiceActivityChanged participantVoiceACtivity) {}
    @Override public void onCollabEnded() {}
    @Override public void onCollabChatStarted() {}
    @Override public void onScreenshareStarted(@NonNull String screenshareUrl) {}
    @Override public void OnSameVccsJoinRequested() {}
    @Override public void onVccsConnectionChanged(boolean available) {}
    @Override public void onScreenshareStopped() {}
    /**
     * Gets the followed conference itself, with the handle, link and bridge address that
     * SimpleVccsConference holds.
     */
    @Override public void onConferenceChanged(@NonNull SimpleVccsConference conference) {}
}
