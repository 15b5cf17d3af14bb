/*
 * Moves contact-database rows in and out of a Parcelable snapshot for the contacts DB's migration
 * read and write calls. migrateContactsRead asks the contacts DB held by BriaGraph.INSTANCE to
 * fill a ContactDbParcel, and migrateContactsWrite hands such a parcel back to it. The parcel
 * holds two lists, one of SoftphoneParcel rows and one of ExtensionParcel rows. Each class writes
 * its fields in a fixed order, and its Parcel constructor reads them back in that same order.
 */
package com.lanvino.common.controller.contacts.local.data;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.lanvino.common.modules.BriaGraph;

import java.util.ArrayList;

public class ContactDbMigrationHelper {
    /**
     * Returns whatever the contacts DB's migrationReadContacts produces, with no check or change
     * made here.
     */
    public static ContactDbParcel migrateContactsRead() {
        return BriaGraph.INSTANCE.getContactsDB().migrationReadContacts ();
    }
    /**
     * Passes the parcel straight to the contacts DB's migrationWriteContacts, and the parcel must
     * not be null.
     */
    public static void migrateContactsWrite(@NonNull ContactDbParcel parcel) {
        BriaGraph.INSTANCE.getContactsDB().migrationWriteContacts(parcel);
    }

    /**
     * Both lists start empty, so a newly built snapshot writes two empty lists rather than nulls.
     */
    public static class ContactDbParcel implements Parcelable {
        ArrayList <SoftphoneParcel> softphoneParcels = new ArrayList<> ();
        ArrayList <ExtensionParcel> extensionParcels = new ArrayList<> ();

        @Override
        public int describeContents () {
            return 0;
        }

        @Override
        public void writeToParcel (Parcel dest, int flags) {
            // The softphone list is written before the extension list, and the Parcel constructor
            // must read them in this order or each list would be decoded with the other's CREATOR.
            dest.writeTypedList (this.softphoneParcels);
            dest.writeTypedList (this.extensionParcels);
        }

        /**
         * Empty snapshot for the DB side to fill before it is written to a Parcel.
         */
        ContactDbParcel () {
        }

        ContactDbParcel (Parcel in) {
            this.softphoneParcels = in.createTypedArrayList(SoftphoneParcel.CREATOR);
            this.extensionParcels = in.createTypedArrayList(ExtensionParcel.CREATOR);
        }

        public static final Parcelable.Creator<ContactDbParcel> CREATOR = new Parcelable.Creator<ContactDbParcel>() {
            @Override
            public ContactDbParcel createFromParcel (Parcel source) {
                return new ContactDbParcel(source);
            }

            @Override
            public ContactDbParcel[] newArray (int size) {
                return new ContactDbParcel[size];
            }
        };
    }

    /**
     * One softphone value tied to a contact id. Both strings may be null, because writeString and
     * readString carry nulls.
     */
    static class SoftphoneParcel implements Parcelable {
        String contactId;
        String softphone;

        @Override
        public int describeContents () {
            return 0;
        }

        @Override
        public void writeToParcel (Parcel dest, int flags) {
            // The order is contactId, then softphone, and it must match the reading constructor
            // below.
            dest.writeString (this.contactId);
            dest.writeString (this.softphone);
        }

        SoftphoneParcel () {
        }

        SoftphoneParcel (Parcel in) {
            this.contactId = in.readString ();
            this.softphone = in.readString ();
        }

        public static final Parcelable.Creator<SoftphoneParcel> CREATOR = new Parcelable.Creator<SoftphoneParcel>() {
            @Override
            public SoftphoneParcel createFromParcel (Parcel source) {
                return new SoftphoneParcel(source);
            }

            @Override
            public SoftphoneParcel[] newArray (int size) {
                return new SoftphoneParcel[size];
            }
        };
    }

    /**
     * One extension row, with number, domain and account keyed by contact id.
     */
    static class ExtensionParcel implements Parcelable {
        String contactId;
        String extensionNumber;
        String extensionDomain;
        String accountId;

        @Override
        public int describeContents () {
            return 0;
        }

        @Override
        public void writeToParcel (Parcel dest, int flags) {
            // Four strings go out in a fixed order that the Parcel constructor reads back, so
            // adding a field means changing both places together.
            dest.writeString (this.contactId);
            dest.writeString (this.extensionNumber);
            dest.writeString (this.extensionDomain);
            dest.writeString (this.accountId);
        }

        ExtensionParcel () {
        }

        ExtensionParcel (Parcel in) {
            this.contactId = in.readString ();
            this.extensionNumber = in.readString ();
            this.extensionDomain = in.readString ();
            this.accountId = in.readString ();
        }

        public static final Parcelable.Creator<ExtensionParcel> CREATOR = new Parcelable.Creator<ExtensionParcel>() {
            @Override
            public ExtensionParcel createFromParcel (Parcel source) {
                return new ExtensionParcel(source);
            }

            @Override
            public ExtensionParcel[] newArray (int size) {
                return new ExtensionParcel[size];
            }
        };
    }
}
