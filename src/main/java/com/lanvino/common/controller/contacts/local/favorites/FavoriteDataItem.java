/*
 * Room entity for the favorites_room table, with one row per favourite contact. Each row holds an
 * owner, a display name, a preferred address and action, and an image URI. The same object is
 * Parcelable and Serializable, and it feeds list UI through the indexer, identifiable-item and
 * person-list interfaces, where the name serves as both first name and display name. The public
 * constructor and the Builder both leave id at 0, so Room assigns it on insert. The Parcel
 * constructor and writeToParcel carry all seven fields in one shared order.
 */
package com.lanvino.common.controller.contacts.local.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;
import com.lanvino.common.uireusable.datatypes.IdentifiableDataItem;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Entity(tableName = "favorites_room")
public class FavoriteDataItem implements IndexedItem, IdentifiableDataItem, Serializable, Parcelable, IPersonListItem {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ACTION_TYPE_NONE, ACTION_TYPE_CALL, ACTION_TYPE_MESSAGE})
    public @interface ActionType {}

    private static final long serialVersionUID = 1L;

    public static final int ACTION_TYPE_NONE = 0;
    public static final int ACTION_TYPE_CALL = 1;
    public static final int ACTION_TYPE_MESSAGE = 2;

    /**
     * Room generates this value on insert while it is 0. Because equals and hashCode include it,
     * an unsaved item and its saved copy are not equal.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    public int id;

    @ColumnInfo(name = "contactID")
    public int contactID;

    @NonNull
    @ColumnInfo(name = "owner")
    public String mOwner = "";

    @NonNull
    @ColumnInfo(name = "name")
    public String name = "Unknown";

    @Nullable
    @ColumnInfo(name = "preferred_address")
    public String preferredAddress;

    @ColumnInfo(name = "preferred_action")
    public int preferredAction;

    @Nullable
    @ColumnInfo(name = "image_uri")
    public String imageUri;

    FavoriteDataItem(){}

    // Constructor
    public FavoriteDataItem(int contactID, @NonNull String owner, @NonNull String name, @Nullable String address, @ActionType int action, @Nullable String uri){
        this.contactID = contactID;

        mOwner = owner;
        this.name = name;
        this.preferredAddress = address;
        this.preferredAction = action;
        this.imageUri = uri;
    }

    // Constructor for Parcelable
    protected FavoriteDataItem(@NonNull Parcel in) {
        // The reads follow the exact order of writeToParcel: id, contactID, owner, name, address,
        // action, image URI.
        id = in.readInt();
        contactID = in.readInt();
        mOwner = in.readString();
        name = in.readString();
        preferredAddress = in.readString();
        preferredAction = in.readInt();
        imageUri = in.readString();
    }

    @Override
    public char getIndexLetter() {
        // Returns the name's first character, and an empty name throws
        // StringIndexOutOfBoundsException.
        return name.charAt(0);
    }

    // Builder
    public static Builder builder(int contactID, @NonNull String owner, @NonNull String name){
        return new Builder(contactID, owner, name);
    }

    /**
     * Collects the optional fields, then calls the public constructor. preferredAction stays 0
     * unless it is set, and 0 is ACTION_TYPE_NONE.
     */
    public static class Builder {
        private int contactID;
        @NonNull
        private String mOwner;
        @NonNull
        private String mName;
        @Nullable
        private String mPreferredAddress;
        private int mPreferredAction;
        @Nullable
        private String mImageUri;

        public Builder(int contactID, @NonNull String owner, @NonNull String name) {
            this.contactID = contactID;
            mOwner = owner;
            mName = name;
        }

        public Builder setPreferredAddress(@Nullable String mPreferredAddress) {
            this.mPreferredAddress = mPreferredAddress;
            return this;
        }

        public Builder setPreferredAction(@ActionType int mPreferredAction) {
            this.mPreferredAction = mPreferredAction;
            return this;
        }

        public Builder setImageUri(@Nullable String mImageUri) {
            this.mImageUri = mImageUri;
            return this;
        }

        public FavoriteDataItem build() {
            return new FavoriteDataItem(contactID, mOwner, mName, mPreferredAddress, mPreferredAction, mImageUri);
        }
    }

    // ***** Overrides ***** //

    @Override
    public boolean equals(Object o) {
        // Compares id, action, name, address and image URI. contactID and owner are left out, so
        // two items that differ only in those two fields are equal.
        if (this == o) return true;
        if (!(o instanceof FavoriteDataItem)) return false;

        FavoriteDataItem that = (FavoriteDataItem) o;

        if (id != that.id) return false;
        if (preferredAction != that.preferredAction) return false;
        if (!name.equals(that.name)) return false;
        if (preferredAddress != null ? !preferredAddress.equals(that.preferredAddress) : that.preferredAddress != null)
            return false;
        return imageUri != null ? imageUri.equals(that.imageUri) : that.imageUri == null;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal items always give equal hashes.
        int result = id;
        result = 31 * result + name.hashCode();
        result = 31 * result + (preferredAddress != null ? preferredAddress.hashCode() : 0);
        result = 31 * result + preferredAction;
        result = 31 * result + (imageUri != null ? imageUri.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FavoriteDataItem{" +
                "contactID=" + contactID +
                ", mName='" + name + '\'' +
                ", mPreferredAddress='" + preferredAddress + '\'' +
                ", mPreferredAction=" + preferredAction +
                ", mImageUri='" + imageUri + '\'' +
                '}';
    }

    @NonNull
    @Override
    public String getUniqueIdentifier() {
        // The identifier is the contact id as text, not the row id, so two favourites for one
        // contact share it.
        return String.valueOf(contactID);
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(contactID);
        dest.writeString(mOwner);
        dest.writeString(name);
        dest.writeString(preferredAddress);
        dest.writeInt(preferredAction);
        dest.writeString(imageUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getFirstName() {
        return name;
    }

    @Override
    public String getLastName() {
        return "";
    }

    @NonNull
    @Override
    public String getDisplayName() {
        return name;
    }

    @Nullable
    @Override
    public Bitmap getPreloadedBitmap(Context c) {
        // Always null. The item stores only an image URI, which getAvatarUri exposes.
        return null;
    }

    @Nullable
    @Override
    public BuddyPresence getPresence() {
        return null;
    }

    public static final Creator<FavoriteDataItem> CREATOR = new Creator<FavoriteDataItem>() {
        @Override
        public FavoriteDataItem createFromParcel(@NonNull Parcel in) {
            return new FavoriteDataItem(in);
        }

        @Override
        public FavoriteDataItem[] newArray(int size) {
            return new FavoriteDataItem[size];
        }
    };

    @Nullable
    @Override
    public Uri getAvatarUri() {
        // A null or empty imageUri yields null instead of an empty parsed Uri.
        if(!TextUtils.isEmpty(imageUri)) {
            return Uri.parse(imageUri);
        }
        return null;
    }
}
