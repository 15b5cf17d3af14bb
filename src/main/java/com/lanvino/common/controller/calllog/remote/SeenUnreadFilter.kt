/*
 * Predicate passing entities whose unread flag is clear, that is, already read ones.
 */
package com.lanvino.common.controller.calllog.remote

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import io.reactivex.functions.Predicate

object SeenUnreadFilter: Predicate<CallLogEntity> {
    override fun test(it: CallLogEntity): Boolean {
        return !it.unread
    }
}
