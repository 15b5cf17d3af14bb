/*
 * Holds one pending subscription request as an immutable value that can be shown in person lists
 * and kept in lists or sets. Identity is the account nickname plus the requester's address, with
 * the address compared without regard to case. Because of this, a repeated request from the same
 * address in another case counts as the same one. The list-item getters return fixed values: no
 * last name, no avatar or bitmap, and a presence of pending authorization.
 */
package com.lanvino.common.controller.contacts.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pending subscription request received on an XMPP account: who asked (the address and the
 * name they gave) and on which account (its nickname).
 */
public class BuddyRequest implements IBuddyRequest, IPersonListItem, Serializable {

    @NonNull
    private final String mAccountNickname;
    @NonNull
    private final String mUri;
    @Nullable
    private final String mDisplayName;

    public BuddyRequest(@NonNull String accountNickname, @NonNull String uri, @Nullable String displayName) {
        mAccountNickname = accountNickname;
        mUri = uri;
        mDisplayName = displayName;
    }

    @NonNull
    @Override
    public String getAccountNickname() {
        return mAccountNickname;
    }

    @NonNull
    @Override
    public String getUri() {
        return mUri;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    /** The name the requester gave, else their address. */
    @Override
    public String getFirstName() {
        return TextUtils.isEmpty(mDisplayName) ? mUri : mDisplayName;
    }

    @Override
    public String getLastName() {
        return "";
    }

    @Override
    public String getUniqueIdentifier() {
        return mAccountNickname + "|" + mUri;
    }

    @Override
    public Bitmap getPreloadedBitmap(Context c) {
        return null;
    }

    @Override
    public BuddyPresence getPresence() {
        // Builds a new presence object on each call. A request always shows as pending
        // authorization with an empty status text.
        return new BuddyPresence(EPresenceStatus.PendingAuthorization, "");
    }

    @Override
    public Uri getAvatarUri() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BuddyRequest)) {
            return false;
        }
        BuddyRequest other = (BuddyRequest) o;
        return mAccountNickname.equals(other.mAccountNickname) && mUri.equalsIgnoreCase(other.mUri);
    }

    @Override
    public int hashCode() {
        // Lower-cases the address so that addresses differing only in case hash alike, keeping
        // hashCode consistent with equals.
        return Objects.hash(mAccountNickname, mUri.toLowerCase());
    }

    @NonNull
    @Override
    public String toString() {
        return "BuddyRequest{" + mAccountNickname + ", " + mUri + ", " + mDisplayName + "}";
    }
}
