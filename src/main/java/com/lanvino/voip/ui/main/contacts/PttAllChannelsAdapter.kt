/*
 * Shows every push-to-talk channel from PttChannels in a RecyclerView list and turns taps into
 * channel actions. onStart subscribes to allChannelsObservable and swaps in each emitted list on
 * the main thread. onBindViewHolder then hands each channel to ViewHolder.bind, which stores it
 * and styles the row for its disabled and pinned state. Listeners are set once per holder and read
 * the holder's stored channel when they fire. A tap opens a channel, a tap on the star toggles
 * pinning, and a long press opens a menu for enabling, disabling and the default channel; disabled
 * channels only get a toast on tap.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

//NOTE Consider moving this and PttPinnedChannelsAdapter into one file.
class PttAllChannelsAdapter(
        private val showPopupMenu: (resourceIdMenu: Int, view: View, checkMenu: Consumer<Menu>, listener: PopupMenu.OnMenuItemClickListener) -> Unit,
        private val openUIForChannel: (PttChannel) -> Unit,
        private val toast: (String) -> Unit,
        private val pttChannels: PttChannels) : RecyclerView.Adapter<PttAllChannelsAdapter.ViewHolder>() {
    /**
     * Replaced whole on each emission and never edited in place; it stays empty, so the list shows
     * no rows, until onStart's subscription delivers data.
     */
    private var allChannelList = listOf<PttChannel>()
    private val TAG = "PttAllChannelsAdapter"

    /**
     * The subscription goes into the caller's CompositeDisposable, so the caller owns its lifetime
     * and must clear that container on stop. Calling this twice without clearing adds a second
     * subscription. An error ends the stream, as RxJava subscribe does, and is passed to
     * CrashInDebug, after which the list no longer updates.
     */
    fun onStart(startStopDisposables: CompositeDisposable) {
        pttChannels
            .allChannelsObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                allChannelList = it
                // A full refresh, because the new list is not diffed against the old one.
                notifyDataSetChanged()
            }, {
                 CrashInDebug.with(TAG, it)
            })
            .addTo(startStopDisposables)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PttAllChannelsAdapter.ViewHolder {
        val itemLayout = inflateForRecycler(parent, R.layout.ptt_channels_all_channel_item)
        val viewHolder = ViewHolder(itemLayout)

        // Listeners are attached here once, not in bind, and read viewHolder.pttChannel at click
        // time, so a recycled holder acts on the channel it was last bound to; that lateinit field
        // is set by bind before the row is shown.
        viewHolder.pinStar.setOnClickListener {
            togglePinned(it.context, viewHolder.pttChannel)
        }

        itemLayout.setOnClickListener {
            handleClick(it.context, viewHolder.pttChannel)
        }

        itemLayout.setOnLongClickListener {
            handleLongClick(viewHolder.textViewId, viewHolder.pttChannel)
        }

        return viewHolder
    }

    /**
     * Returns true so the long press is consumed. The visible items follow from the channel's
     * state: a disabled channel shows only Enable, and an enabled one shows Disable plus either
     * Set default or Remove default. For example, with default channel A, long-pressing enabled B
     * shows Set default and long-pressing A shows Remove default; with no default, a non-null name
     * never equals null, so Set default shows.
     */
    private fun handleLongClick(view: View, pttChannel: PttChannel) : Boolean {
        val checkMenu = Consumer<Menu> {
            val enableItemMenuItem = it.findItem(R.id.ptt_enable_channel)
            val disableItemMenuItem = it.findItem(R.id.ptt_disable_channel)
            val setDefaultMenuItem = it.findItem(R.id.ptt_set_default)
            val removeDefaultMenuItem = it.findItem(R.id.ptt_remove_default_channel)

            setDefaultMenuItem.isVisible = !pttChannel.disabled && pttChannel.name != pttChannels.defaultChannel?.name
            removeDefaultMenuItem.isVisible = !pttChannel.disabled && !setDefaultMenuItem.isVisible
            enableItemMenuItem.isVisible = pttChannel.disabled
            disableItemMenuItem.isVisible = !pttChannel.disabled
        }

        val performAction = PopupMenu.OnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                // Both items call the same toggle; checkMenu shows only the item matching the
                // current state, so the toggle moves the way the label says.
                R.id.ptt_enable_channel -> toggleChannelDisabled(pttChannel)
                R.id.ptt_disable_channel -> toggleChannelDisabled(pttChannel)
                R.id.ptt_set_default -> setDefaultChannelTo(view.context, pttChannel)
                R.id.ptt_remove_default_channel -> removeDefaultChannel()
            }

            true
        }

        showPopupMenu(R.menu.ptt_all_channel_menu, view, checkMenu, performAction)
        return true
    }

    private fun removeDefaultChannel() {
        Log.d(TAG, "Removing default channel.")
        // Unlike setDefaultChannelTo, this writes the setting directly through BriaGraph rather
        // than through pttChannels, and shows no toast.
        BriaGraph.settings.set(ESetting.PttDefaultChannel, "")
    }

    private fun toggleChannelDisabled(pttChannel: PttChannel) {
        pttChannels.toggleDisabledState(pttChannel)
    }

    override fun onBindViewHolder(holder: PttAllChannelsAdapter.ViewHolder, position: Int) {
        holder.bind(allChannelList[position])
    }

    override fun getItemCount(): Int {
        return allChannelList.size
    }

    private fun setDefaultChannelTo(context: Context, pttChannel: PttChannel) {
        pttChannels.setDefaultChannel(pttChannel)
        // The message is formatted with the channel's name, using the context of the long-pressed
        // view.
        val message = context.getString(R.string.tPttDefaultChannelSetToX, pttChannel.name)
        toast(message)
    }

    private fun handleClick(context: Context, pttChannel: PttChannel) {
        if( pttChannel.disabled ) {
            toast(context.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Tapped on disabled channel.")
        } else {
            openUIForChannel(pttChannel)
        }
    }

    /**
     * Uses the same disabled guard as handleClick, so a disabled channel cannot be pinned or
     * unpinned here. The row is not redrawn by this call; its star changes only when a new list
     * arrives through onStart's subscription.
     */
    private fun togglePinned(context: Context, pttChannel: PttChannel) {
        if( pttChannel.disabled ) {
            toast(context.getString(R.string.tPttChannelIsDisabled))
            Log.d(TAG, "Tapped on disabled channel.")
        } else {
            pttChannels.togglePinnedState(pttChannel)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var pttChannel: PttChannel
        val textViewId: TextView = itemView.findViewById(R.id.ptt_channel_id)
        val textViewLabel: TextView = itemView.findViewById(R.id.ptt_channel_label)
        val pinStar: ImageView = itemView.findViewById(R.id.ptt_channel_pin_star)

        /**
         * Every colour and icon is set on both branches, so a recycled holder never keeps the
         * previous channel's styling. The star is chosen as follows: a disabled channel gets the
         * disabled icon whether pinned or not, an enabled pinned one gets the filled star, and an
         * enabled unpinned one gets the border star.
         */
        fun bind(channel: PttChannel) {
            this.pttChannel = channel
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.context,
                                                               if (channel.disabled)
                                                                   R.color.ptt_tile_background_disabled
                                                               else
                                                                   R.color.ptt_channel_grid_background))
            textViewId.text = channel.name
            textViewId.setTextColor(ContextCompat.getColor(textViewId.context,
                                                           if (channel.disabled)
                                                              R.color.ptt_channel_grid_text_disabled
                                                           else
                                                              R.color.ptt_channel_text_light))
            val pinStarResource = if(!channel.disabled)
                                     (if(channel.pinned)
                                          R.drawable.ic_ptt_pin_star
                                      else
                                          R.drawable.ic_ptt_pin_star_border)
                                  else
                                      R.drawable.ic_ptt_pin_star_disabled
            pinStar.setImageResource(pinStarResource)
            textViewLabel.setTextColor(ContextCompat.getColor(textViewLabel.context,
                                                              if (!channel.disabled)
                                                                  R.color.ptt_channel_text_light
                                                              else
                                                                  R.color.ptt_channel_grid_text_disabled))
        }
    }
}
