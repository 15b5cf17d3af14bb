/*
 * Builds a WebApiController from twelve collaborators, passed in constructor order. They are
 * accounts, presence, collaboration, notifications, call log, phone control, contacts search,
 * permissions, buddies, settings and presence statuses.
 */
package com.lanvino.common.modules

import com.lanvino.common.briaapi.WebApiController
import com.lanvino.common.controller.calllog.db.CallLogDatabase

internal object BriaServerControllerInitializer : () -> WebApiController {

    override fun invoke(): WebApiController =

        WebApiController(
            BriaGraph.application,
            BriaGraph.accounts,
            BriaGraph.ownPresenceManager,
            BriaGraph.collaborationController,
            BriaGraph.briaApiNotifications,
            CallLogDatabase.get(BriaGraph.application),
            BriaGraph.phoneCtrl,
            BriaGraph.startContactsSearch(),
            BriaGraph.permissionChecker,
            BriaGraph.buddies,
            BriaGraph.settings,
            BriaGraph.presenceStatuses
        )
}
