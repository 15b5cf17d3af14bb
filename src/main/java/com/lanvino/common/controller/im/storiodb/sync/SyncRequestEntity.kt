/*
 * Room entity for one queued sync request, which points at a message or conversation by that
 * record's id. The column-name constants feed the ColumnInfo annotations and match the literal
 * column names used in ImSyncDao queries. The generateFrom factories build new rows with the
 * default id, request id and try count.
 */
package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

@Entity(tableName = "sync_requests")
data class SyncRequestEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = columnId)
    var id: Long = 0,

    @ColumnInfo(name = columnRecordId)
    var recordId: Long,

    @ColumnInfo(name = columnRequestId)
    var requestId: Long = -1,

    @ColumnInfo(name = columnRecordType)
    var recordType: RecordType,

    @ColumnInfo(name = columnRequestType)
    var requestType: RequestType,

    @ColumnInfo(name = columnTryCount)
    var tryCount: Int = 0
) {

    companion object {
        const val columnId: String = "id"
        const val columnRecordId: String = "record_id"
        const val columnRequestId : String= "request_id"
        const val columnRecordType: String = "record_type"
        const val columnRequestType : String= "request_type"
        const val columnTryCount : String= "try_count"


        /**
         * Leaves id at 0 so Room assigns one on insert. Leaves requestId at -1 so the pending
         * queries treat the row as unassigned, and tryCount at 0.
         */
        fun generateFrom(im: InstantMessageData, request: RequestType): SyncRequestEntity {
            return SyncRequestEntity(recordId = im.id, recordType = RecordType.IM, requestType = request)
        }

        /**
         * Same defaults as the message variant, with the conversation id as recordId and
         * CONVERSATION as the type.
         */
        fun generateFrom(con: ImConversationData, request: RequestType): SyncRequestEntity {
            return SyncRequestEntity(recordId = con.id, recordType = RecordType.CONVERSATION, requestType = request)
        }
    }


}
