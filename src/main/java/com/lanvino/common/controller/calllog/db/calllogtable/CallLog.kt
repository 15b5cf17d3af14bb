package com.lanvino.common.controller.calllog.db.calllogtable

/**
 * A Call Log entry.
 */
interface CallLog {
    var callType: CallType
    var date: Long
    var number: String
    var durationSeconds: Int
    var remoteName: String
    var remoteDomain: String
    var forwardedTo: String
    /**
     * Soft-delete flag: most queries return only rows where deleted is 0.
     */
    var deleted: Boolean
    var hostedCollab: Boolean
    /**
     * Several entries may share one serverId, so lookups by it return a list.
     */
    var serverId: Long
    var uniqueId: String

    var deviceName: String
    var externalId: String

    var recordFileName: String
    var videoCall: Boolean
    var accountId: Int
    var accountDomain: String
    var accountUsername: String
    var provisioningUser: String
    var syncRevision: Long

    /**
     * Whether or not this entities call was read by the user.
     */
    var unread: Boolean
}
