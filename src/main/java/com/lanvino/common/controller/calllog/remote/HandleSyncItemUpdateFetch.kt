/*
 * Looks up the local entity for an update by client id and settings owner; map runs only if the
 * lookup emits, then HandleSyncItemUpdateApply copies the update's sync fields and saves it.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.Maybe
import io.reactivex.functions.Function

internal class HandleSyncItemUpdateFetch(val module: Module): Function<CallLogItemUpdate, Maybe<CallLogEntity>> {
    override fun apply(update: CallLogItemUpdate): Maybe<CallLogEntity> {
        return module.baseDao.get(update.clientId, module.settings.owner)
                .map(HandleSyncItemUpdateApply(this, update))
    }
}
