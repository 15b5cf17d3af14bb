/*
 * Obtains ImData through its getInstance factory rather than a constructor, wiring in settings,
 * accounts, the IM executor, migration and group chat, then registers ImDataShutdown.
 */
package com.lanvino.common.modules

import android.content.Context
import com.lanvino.common.controller.im.ImData
import java.util.concurrent.ScheduledExecutorService

internal object ImDataProvider : Function0<@JvmSuppressWildcards ImData> {
    /**
     * The application appears twice among the arguments, first cast to Context and last uncast.
     */
    override fun invoke(): ImData = BriaGraph.registerForShutdown(
        ImData.getInstance(
            BriaGraph.application as Context,
            BriaGraph.settings.owner,
            BriaGraph.settings,
            BriaGraph.accounts,
            BriaGraph.imExecutorService as ScheduledExecutorService,
            BriaGraph.migrateCtrl,
            BriaGraph.rxSettings,
            BriaGraph.groupChat,
            BriaGraph.application
        ), ImDataShutdown
    )
}
