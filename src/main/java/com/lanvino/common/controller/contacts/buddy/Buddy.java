package com.lanvino.common.controller.contacts.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.im.BuddyKeyUtils;
import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.uireusable.datatypes.ICommunityIcon;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.util.BitmapUtils;

import java.io.Serializable;

/**
 * A person on the buddy list, reached over XMPP ({@link XmppBuddy}) or SIP ({@link SipBuddy}),
 * with the presence last reported for it. Its unique identifier is the buddy key that
 * conversations and lists use.
 */
public abstract class Buddy implements IPersonListItem, ICommunityIcon, Serializable {

    private String mImAddress;
    private String mDisplayName;
    private String mFirstName;
    private String mLastName;
    @NonNull
    private BuddyPresence mPresence = new BuddyPresence(EPresenceStatus.Unknown, "");
    @Nullable
    private transient Bitmap mAvatar;

    public String getImAddress() {
        return mImAddress;
    }

    public void setImAddress(String imAddress) {
        mImAddress = imAddress;
    }

    /** The name as set; see {@link #getDisplayName()} for the name shown. */
    @Nullable
    protected String getRawDisplayName() {
        return mDisplayName;
    }

    /**
     * The name set for the buddy; when none is set, the first and last name, and failing those
     * the part of the address before '@'.
     */
    @Override
    public String getDisplayName() {
        if (!TextUtils.isEmpty(mDisplayName) && !mDisplayName.trim().isEmpty()) {
            return mDisplayName;
        }
        String composed = joinNames(getFirstName(), getLastName());
        if (!composed.isEmpty()) {
            return composed;
        }
        String address = mImAddress == null ? "" : mImAddress;
        int at = address.indexOf('@');
        return at > 0 ? address.substring(0, at) : address;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    @Override
    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    @Override
    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    @NonNull
    @Override
    public BuddyPresence getPresence() {
        return mPresence;
    }

    public void setPresence(@NonNull BuddyPresence presence) {
        mPresence = presence == null ? new BuddyPresence(EPresenceStatus.Unknown, "") : presence;
    }

    @Nullable
    public Bitmap getAvatar() {
        return mAvatar;
    }

    public void setAvatar(@Nullable Bitmap avatar) {
        mAvatar = avatar;
    }

    /** The avatar as a list icon; null when the buddy has none. */
    @Nullable
    public Bitmap getAvatarIcon() {
        return mAvatar;
    }

    @Override
    public Bitmap getPreloadedBitmap(Context c) {
        return mAvatar;
    }

    @Override
    public Uri getAvatarUri() {
        return null;
    }

    /** The avatar cropped to a circle; null when the buddy has none. */
    @Nullable
    public Bitmap getCircleImage() {
        return mAvatar == null ? null : BitmapUtils.cropToCircle(mAvatar);
    }

    /** Buddies carry no community (team) badge of their own. */
    @Override
    public boolean hasCommunityIcon() {
        return false;
    }

    @Override
    public String getUniqueIdentifier() {
        return BuddyKeyUtils.getNewBuddyKey(this);
    }

    static String joinNames(@Nullable String first, @Nullable String last) {
        StringBuilder sb = new StringBuilder();
        if (first != null && !first.trim().isEmpty()) {
            sb.append(first.trim());
        }
        if (last != null && !last.trim().isEmpty()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(last.trim());
        }
        return sb.toString();
    }

    @NonNull
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mImAddress + ", " + mDisplayName + ", " + mPresence + "}";
    }
}
