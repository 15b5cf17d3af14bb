package com.lanvino.common.util.im;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.controller.settings.branding.EAccountType;

/**
 * One chat participant, held as its buddy key (prefix|account|imAddress, see BuddyKeyUtils).
 */
public class Participant {
    @NonNull
    private final String mKey;

    public Participant(@NonNull String key) {
        mKey = key;
    }

    /**
     * Builds the buddy key from the participant's address, the account type and the user@domain
     * of the account that talks to it.
     */
    public Participant(@NonNull String remoteAddress, @NonNull EAccountType type, @Nullable String accountUserAtDomain) {
        this(BuddyKeyUtils.getNewBuddyKey(type, accountUserAtDomain, remoteAddress));
    }

    @NonNull
    public String getKey() {
        return mKey;
    }

    /** user@domain of the local account, the middle part of the key. */
    @NonNull
    public String getAccount() {
        return BuddyKeyUtils.getAccountFromNewBuddyKey(mKey);
    }

    /** The participant's IM address or number, the last part of the key. */
    @NonNull
    public String getRemoteAddress() {
        String address = BuddyKeyUtils.getImAdressFromNewBuddyKey(mKey);
        return address != null ? address : "";
    }

    @Nullable
    public EAccountType getType() {
        return BuddyKeyUtils.getAccountTypeFromBuddyKey(mKey);
    }

    /** The address as a phone-book lookup wants it: no sip:/tel: scheme and no domain. */
    @NonNull
    public String getNumberForContact() {
        String address = getRemoteAddress();
        if (address.startsWith("sip:")) {
            address = address.substring(4);
        } else if (address.startsWith("tel:")) {
            address = address.substring(4);
        }
        return getNickName(address);
    }

    /** The XMPP buddy this participant is, when the buddy list holds it; null otherwise. */
    @Nullable
    public Buddy getBuddy() {
        if (getType() != EAccountType.Xmpp) {
            return null;
        }
        XmppChatParticipantKey key = BuddyKeyUtils.getXmppChatParticipantKeyFromBuddyKey(mKey);
        return key == null ? null : BriaGraph.INSTANCE.getXmppBuddies().getBuddy(key);
    }

    /** The participant is the local account itself. */
    public boolean isSelf() {
        String address = getRemoteAddress();
        return !address.isEmpty() && address.equalsIgnoreCase(getAccount());
    }

    /**
     * The user part of an address: "alice@example.com" gives "alice"; an address without '@' is
     * returned as it is.
     */
    @NonNull
    public static String getNickName(@Nullable String address) {
        if (address == null) {
            return "";
        }
        int at = address.indexOf('@');
        return at >= 0 ? address.substring(0, at) : address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Participant && ((Participant) o).mKey.equals(mKey);
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return mKey;
    }
}
