/*
 * Decides whether a regular or a PTT call-log entity matches a filter built from a FilterType and
 * an optional text query. The call type is checked first, and the query is only tested for
 * entities whose type passes. The filter's fields are read-only, so changing the type or query
 * means building a new instance with the copy methods.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.voip.R

class CallLogFilter(val type: FilterType, val query: String? = null) {
    /**
     * nameResId points to the string resource that labels each filter option.
     */
    enum class FilterType(val nameResId: Int) {
        ALL(R.string.tCallLogFilterAll),
        MISSED(R.string.tCallLogFilterMissed),
        CONFERENCE(R.string.tCallLogFilterConference);
    }

    fun filter(entity: CallLogEntity): Boolean {
        if (!callTypeFilterTypeComparator(entity.callType, type)) return false
        // A null query matches every entity that passes the type check. An empty query also
        // matches, because contains("") is always true.
        if (query == null) return true
        // Case-sensitive substring match against either the number or the remote name.
        return entity.number.contains(query) || entity.remoteName.contains(query)
    }

    fun filter(entity: PttCallLogEntity): Boolean {
        if (!callTypeFilterTypeComparator(entity.callType, type)) return false
        if (query == null) return true
        // For PTT entries, only the remote display name is searched.
        return entity.remoteDisplayName.contains(query)
    }

    private fun callTypeFilterTypeComparator(entityCallType: CallType, filterType: FilterType) : Boolean {
        return when (filterType) {
            FilterType.ALL -> true
            // MISSED also includes BLOCKED calls.
            FilterType.MISSED -> entityCallType == CallType.MISSED || entityCallType == CallType.BLOCKED
            FilterType.CONFERENCE -> entityCallType == CallType.CONFERENCE || entityCallType == CallType.CONFERENCE_HOSTED
        }
    }

    private fun callTypeFilterTypeComparator(entityCallType: PttCallType, filterType: FilterType) : Boolean {
        return when (filterType) {
            FilterType.ALL -> true
            FilterType.MISSED -> entityCallType == PttCallType.MISSED
            // No PTT call type ever matches the CONFERENCE filter.
            FilterType.CONFERENCE -> false
        }
    }

    /**
     * Both copy methods keep the field they do not replace.
     */
    fun copyWithQuery(query: String): CallLogFilter {
        return CallLogFilter(type, query)
    }

    fun copyWithType(type: FilterType): CallLogFilter {
        return CallLogFilter(type, query)
    }

}
