/*
 * Pairs the entity given at construction with the first entity of each incoming list, constructor
 * entity first; an empty list throws NoSuchElementException.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity

import io.reactivex.functions.Function

internal class ModuleFilterAndMergeRemoteUpdate33(private val syncEnt: CallLogEntity) :
    Function<List<CallLogEntity>, Pair<CallLogEntity, CallLogEntity>> {

    override fun apply(it: List<CallLogEntity>): Pair<CallLogEntity, CallLogEntity> {
        return Pair(syncEnt, it.first())
    }
}
