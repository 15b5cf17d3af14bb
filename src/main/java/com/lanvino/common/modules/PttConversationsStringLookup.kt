package com.lanvino.common.modules

/**
 * Resolves string resource ids through [BriaGraph.getString] for [PttConversationsProvider]
 */
internal class PttConversationsStringLookup(private val graph: BriaGraph) : (Int) -> String {
    /**
     * Each lookup delegates to the graph passed in, forwarding the id unchanged.
     */
    override fun invoke(it: Int) = graph.getString(it)
}
