/*
 * Shows setting rows with name, type and value text from the presenter's AdapterData. The adapter
 * starts with the snapshot passed in. After onStart it swaps in each value the observable emits,
 * redraws every row and then hands the new data to onNewData. Row taps send the holder's current
 * adapter position to onClick.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.voip.R

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

class SettingsViewerAdapter (
    var data: SettingsViewerPresenter.AdapterData,
    private val observableData: Observable<SettingsViewerPresenter.AdapterData>,
    private val onClick: (Int) -> Unit,
    private val onNewData: (SettingsViewerPresenter.AdapterData) -> Unit
) : RecyclerView.Adapter<SettingsViewerAdapter.ViewHolder>() {

    override fun getItemCount(): Int = data.items.size

    /**
     * Subscriptions join the given CompositeDisposable, so whoever owns that container decides
     * when updates stop.
     */
    fun onStart(startStopDisposables: CompositeDisposable) {
        observableData.subscribeOnStart(startStopDisposables) { newData ->
            data = newData
            // The whole list is replaced with no diff, so every visible row is rebound.
            notifyDataSetChanged()
            // This runs after the notify call, so the callback sees the same data the list now
            // shows.
            onNewData(data)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val viewHolder = ViewHolder(
            inflateForRecycler(parent, R.layout.settings_viewer_list_item))
        viewHolder.itemView.setBackgroundResource(R.drawable.ripple_on_touch)
        // The position is read when the tap happens, not when the holder is created, so a recycled
        // holder reports the row it shows now.
        viewHolder.itemView.setOnClickListener { onClick.invoke(viewHolder.adapterPosition) }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // The position is within getItemCount, which reads the current data, so the index matches
        // the list last notified.
        val item = data.items[position]
        viewHolder.name.text = item.name
        viewHolder.type.text = item.type
        viewHolder.value.text = item.value
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.settings_viewer_list_item_name)
        val type: TextView = itemView.findViewById(R.id.settings_viewer_list_item_type)
        val value: TextView = itemView.findViewById(R.id.settings_viewer_list_item_value)
    }
}
