/*
 * Turns each gui_custom_view under the first gui_custom_view_list into a CustomWebTab and stores
 * the tabs as the CustomWebTabs setting. Each tab field is read from a data child whose name
 * element matches, falling back to null, false or 0.
 */
package com.lanvino.common.controller.provisioning.core.processors

import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.CustomWebTab
import com.lanvino.common.util.Log
import org.w3c.dom.Element

/**
 * Sample data:
 *
 * <gui_custom_view_list>
 * <gui_custom_view>
 * <data>
 * <name>title</name>
 * <value>How's My Driving?</value>
 * </data>
 * <data>
 * <name>url</name>
 * <value>http://tabs.example/</value>
 * </data>
 * <data>
 * <name>icon</name>
 * <value>default-dot.png</value>
 * </data>
 * <data>
 * <name>enabled</name>
 * <value>1</value>
 * </data>
 * <data>
 * <name>index</name>
 * <value>1</value>
 * </data>
 * </gui_custom_view>
 * </gui_custom_view_list>
 */
class CustomWebTabsProcessor : IProvisioningXmlProcessor {

    override fun process(request: ProvisioningRequest) {

        val customViewListElement = request.responseDoc.getElementsByTagName("gui_custom_view_list").item(0) as? Element
        // A missing list returns early and leaves the stored tabs unchanged.
        if (customViewListElement == null) {
            Log.d(TAG, "Element gui_custom_view_list not found.")
            return
        }

        // Tabs keep document order; the parsed index is stored but not used to sort here.
        val list = customViewListElement.getElementsByTagName("gui_custom_view")
            .asIterable()
            .filterIsInstance<Element>()
            .map(::mapGuiCustomViewElementToObject)
        Log.d(TAG, "process() - found ${list.size} items")
        request.settings.set(ESetting.CustomWebTabs, list)
    }

    private fun mapGuiCustomViewElementToObject(e: Element): CustomWebTab {
        // getElementsByTagName matches all descendants, not just direct children, and the first
        // data with a matching name is used.
        val dataNodes = e.getElementsByTagName("data").asIterable()
        // Looks up the <value> of the <data> entry whose <name> matches
        val getStringValue = { name: String ->
            dataNodes.filterIsInstance<Element>()
                .firstOrNull { it.getElementsByTagName("name").item(0)?.textContent == name }
                ?.getElementsByTagName("value")?.item(0)?.textContent
        }
        // Only "true" in any case or "1" enable a tab; "yes", "0" or a missing entry give false.
        val getBooleanValue = { name: String -> getStringValue(name).equals("true", ignoreCase = true) || getStringValue(name).equals("1", ignoreCase = true) }
        return CustomWebTab().apply {
            title = getStringValue("title")
            icon = getStringValue("icon")
            url = getStringValue("url")
            enabled = getBooleanValue("enabled")
            // A value of "2" gives 2; a missing or non-numeric value such as "two" gives 0.
            index = getStringValue("index")?.toIntOrNull() ?: 0
        }
    }

    companion object {
        private const val TAG = "CustomWebTabsProcessor"
    }
}
