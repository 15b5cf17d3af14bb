/*
 * Publishes the selection color setting as a stream of opaque colors, converting each string value
 * of the setting into a PackedColor.
 */
package com.lanvino.common.uiframework.lists.recycler

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.util.rx.StringSettingRxObservable
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

class RecyclerToolkit(settings: Settings) {

    private val rxSettingColorSelection = StringSettingRxObservable(settings, ESetting.ColorSelection)

    /**
     * Each read builds a new chain. OR-ing the top byte turns a decoded 0x00336699 into
     * 0xFF336699, and LATEST keeps only the newest color for a slow subscriber.
     */
    val selectionColor: Flowable<PackedColor>
        get() = rxSettingColorSelection.observable
            // force the alpha channel to fully opaque
            .map { PackedColor(Coloring.decodeColor(it) or 0xFF000000.toInt()) }
            .toFlowable(BackpressureStrategy.LATEST)
}
