/*
 * Reads the push_to_talk section of a provisioning response and writes the channel list, unicast
 * port and unicast IP ranges into the request's settings. Only the first push_to_talk element is
 * read, and inside it only the first ptt_channels, unicast and ip_ranges elements. Each setting is
 * handled on its own, so a bad port still lets the ranges be stored. A missing element is logged
 * and leaves that setting unchanged.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.pushtotalk.PttUnicastIpRange
import com.lanvino.common.util.Log
import org.w3c.dom.Element

class PttProcessor : IProvisioningXmlProcessor {

    override fun process(request: ProvisioningRequest) {
        val nodes = request.responseDoc.getElementsByTagName("push_to_talk")
        // If the response has no push_to_talk element, or the first match is not an Element,
        // nothing is written to the settings.
        val pttInfo = nodes.item(0) as? Element ?: run {
            Log.d(TAG, "Element push_to_talk not found.")
            return
        }

        val settingManager = request.settings

        val channelsNode = pttInfo.getElementsByTagName("ptt_channels")
            .asIterable()
            .firstOrNull()
        if (channelsNode != null) {
            val content = channelsNode.textContent
            if (!content.isNullOrEmpty()) {
                // Example: "a, b ,c" becomes [a, b, c]. Entries are not filtered, so "a,,b" keeps
                // an empty string in the middle.
                val channels = content.split(",").map { it.trim() }
                Log.d(TAG, "Found ${channels.size} channels.")
                settingManager.set(ESetting.PttChannels, channels)
            } else {
                Log.e(TAG, "No content in ptt_channels.")
                // Empty text clears the channel list. A missing ptt_channels element keeps the old
                // list instead.
                settingManager.set(ESetting.PttChannels, emptyList<String>())
            }
        } else {
            Log.e(TAG, "Element ptt_channels not found.")
        }

        val unicastElement = pttInfo.getElementsByTagName("unicast")
            .asIterable()
            .firstOrNull() as? Element
        if (unicastElement != null) {
            unicastElement.attributes.getNamedItem("port")?.let {
                // A non-numeric port such as "abc" is only logged, so the port setting keeps its
                // previous value.
                it.nodeValue.toIntOrNull()?.let { port ->
                    settingManager.set(ESetting.PttUnicastPort, port)
                } ?: run {
                    Log.e(TAG, "Could not parse ${it.nodeValue}.")
                }
            } ?: Log.e(TAG, "Attribute port not found.")
            val ipRangesElement = unicastElement
                .getElementsByTagName("ip_ranges")
                .asIterable()
                .firstOrNull() as? Element
            if (ipRangesElement != null) {
                val ranges = ipRangesElement
                    .getElementsByTagName("range")
                    .asIterable()
                    .map { rangeNode ->
                        val startIp = rangeNode.attributes.getNamedItem("start")?.let {
                            it.nodeValue
                        } ?: "".also { Log.e(TAG, "Attribute start not found.") }
                        val endIp = rangeNode.attributes.getNamedItem("end")?.let {
                            it.nodeValue
                        } ?: "".also { Log.e(TAG, "Attribute end not found.") }

                        // A missing attribute has become an empty string. A range with neither
                        // attribute is dropped silently. A range with only one is dropped and
                        // logged. Only ranges with both ends survive filterNotNull.
                        if (startIp.isNotEmpty() || endIp.isNotEmpty()) {
                            if (startIp.isNotEmpty() && endIp.isNotEmpty()) {
                                PttUnicastIpRange().apply {
                                    start = startIp
                                    end = endIp
                                }
                            } else {
                                Log.e(TAG, "Unbalanced range: $startIp - $endIp")
                                null
                            }
                        } else {
                            null
                        }
                    }
                    .filterNotNull()
                // The list replaces the setting even when it is empty, for example when ip_ranges
                // has no range children.
                settingManager.set(ESetting.PttUnicastIpRanges, ranges)
            } else {
                Log.e(TAG, "Element ip_ranges not found.")
            }
        } else {
            Log.d(TAG, "Element unicast not found.")
        }
    }

    companion object {
        private const val TAG = "PttProcessor"
    }
}
