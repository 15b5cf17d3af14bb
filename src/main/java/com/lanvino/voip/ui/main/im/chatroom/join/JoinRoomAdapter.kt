/*
 * Shows the rooms from the presenter's item stream and keeps the user's selection in a State
 * object owned outside the adapter. onStart subscribes to that stream on the main thread and
 * replaces the whole list on each emission. Binding a row without room details asks for them
 * through getRoomInfoFor, at most once per room address for as long as the State lives.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.setVisible
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The server's rooms that can be joined; a tap selects or unselects a room. A room shown without
 * its details asks for them once through getRoomInfoFor. The selection lives in State, which the
 * presenter keeps across screen restarts.
 */
class JoinRoomAdapter(
        private val settings: Settings,
        private val getRoomInfoFor: (LocalRoomInfo) -> Unit,
        private val data: Observable<List<JoinRoomPresenter.Item>>,
        private val state: State
) : RecyclerView.Adapter<JoinRoomAdapter.ViewHolder>() {

    class State {
        /**
         * Insertion-ordered, so the selection keeps the order in which rooms were tapped.
         */
        val selectedItems: MutableSet<LocalRoomInfo> = LinkedHashSet()
        /**
         * Holds the room addresses already asked about. add returns false for a repeat, which
         * keeps a row rebound on scroll from asking again.
         */
        internal val infoRequested: MutableSet<Jid> = HashSet()
    }

    private var items: List<JoinRoomPresenter.Item> = emptyList()

    /**
     * The subscription goes into the caller's disposables, so the caller decides when the list
     * stops following the stream.
     */
    fun onStart(disposables: CompositeDisposable) {
        data.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    items = it
                    // Each emission is a whole new list, so every row is redrawn.
                    notifyDataSetChanged()
                }, { CrashInDebug.with(TAG, it) })
                .addTo(disposables)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.join_room_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val info = item.localRoomInfo
        // Example: a row without details is bound twice while scrolling. The first bind adds its
        // address and asks for details; the second finds the address already present and asks
        // nothing.
        if (!info.hasInfo && state.infoRequested.add(info.jid)) {
            getRoomInfoFor(info)
        }
        holder.name.text = item.roomName
        holder.topic.text = item.topic
        holder.topic.setVisible(item.topic.isNotEmpty())
        holder.description.text = item.description
        holder.description.setVisible(item.description.isNotEmpty())
        holder.created.text = item.createdText
        holder.created.setVisible(item.createdText.isNotEmpty())
        holder.check.isChecked = isSelected(info)
        holder.itemView.setOnClickListener {
            // Rooms are told apart by their address: a room's details may arrive after it was
            // selected, in a new LocalRoomInfo.
            if (!state.selectedItems.removeAll { it.jid == info.jid }) {
                // removeAll found nothing, so the room was not selected and is added now.
                state.selectedItems.add(info)
            }
            // Only this row's box is updated; the list is not redrawn.
            holder.check.isChecked = isSelected(info)
        }
    }

    /**
     * Rooms are compared by address, not by object, for the reason given at the click handler.
     */
    private fun isSelected(info: LocalRoomInfo) = state.selectedItems.any { it.jid == info.jid }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.join_room_item_name)
        val topic: TextView = view.findViewById(R.id.join_room_item_topic)
        val description: TextView = view.findViewById(R.id.join_room_item_description)
        val created: TextView = view.findViewById(R.id.join_room_item_created)
        val check: CheckBox = view.findViewById(R.id.join_room_item_check)
    }

    companion object {
        private const val TAG = "JoinRoomAdapter"
    }
}
