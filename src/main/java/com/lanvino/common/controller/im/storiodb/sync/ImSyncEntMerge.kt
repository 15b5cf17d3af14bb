/*
 * Holds one joined result row; Room fills both embedded objects from that same row.
 */
package com.lanvino.common.controller.im.storiodb.sync

import androidx.room.Embedded

import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData

class ImSyncEntMerge {
    @Embedded
    lateinit var im: InstantMessageData

    @Embedded
    lateinit var requset: SyncRequestEntity
}
