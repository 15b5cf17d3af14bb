/*
 * Shows only the pinned push-to-talk channels by filtering the same allChannelsObservable that the
 * full list uses. onStart keeps the channels whose pinned flag is set, moves delivery to the main
 * thread and replaces the list. ViewHolder.bind stores each channel and styles its row. Taps open
 * an enabled channel and taps on the star toggle pinning, while disabled channels only get a
 * toast; there is no long-press menu here.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

class PttPinnedChannelsAdapter(
        private val openUIForChannel: (PttChannel)->Unit,
        private val toast: (String) -> Unit,
        private val pttChannels: PttChannels
) : RecyclerView.Adapter<PttPinnedChannelsAdapter.ViewHolder>() {
    /**
     * Holds the pinned channels from the last emission and is empty until onStart delivers one.
     */
    private var list = emptyList<PttChannel>()

    companion object {
        private const val TAG = "PttPinnedChannelsAdapter"
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PttPinnedChannelsAdapter.ViewHolder {
        val itemLayout = inflateForRecycler(parent, R.layout.ptt_channels_pinned_channel_item)
        val viewHolder = ViewHolder(itemLayout)

        // Listeners read viewHolder.pttChannel when they fire, so they follow rebinding; bind must
        // have run first, because the field is lateinit.
        viewHolder.pinStar.setOnClickListener {
            pinChannelClick(it.context, viewHolder.pttChannel)
        }

        itemLayout.setOnClickListener {
            // The star's context is used, and it belongs to the same inflated row as itemLayout.
            handleClick(viewHolder.pinStar.context, viewHolder.pttChannel)
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: PttPinnedChannelsAdapter.ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    fun onStart(startStopDisposables: CompositeDisposable) {
        pttChannels
            .allChannelsObservable
            .map {
                // The filter runs before observeOn, so only the pinned subset reaches the main
                // thread, in the order of the full list.
                it.filter {
                    it.pinned
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                list = it
                // A full refresh, because lists are not diffed; a channel unpinned from this list
                // disappears only when the next emission arrives.
                notifyDataSetChanged()
            }, {
                CrashInDebug.with(TAG, it)
            })
            .addTo(startStopDisposables)
    }

    private fun handleClick(context: Context, pttChannel: PttChannel) {
        if( pttChannel.disabled ) {
            toast(context.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Clicked on disabled channel.")
        } else {
            openUIForChannel(pttChannel)
        }
    }

    /**
     * For an enabled channel in this list the toggle unpins it. The row is not removed here, but
     * when the observable next emits a list that no longer contains it.
     */
    private fun pinChannelClick(context: Context, pttChannel: PttChannel) {
        if( pttChannel.disabled ) {
            toast(context.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Clicked on disabled channel.")
        } else {
            pttChannels.togglePinnedState(pttChannel)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var pttChannel: PttChannel
        val textViewId: TextView = itemView.findViewById(R.id.ptt_channel_id)
        val pinStar: ImageView = itemView.findViewById(R.id.ptt_channel_pin_star)

        /**
         * Because the list holds only pinned channels, an enabled row normally gets the filled
         * star; the border-star branch is reached only if an unpinned channel is bound. Rows use
         * the pinned background and dark text, unlike the rows in the full list.
         */
        fun bind(channel: PttChannel) {
            this.pttChannel = channel

            textViewId.text = channel.name
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context,
                                                               if (channel.disabled)
                                                                   R.color.ptt_tile_background_disabled
                                                               else
                                                                   R.color.ptt_channel_pinned_background))
            textViewId.setTextColor(ContextCompat.getColor(textViewId.context,
                                                               if (channel.disabled)
                                                                  R.color.ptt_channel_grid_text_disabled
                                                               else
                                                                  R.color.ptt_channel_text_dark))
            val pinStarResource = if(!channel.disabled)
                                     (if(channel.pinned)
                                          R.drawable.ic_ptt_pin_star
                                      else
                                          R.drawable.ic_ptt_pin_star_border)
                                  else
                                      R.drawable.ic_ptt_pin_star_disabled
            pinStar.setImageResource(pinStarResource)
        }
    }
}
