package com.lanvino.common.kotlin

import org.w3c.dom.Node
import org.w3c.dom.NodeList

/**
 * The nodes of the list in order, read from the list each time it is iterated.
 */
fun NodeList.asIterable(): Iterable<Node> = Iterable {
    object : Iterator<Node> {
        private var index = 0
        override fun hasNext() = index < length
        override fun next(): Node = if (hasNext()) item(index++) else throw NoSuchElementException()
    }
}
