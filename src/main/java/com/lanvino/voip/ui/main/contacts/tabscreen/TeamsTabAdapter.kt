/*
 * Shows a list of team contacts in a RecyclerView, starting from cached list data and replacing it
 * whenever a reactive stream emits. After onStart subscribes, each emission is diffed against the
 * previous item list on a computation thread. The main thread then swaps in the new data and
 * dispatches the diff, so only changed rows rebind. Clicks go to callbacks, and in tablet mode a
 * click also moves the shared selection and refreshes the affected rows. Updates continue until
 * the caller clears the disposable container passed to onStart.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.uiframework.lists.recycler.ListBasedDiffUtilCallback
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class TeamsTabAdapter(
        cachedData: TeamsTabPresenter.ListData,
        private val dataFlowable: Flowable<TeamsTabPresenter.ListData>,
        private val selectionData: TeamsTabPresenter.SelectionData,
        private val isTabletMode: Boolean,
        private val itemClicked: (TeamsTabPresenter.Item) -> Unit,
        private val itemLongClicked: (TeamsTabPresenter.Item, View) -> Unit
) : RecyclerView.Adapter<TeamsTabAdapter.ViewHolder>(), SectionIndexer {

    /**
     * Reassigned only on the main thread in onStart's subscriber. Item count, binding, clicks and
     * section lookups all read it.
     */
    private var data: TeamsTabPresenter.ListData = cachedData

    override fun getItemCount(): Int { return data.items.size }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = inflateForRecycler(parent, R.layout.teams_list_item)
        val viewHolder = ViewHolder(view, isTabletMode)

        view.setOnClickListener(View.OnClickListener {
            itemClicked(viewHolder.item)

            if (isTabletMode) {
                // The previous index must be found before selectedBuddy is overwritten. Searching
                // afterwards would return the new row twice, and the old highlight would never
                // clear.
                var prevSelectedIndex = -1
                for (i in 0 until data.items.size) {
                    if (data.items[i].buddyKey == selectionData.selectedBuddy) {
                        prevSelectedIndex = i
                        break
                    }
                }
                selectionData.selectedBuddy = viewHolder.item.buddyKey
                var newSelectedIndex = -1
                for (i in 0 until data.items.size) {
                    if (data.items[i].buddyKey == selectionData.selectedBuddy) {
                        newSelectedIndex = i
                        break
                    }
                }
                // For example, if the selection moves from row 2 to row 5, both rows rebind: row 2
                // loses the highlight and row 5 gains it.
                notifyItemChanged(prevSelectedIndex)
                notifyItemChanged(newSelectedIndex)
            }
        })

        view.setOnLongClickListener(View.OnLongClickListener {
            itemLongClicked(viewHolder.item, view)

            // Returning true consumes the long press.
            return@OnLongClickListener true
        })

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data.items[position]
        // Selection is read again on every bind, so a rebound row shows the current highlight.
        holder.bind(item, selectionData)
    }


    // SectionIndexer

    override fun getSections(): Array<String> { return data.sections.sections }
    /**
     * Delegates to the sections of the current data, so lookups follow the list after each update.
     */
    override fun getPositionForSection(sectionIndex: Int): Int { return data.sections.getPositionForSection(sectionIndex) }
    override fun getSectionForPosition(position: Int): Int { return data.sections.getSectionForPosition(position) }


    // Other
    
    class ViewHolder(itemView: View, private val isTabletMode: Boolean) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView
        private val presenceIcon: ImageView
        private val name: TextView
        private val presenceNote: TextView

        init {
            avatar = itemView.findViewById(R.id.teams_list_item_avatar)
            presenceIcon = itemView.findViewById(R.id.teams_list_item_presence_image)
            name = itemView.findViewById(R.id.teams_list_item_name)
            presenceNote = itemView.findViewById(R.id.teams_list_item_status)
        }

        /**
         * Set by bind. The adapter's click listeners read it to know which item was tapped.
         */
        lateinit var item: TeamsTabPresenter.Item
        fun bind(item: TeamsTabPresenter.Item, selectionData: TeamsTabPresenter.SelectionData) {
            this.item = item

            // In tablet mode the selected buddy's row gets the selection colour, and any other row
            // gets colour 0, which clears the background. Phone mode always uses the touch ripple.
            if (isTabletMode) {
                itemView.setBackgroundColor(if (selectionData.selectedBuddy == item.buddy.key)
                                                itemView.resources.getColor(R.color.DefColorSelection) else 0)
            } else {
                itemView.setBackgroundResource(R.drawable.ripple_on_touch)
            }


            // Rows whose buddy has no avatar bitmap show the default avatar instead.
            if (item.buddy.avatarIcon != null) {
                avatar.setImageBitmap(item.buddy.avatarIcon)
            } else {
                avatar.setImageResource(R.drawable.default_avatar)
            }

            presenceIcon.setImageResource(item.presenceIcon)
            name.text = item.nameForDisplay
            presenceNote.text = item.presenceText
        }
    }

    fun onStart(startStopDisposables: CompositeDisposable) {
        // Track changes in list data
        var diffBase = data.items
        dataFlowable
                .observeOn(Schedulers.computation())
                .map { newData ->
                    val callback = DiffUtilCallback(diffBase, newData.items)
                    // The base is advanced inside map, so the next emission is diffed against this
                    // one.
                    diffBase = newData.items
                    newData to DiffUtil.calculateDiff(callback)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (newData, diffRes) ->
                    data = newData
                    // data must be assigned before dispatching. The notifications the diff sends
                    // make RecyclerView read counts and bind rows from the new list.
                    diffRes.dispatchUpdatesTo(this)
                }, {
                    // An error ends the subscription, so the list keeps showing the last data it
                    // received.
                    Log.e("TeamsTabAdapter", "Failed to update list data", it)
                })
                .addTo(startStopDisposables)
    }


    // DiffUtilCallback //

    private class DiffUtilCallback(oldData: List<TeamsTabPresenter.Item>, newData: List<TeamsTabPresenter.Item>) :
            ListBasedDiffUtilCallback<TeamsTabPresenter.Item>(oldData, newData) {

        override fun areItemsTheSame(l: TeamsTabPresenter.Item, r: TeamsTabPresenter.Item): Boolean {
            // Items with the same buddy key count as the same row. A changed item is then rebound
            // or moved rather than removed and inserted.
            return l.buddyKey == r.buddyKey
        }

        override fun areContentsTheSame(l: TeamsTabPresenter.Item, r: TeamsTabPresenter.Item): Boolean {
            // Any difference reported by the item's equals, which includes the avatar the item was
            // built with, causes the row to be rebound.
            return l == r
        }
    }

}
