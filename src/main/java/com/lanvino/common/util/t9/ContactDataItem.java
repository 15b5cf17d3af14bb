/*
 * Holds one contact search result, and every value is set through the nested Builder. The Builder
 * turns each null into an empty string, so every getter returns non-null text. The display name
 * and avatar URI are worked out again on each call from the stored names and image text. No
 * presence or preloaded bitmap is ever supplied, since both getters return null. The item serves
 * as both a person list item and a query item.
 */
package com.lanvino.common.util.t9;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IQueryPersonItem;

import java.io.Serializable;

/**
 * One row of the contact search: the contact's id and names, the data that matched the query
 * (a number, address or e-mail) with the label of its type, and the photo URI. Built with
 * {@link #createBuilder()}.
 */
public class ContactDataItem implements IPersonListItem, IQueryPersonItem, Serializable {

    private String mId = "";
    private String mFirstName = "";
    private String mLastName = "";
    private String mQueryData = "";
    private String mQueryDataType = "";
    private String mImageUri = "";

    /**
     * Private, so items come only from createBuilder.
     */
    private ContactDataItem() {
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public String getId() {
        return mId;
    }

    @NonNull
    public String getQueryData() {
        return mQueryData;
    }

    public String getQueryDataType() {
        return mQueryDataType;
    }

    public String getImageUri() {
        return mImageUri;
    }

    @Override
    public String getFirstName() {
        return mFirstName;
    }

    @Override
    public String getLastName() {
        return mLastName;
    }

    @Override
    public String getDisplayName() {
        // Joins the names with one space and skips an empty part: ("Ann", "Lee") gives "Ann Lee",
        // ("Ann", "") gives "Ann", ("", "Lee") gives "Lee", and two empty names give "".
        if (TextUtils.isEmpty(mLastName)) {
            return mFirstName;
        }
        return TextUtils.isEmpty(mFirstName) ? mLastName : mFirstName + " " + mLastName;
    }

    /** The contact id, so the presence of the contact's SIP buddy can be found. */
    @Override
    public String getUniqueIdentifier() {
        return mId;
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
        // Empty image text gives no avatar, and any other text is parsed as it stands.
        return TextUtils.isEmpty(mImageUri) ? null : Uri.parse(mImageUri);
    }

    @NonNull
    @Override
    public String toString() {
        // For logs only, for example "ContactDataItem{42, Ann Lee, 555}".
        return "ContactDataItem{" + mId + ", " + getDisplayName() + ", " + mQueryData + "}";
    }

    /** Null values are kept as empty text. */
    public static class Builder {
        /**
         * Each builder owns exactly one item, and build returns that same object every time, so
         * setters called after build also change the item already returned.
         */
        private final ContactDataItem mItem = new ContactDataItem();

        public Builder setId(String id) {
            mItem.mId = id == null ? "" : id;
            return this;
        }

        public Builder setFirstName(String firstName) {
            mItem.mFirstName = firstName == null ? "" : firstName;
            return this;
        }

        public Builder setLastName(String lastName) {
            mItem.mLastName = lastName == null ? "" : lastName;
            return this;
        }

        public Builder setQueryData(String queryData) {
            mItem.mQueryData = queryData == null ? "" : queryData;
            return this;
        }

        public Builder setQueryDataType(String queryDataType) {
            mItem.mQueryDataType = queryDataType == null ? "" : queryDataType;
            return this;
        }

        public Builder setImageUri(String imageUri) {
            mItem.mImageUri = imageUri == null ? "" : imageUri;
            return this;
        }

        public ContactDataItem build() {
            return mItem;
        }
    }
}
