/*
 * Feeds a RecyclerView from an in-memory list of call log models. Each model's itemType picks one
 * of three holder layouts, and every bound holder gets the shared click handler. Only group header
 * holders also get the context menu listener.
 */
package com.lanvino.voip.ui.main.calllog

import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogListClickHandler
import com.lanvino.voip.ui.main.calllog.callloglist.CallLogViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.ContentRecordViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.ContentViewHolder
import com.lanvino.voip.ui.main.calllog.callloglist.GroupViewHolder

class CallLogListAdapter(
    private val clickHandler: CallLogListClickHandler
): RecyclerView.Adapter<CallLogViewHolder<CallLogItemModel>>() {

    private val items = mutableListOf<CallLogItemModel>()
    /**
     * Read only when a group header holder is created, so a value set later reaches only holders
     * created after that.
     */
    var menuListener: ((ContextMenu, View, ContextMenu.ContextMenuInfo?, Int) -> Any)? = null

    /**
     * Appends to the current items rather than replacing them, so to show a new list call
     * clearItems first.
     */
    fun setItems(newItems: List<CallLogItemModel>) = items.addAll(newItems)

    fun clearItems() = items.clear()

    /**
     * Returns the model's own itemType, so onCreateViewHolder below depends on models using 0 for
     * headers and 1 for content.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].itemType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            CallLogViewHolder<CallLogItemModel> {
        // 0 = group header, 1 = content, anything else = content record
        return when(viewType) {
            // Each branch yields a concrete holder, and the when result is cast unchecked to the
            // generic holder type that bind expects.
            0 -> {
                GroupViewHolder(inflate(parent, R.layout.calllog_list_item_group), menuListener)
            }
            1 -> {
                ContentViewHolder(inflate(parent, R.layout.calllog_list_item_content))
            }
            else -> {
                ContentRecordViewHolder(inflate(parent, R.layout.calllog_list_item_content_record))
            }
        } as CallLogViewHolder<CallLogItemModel>
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: CallLogViewHolder<CallLogItemModel>, position: Int) {
        // The item at this position is passed as the generic model, so each holder must accept the
        // model type its itemType implies.
        holder.bind(items[position], clickHandler)
    }

    private fun inflate(parent: ViewGroup, resourceId: Int): View {
        val layoutInflater = LayoutInflater.from(parent.context)
        return layoutInflater.inflate(resourceId, parent, false)
    }
}
