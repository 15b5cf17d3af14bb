package com.lanvino.common.controller.contacts.buddy;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.im.XmppChatParticipantKey;
import com.lanvino.common.xmpp.XmppSubscriptionState;

/**
 * A roster contact of one XMPP account, with its vCard and the subscription state between the
 * user and it. Names not set directly come from the vCard, else from the roster's name.
 */
public class XmppBuddy extends Buddy {

    @NonNull
    private final XmppChatParticipantKey mKey;
    @NonNull
    private VCard mVCard = VCard.EMPTY;
    @NonNull
    private XmppSubscriptionState mSubscription = XmppSubscriptionState.None;

    public XmppBuddy(@NonNull XmppChatParticipantKey key) {
        mKey = key;
        setImAddress(key.getJid().getRawValue());
    }

    @NonNull
    public XmppChatParticipantKey getKey() {
        return mKey;
    }

    /** The user name of the JID, the part before '@' ("bob" for bob@example.com). */
    @NonNull
    public String getUserId() {
        String jid = mKey.getJid().getRawValue();
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    @NonNull
    public VCard getVCard() {
        return mVCard;
    }

    public void setVCard(VCard vCard) {
        mVCard = vCard == null ? VCard.EMPTY : vCard;
    }

    @NonNull
    public XmppSubscriptionState getSubscription() {
        return mSubscription;
    }

    public void setSubscription(XmppSubscriptionState subscription) {
        mSubscription = subscription == null ? XmppSubscriptionState.None : subscription;
    }

    /** True when the user receives this buddy's presence (subscription "to" or "both"). */
    public boolean userIsSubscribedToThisBuddy() {
        return mSubscription == XmppSubscriptionState.To || mSubscription == XmppSubscriptionState.Both;
    }

    /** Without a name on the vCard, the name the buddy was added or listed with on the roster. */
    @Override
    public String getFirstName() {
        String first = super.getFirstName();
        if (!TextUtils.isEmpty(first)) {
            return first;
        }
        boolean vCardNamed = !TextUtils.isEmpty(mVCard.getGivenName()) || !TextUtils.isEmpty(mVCard.getFamilyName());
        return vCardNamed ? mVCard.getGivenName() : getRawDisplayName();
    }

    @Override
    public String getLastName() {
        String last = super.getLastName();
        return TextUtils.isEmpty(last) ? mVCard.getFamilyName() : last;
    }

    @Override
    public String getDisplayName() {
        String raw = getRawDisplayName();
        if (TextUtils.isEmpty(raw) || raw.trim().isEmpty()) {
            String formatted = mVCard.getFormattedName();
            if (formatted != null && !formatted.trim().isEmpty()) {
                return formatted;
            }
        }
        return super.getDisplayName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XmppBuddy && ((XmppBuddy) o).mKey.equals(mKey);
    }

    @Override
    public int hashCode() {
        return mKey.hashCode();
    }
}
