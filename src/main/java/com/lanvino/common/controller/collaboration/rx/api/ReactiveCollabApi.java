package com.lanvino.common.controller.collaboration.rx.api;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceException;
import com.rendator.sdk.pb.VccsConference;

import io.reactivex.Single;

/**
 * Conference requests as Rx singles. The app's own conference (its invite link, its chat account)
 * lives on the conference server, which this build reaches through no account, so those requests
 * fail with CollabConferenceException.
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
}
