/*
 * Maps one call-log record to a row of the Room table "calllog" and implements CallLog, so the
 * same values can be used wherever that interface is expected. Every constructor property has a
 * default, which gives the no-argument constructor that the copy constructor delegates to. The
 * copy constructor turns any CallLog into a new row by copying its fields and setting id to 0.
 * equals and hashCode replace the data-class versions but cover the same 22 properties in the same
 * order, including id.
 */
package com.lanvino.common.controller.calllog.db.calllogtable

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "calllog")
data class CallLogEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0,

    @ColumnInfo(name = "number")
    override var number: String = "",

    @ColumnInfo(name = "callType")
    override var callType: CallType = CallType.INCOMING,

    @ColumnInfo(name = "date")
    override var date: Long = System.currentTimeMillis(),

    @ColumnInfo(name = "durationSeconds")
    override var durationSeconds: Int = 0,

    @ColumnInfo(name = "provisioningUser")
    override var provisioningUser: String = "",

    @ColumnInfo(name = "accountId")
    override var accountId: Int = -1,

    @ColumnInfo(name = "accountUsername")
    override var accountUsername: String = "",

    @ColumnInfo(name = "accountDomain")
    override var accountDomain: String = "",

    @ColumnInfo(name = "remoteDomain")
    override var remoteDomain: String = "",

    @ColumnInfo(name = "remoteName")
    override var remoteName: String = "",

    @ColumnInfo(name = "recordFileName")
    override var recordFileName: String = "",

    @ColumnInfo(name = "forwardedTo")
    override var forwardedTo: String = "",

    @ColumnInfo(name = "hostedCollab")
    override var hostedCollab: Boolean = false,

    @ColumnInfo(name = "externalId")
    override var externalId: String = "",

    @ColumnInfo(name = "unread")
    override var unread: Boolean = true,

    @ColumnInfo(name = "uniqueId")
    override var uniqueId: String = "",

    @ColumnInfo(name = "serverId")
    override var serverId: Long = 0,

    @ColumnInfo(name = "syncRevision")
    override var syncRevision: Long = 0,

    @ColumnInfo(name = "deviceName")
    override var deviceName: String = "",

    @ColumnInfo(name = "deleted")
    override var deleted: Boolean = false,

    @ColumnInfo(name = "videoCall")
    override var videoCall: Boolean = false
) : CallLog {

    /**
     * Copies all fields of [callLog]; the id is left at 0 so that it gets
     * generated on insert.
     */
    @Ignore
    constructor(
        callLog: CallLog
    ) : this() {
        // This assignment also applies when callLog is itself a stored CallLogEntity: a source
        // with id 42 still yields a copy with id 0.
        id = 0
        // Each CallLog property needs its own line in this list; a property added to the primary
        // constructor but not copied here keeps its default in every copy.
        number = callLog.number
        callType = callLog.callType
        date = callLog.date
        durationSeconds = callLog.durationSeconds
        provisioningUser = callLog.provisioningUser
        accountId = callLog.accountId
        accountUsername = callLog.accountUsername
        accountDomain = callLog.accountDomain
        remoteDomain = callLog.remoteDomain
        remoteName = callLog.remoteName
        recordFileName = callLog.recordFileName
        forwardedTo = callLog.forwardedTo
        hostedCollab = callLog.hostedCollab
        externalId = callLog.externalId
        unread = callLog.unread
        uniqueId = callLog.uniqueId
        serverId = callLog.serverId
        syncRevision = callLog.syncRevision
        deviceName = callLog.deviceName
        deleted = callLog.deleted
        videoCall = callLog.videoCall
    }

    // Only five fields are printed, leaving out id, date, account and sync data, so two different
    // rows can log identically.
    override fun toString() =
        "CallLogEntity [" +
                "number = $number, callType = $callType, " +
                "remoteDomain = $remoteDomain, remoteName = $remoteName, " +
                "deleted = $deleted]"

    // Because id is compared, a copy made by the CallLog constructor from a stored entity is not
    // equal to its source, since the copy's id is 0.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Other CallLog implementations never compare equal, even with identical values.
        if (other !is CallLogEntity) return false
        return (id == other.id
                && number == other.number
                && callType == other.callType
                && date == other.date
                && durationSeconds == other.durationSeconds
                && provisioningUser == other.provisioningUser
                && accountId == other.accountId
                && accountUsername == other.accountUsername
                && accountDomain == other.accountDomain
                && remoteDomain == other.remoteDomain
                && remoteName == other.remoteName
                && recordFileName == other.recordFileName
                && forwardedTo == other.forwardedTo
                && hostedCollab == other.hostedCollab
                && externalId == other.externalId
                && unread == other.unread
                && uniqueId == other.uniqueId
                && serverId == other.serverId
                && syncRevision == other.syncRevision
                && deviceName == other.deviceName
                && deleted == other.deleted
                && videoCall == other.videoCall)
    }

    // Hashes the same fields as equals so that equal entities always get equal hashes; Int
    // overflow just wraps, which is harmless here.
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + number.hashCode()
        result = 31 * result + callType.hashCode()
        result = 31 * result + date.hashCode()
        // Int fields are added as they are, because an Int's hash is the value itself.
        result = 31 * result + durationSeconds
        result = 31 * result + provisioningUser.hashCode()
        result = 31 * result + accountId
        result = 31 * result + accountUsername.hashCode()
        result = 31 * result + accountDomain.hashCode()
        result = 31 * result + remoteDomain.hashCode()
        result = 31 * result + remoteName.hashCode()
        result = 31 * result + recordFileName.hashCode()
        result = 31 * result + forwardedTo.hashCode()
        // Booleans count as 1 or 0, so if result is 10 before this line and hostedCollab is true,
        // it becomes 311.
        result = 31 * result + (if (hostedCollab) 1 else 0)
        result = 31 * result + externalId.hashCode()
        result = 31 * result + (if (unread) 1 else 0)
        result = 31 * result + uniqueId.hashCode()
        result = 31 * result + serverId.hashCode()
        result = 31 * result + syncRevision.hashCode()
        result = 31 * result + deviceName.hashCode()
        result = 31 * result + (if (deleted) 1 else 0)
        result = 31 * result + (if (videoCall) 1 else 0)
        return result
    }
}
