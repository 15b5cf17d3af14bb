package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.callhead.CallHeadController
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.disposables.Disposable

/** Says whether the user may change the own presence status at all. */
interface PresenceStatusChangeEnabledProvider {
    fun isPresenceStatusChangeEnabled(): Boolean
}

/**
 * Follows the ImPresence setting: the status can be changed while presence is on.
 */
class RxPresenceStatusChangeEnabledProvider(
    private val accounts: IAccounts,
    rxSettings: RxSettings,
    private val callHeads: CallHeadController,
) : PresenceStatusChangeEnabledProvider {

    @Volatile
    private var mImPresence = false

    @Suppress("unused")
    private val mDisposable: Disposable = rxSettings.imPresence.subscribe({ mImPresence = it }, {})

    override fun isPresenceStatusChangeEnabled(): Boolean = mImPresence
}
