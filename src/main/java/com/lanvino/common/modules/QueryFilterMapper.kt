package com.lanvino.common.modules

import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uireusable.dataprovider.QueryFilter

import io.reactivex.functions.Function

/**
 * This is used to turn the given [PackedColor] into a [QueryFilter].
 */
internal object QueryFilterMapper : Function<PackedColor, QueryFilter> {
    /**
     * RxJava mapping function; each emitted PackedColor becomes a new QueryFilter.
     */
    override fun apply(it: PackedColor) = QueryFilter(it)
}
