package com.lanvino.common.controller.im.adapter

/**
 * A text cut into consecutive pieces, each marked with what it is (a mention) or null for plain
 * text. Joining the pieces' texts gives the whole text back.
 */
class ChunkedString<T>(val chunks: List<Chunk<T>>) : Iterable<ChunkedString.Chunk<T>> {

    data class Chunk<T>(val text: String, val mark: T?)

    val text: String
        get() = chunks.joinToString("") { it.text }

    override fun iterator(): Iterator<Chunk<T>> = chunks.iterator()
}
