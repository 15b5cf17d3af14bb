package com.lanvino.common.uiframework.lists.array;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Row value for ArrayListAdapter: a numeric id, required primary text and optional secondary text.
 * equals and hashCode use all three fields, so two separately built items with the same content
 * are equal. The Parcelable part writes and reads the fields in the same order, id, primary, then
 * secondary, so items can be placed in a Parcel and rebuilt.
 */
public class ArrayListItem implements Parcelable {

    public int id;

    @NonNull
    public String primaryText;

    @Nullable
    public String secondaryText;


    public ArrayListItem(int id, @NonNull String primaryText, @Nullable String secondaryText) {
        this.id = id;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    public ArrayListItem(int id, @NonNull String primaryText) {
        this(id, primaryText, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ArrayListItem)) {
            return false;
        }

        ArrayListItem that = (ArrayListItem) o;

        // Fields are compared from cheapest to costliest, and primaryText is assumed non-null
        // here.
        if (this.id != that.id) {
            return false;
        }

        if (!this.primaryText.equals(that.primaryText)) {
            return false;
        }

        // Two null secondary texts count as equal, while null against any string does not.
        if (this.secondaryText != null) {
            return this.secondaryText.equals(that.secondaryText);
        } else {
            return that.secondaryText == null;
        }
    }

    @Override
    public int hashCode() {
        // Example: id 2, primary "a" (hash 97), secondary null gives 31*2+97=159, then
        // 31*159+0=4929.
        int result = id;
        result = 31 * result + primaryText.hashCode();
        result = 31 * result + (secondaryText != null ? secondaryText.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ArrayListItem{" +
                "id=" + id +
                ", primaryText='" + primaryText + '\'' +
                ", secondaryText='" + secondaryText + '\'' +
                '}';
    }


    //region Parcelable implementation

    @Override
    public int describeContents() {
        // Zero means the item holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor below, or the fields
        // would be read into the wrong places.
        dest.writeInt(this.id);
        dest.writeString(this.primaryText);
        dest.writeString(this.secondaryText);
    }

    protected ArrayListItem(@NonNull Parcel in) {
        this.id = in.readInt();
        this.primaryText = in.readString();
        // A secondaryText written as null is read back as null, so the optional value survives the
        // round trip.
        this.secondaryText = in.readString();
    }

    public static final Parcelable.Creator<ArrayListItem> CREATOR = new Parcelable.Creator<ArrayListItem>() {
        @Override
        public ArrayListItem createFromParcel(@NonNull Parcel source) {
            return new ArrayListItem(source);
        }

        @Override
        public ArrayListItem[] newArray(int size) {
            // Returns an array of nulls for the Parcel code to fill.
            return new ArrayListItem[size];
        }
    };

    //endregion
}
