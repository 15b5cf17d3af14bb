/*
 * Adapts graph.getString into an Int-to-String function that ChatApiProvider hands to ChatApi.
 */
package com.lanvino.common.modules

internal class ChatApiStringGetter(private val graph: BriaGraph) : Function1<Int, String> {
    override fun invoke(id: Int): String = graph.getString(id)
}
