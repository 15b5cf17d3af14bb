/*
 * Supplies Genband friends to FriendPickerScreen. The module is fetched from BriaGraph on every
 * access. The list provider, the chip suggestions and the result all go through that module or its
 * data. The chips provider object is built once per presenter.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.genband.GenbandFriendsDataProvider
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter

/**
 * Lists the Genband friends and hands the chosen ones back as buddy keys under "BUDDY_IDS";
 * friends with no key to chat over are left out.
 */
class FriendPickerPresenter : AbstractAdvancedPickerPresenter<IPersonListItem>() {

    private val genbandContactModule: GenbandContactModule
        get() = BriaGraph.genbandContactModule!!

    private val chipsDataProvider = object : IChipsViewDataProvider<IPersonListItem> {
        // A trimmed query is matched case-insensitively as a substring of the display name, across
        // friends of every availability. For example, "  ann " matches "Joanna". A blank query
        // gives no suggestions.
        override fun getSuggestions(text: CharSequence): List<IPersonListItem> {
            val query = text.toString().trim()
            if (query.isEmpty()) return emptyList()
            // A null friend list is treated as empty.
            return genbandContactModule.getFriendList(BuddyAvailability.All).orEmpty()
                .filter { it.displayName?.contains(query, ignoreCase = true) == true }
        }

        override fun getChipLabel(entry: IPersonListItem): CharSequence = entry.displayName ?: ""
    }

    override fun createDataProvider(): IFilterableDataProvider<IPersonListItem> =
        GenbandFriendsDataProvider(genbandContactModule, BriaGraph.buddies)

    override fun getChipsDataProvider(): IChipsViewDataProvider<IPersonListItem> = chipsDataProvider

    override fun processDataInBackground(data: List<IPersonListItem>): Any? {
        val result = Bundle()
        result.putStringArrayList("BUDDY_IDS",
            ArrayList(data.mapNotNull { FriendUtils.getFriendKey(it as? GenbandFriendDataObject) }))
        return result
    }
}
