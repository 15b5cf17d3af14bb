/*
 * Carries the display state of one call participant: identifiers (id, SIP number, XMPP JID, name,
 * label), capability and activity flags, a voice energy level, and join and leave times. Two
 * comparisons exist: equals is a loose identity match where sharing any one identifier is enough,
 * while equalsFull compares id, the identifiers and most state fields exactly.
 */
package com.lanvino.common.uireusable.datatypes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Contains participant data for items and leftIcon manager in the listView.
 */
public class ParticipantListItemData
{
    public int id;
    public @Nullable String  sipNumber;
    public @NonNull  String  name;
    public @Nullable String  xmppJid;
    public @Nullable String  label;
    public boolean isMuted;
    public boolean isRecording;
    public boolean isCallCapable;
    public boolean isPresenterCapable;
    public boolean isVideoCapable;
    public boolean isPresenting;
    public boolean isDesignated;
    public long timeJoined;
    public long timeLeft;
    public boolean isModerator;
    public boolean isTalking;
    public boolean hasAudioFloor;
    public int energyLevel;
    public boolean hasVoiceLevelInfo;
	public boolean hasVideoFloor;
    public boolean isNetworkRecoding;

    /**
     * The jid argument is stored in xmppJid. The parameter order differs from the field order, so
     * callers must follow the parameter list, where hasVoiceLevelInfo comes before isTalking and
     * energyLevel.
     */
    public ParticipantListItemData(int id, @Nullable String sipNumber, @NonNull String name, @Nullable String jid, @Nullable String label,
        boolean isMuted, boolean isRecording, boolean isCallCapable, boolean isPresenterCapable,
        boolean isVideoCapable, boolean isPresenting, boolean isDesignated, boolean hasVoiceLevelInfo,
        boolean isTalking, boolean hasAudioFloor, int energyLevel, long timeJoined, long timeLeft, boolean isModerator, boolean hasVideoFloor, boolean isNetworkRecoding)
    {
        this.id = id;
        this.name = name;
        this.sipNumber = sipNumber;
        this.xmppJid = jid;
        this.label = label;
        this.isMuted = isMuted;
        this.isRecording = isRecording;
        this.isCallCapable = isCallCapable;
        this.isPresenterCapable = isPresenterCapable;
        this.isVideoCapable = isVideoCapable;
        this.isPresenting = isPresenting;
        this.isDesignated = isDesignated;
        this.timeJoined = timeJoined;
        this.timeLeft = timeLeft;
        this.isModerator = isModerator;
        this.isTalking = isTalking;
        this.hasAudioFloor = hasAudioFloor;
        this.energyLevel = energyLevel;
        this.hasVoiceLevelInfo = hasVoiceLevelInfo;
        this.hasVideoFloor = hasVideoFloor;
        this.isNetworkRecoding = isNetworkRecoding;
    }

    /**
     * Picks the fallback identifiers by what both sides have. When both have a SIP number and both
     * have a JID, a match on id, SIP number or JID is enough. When both have SIP numbers but
     * either JID is missing, name replaces JID. Otherwise id, JID or name decides. Example: ids 4
     * and 7 that both carry SIP number "100" are equal. Any object that is not a
     * ParticipantListItemData, including null, gives false.
     */
    @Override
    public boolean equals(Object o)
    {
        if(o instanceof ParticipantListItemData)
        {
            ParticipantListItemData that = (ParticipantListItemData)o;

            if (that.sipNumber != null && sipNumber != null)
            {
                if (that.xmppJid != null && xmppJid != null)
                    return (id == that.id) || equals(that.sipNumber, sipNumber) || equals(that.xmppJid, xmppJid);
                return (id == that.id) || equals(that.sipNumber, sipNumber) || equals(that.name, name);
            }
            return (id == that.id) || equals(that.xmppJid, xmppJid) || equals(that.name, name);
        }
        return false;
    }

    /**
     * Strict comparison: it requires the same class and equal id, name, SIP number, JID, label,
     * join time and energy level, plus equal call, presenting, designated, mute, recording,
     * voice-level, talking and audio-floor flags. A null SIP number, JID or label matches only
     * null. timeLeft, isModerator, isPresenterCapable, isVideoCapable, hasVideoFloor and
     * isNetworkRecoding are not compared.
     */
    public boolean equalsFull(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ParticipantListItemData data = (ParticipantListItemData)o;

        if (id != data.id) return false;
        if (isCallCapable != data.isCallCapable) return false;
        if (isPresenting != data.isPresenting) return false;
        if (isDesignated != data.isDesignated) return false;
        if (isMuted != data.isMuted) return false;
        if (isRecording != data.isRecording) return false;
        if (timeJoined != data.timeJoined) return false;
        if (energyLevel != data.energyLevel) return false;
        if (hasVoiceLevelInfo != data.hasVoiceLevelInfo) return false;
        if (isTalking != data.isTalking) return false;
        if (hasAudioFloor != data.hasAudioFloor) return false;
        if (sipNumber != null ? !sipNumber.equals(data.sipNumber) : data.sipNumber != null) return false;
        // name is declared non-null, so it is compared without a null check.
        if (!name.equals(data.name)) return false;
        if (xmppJid != null ? !xmppJid.equals(data.xmppJid) : data.xmppJid != null) return false;
        return label != null ? label.equals(data.label) : data.label == null;
    }

    /**
     * Null-aware string match used by equals: two nulls count as equal, while one null against a
     * value does not.
     */
    private boolean equals(@Nullable String s1, @Nullable String s2)
    {
        if (s1 == null && s2 == null)
            return true;
        return (s1 != null) && (s2 != null) && s1.equals(s2);
    }

    /**
     * Returns a constant: equals matches items that share any one of id, SIP number, JID or name,
     * so no single field can feed the hash without splitting items that equals treats as equal.
     */
    @Override
    public int hashCode()
    {
        return 0;
    }

}
