/*
 * Exposes the push-to-talk channel settings as PttChannel objects, both as snapshots read straight
 * from settings and as debounced Rx streams that combine the provisioned, pinned, disabled and
 * default-channel settings. Construction starts two watchers that write corrections back into
 * settings: they clear a default channel and remove pinned entries that are not in the provisioned
 * list. The watchers' subscriptions sit in a CompositeDisposable until shutdown() disposes them.
 * The toggle and set methods only write settings, and the streams pick up the change after the
 * debounce.
 */
package com.lanvino.common.pushtotalk

import androidx.annotation.VisibleForTesting

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.rx.SettingRxObservable
import com.lanvino.common.util.rx.StringSettingRxObservable

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

private const val TAG = "PttChannels"
/**
 * Bursts of setting emissions within 100 ms of each other collapse into the last one, so each
 * combined stream emits once per burst.
 */
private const val DEBOUNCE_MS = 100L

class PttChannels(private val settings: Settings) {
    private val compositeDisposable = CompositeDisposable()

    private val pttChannelsRx: SettingRxObservable<List<String>> by lazy {
        SettingRxObservable(settings, ESetting.PttChannels) {
            settings.getList(ESetting.PttChannels, String::class.java)
        }
    }
    private val pttDefaultChannelRx by lazy { StringSettingRxObservable(settings, ESetting.PttDefaultChannel) }
    private val pttPinnedChannelsRx: SettingRxObservable<List<String>> by lazy {
        SettingRxObservable(settings, ESetting.PttPinnedChannels) {
            settings.getList(ESetting.PttPinnedChannels, String::class.java)
        }
    }
    private val pttDisabledChannelsRx: SettingRxObservable<List<String>> by lazy {
        SettingRxObservable(settings, ESetting.PttDisabledChannels) {
            settings.getList(ESetting.PttDisabledChannels, String::class.java)
        }
    }

    /**
     * The watchers subscribe here, so stale default or pinned values get corrected without any
     * call from outside.
     */
    init {
        ensureDefaultChannelIsAmongProvisionedOnes()
        ensurePinnedChannelsAreAmongProvisionedOnes()
    }

