/*
 * Shows favorite contacts in a RecyclerView with fast-scroll sections. It starts from cached
 * ListData. onStart then subscribes to a stream of new ListData, diffs each one against the
 * previous list off the main thread, and applies the result on the main thread. The item count and
 * the section index both read the current data, so they change together with each applied update.
 * Each ViewHolder keeps the Item it was last bound to, and its click and long-click listeners pass
 * that Item to the callbacks given to the constructor.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.lists.recycler.diffDataClassLists
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.FavoriteTabPresenter.Item
import com.lanvino.voip.ui.main.contacts.FavoriteTabPresenter.ListData

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

class FavoriteTabAdapter(
        cachedData: ListData,
        private val dataFlowable: Flowable<ListData>,
        private val itemClicked: (Item) -> Unit,
        private val itemLongClicked: (Item, View) -> Unit
) : RecyclerView.Adapter<FavoriteTabAdapter.ViewHolder>(), SectionIndexer {

    /**
     * Replaced only on the main thread, in onStart's subscriber. Before the first emission it
     * holds the cached data.
     */
    private var data = cachedData

    override fun getItemCount(): Int = data.items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            inflateForRecycler(parent, R.layout.favorite_list_item).let {
                ViewHolder(it).apply {
                    // Listeners are set once per holder and read item at click time, so they
                    // follow rebinding. item is lateinit and is set only by bind.
                    it.setOnClickListener {
                        itemClicked(item)
                    }
                    it.setBackgroundResource(R.drawable.ripple_on_touch)
                    it.setOnLongClickListener {
                        itemLongClicked(item, it)
                        // Returning true consumes the long press.
                        return@setOnLongClickListener true
                    }
                }
            }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
            holder.bind(data.items[position])

    override fun getSections(): Array<out String> = data.sections.sections

    override fun getPositionForSection(sectionIndex: Int): Int =
            data.sections.getPositionForSection(sectionIndex)

    override fun getSectionForPosition(position: Int): Int =
            data.sections.getSectionForPosition(position)

    /**
     * The diff runs off the main thread, keyed by favoriteId, against the list the previous diff
     * produced, so each diff matches the list it is dispatched after. The subscription is owned by startStopDisposables, and the caller's dispose ends it.
     */
    fun onStart(startStopDisposables: CompositeDisposable) {
        // Seeded with the cached items, so the first emission is diffed against what the adapter
        // already shows.
        var lastItems = data.items
        dataFlowable
                .observeOn(Schedulers.computation())
                .map { items ->
                    val diff = diffDataClassLists(lastItems, items.items, Item::favoriteId)
                    lastItems = items.items
                    items to diff
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (newData, diffResult) ->
                    this.data = newData
                    diffResult.dispatchUpdatesTo(this)
                }, {
                    // An error ends the subscription, so later emissions are ignored until onStart
                    // subscribes again.
                    Log.e("FavoriteTabAdapter", it.message, it)
                })
                .addTo(startStopDisposables)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar = itemView.findViewById<ImageView>(R.id.favorite_list_item_avatar)
        private val presenceIcon = itemView.findViewById<ImageView>(R.id.favorite_list_item_presence_image)
        private val name = itemView.findViewById<TextView>(R.id.favorite_list_item_name)
        private val presenceNote = itemView.findViewById<TextView>(R.id.favorite_list_item_status)
        lateinit var item: Item

        fun bind(item: Item) {
            this.item = item

            // The default avatar shows while the image loads and when avatarUri is null.
            getGlideSafe(avatar).load(item.avatarUri)
                    .placeholder(R.drawable.default_avatar)
                    .fallback(R.drawable.default_avatar)
                    .into(avatar)

            val presenceRes = item.presenceIcon
            // Both branches set the icon and the note, because a recycled holder would otherwise
            // keep the previous favorite's presence.
            if (presenceRes != null) {
                presenceIcon.setImageResource(presenceRes)
                presenceNote.setVisible(true)
                presenceNote.text = item.presenceText
            } else {
                presenceIcon.setImageDrawable(null)
                presenceNote.setVisible(false)
            }

            name.text = item.nameForDisplay
        }
    }
}
