/*
 * Builds the settings viewer's list. When refresh is signalled, a settings storage snapshot is
 * taken on a computation thread and combined with the latest owner and filter strings. That
 * owner's settings whose names contain the filter become Items, sorted by name and grouped into
 * letter clusters. All three subjects start with a value, so subscribing emits a first list
 * without calling refresh. Each result is also stored in cachedAdapterData.
 */
package com.lanvino.voip.ui.main.settings.developer.settings2

import com.lanvino.common.controller.settings.core.SettingData
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.storage.ISettingsStorage
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.controller.settings.core.upgrade.SettingsUpgradeData
import com.lanvino.common.controller.settings.core.utils.Benchmark
import com.lanvino.common.controller.settings.core.utils.SettingsJsonEncoder
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.customelements.calcClusters
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

class SettingsViewerPresenter: AbstractPresenter() {

    companion object {
        private const val TAG = "SettingsViewerPresenter"
    }

    var ownerSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    var filterSubject: BehaviorSubject<String> = BehaviorSubject.createDefault("")
    /**
     * Seeding this with a signal builds the first snapshot on subscribe, and refresh pushes the
     * same signal again to rebuild it.
     */
    private val settingsUpgradeDataSubject: BehaviorSubject<GenericSignal> = BehaviorSubject.createDefault(GenericSignal)
    private val settings: Settings get() = BriaGraph.settings
    private val storage: ISettingsStorage get() = settings.storage
    /**
     * This stays empty until the items stream first emits.
     */
    var cachedAdapterData: AdapterData = AdapterData(listOf(), listOf())

    class AdapterData(
        val items: List<Item>,
        val indexerClusters: List<IndexLettersAZ.Cluster>
    )

    enum class Events : IPresenterEventTypeEnum

    class Item() {

        var id = 0L
        var name = ""
        var type = ""
        var value = ""
        lateinit var settingData: SettingData

        constructor(setting: SettingData) : this() {
            id = setting.getId()
            name = setting.settingStr
            val l = setting.setting?.type?.toString()
            // The setting type's text is used when the setting has a type. Otherwise the raw
            // dataTypeId is shown.
            type = l ?: setting.dataTypeId
            // For string settings, the stored data goes through unquote and is wrapped in one pair
            // of double quotes. Other types show the data unchanged.
            value = if (setting.setting?.type == SettingType.String()) {
                "\"" + SettingsJsonEncoder.unquote(setting.data) + "\""
            } else {
                setting.data
            }
            settingData = setting
       }
    }

    fun getSettingsUpgradeDataObservable(): Observable<SettingsUpgradeData> =
            settingsUpgradeDataSubject
                    .observeOn(Schedulers.computation())
                    .map {
                        // The signal value is ignored. Each signal only triggers a new
                        // SettingsUpgradeData read from storage.
                        SettingsUpgradeData(storage)
                    }

    fun getItemsObservable(): Observable<AdapterData> {
        // This emits when any input changes and reuses the latest of the others. So changing the
        // owner or filter only re-filters the last snapshot and does not read storage again.
        return Observables.combineLatest(
            getSettingsUpgradeDataObservable(),
            ownerSubject,
            filterSubject
        )
            .observeOn(Schedulers.computation())
            .map { (data, owner, filter) ->
                val ownerSettings = data.getOwnerSettings(owner)
                // An empty filter keeps every setting. Otherwise the match is a case-insensitive
                // substring test on settingStr, so filter "ab" keeps "xAbc". The sort uses
                // String's natural order, which is case-sensitive, so "Zeta" comes before "alpha".
                val items = ownerSettings.all.values
                    .filter { filter.isNullOrEmpty() || it.settingStr.contains(filter, ignoreCase = true) }
                    .map { Item(it) }
                    .sortedBy { it.name }
                // Clusters are computed after sorting, so they follow the same name order as the
                // list.
                val clusters = items.calcClusters { item -> item.name }
                AdapterData(items, clusters)
            }.doOnNext {
                // This runs on the computation thread, so cachedAdapterData is written off the
                // main thread.
                cachedAdapterData = it
            }
    }

    fun refresh() {
        settingsUpgradeDataSubject.onNext(GenericSignal)
    }

    fun benchmark() {
        Benchmark().startBenchmark(context)
    }
}
