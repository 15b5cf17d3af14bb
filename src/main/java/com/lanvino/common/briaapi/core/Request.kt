/*
 * Pairs a parsed header with an optional body whose raw XML can be read into a typed object via
 * Persister.
 */
package com.lanvino.common.briaapi.core

import org.simpleframework.xml.core.Persister

data class Request(val header: Header, val body: Body?) {
    class Body(val xml: String) {
        private inline fun <reified T> deserialize(): T {
            val deserializer = Persister()
            return deserializer.read(T::class.java, xml)
        }
    }
}
