package com.lanvino.common.controller.collaboration.rx.api;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig;
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException;
import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.pb.VccsConference;

import io.reactivex.Single;

/**
 * Conference requests as Rx singles. The app's own conference (its invite link, its chat account)
 * lives on the conference server, which this build reaches through no account, so those requests
 * fail with CollabConferenceException. The settings of the user's own conference are asked of the
 * SDK's conference API.
 */
public class ReactiveCollabApi {

    /** A request's answer. */
    public static class Result<T> {
        private final T mData;

        public Result(T data) {
            mData = data;
        }

        public T getData() {
            return mData;
        }
    }

    public static class InviteUrl {
        private final String mUrl;

        public InviteUrl(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    @NonNull
    public Single<InviteUrl> getInviteUrl() {
        return Single.error(new CollabConferenceException("No conference server account"));
    }

    @NonNull
    public Single<Result<VccsConference.XMPPAccountInfoEvent>> getXmppAccountInfo(int accountId, int conferenceHandle, boolean guestAccess) {
        return Single.error(new CollabConferenceException("No chat account for conference " + conferenceHandle));
    }

    /** The settings of the conference that the user (user@domain) hosts. */
    @NonNull
    public Single<ConferenceConfig> getConferenceConfig(@NonNull String user) {
        return Single.create(emitter -> SipVccsAccountApi.queryConferenceSettings(user, s -> emitter.onSuccess(toConfig(s))));
    }

    /** Stores the settings of the user's conference; the server's answer is what it now keeps. */
    @NonNull
    public Single<ConferenceConfig> setConferenceConfig(@NonNull String user, @NonNull ConferenceConfig config) {
        SipVccsAccountApi.ConferenceSettings settings = new SipVccsAccountApi.ConferenceSettings();
        settings.participantPin = config.getParticipantPin();
        settings.moderatorPin = config.getModeratorPin();
        settings.moderated = config.isModerated();
        settings.overrunMinutes = config.getOverrunMinutes();
        return Single.create(emitter -> SipVccsAccountApi.setConferenceSettings(user, settings, s -> emitter.onSuccess(toConfig(s))));
    }

    @NonNull
    private static ConferenceConfig toConfig(@NonNull SipVccsAccountApi.ConferenceSettings s) {
        return new ConferenceConfig(s.participantPin, s.moderatorPin, s.moderated, s.overrunMinutes);
    }
}
