/*
 * Describes one row of the Room table Conversations: a chat's type code, participants, display
 * name, contact id, account id, modification time, remote key and a deleted flag, all keyed by a
 * generated id. The public no-argument constructor leaves every field at its default, to be filled
 * in by setters. The nested builder collects values through chained setters and hands them to the
 * package-private constructor. The type checks compare the stored int with ids taken from
 * ChatType.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.lanvino.common.controller.im.roomdb.entities.ChatType;

@Entity(tableName = "Conversations")
public class ImConversationData {

    /**
     * Marker for "no conversation". Generated keys start at 1, so -1 never matches a stored row.
     */
    public final static long INVALID_CONVERSATION_ID = -1;

    @ColumnInfo(name = "type") int type;
    @NonNull @ColumnInfo(name = "participants") String participants;
    @NonNull @ColumnInfo(name = "displayName") String displayName;
    @ColumnInfo(name = "contactId") int contactId;
    @NonNull @ColumnInfo(name = "accountId") String accountId;
    @ColumnInfo(name = "modTime") long modTime;
    @ColumnInfo(name = "remoteKey") String remoteKey;
    @ColumnInfo(name = "deleted") boolean deleted;
    /**
     * Boxed so that null can mean "not yet inserted". With autoGenerate, Room assigns a key on
     * insert when the id is null, and the package-private constructor relies on that.
     */
    @NonNull @ColumnInfo(name = "_id") @PrimaryKey(autoGenerate = true) Long id;

    /**
     * Package-private, so code outside the package reaches it only through
     * ImConversationDataBuilder. It sets id to null, so each object built here inserts as a new
     * row.
     */
    ImConversationData(int type, String participants, String displayName, int contactId, String accountId,
                       long modTime, String remoteKey, boolean deleted) {
        this.type = type;
        this.participants = participants;
        this.displayName = displayName;
        this.contactId = contactId;
        this.accountId = accountId;
        this.modTime = modTime;
        this.remoteKey = remoteKey;
        this.deleted = deleted;
        this.id = null;
    }

    public ImConversationData() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public long getModTime() {
        return modTime;
    }

    public void setModTime(long modTime) {
        this.modTime = modTime;
    }

    public String getRemoteKey() {
        return remoteKey;
    }

    public void setRemoteKey(String remoteKey) {
        this.remoteKey = remoteKey;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * IM covers XMPP and SIP, and SMS covers SMS and SMS_API. A type that matches neither pair
     * returns false from both checks.
     */
    public boolean isImType() {
        return this.type == ChatType.XMPP.getTypeId() || this.type == ChatType.SIP.getTypeId();
    }

    public boolean isSMSType() {
        return this.type == ChatType.SMS.getTypeId() || this.type == ChatType.SMS_API.getTypeId();
    }

    public boolean isSMSApiType() {
        return this.type == ChatType.SMS_API.getTypeId();
    }

    public boolean isXmpp() {
        return this.type == ChatType.XMPP.getTypeId();
    }

    /**
     * These return, as arrays, the same type ids that isImType and isSMSType test. Adding a
     * ChatType to one of those checks without adding it here makes the two disagree.
     */
    public static int[] isIMInts() {
        return new int[] {ChatType.XMPP.getTypeId(), ChatType.SIP.getTypeId()};
    }

    public static int[] isSMSInts() {
        return new int[] {ChatType.SMS.getTypeId(), ChatType.SMS_API.getTypeId()};
    }

    @Override
    @NonNull
    public String toString() {
        // Leaves out displayName, contactId, modTime, remoteKey, deleted and id, so two different
        // rows can print identically.
        return "type: " + type + ", accountId: " + accountId + ", participants: " + participants;
    }

    /**
     * Each setter stores one value and returns the builder for chaining. Fields never set keep
     * their Java defaults (0, false, null). createImConversationData can be called more than once,
     * and each call yields a separate object with a null id.
     */
    public static class ImConversationDataBuilder {
        private int mType;
        private String mParticipants;
        private String mDisplayName;
        private int mContactId;
        private String mAccountId;
        private long mModTime;
        private String mRemoteKey;
        private boolean mDeleted;

        public ImConversationDataBuilder setType(int type) {
            this.mType = type;
            return this;
        }

        public ImConversationDataBuilder setParticipants(String participants) {
            this.mParticipants = participants;
            return this;
        }

        public ImConversationDataBuilder setDisplayName(String displayName) {
            this.mDisplayName = displayName;
            return this;
        }

        public ImConversationDataBuilder setContactId(int contactId) {
            this.mContactId = contactId;
            return this;
        }

        public ImConversationDataBuilder setAccountId(String accountId) {
            this.mAccountId = accountId;
            return this;
        }

        public ImConversationDataBuilder setModTime(long modTime) {
            this.mModTime = modTime;
            return this;
        }

        public ImConversationDataBuilder setRemoteKey(String remoteKey) {
            this.mRemoteKey = remoteKey;
            return this;
        }

        public ImConversationDataBuilder setDeleted(boolean deleted) {
            this.mDeleted = deleted;
            return this;
        }

        public ImConversationData createImConversationData() {
            return new ImConversationData(mType, mParticipants,mDisplayName,mContactId,mAccountId,
                    mModTime,mRemoteKey, mDeleted);
        }
    }
}
