/*
 * Builds a ChatApi wired to the graph's IM executor, IM data, group chat and composing-state
 * source, and registers ChatApiDestroyer as its teardown.
 */
package com.lanvino.common.modules

import android.content.Context
import com.lanvino.common.controller.im.ChatApi
import java.util.concurrent.ScheduledExecutorService

internal object ChatApiProvider : Function0<@JvmSuppressWildcards ChatApi> {
    /**
     * String lookups go through a ChatApiStringGetter, which asks the graph for each id when it is
     * called.
     */
    override fun invoke(): ChatApi = BriaGraph.registerForShutdown(
        ChatApi(
            BriaGraph.application as Context,
            BriaGraph.settings,
            BriaGraph.accounts,
            BriaGraph.imExecutorService as ScheduledExecutorService,
            BriaGraph.imData,
            BriaGraph.groupChat,
            ChatApiStringGetter(BriaGraph),
            BriaGraph.isComposingSource
        ), ChatApiDestroyer
    )
}
