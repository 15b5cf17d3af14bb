/*
 * Parses an XML string into a DOM Document, marking whitespace-only element content as ignorable
 * and normalizing the root element.
 */
package com.lanvino.common.util

import java.io.StringReader

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Document
import org.xml.sax.InputSource

/**
 * Parser errors propagate to the caller as thrown exceptions; nothing here catches them.
 */
object XmlUtils {

    /**
     * Get [Document] from given xml string.
     * @return XML document
     */
    fun createXmlDocument(xml: String): Document =
            DocumentBuilderFactory.newInstance().apply {
                isIgnoringElementContentWhitespace = true
            }.newDocumentBuilder().parse(
                    InputSource(StringReader(xml))
            ).apply { documentElement.normalize() }
}
