/*
 * Holds one directory user's fields, all fixed at construction, and presents the user as a person
 * list item. Names read back as empty strings instead of null. getDisplayName falls back from the
 * directory's display name to the joined first and last names, then to the user id. compareTo
 * orders users by that display name. The user carries no picture, presence or avatar, so lists
 * show it without them.
 */
package com.lanvino.common.controller.contacts.bw;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

import java.io.Serializable;

/**
 * One user of the BroadWorks enterprise directory, as the XSI server lists it. The BroadWorks user
 * id identifies it. Sorted by display name.
 */
public class BWContactDataObject implements IPersonListItem, Serializable, Comparable<BWContactDataObject> {

    private final String mUserId;
    private final String mFirstName;
    private final String mLastName;
    private final String mDisplayName;
    private final String mGroupId;
    private final String mNumber;
    private final String mExtension;
    private final String mMobile;
    private final String mEmailAddress;
    private final String mDepartment;
    private final String mTitle;
    private final String mImpId;

    public BWContactDataObject(String userId, String firstName, String lastName, String displayName,
                               String groupId, String number, String extension, String mobile,
                               String emailAddress, String department, String title, String impId) {
        mUserId = userId;
        mFirstName = firstName;
        mLastName = lastName;
        mDisplayName = displayName;
        mGroupId = groupId;
        mNumber = number;
        mExtension = extension;
        mMobile = mobile;
        mEmailAddress = emailAddress;
        mDepartment = department;
        mTitle = title;
        mImpId = impId;
    }

    public String getUserID() {
        return mUserId;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getExtension() {
        return mExtension;
    }

    public String getMobile() {
        return mMobile;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getDepartment() {
        return mDepartment;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The user's IM and presence address. */
    public String getImpId() {
        return mImpId;
    }

    @Override
    public String getFirstName() {
        // Null becomes an empty string, so getDisplayName can trim and join the names without null
        // checks.
        return mFirstName == null ? "" : mFirstName;
    }

    @Override
    public String getLastName() {
        return mLastName == null ? "" : mLastName;
    }

    /** The directory's display name, else first and last name, else the user id. */
    @Override
    public String getDisplayName() {
        // A display name of only spaces counts as missing and falls through to the names.
        if (mDisplayName != null && !mDisplayName.trim().isEmpty()) {
            return mDisplayName;
        }
        // Example: with a blank display name, first name " Ann " and a null last name, this gives
        // "Ann". The outer trim removes the space left by the missing half.
        String name = (getFirstName().trim() + " " + getLastName().trim()).trim();
        // With no names and no user id the result is the empty string, never null.
        return name.isEmpty() && mUserId != null ? mUserId : name;
    }

    @Override
    public String getUniqueIdentifier() {
        // Returns the raw user id, which may be null, unlike getDisplayName.
        return mUserId;
    }

    @Override
    public Bitmap getPreloadedBitmap(Context c) {
        return null;
    }

    @Override
    public BuddyPresence getPresence() {
        return null;
    }

    @Override
    public Uri getAvatarUri() {
        return null;
    }

    @Override
    public int compareTo(@NonNull BWContactDataObject other) {
        // Names are compared ignoring case. Ties fall back to the user id, so two users with the
        // same name still sort in a fixed order; a null id counts as empty on either side.
        int byName = getDisplayName().compareToIgnoreCase(other.getDisplayName());
        if (byName != 0) {
            return byName;
        }
        String id = mUserId == null ? "" : mUserId;
        return id.compareTo(other.mUserId == null ? "" : other.mUserId);
    }

    @Override
    public String toString() {
        // Only the user id is printed, not the names or numbers.
        return "BWContactDataObject{" + mUserId + "}";
    }
}
