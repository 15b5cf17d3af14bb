/*
 * Mapper that drops the list from an entity-and-list pair and returns only the entity.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Function

object NewItemFirst: Function<Pair<CallLogEntity, List<CallLogEntity>>, CallLogEntity> {
    override fun apply(it: Pair<CallLogEntity, List<CallLogEntity>>): CallLogEntity {
        return it.first
    }
}
