/*
 * RxJava mapper that ignores the incoming list and always emits the entity given at construction.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

class FilterNewItemsSyncEntity(private val syncEnt: CallLogEntity): Function<List<CallLogEntity>, CallLogEntity> {
    override fun apply(it: List<CallLogEntity>): CallLogEntity = syncEnt
}
