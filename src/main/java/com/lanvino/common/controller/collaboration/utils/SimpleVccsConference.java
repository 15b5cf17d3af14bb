package com.lanvino.common.controller.collaboration.utils;

import androidx.annotation.NonNull;

import com.rendator.sdk.SipVccsAccountApi;

/**
 * The conference the app follows: what its join link named (server and conference code), and the
 * SIP address of its bridge, which is called to take part.
 */
public class SimpleVccsConference {
    private final int mHandle;
    private final String mLink;
    private final SipVccsAccountApi.CrackVCCSURLResult mDetails;
    private final boolean mGuestAccess;
    private volatile String mPin = "";

    public SimpleVccsConference(int handle, @NonNull String link, @NonNull SipVccsAccountApi.CrackVCCSURLResult details, boolean guestAccess) {
        mHandle = handle;
        mLink = link;
        mDetails = details;
        mGuestAccess = guestAccess;
    }

    public int getHandle() {
        return mHandle;
    }

    public String getLink() {
        return mLink;
    }

    public SipVccsAccountApi.CrackVCCSURLResult getDetails() {
        return mDetails;
    }

    public boolean isGuestAccess() {
        return mGuestAccess;
    }

    /** "code@server", the address of the conference's audio bridge. */
    public String getBridgeSip() {
        return mDetails.outConferenceCode + "@" + mDetails.outServerName;
    }

    public String getPin() {
        return mPin;
    }

    public void setPin(String pin) {
        mPin = pin == null ? "" : pin;
    }
}
