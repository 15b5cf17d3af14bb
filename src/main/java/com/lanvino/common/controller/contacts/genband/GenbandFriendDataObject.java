package com.lanvino.common.controller.contacts.genband;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

import java.io.Serializable;

/**
 * One Genband friend: an entry of the personal address book (ePab), of the global directory
 * (eGab), or a SIP buddy shown among the friends (eSip). An address book entry is keyed by its
 * nickname; a SIP buddy by its buddy key.
 */
public class GenbandFriendDataObject implements IPersonListItem, Serializable {

    public enum ContactType {
        eSip,
        ePab,
        eGab
    }

    private final ContactType mType;
    private String mBuddyKey;
    private BuddyPresence mPresence;

    public String nickName;
    public String firstName;
    public String lastName;
    /** The primary contact: the friend's SIP address. */
    public String softphone;
    public String homePhone;
    public String workPhone;
    public String mobilePhone;
    public String pager;
    public String fax;
    public String emailAddress;
    public String avatarUrl;
    /** The friend's presence is watched. */
    public boolean buddy;

    public GenbandFriendDataObject(ContactType type, String nickName) {
        mType = type;
        this.nickName = nickName;
    }

    public ContactType getType() {
        return mType;
    }

    /** A SIP buddy's key (see BuddyKeyUtils); only eSip friends have one. */
    public String getBuddyKey() {
        return mBuddyKey;
    }

    public void setBuddyKey(String buddyKey) {
        mBuddyKey = buddyKey;
    }

    public void setPresence(BuddyPresence presence) {
        mPresence = presence;
    }

    @Override
    public BuddyPresence getPresence() {
        return mPresence;
    }

    @Override
    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    @Override
    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    /** First and last name, else the nickname, else the primary contact. */
    @Override
    public String getDisplayName() {
        String name = (getFirstName().trim() + " " + getLastName().trim()).trim();
        if (!name.isEmpty()) {
            return name;
        }
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        }
        return softphone == null ? "" : softphone;
    }

    /** The buddy key of a SIP buddy, else the nickname, else the primary contact. */
    @Override
    public String getUniqueIdentifier() {
        if (mType == ContactType.eSip && !TextUtils.isEmpty(mBuddyKey)) {
            return mBuddyKey;
        }
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        }
        return softphone == null ? "" : softphone;
    }

    @Override
    public Bitmap getPreloadedBitmap(Context c) {
        return null;
    }

    @Override
    public Uri getAvatarUri() {
        return TextUtils.isEmpty(avatarUrl) ? null : Uri.parse(avatarUrl);
    }

    @Override
    public String toString() {
        return "GenbandFriendDataObject{" + mType + ", " + getUniqueIdentifier() + "}";
    }
}
