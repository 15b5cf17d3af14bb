/*
 * Recycler adapter that lists presence statuses from its data provider, showing each row's icon
 * and text and a check mark on the row that is the active status. The adapter keeps the active
 * status itself. Setting it triggers a full data refresh, so every visible row works out its mark
 * again in onUpdateNeeded.
 */
package com.lanvino.voip.ui.main.im

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.voip.R

class PresenceChangeAdapter :
    AbstractRecyclerAdapter<EPresenceStatus, PresenceChangeAdapter.ViewHolder>(R.layout.presence_status_item) {

    private var mActiveStatus: EPresenceStatus? = null

    val activeStatus: EPresenceStatus?
        get() = mActiveStatus

    /**
     * Passing null hides the mark on every row; any new value takes effect through the full
     * refresh rather than an update of single rows.
     */
    fun setActiveStatus(status: EPresenceStatus?) {
        mActiveStatus = status
        notifyDataChanged()
    }

    override fun provideNewViewHolder(inflatedView: View, viewType: Int): ViewHolder {
        return ViewHolder(inflatedView)
    }

    override fun onNewViewHolderReady(viewHolder: ViewHolder, viewType: Int) {
        // nothing to customize initially
    }

    override fun onUpdateNeeded(viewHolder: ViewHolder, position: Int) {
        // If the provider or the item at this position is null, the row is not bound and keeps
        // whatever a recycled view showed before.
        val item: EPresenceStatus? = mDataProvider?.getItemAt(position)
        if (item != null) {
            viewHolder.itemStatus.setImageDrawable(item.getIcon(viewHolder.itemStatus.context))
            viewHolder.itemText.text = item.getString(viewHolder.itemText.context)
            // Reference comparison, which for enum constants matches value equality, so at most
            // one row shows the mark.
            viewHolder.itemSelected.visibility =
                if (mActiveStatus === item) View.VISIBLE else View.GONE
        }
    }

    class ViewHolder(itemView: View) :
        AbstractRecyclerAdapter.AbstractViewHolder(itemView) {
        var itemText: TextView
        var itemStatus: ImageView
        var itemSelected: ImageView

        init {
            // All three views are looked up once per holder and reused each time a row is bound.
            itemText = itemView.findViewById(R.id.presence_status_item_name)
            itemStatus = itemView.findViewById(R.id.presence_status_item_status)
            itemSelected = itemView.findViewById(R.id.presence_status_item_selected)
        }
    }
}
