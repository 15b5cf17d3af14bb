/*
 * Holds one contact extension row: a row id, the owning contact id (never null), and the extension
 * number and domain kept as separate strings. toString prints every field except the id.
 */
package com.lanvino.common.controller.contacts.local.data;

import androidx.annotation.NonNull;

public class ContactExtensionData {
    public int id;
    @NonNull public String contactId;
    public String number; //without domain
    public String domain; //@account.domain

    ContactExtensionData(int id, @NonNull String contactId, String number, String domain){
        this.id = id;
        this.contactId = contactId;
        this.number = number;
        this.domain = domain;
    }

    @Override
    public String toString() {
        return "contactId: " + contactId + ", number:" + number + ", domain:" + domain;
    }
}
