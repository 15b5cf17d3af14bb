/*
 * Base RecyclerView holder for call-log rows. Each subclass binds one CallLogItemModel subtype and
 * wires its taps to a CallLogListClickHandler.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.voip.ui.main.calllog.CallLogItemModel

abstract class CallLogViewHolder<T : CallLogItemModel>(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * Read from settings once, when the holder is constructed, so a later brand colour change only
     * reaches holders created afterwards.
     */
    protected val brandColor: Int = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorBrandDefault))

    abstract fun bind(model: T, clickHandler: CallLogListClickHandler)

}
