package com.lanvino.common.controller.presence

import android.app.Application
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.power.PowerCtrl
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.util.Optional
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.lanvino.common.util.rx.RxSettings

/**
 * Reads the own presence as it was saved, for code that runs apart from the presence manager
 * (notifications deciding on Do not disturb).
 */
interface OwnPresenceRepository {
    fun getPresenceFromSettings(): Optional<OwnPresence>
}

class RxOwnPresenceRepository(
    private val application: Application,
    private val accountRegistrationStateTracker: AccountRegistrationStateTracker,
    private val permissionChecker: PermissionChecker,
    private val powerCtrl: PowerCtrl,
    private val ownPresenceManager: OwnPresenceManager,
    private val provisioning: IProvisioning,
    private val rxSettings: RxSettings,
    private val accounts: IAccounts,
) : OwnPresenceRepository {

    /** The saved presence; the manager saves every change, so this matches its current one. */
    override fun getPresenceFromSettings(): Optional<OwnPresence> =
        Optional.fromNullable(ownPresenceManager.presence)
}
