package com.lanvino.common.modules

import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider

/**
 * Produces the list of own presence statuses that the status picker shows, read from
 * [PresenceStatuses] on each access, so it follows the accounts.
 */
internal object PresenceDataProviderProvider : () -> ISimpleDataProvider<EPresenceStatus> {
    override fun invoke(): ISimpleDataProvider<EPresenceStatus> = with(BriaGraph) {
        PresenceStatusesDataProvider(presenceStatuses)
    }

    private class PresenceStatusesDataProvider(
        private val presenceStatuses: PresenceStatuses
    ) : ISimpleDataProvider<EPresenceStatus> {
        override fun getItemsCount(): Int = presenceStatuses.list.size

        override fun getItemAt(position: Int): EPresenceStatus? = presenceStatuses.list[position]

        // The items belong to PresenceStatuses; nothing is held here.
        override fun clean() = Unit
    }
}
