/*
 * Describes one row of the Room table Messages. The table is indexed on (conversationId, time), so
 * the messages of one conversation can be found and ordered by time without a full scan. Rows are
 * built either with InstantMessageDataBuilder, which feeds the package-private constructor, or
 * with the no-argument constructor and setters. The status int holds one of the ImStatusData
 * codes, and the predicate methods classify a message by comparing it with those codes. The static
 * methods return fixed code sets, as strings and as int arrays, for filtering by status.
 * getExternalID exposes externalId through ExternalIdIdentifiable.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.lanvino.common.controller.im.roomdb.entities.ExternalIdIdentifiable;

import org.jetbrains.annotations.NotNull;

@Entity(tableName = "Messages",
        indices = {@Index({"conversationId", "time"})})
public class InstantMessageData implements ExternalIdIdentifiable {
    @NonNull @ColumnInfo(name = "conversationId") long conversationId;
    @ColumnInfo(name = "status") int status;
    @ColumnInfo(name = "time") long time;
    @ColumnInfo(name = "modTime") long modTime;
    @NonNull @ColumnInfo(name = "message") String message;
    @NonNull @ColumnInfo(name = "externalId") String externalId;
    @ColumnInfo(name = "deleted") boolean deleted;
    @ColumnInfo(name = "error") int error;
    @ColumnInfo(name = "serverId") long serverId;
    @Nullable @ColumnInfo(name = "xmppThreadId") String xmppThreadId;
    @ColumnInfo(name = "syncRev") long syncRev;
    @NonNull @ColumnInfo(name = "remoteAddress") String remoteAddress;
    @ColumnInfo(name = "fileTransferState") int fileTransferState;
    @ColumnInfo(name = "filePath") String filePath;
    @ColumnInfo(name = "fileSize") long fileSize;
    // A primitive key: Room treats 0 as unset on insert and generates a value, which is why the
    // constructor stores 0.
    @ColumnInfo(name = "_id") @PrimaryKey(autoGenerate = true) long id;
    @ColumnInfo(name = "swiped") boolean swiped;

    // conversationId arrives as a Long and is unboxed into a primitive field, so passing null
    // throws NullPointerException. The builder always passes a long, so it never triggers this.
    InstantMessageData(Long conversationId, int status, long time, long modTime, String message, String externalId, boolean deleted, int error,
                       long serverId, String xmppThreadId, long syncRev, String remoteAddress, int fileTransferState, String filePath, long fileSize, boolean swiped) {
        this.conversationId = conversationId;
        this.status = status;
        this.time = time;
        this.modTime = modTime;
        this.message = message;
        this.externalId = externalId;
        this.deleted = deleted;
        this.error = error;
        this.serverId = serverId;
        this.xmppThreadId = xmppThreadId;
        this.syncRev = syncRev;
        this.remoteAddress = remoteAddress;
        this.fileTransferState = fileTransferState;
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.id = 0;
        this.swiped = swiped;
    }

    public InstantMessageData() {
    }

    // getId and the other boxed accessors (getError, getServerId, getSyncRev,
    // getFileTransferState, getFileSize) wrap primitive fields, so they never return null. The
    // setters among them that take a boxed type throw NullPointerException when given null.
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getModTime() {
        return modTime;
    }

    public void setModTime(long modTime) {
        this.modTime = modTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public Integer getError() {
        return error;
    }

    public void setError(Integer error) {
        this.error = error;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getXmppThreadId() {
        return xmppThreadId;
    }

    public void setXmppThreadId(String xmppThreadId) {
        this.xmppThreadId = xmppThreadId;
    }

    public Long getSyncRev() {
        return syncRev;
    }

    public void setSyncRev(long syncRev) {
        this.syncRev = syncRev;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public Integer getFileTransferState() {
        return fileTransferState;
    }

    public void setFileTransferState(Integer fileTransferState) {
        this.fileTransferState = fileTransferState;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean getSwiped() {
        return swiped;
    }

    public void setSwiped(boolean swiped) {
        this.swiped = swiped;
    }

    // Covers only the plain outgoing codes 1–6. An outgoing transfer such as 263 is not counted as
    // outgoing here.
    public boolean isOutgoing() {
        return status == ImStatusData.OUTGOING_DELIVERED ||
                status == ImStatusData.OUTGOING_NOT_DELIVERED ||
                status == ImStatusData.OUTGOING_SEEN ||
                status == ImStatusData.OUTGOING_PENDING ||
                status == ImStatusData.OUTGOING_SENT ||
                status == ImStatusData.OUTGOING_SENDING_FAILED;
    }

    // True only for codes 10, 11 and 12. Incoming transfer codes such as 774 are not counted as
    // incoming.
    public boolean isIncoming() {
        return status == ImStatusData.INCOMING_READ ||
                status == ImStatusData.INCOMING_UNREAD ||
                status == ImStatusData.INCOMING_COLLAB_UNREAD;
    }

    public boolean isLocal() {
        return status == ImStatusData.LOCAL;
    }

    // By Java precedence && binds tighter than ||, so the last group reads as (incoming and status
    // 11) or (isTransfer and not isFileTransferUnread). Local, outgoing and collab codes return
    // true before that group is reached. For example, status 12 returns true through isCollab and
    // status 11 through the incoming-read test, while status 10 fails the first four tests and
    // depends on the transfer check.
    public boolean isRead() {
        return isLocal() || isOutgoing() || isCollab() || (isIncoming() && status == ImStatusData.INCOMING_READ || (FileTransferExtensionsKt.isTransfer(this) && !FileTransferExtensionsKt.isFileTransferUnread(this)));
    }

    // Syncable codes are the three incoming codes plus sent 2, delivered 4 and seen 6. Pending 1,
    // failed 3, not delivered 5, local 20 and every transfer code return false.
    public boolean isSyncable() {
        return isIncoming() || status == ImStatusData.OUTGOING_DELIVERED ||
                status == ImStatusData.OUTGOING_SENT || status == ImStatusData.OUTGOING_SEEN;
    }

    public boolean isCollab() {
        return status == ImStatusData.INCOMING_COLLAB_UNREAD;
    }

    // In effect this depends only on serverId. getServerId and getSyncRev box primitives and are
    // never null, so a message counts as synced once serverId is non-zero.
    public boolean isAlreadySynced() {
        return getServerId() != null && getServerId() != 0 && getSyncRev() != null;
    }

    // Lists every outgoing and incoming file and image transfer code defined in ImStatusData, in
    // both read and unread forms, as strings. No plain message code appears, so a status in this
    // set is a transfer.
    public static String[] getFT() {
        return new String[]{
                String.valueOf(ImStatusData.OUTGOING_FT_PENDING),
                String.valueOf(ImStatusData.OUTGOING_FT_SENDING),
                String.valueOf(ImStatusData.OUTGOING_FT_FAIL_TO_SEND_ONCE),
                String.valueOf(ImStatusData.OUTGOING_FT_FAIL_TO_SEND_TWICE),
                String.valueOf(ImStatusData.OUTGOING_FT_FAIL_TO_SEND),
                String.valueOf(ImStatusData.OUTGOING_FT_SENT),
                String.valueOf(ImStatusData.OUTGOING_FT_LOCAL_CANCEL),
                String.valueOf(ImStatusData.OUTGOING_FT_REMOTE_CANCEL),
                String.valueOf(ImStatusData.OUTGOING_FT_NOT_EXISTS),
                String.valueOf(ImStatusData.OUTGOING_FT_UNKNOWN_ERROR),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_PENDING),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_SENDING),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_FAIL_TO_SENT_ONCE),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_FAIL_TO_SENT_TWICE),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_FAIL_TO_SEND),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_SENT),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_LOCAL_CANCEL),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_REMOTE_CANCEL),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_NOT_EXISTS),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_UNKNOWN_ERROR),
                String.valueOf(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_READ),
                String.valueOf(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_READ),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVING_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVING_READ),
                String.valueOf(ImStatusData.INCOMING_FT_FAILED_TO_RECEIVE_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_FAILED_TO_RECEIVE_READ),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVED_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVED_READ),
                String.valueOf(ImStatusData.INCOMING_FT_REJECTED_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_REJECTED_READ),
                String.valueOf(ImStatusData.INCOMING_FT_LOCAL_CANCEL_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_LOCAL_CANCEL_READ),
                String.valueOf(ImStatusData.INCOMING_FT_REMOTE_CANCEL_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_REMOTE_CANCEL_READ),
                String.valueOf(ImStatusData.INCOMING_FT_UNKNOWN_ERROR_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_UNKNOWN_ERROR_READ),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVED_CHECKED_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVED_CHECKED_READ),
                String.valueOf(ImStatusData.INCOMING_IMAGE_TRANSFER_RECEIVED_UNREAD),
                String.valueOf(ImStatusData.INCOMING_IMAGE_TRANSFER_RECEIVED_READ)
        };
    }

    // The unread set: plain unread 10, collab 12, and the unread variant of each incoming file
    // state plus incoming image received. getUnreadInts holds the same codes in the same order, so
    // the two lists must change together.
    public static String[] getUnread() {
        return new String[]{
                String.valueOf(ImStatusData.INCOMING_UNREAD),
                String.valueOf(ImStatusData.INCOMING_COLLAB_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVING_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_FAILED_TO_RECEIVE_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVED_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_REJECTED_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_LOCAL_CANCEL_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_REMOTE_CANCEL_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_UNKNOWN_ERROR_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVED_CHECKED_UNREAD),
                String.valueOf(ImStatusData.INCOMING_IMAGE_TRANSFER_RECEIVED_UNREAD)
        };
    }

    public static int[] getUnreadInts() {
        return new int[]{ImStatusData.INCOMING_UNREAD,
                ImStatusData.INCOMING_COLLAB_UNREAD,
                ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD,
                ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_UNREAD,
                ImStatusData.INCOMING_FT_RECEIVING_UNREAD,
                ImStatusData.INCOMING_FT_FAILED_TO_RECEIVE_UNREAD,
                ImStatusData.INCOMING_FT_RECEIVED_UNREAD,
                ImStatusData.INCOMING_FT_REJECTED_UNREAD,
                ImStatusData.INCOMING_FT_LOCAL_CANCEL_UNREAD,
                ImStatusData.INCOMING_FT_REMOTE_CANCEL_UNREAD,
                ImStatusData.INCOMING_FT_UNKNOWN_ERROR_UNREAD,
                ImStatusData.INCOMING_FT_RECEIVED_CHECKED_UNREAD,
                ImStatusData.INCOMING_IMAGE_TRANSFER_RECEIVED_UNREAD
        };
    }

    // Transfers still in progress: outgoing file and image transfers that are pending or sending,
    // and incoming files that are waiting for a prompt (with or without info) or receiving, in
    // both read and unread forms. getUnfinishedFTInts matches this list in content and order.
    public static String[] getUnfinishedFT() {
        return new String[]{
                String.valueOf(ImStatusData.OUTGOING_FT_PENDING),
                String.valueOf(ImStatusData.OUTGOING_FT_SENDING),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_PENDING),
                String.valueOf(ImStatusData.OUTGOING_IMAGE_TRANSFER_SENDING),
                String.valueOf(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_READ),
                String.valueOf(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_READ),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVING_UNREAD),
                String.valueOf(ImStatusData.INCOMING_FT_RECEIVING_READ)
        };
    }

    public static int[] getUnfinishedFTInts() {
        return new int[]{ImStatusData.OUTGOING_FT_PENDING,
                ImStatusData.OUTGOING_FT_SENDING,
                ImStatusData.OUTGOING_IMAGE_TRANSFER_PENDING,
                ImStatusData.OUTGOING_IMAGE_TRANSFER_SENDING,
                ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_UNREAD,
                ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_SHOW_INFO_READ,
                ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_UNREAD,
                ImStatusData.INCOMING_FT_WAITING_FOR_USER_PROMPT_READ,
                ImStatusData.INCOMING_FT_RECEIVING_UNREAD,
                ImStatusData.INCOMING_FT_RECEIVING_READ
        };
    }

    // Satisfies ExternalIdIdentifiable by returning the same externalId field that getExternalId
    // returns.
    @NotNull
    @Override
    public String getExternalID() {
        return externalId;
    }

    // Chained setters collect values, and createInstantMessageData passes them all to the
    // constructor. Unset fields keep their Java defaults. A message built without setStatus gets
    // status 0, which none of isOutgoing, isIncoming or isLocal accepts. One built without
    // setConversationId gets conversation 0.
    public static class InstantMessageDataBuilder {
        private long mConversationId;
        private int mStatus;
        private long mTime;
        private long mModTime;
        private String mMessage;
        private String mExternalId;
        private boolean mDeleted;
        private int mError;
        private long mServerId;
        private String mXmppThreadId;
        private long mSyncRev;
        private String mRemoteAddress;
        private int mFileTransferState;
        private String mFilePath;
        private long mFileSize;
        private boolean mSwiped;

        public InstantMessageDataBuilder setConversationId(long conversationId) {
            this.mConversationId = conversationId;
            return this;
        }

        public InstantMessageDataBuilder setStatus(int status) {
            this.mStatus = status;
            return this;
        }

        public InstantMessageDataBuilder setTime(long time) {
            this.mTime = time;
            return this;
        }

        public InstantMessageDataBuilder setModTime(long modTime) {
            this.mModTime = modTime;
            return this;
        }

        public InstantMessageDataBuilder setMessage(String message) {
            this.mMessage = message;
            return this;
        }

        public InstantMessageDataBuilder setExternalId(String externalId) {
            this.mExternalId = externalId;
            return this;
        }

        public InstantMessageDataBuilder setDeleted(boolean deleted) {
            this.mDeleted = deleted;
            return this;
        }

        public InstantMessageDataBuilder setError(int error) {
            this.mError = error;
            return this;
        }

        public InstantMessageDataBuilder setServerId(long serverId) {
            this.mServerId = serverId;
            return this;
        }

        public InstantMessageDataBuilder setXmppThreadId(String xmppThreadId) {
            this.mXmppThreadId = xmppThreadId;
            return this;
        }

        public InstantMessageDataBuilder setSyncRev(long syncRev) {
            this.mSyncRev = syncRev;
            return this;
        }

        public InstantMessageDataBuilder setRemoteAddress(String remoteAddress) {
            this.mRemoteAddress = remoteAddress;
            return this;
        }

        public InstantMessageDataBuilder setFileTransferState(int fileTransferState) {
            this.mFileTransferState = fileTransferState;
            return this;
        }

        public InstantMessageDataBuilder setFilePath(String filePath) {
            this.mFilePath = filePath;
            return this;
        }

        public InstantMessageDataBuilder setFileSize(long fileSize) {
            this.mFileSize = fileSize;
            return this;
        }

        public InstantMessageDataBuilder setSwiped(boolean swiped) {
            this.mSwiped = swiped;
            return this;
        }

        /**
         * Each call builds a new object with id 0, so calling it twice gives two objects that Room
         * would insert under separate generated keys.
         */
        public InstantMessageData createInstantMessageData() {
            return new InstantMessageData(mConversationId, mStatus, mTime, mModTime, mMessage, mExternalId, mDeleted,
                    mError, mServerId, mXmppThreadId, mSyncRev, mRemoteAddress, mFileTransferState, mFilePath,
                    mFileSize, mSwiped);
        }
    }
}
