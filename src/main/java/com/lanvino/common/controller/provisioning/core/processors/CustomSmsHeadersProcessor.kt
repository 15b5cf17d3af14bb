/*
 * Copies the header attribute of each item under the first custom_sms_headers element into the
 * CustomSMSHeaders setting.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.Log
import org.w3c.dom.Element

class CustomSmsHeadersProcessor : IProvisioningXmlProcessor {

    override fun process(request: ProvisioningRequest) {

        val headersList = request.responseDoc.getElementsByTagName("custom_sms_headers").item(0) as? Element
        if (headersList == null) {
            Log.d(TAG, "Element custom_sms_headers not found.")
            return
        }

        // Items with no header attribute or an empty one are skipped; duplicates stay, in document
        // order.
        val items = headersList.getElementsByTagName("item")
            .asIterable()
            .filterIsInstance<Element>()
            .mapNotNull { it.attributes?.getNamedItem("header")?.textContent }
            .filter { it.isNotEmpty() }


        Log.d(TAG, "Found ${items.size} items.")

        // When the element exists but yields no headers, an empty list replaces the stored one.
        request.settings.set(ESetting.CustomSMSHeaders, items)
    }

    companion object {
        private const val TAG = "CustomSmsHeadersProcessor"
    }
}
