/*
 * Holds the attributes of one directory search hit in public fields, which the search code can
 * fill after construction, and shows them to person lists through IPersonListItem. It has no
 * photo, avatar or presence.
 */
package com.lanvino.common.controller.contacts.ldap;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.lanvino.common.controller.presence.BuddyPresence;
import com.lanvino.common.uireusable.datatypes.IPersonListItem;

import java.io.Serializable;

/**
 * One entry of an LDAP directory search: the names, the numbers and the other attributes the
 * directory returned. The display name (nickName) identifies it in the results.
 */
public class LdapContactDataObject implements IPersonListItem, Serializable {

    public String nickName;
    public int id;
    public String firstName;
    public String lastName;
    public String mobile;
    public String emailAddress;
    public String officePhoneNumber;
    public String businessPhoneNumber;
    public String homePhoneNumber;
    public String softphone;
    public String department;
    public String jabber;
    public String jobTitle;
    public String city;

    /**
     * Only these five fields are set here; the others stay null until assigned.
     */
    public LdapContactDataObject(String nickName, int id, String firstName, String lastName, String mobile) {
        this.nickName = nickName;
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.mobile = mobile;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    /** The directory's display name, else first and last name. */
    @Override
    public String getDisplayName() {
        // A nickname of only spaces counts as missing: with nickName "  ", firstName " Ann" and a
        // null lastName the result is "Ann", and with both names null it is empty.
        if (nickName != null && !nickName.trim().isEmpty()) {
            return nickName;
        }
        String first = firstName == null ? "" : firstName.trim();
        String last = lastName == null ? "" : lastName.trim();
        return (first + " " + last).trim();
    }

    @Override
    public String getUniqueIdentifier() {
        // Unlike getDisplayName there is no fallback here, so a null or blank nickname is returned
        // as it is.
        return nickName;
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
    public String toString() {
        return "LdapContactDataObject{" + nickName + "}";
    }
}
