package com.lanvino.common.briaapi

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import org.w3c.dom.Document
import org.xml.sax.InputSource

/**
 * Returns null if no builder can be created or the string is not well-formed XML; the error is
 * only printed.
 */
fun convertStringToXMLDocument(xmlString:String): Document? {
    //Parser that produces DOM object trees from XML content
    val factory = DocumentBuilderFactory.newInstance()

    //Disable external entity resolution where the parser supports it
    for (feature in listOf(
        "http://xml.org/sax/features/external-general-entities",
        "http://xml.org/sax/features/external-parameter-entities"
    )) {
        try {
            // Throws if this parser does not support the feature; that feature is then left at the
            // parser default and parsing continues.
            factory.setFeature(feature, false)
        } catch (e: ParserConfigurationException) {
            //Feature not supported by this parser
        }
    }

    //API to obtain DOM Document instance
    try {
        //Create DocumentBuilder with default configuration
        val builder = factory.newDocumentBuilder()

        //Parse the content to Document object
        val doc = builder.parse(InputSource(StringReader(xmlString)))
        return doc
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}
