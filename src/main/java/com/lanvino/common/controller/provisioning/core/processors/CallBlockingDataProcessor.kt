/*
 * Reads the first block_list element of a provisioning response into call blocking settings. Each
 * block child with a non-empty value becomes a blocked item, while its anonymous and noName
 * attributes set two flags; if several blocks carry them, the last one wins.
 */
package com.lanvino.common.controller.provisioning.core.processors

import android.text.TextUtils
import com.lanvino.common.controller.phone.CallBlockingItem
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.asIterable
import com.lanvino.common.util.Log
import org.w3c.dom.Element

open class CallBlockingDataProcessor : IProvisioningXmlProcessor {

    private val TAG = "CallBlockingDataProcessor"

    override fun process(request: ProvisioningRequest) {

        // Without a block_list the method returns early and leaves all three settings unchanged.
        val callBlockingElement = request.responseDoc.getElementsByTagName("block_list").item(0) as Element?

        if (callBlockingElement == null) {
            Log.d(TAG, "process() - CallBlocking data not found")
            return
        }
        val callBlockingList = callBlockingElement.getElementsByTagName("block")
        val blockingList = ArrayList<CallBlockingItem>()
        for (item in callBlockingList.asIterable()) {
            val itemElement = item as Element
            val block = itemElement.getAttribute("value")
            val withheld = itemElement.getAttribute("anonymous")
            val noCallerId = itemElement.getAttribute("noName")
            if (!TextUtils.isEmpty(block)) {
                blockingList.add(CallBlockingItem(block, true))
            }
            if (!TextUtils.isEmpty(withheld)) {
                // toBoolean is true only for "true" in any case, so "1" stores false.
                request.settings.set(ESetting.CallBlockingUnknownEnabled, withheld.toBoolean())
            }
            if (!TextUtils.isEmpty(noCallerId)) {
                request.settings.set(ESetting.CallBlockingNoName, noCallerId.toBoolean())
            }
        }
        // An existing but empty block_list still replaces the stored list with an empty one.
        request.settings.set(ESetting.CallBlockingList, blockingList)
    }
}
