package com.lanvino.common.controller.contacts.buddy;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.im.SipChatParticipantKey;

/**
 * A phone contact that has a softphone extension on a SIP account, watched for presence. The
 * contact id ties it to the phone's contacts.
 */
public class SipBuddy extends Buddy {

    @NonNull
    private final SipChatParticipantKey mKey;
    private String mContactId = "";

    public SipBuddy(@NonNull SipChatParticipantKey key) {
        mKey = key;
    }

    @NonNull
    public SipChatParticipantKey getKey() {
        return mKey;
    }

    public String getContactId() {
        return mContactId;
    }

    public void setContactId(String contactId) {
        mContactId = contactId == null ? "" : contactId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SipBuddy && ((SipBuddy) o).mKey.equals(mKey);
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }
}
