/*
 * Drives the push-to-talk channel section of the contacts screen. onCreate binds the views found
 * under the container and attaches the pinned-channel and all-channel adapters. onStart subscribes
 * reactive streams that switch the no-permission, muted, no-Wi-Fi and no-channels notices, the
 * default channel tile and both lists on or off, and calls each adapter's onStart with the same
 * disposable container. onCreate must run before onStart, because the subscribers write to
 * lateinit views. Taps and long presses on the default channel tile open that channel, show a
 * toast or show a popup menu whose items change channel state through pttChannels.
 */
package com.lanvino.voip.ui.main.contacts

import android.graphics.Rect
import android.view.Menu
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.util.Consumer
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.permission.showManageOverlayPermissionActivity
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.common.pushtotalk.PttChannels
import com.lanvino.common.pushtotalk.PttMute
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo

/**
 * Popup menus, opening a channel and toasts go through the host's callbacks, so this class only
 * decides when to use them and with what arguments.
 */
class ContactListPtt(
        private val activity: AbstractActivity,
        private val showPopupMenu: (menuRes: Int, anchor: View, prepare: Consumer<Menu>, listener: PopupMenu.OnMenuItemClickListener) -> Unit,
        private val openUIForChannel: (PttChannel) -> Unit,
        private val toast: (msg: String) -> Unit,
        private val permissionChecker: PermissionChecker,
        private val pushToTalk: PushToTalk,
        private val pttChannels: PttChannels,
        private val pttMute: PttMute
) {
    companion object {
        private val TAG = ContactListPtt::class.java.simpleName
    }

    /**
     * Only the all-channels adapter gets showPopupMenu; the pinned adapter gets just the open,
     * toast and channel callbacks.
     */
    private val allChannelsAdapter = PttAllChannelsAdapter(showPopupMenu, openUIForChannel, toast, pttChannels)
    private val pinChannelsAdapter = PttPinnedChannelsAdapter(openUIForChannel, toast, pttChannels)

    /**
     * All of these views are assigned in onCreate; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var btnMissingPermission: View
    private lateinit var pttIsMuted: View
    private lateinit var noWifiWarning: View
    private lateinit var noChannelsAreAvailable: View
    private lateinit var pinnedChannelLabel: TextView
    private lateinit var recyclerPinnedChannels: RecyclerView
    private lateinit var recyclerAllChannels: RecyclerView
    private lateinit var defaultChannel: View
    private lateinit var defaultChannelDefined: View
    private lateinit var defaultChannelId: TextView
    private lateinit var defaultChannelLabel: TextView
    private lateinit var tapToSetDefaultChannelNote: TextView

    fun onCreate(pttContainer: View) {
        // The button opens the overlay permission screen; its visibility is set in onStart from a
        // single permission check.
        btnMissingPermission = pttContainer.findViewById<View>(R.id.ptt_channels_missing_permission).apply {
            setOnClickListener {
                showManageOverlayPermissionActivity(activity, 5)
            }
        }

        pttIsMuted = pttContainer.findViewById(R.id.ptt_is_muted)

        noWifiWarning = pttContainer.findViewById(R.id.ptt_channels_no_wifi)

        noChannelsAreAvailable = pttContainer.findViewById(R.id.ptt_channels_no_channels_available)

        defaultChannel = pttContainer.findViewById(R.id.ptt_channels_default_channel)

        // The tile's children are found inside defaultChannel, and the id and label views inside
        // defaultChannelDefined, so each lookup searches only that subtree.
        defaultChannelDefined = defaultChannel.findViewById(R.id.ptt_default_channel_defined)
        defaultChannelDefined.setOnClickListener {
            handleDefaultChannelClicked()
        }
        defaultChannelDefined.setOnLongClickListener {
            handleDefaultChannelLongClicked()
        }

        defaultChannelId = defaultChannelDefined.findViewById(R.id.ptt_channel_id)
        defaultChannelLabel = defaultChannelDefined.findViewById(R.id.ptt_channel_label)

        tapToSetDefaultChannelNote = defaultChannel.findViewById(R.id.ptt_tap_to_set_default)

        recyclerPinnedChannels = pttContainer.findViewById(R.id.ptt_channels_pinned_channels)
        recyclerAllChannels = pttContainer.findViewById(R.id.ptt_channels_all_channels)

        pinnedChannelLabel = pttContainer.findViewById(R.id.ptt_channels_pinned_label)

        recyclerPinnedChannels.adapter = pinChannelsAdapter
        recyclerAllChannels.adapter = allChannelsAdapter
        // The decoration spaces items for two columns with a 16dp gap converted to pixels for this
        // device.
        recyclerAllChannels.addItemDecoration(GridSpacingItemDecoration(2, AndroidUtils.convertDpsToPixels(pttContainer.context, 16).toInt()))
    }

    /**
     * The !! assumes a default channel exists; onStart shows the tile only when the default
     * channel stream holds a value, which is what makes this tap reachable.
     */
    private fun handleDefaultChannelClicked() {
        val defaultChannel = pttChannels.defaultChannel!!
        if (defaultChannel.disabled) {
            val string = activity.getString(R.string.tPttChannelIsDisabled)
            toast(string)
            Log.d("ContactListPtt", "Tapped on disabled channel.")
        } else {
            openUIForChannel(defaultChannel)
        }
    }

    /**
     * Returning true consumes the long press so no click follows it; the channel is read once
     * here, and the menu setup and handlers use that captured instance.
     */
    private fun handleDefaultChannelLongClicked(): Boolean {
        val defaultChannel = pttChannels.defaultChannel!!
        showPopupMenu(R.menu.ptt_default_channel_menu, defaultChannelDefined,
                Consumer<Menu> {
                    val enableItem = it.findItem(R.id.ptt_enable_channel)
                    val disableItem = it.findItem(R.id.ptt_disable_channel)
                    enableItem.setVisible(defaultChannel.disabled)
                    disableItem.setVisible(!defaultChannel.disabled)
                },
                PopupMenu.OnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.ptt_disable_channel -> {
                            pttChannels.toggleDisabledState(defaultChannel)
                        }
                        R.id.ptt_enable_channel -> {
                            pttChannels.toggleDisabledState(defaultChannel)
                        }
                        R.id.ptt_remove_default -> {
                            pttChannels.removeDefaultChannel()
                        }
                    }
                    // Returning true marks every menu item as handled, including ids this when
                    // does not match.
                    true
                })
        return true
    }

    fun onStart(startStopDisposables: CompositeDisposable) {

        // combineLatest emits only after both sources have emitted once; the notice is shown only
        // when channels are enabled and the list is empty, e.g. enabled = true with an empty list
        // shows it, while enabled = false hides it whatever the list holds.
        Observable.combineLatest(
                // First flag: are channels enabled in bg?
                pushToTalk.areChannelsEnabledObservable,
                // Second flag: is there no channels available?
                pttChannels.allChannelsObservable,
                BiFunction<Boolean, List<PttChannel>, Boolean> { first, second ->
                    return@BiFunction (first && second.isEmpty())
                }
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { noChannelsAreAvailable.setVisible(it) },
                        { CrashInDebug.with(TAG, it) }
                )
                .addTo(startStopDisposables)

        // The muted banner is shown only when push-to-talk is enabled and muted; enabled = false
        // with muted = true keeps it hidden.
        Observable.combineLatest(
                pushToTalk.isEnabledObservable,
                pttMute.isMutedObservable,
                BiFunction<Boolean, Boolean, Boolean> { first, second -> (first && second) }
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { pttIsMuted.setVisible(it) },
                        { CrashInDebug.with(TAG, it) }
                )
                .addTo(startStopDisposables)

        // The permission is read once per onStart and is not observed, so granting it only hides
        // the button on the next onStart.
        if (permissionChecker.specialPermissions.canDrawOverlays())
            btnMissingPermission.visibility = View.GONE
        else
            btnMissingPermission.visibility = View.VISIBLE

        // The tile waits until all three sources have emitted, then picks one of four states:
        // disabled, or enabled with an empty list, hide both views; enabled with channels and a
        // default shows the tile; enabled with channels and no default shows only the tap-to-set
        // note.
        Observables.combineLatest(
                pushToTalk.areChannelsEnabledObservable, // Are channels enabled in bg.
                pttChannels.defaultChannelObservable, // Default channel changed.
                pttChannels.allChannelsObservable // Channels availability changed.
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (enabled, channelOptional, channels) ->
                    if (!enabled) {
                        // Channels never enabled, therefore the default channel
                        // is not visible, because it can't be changed yet.
                        defaultChannelDefined.visibility = View.GONE
                        tapToSetDefaultChannelNote.visibility = View.GONE
                    } else {
                        if (channels.isEmpty()) {
                            // channels are enabled, but they're not loaded yet.
                            defaultChannelDefined.visibility = View.GONE
                            tapToSetDefaultChannelNote.visibility = View.GONE
                        } else {
                            if (channelOptional.hasValue) {
                                // channels are loaded and active.
                                // After setting Default Channel
                                tapToSetDefaultChannelNote.visibility = View.GONE
                                defaultChannelDefined.visibility = View.VISIBLE

                                val channel = channelOptional.value

                                // The channel name is written into the id view.
                                defaultChannelId.text = channel.name

                                // A disabled default channel keeps its tile visible but uses the
                                // disabled tile colour, so the state reads at a glance.
                                val backgroundRes =  if (channel.disabled) R.color.ptt_tile_background_disabled else R.color.ptt_channel_default_background
                                defaultChannelDefined.setBackgroundColor(ContextCompat.getColor(defaultChannelDefined.context, backgroundRes))
                            } else {
                                // channels are loaded and active.
                                // Before setting Default Channel
                                defaultChannelDefined.visibility = View.GONE
                                tapToSetDefaultChannelNote.visibility = View.VISIBLE
                            }
                        }
                    }
                },
                        { CrashInDebug.with(TAG, it)}
                ).addTo(startStopDisposables)

        // The pinned label and list always share one visibility: both appear only when channels
        // are enabled and at least one channel is pinned.
        Observables.combineLatest(
                pushToTalk.areChannelsEnabledObservable,
                pttChannels.pinnedChannelsObservable
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (enabled, channels) ->
                    if (!enabled) {
                        // hide label and list when PTT is disabled in background.
                        pinnedChannelLabel.visibility = View.GONE
                        recyclerPinnedChannels.visibility = View.GONE
                    } else {
                        pinnedChannelLabel.visibility = if (channels.isNotEmpty()) View.VISIBLE else View.GONE
                        recyclerPinnedChannels.visibility = if (channels.isNotEmpty()) View.VISIBLE else View.GONE
                    }
                },
                        { CrashInDebug.with(TAG, it)}
                ).addTo(startStopDisposables)

        // The all-channels list is shown only when channels are enabled and the list is not empty;
        // this matches the no-channels notice, so at most one of the two is visible.
        Observables.combineLatest(
                pushToTalk.areChannelsEnabledObservable,
                pttChannels.allChannelsObservable
        ).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (enabled, channels) ->
                    if (!enabled) {
                        // hide list when PTT is disabled in background.
                        recyclerAllChannels.visibility = View.GONE
                    } else {
                        // display list when there is something to display.
                        recyclerAllChannels.visibility = if (channels.isNotEmpty()) View.VISIBLE else View.GONE
                    }
                },
                        { CrashInDebug.with(TAG, it)}
                ).addTo(startStopDisposables)

        // The adapters add their subscriptions to the same container, so disposing it stops them
        // together with the streams above.
        allChannelsAdapter.onStart(startStopDisposables)
        pinChannelsAdapter.onStart(startStopDisposables)

        // The no-Wi-Fi warning follows the network stream alone and does not depend on whether
        // push-to-talk is enabled.
        pushToTalk.networkConnectionTypeSupportsPttObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { noWifiWarning.setVisible(!it) },
                        { CrashInDebug.with(TAG, it) }
                )
                .addTo(startStopDisposables)
    }

    /**
     * Splits the horizontal spacing so every column gets the same total inset and outer edges get
     * none; with spanCount = 2 and spacing = 32, column 0 gets left 0 and right 16, column 1 gets
     * left 16 and right 0, giving a 32 gap between them.
     */
    private class GridSpacingItemDecoration(private val spanCount: Int, private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view) // item position
            val column = position % spanCount // item column

            // Integer division truncates, so with spacing = 33 column 0 gets right 33 - 16 = 17
            // and column 1 gets left 16, leaving a gap of 33.
            outRect.left = column * spacing / spanCount // column * (1 / spanCount) * spacing
            outRect.right = spacing - (column + 1) * spacing / spanCount // spacing - (column + 1) * ((1/ spanCount) * spacing)

            // Positions below spanCount are the first row, so only later rows get a top offset,
            // and no gap appears above the grid.
            if (position >= spanCount) {
                outRect.top = spacing // item top
            }
        }
    }
}
