/*
 * initData fills mItems, and dataProvider reads that same list, so the screen sees each
 * removeItemAt and addItemAt through it the next time it reads. The benchmark does not touch the
 * list and only writes to the log.
 */
package com.lanvino.voip.ui.main.settings.developer

import android.os.SystemClock
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.Log

/**
 * The developer screen's sample list: one row per letter of [DeveloperScreen.ALPHABET], which the
 * screen moves, removes and puts back. Its first row times a pass over the settings.
 */
class DeveloperScreenPresenter : AbstractPresenter() {

    private val mItems = ArrayList<IconizedListItem>()

    val dataProvider: ISimpleDataProvider<IconizedListItem> = object : ISimpleDataProvider<IconizedListItem> {
        override fun getItemsCount(): Int = mItems.size

        override fun getItemAt(position: Int): IconizedListItem = mItems[position]

        override fun clean() = mItems.clear()
    }

    fun initData() {
        mItems.clear()
        // The benchmark row comes first; letter rows take their index as their id, so the first
        // letter's id is 0.
        mItems.add(IconizedListItem(BENCHMARK_ID, "Settings benchmark", 0, null))
        DeveloperScreen.ALPHABET.forEachIndexed { index, letter ->
            mItems.add(IconizedListItem(index, "$letter item", 0, IconizedListItem.BadgeInfo(-1, letter.toString())))
        }
    }

    fun removeItemAt(position: Int) {
        // Throws for a position outside the list.
        mItems.removeAt(position)
    }

    fun addItemAt(position: Int, item: IconizedListItem) {
        // Clamped into range: with five items, position 9 inserts at 5, the end, and -1 inserts at
        // 0.
        mItems.add(position.coerceIn(0, mItems.size), item)
    }

    /**
     * Reads every boolean setting [BENCHMARK_ROUNDS] times and logs how long it took.
     */
    fun doSettingsBenchmark() {
        val settings = BriaGraph.settings
        // The list of settings is built before the clock starts, so only the reads are timed.
        val booleans = ESetting.values().filter { it.type == SettingType.Boolean() }
        val start = SystemClock.elapsedRealtime()
        for (round in 0 until BENCHMARK_ROUNDS) {
            booleans.forEach { settings.getBool(it) }
        }
        val elapsed = SystemClock.elapsedRealtime() - start
        // With 40 boolean settings this logs 4000 reads; elapsedRealtime counts whole
        // milliseconds, so a fast pass can log 0 ms.
        Log.d(TAG, "Read ${booleans.size} boolean settings $BENCHMARK_ROUNDS times in $elapsed ms")
    }

    companion object {
        private const val TAG = "DeveloperScreenPresenter"
        private const val BENCHMARK_ID = "benchmark"
        private const val BENCHMARK_ROUNDS = 100
    }
}
