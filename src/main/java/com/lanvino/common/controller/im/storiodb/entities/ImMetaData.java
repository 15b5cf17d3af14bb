/*
 * Stores one name/value string pair per row of the Room table im_meta, keyed by a generated id.
 * The string constants are fixed texts for storing as a name or a value.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "im_meta")
public class ImMetaData {

    /**
     * Rows already written keep the exact text they were stored with, so changing a constant here
     * does not change existing rows.
     */
    public static final String CONVERSATIONS = "conversations";
    public static final String MESSAGES = "messages";
    public static final String CONVERSATIONS_NOT_CONVERTED = "conversations not converted";
    public static final String CONVERSATIONS_CONVERTED = "conversations converted";
    public static final String MESSAGES_NOT_CONVERTED = "messages not converted";
    public static final String MESSAGES_CONVERTED = "messages converted";

    @NonNull @ColumnInfo(name = "Name") String name;
    @NonNull @ColumnInfo(name = "Value") String value;
    @ColumnInfo(name = "_id") @PrimaryKey(autoGenerate = true) Long id;

    /**
     * Leaves id null so that Room generates the key on insert.
     */
    public ImMetaData(String name, String value) {
        super();
        this.name = name;
        this.value = value;
        this.id = null;
    }

    public ImMetaData() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