    /**
     * Each access builds a new chain, and combineLatest emits only after all three settings have
     * emitted once. For example, channels [a,b], pinned [b] and disabled [] give [a(pinned=false),
     * b(pinned=true)].
     */
    val allChannelsObservable: Observable<List<PttChannel>>
        get() = Observables.combineLatest(
                        pttChannelsRx.observable,
                        pttPinnedChannelsRx.observable,
                        pttDisabledChannelsRx.observable)
                .debounce(DEBOUNCE_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { (channelIds, pinnedChannelIds, disabledChannelIds) ->
                    mapToPttChannelObjects(channelIds, pinnedChannelIds, disabledChannelIds)
                }

    /**
     * This is a synchronous snapshot without debounce, so right after a write it can differ from
     * what allChannelsObservable has emitted so far.
     */
    val allChannels: List<PttChannel>
        get() {
            val channelIds = settings.getList(ESetting.PttChannels, String::class.java)
            val pinnedChannelIds = settings.getList(ESetting.PttPinnedChannels, String::class.java)
            val disabledChannelIds = settings.getList(ESetting.PttDisabledChannels, String::class.java)
            return mapToPttChannelObjects(channelIds, pinnedChannelIds, disabledChannelIds)
        }

    val pinnedChannelsObservable
        get() = allChannelsObservable.map { it.filter { it.pinned } }

    val disabledChannels: List<PttChannel>
        get() = allChannels.filter { it.disabled }

    /**
     * List.minus removes every element equal to a disabled entry and keeps the provisioned order
     * of the rest.
     */
    val enabledChannels: List<PttChannel>
        get() = allChannels.minus(disabledChannels)

    /**
     * The stored name is looked up among provisioned channels. The result is an absent Optional
     * when no channel has that name, and the value passes through two debounces.
     */
    val defaultChannelObservable: Observable<Optional<PttChannel>>
        get() = Observables.combineLatest(
                        allChannelsObservable,
                        pttDefaultChannelRx.observable)
                .debounce(DEBOUNCE_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { (list, s) -> Optional.fromNullable(list.firstOrNull { it.name == s }) }

    /**
     * Returns null when no provisioned channel has the stored name.
     */
    val defaultChannel: PttChannel?
        get() {
            val str = settings.getStr(ESetting.PttDefaultChannel)
            return allChannels.firstOrNull { it.name == str }
        }

    fun shutdown() {
        compositeDisposable.dispose()
    }

    /**
     * For example, default "c" with channels [a,b] writes "" back. The isNotEmpty check skips that
     * written value, so the reset does not trigger itself again.
     */
    private fun ensureDefaultChannelIsAmongProvisionedOnes() {
        Observables.combineLatest(
                pttDefaultChannelRx.observable,
                pttChannelsRx.observable)
                .debounce(DEBOUNCE_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
                .subscribe(
                        { (s, list) ->
                            if (s.isNotEmpty() && !list.contains(s)) {
                                Log.d(TAG, "$s not among provisioned channels. Resetting to empty.")
                                settings.set(ESetting.PttDefaultChannel, "")
                            }
                        },
                        { Log.e(TAG, it) })
                .addTo(compositeDisposable)
    }

    /**
     * Both lists become sets, so duplicates collapse and the corrected list is written without
     * them. For example, pinned [a,x,a] with provisioned [a] writes [a].
     */
    private fun ensurePinnedChannelsAreAmongProvisionedOnes() {
        Observables.combineLatest(
                pttPinnedChannelsRx.observable,
                pttChannelsRx.observable)
                .debounce(DEBOUNCE_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
                .map { (pinnedChannels, provisionedChannels) -> Pair(pinnedChannels.toSet(), provisionedChannels.toSet()) }
                .subscribe(
                        { (pinnedChannels, provisioned) ->
                            val nonProvisionedChannels = pinnedChannels.minus(provisioned)
                            if (nonProvisionedChannels.isNotEmpty()) {
                                Log.d(TAG, "$nonProvisionedChannels not among provisioned channels. Removing from pinned channels.")
                                val correctedPinned = pinnedChannels.minus(nonProvisionedChannels)
                                settings.set(ESetting.PttPinnedChannels, correctedPinned.toList())
                            }
                        },
                        { Log.e(TAG, it) })
                .addTo(compositeDisposable)
    }

    /**
     * Names come from a non-null String list, so a null id never matches.
     */
    fun isProvisioned(channelId: String?): Boolean = allChannels.any { it.name == channelId }

    fun isDisabled(channelId: String?): Boolean = disabledChannels.any { it.name == channelId }

    fun togglePinnedState(pttChannel: PttChannel) {
        Log.d(TAG, "Toggling pinned state for ${pttChannel.name}")
        val pinnedChannels = settings.getList(ESetting.PttPinnedChannels, String::class.java)
        // The direction comes from the pinned flag on the passed object, not from the stored list.
        // List.minus(element) removes only the first occurrence.
        val newPinnedChannels = if (pttChannel.pinned) pinnedChannels.minus(pttChannel.name) else pinnedChannels + pttChannel.name
        settings.set(ESetting.PttPinnedChannels, newPinnedChannels)
    }

    fun toggleDisabledState(pttChannel: PttChannel) {
        // Delegates to the top-level function so the logic can run against any ISettings.
        toggleDisabledState(pttChannel, settings)
    }

    fun removeDefaultChannel() {
        Log.d(TAG, "Removing default channel.")
        settings.set(ESetting.PttDefaultChannel, "")
    }

    fun setDefaultChannel(pttChannel: PttChannel) {
        Log.d(TAG, "Setting default channel to $pttChannel.")
        // The name is not checked here. If it is not provisioned, the default-channel watcher
        // resets it after the debounce.
        settings.set(ESetting.PttDefaultChannel, pttChannel.name)
    }
}

/**
 * The output keeps the order and duplicates of channelIds. Ids that appear only in the pinned or
 * disabled lists produce no channel.
 */
@VisibleForTesting
fun mapToPttChannelObjects(
    channelIds: List<String>,
    pinnedChannelIds: List<String>,
    disabledChannelIds: List<String>,
) =
    channelIds.map { channelId ->
        PttChannel(
            name = channelId,
            pinned = pinnedChannelIds.contains(channelId),
            disabled = disabledChannelIds.contains(channelId),
        )
    }

/**
 * Uses the same flip rule as togglePinnedState. For example, disabled [a] with channel a marked
 * disabled writes [].
 */
@VisibleForTesting
fun toggleDisabledState(pttChannel: PttChannel, settings: ISettings<ESetting>) {
    Log.d(TAG, "Toggling disabled state for ${pttChannel.name}")
    val disabledList = settings.getList(ESetting.PttDisabledChannels, String::class.java)
    val newDisabledList =
        if (pttChannel.disabled) {
            disabledList - pttChannel.name
        } else {
            disabledList + pttChannel.name
        }
    settings.set(ESetting.PttDisabledChannels, newDisabledList)
}
