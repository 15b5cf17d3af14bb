/*
 * Holds the settings of the user's own conference as ReactiveCollabApi passes them to and from the
 * SDK, and lets them cross a Parcel. Both getConferenceConfig and setConferenceConfig build a new
 * instance from the server's answer, and setConferenceConfig copies all four fields out before
 * sending. The object can be changed in place, except for the moderator PIN, which has no setter.
 */
package com.lanvino.common.controller.collaboration.rx.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * The settings of the user's own conference, as the conference server keeps them: the PIN that
 * participants must enter (empty for none), the moderator's PIN, whether the conference is
 * moderated and how many minutes it may run over.
 */
public class ConferenceConfig implements Parcelable {

    @NonNull
    private String mParticipantPin;
    @NonNull
    private String mModeratorPin;
    private boolean mModerated;
    private int mOverrunMinutes;

    public ConferenceConfig(@NonNull String participantPin, @NonNull String moderatorPin, boolean moderated, int overrunMinutes) {
        mParticipantPin = participantPin;
        mModeratorPin = moderatorPin;
        mModerated = moderated;
        mOverrunMinutes = overrunMinutes;
    }

    @NonNull
    public String getParticipantPin() {
        return mParticipantPin;
    }

    public void setParticipantPin(@NonNull String participantPin) {
        mParticipantPin = participantPin;
    }

    @NonNull
    public String getModeratorPin() {
        return mModeratorPin;
    }

    public boolean isModerated() {
        return mModerated;
    }

    public void setModerated(boolean moderated) {
        mModerated = moderated;
    }

    public int getOverrunMinutes() {
        return mOverrunMinutes;
    }

    public void setOverrunMinutes(int overrunMinutes) {
        mOverrunMinutes = overrunMinutes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mParticipantPin);
        dest.writeString(mModeratorPin);
        // Stored as 1 or 0; createFromParcel reads any nonzero int as true.
        dest.writeInt(mModerated ? 1 : 0);
        dest.writeInt(mOverrunMinutes);
    }

    public static final Creator<ConferenceConfig> CREATOR = new Creator<ConferenceConfig>() {
        @Override
        public ConferenceConfig createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take the values in the
            // order writeToParcel wrote them; changing either order alone would swap the two PINs
            // or mix the flag with the minutes.
            return new ConferenceConfig(in.readString(), in.readString(), in.readInt() != 0, in.readInt());
        }

        @Override
        public ConferenceConfig[] newArray(int size) {
            return new ConferenceConfig[size];
        }
    };
}
