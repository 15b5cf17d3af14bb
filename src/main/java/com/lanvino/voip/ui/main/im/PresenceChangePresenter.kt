/*
 * Presenter for the presence status chooser. It exposes the status list and the current own
 * presence, reports whether the status and the note can be edited, and publishes a chosen
 * presence. While subscribed, it watches own-presence and status-list changes and turns each into
 * a presenter event; onUnsubscribe detaches both observers. Publishing may first raise a toast
 * event for Do Not Disturb, then sends analytics, and only then hands the presence to
 * OwnPresenceManager to update and save. EditabilityDecider combines a feature switch, a setting
 * and the presence manager into a Yes or a reason for refusal.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import androidx.annotation.MainThread

import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.OrFilter
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.PresenceStatusChangeEnabledProvider
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R

class PresenceChangePresenter : AbstractPresenter() {

    // Controllers:
    private val presenceStatuses: PresenceStatuses get() = BriaGraph.presenceStatuses
    private val presenceDataProvider: ISimpleDataProvider<EPresenceStatus> get() = BriaGraph.presenceDataProvider

    // Private:
    private val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val licenseController: LicenseController get() = BriaGraph.licenseController
    /**
     * The decider comes from the SIP graph, unlike the other controllers, which come from
     * BriaGraph.
     */
    private val editabilityDecider: EditabilityDecider get() = BriaSipGraph.imStatusChangePresenterEditabilityDecider
    private val ownPresenceManager: OwnPresenceManager get() = BriaGraph.ownPresenceManager

    enum class Events : IPresenterEventTypeEnum {
        PRESENCE_UPDATED_IN_CONTROLLERS,
        TOAST,
        PRESENCE_LIST_UPDATED
    }

    /**
     * True only when both the IMPS license feature and the ImPresence setting are on.
     */
    val isPresenceEnabled: Boolean
        get() = licenseController.checkFeature(EFeature.IMPS) && settings.getBool(ESetting.ImPresence)

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()
        // Observers are attached here and detached in onUnsubscribe, so their events are fired
        // only between the two calls.
        ownPresenceManager.observable.attachWeakObserver(mSelfPresenceUpdateObserver)
        presenceStatuses.observable.attachWeakObserver(mPresenceStatusesObserver)
    }

    @MainThread
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        ownPresenceManager.observable.detachObserver(mSelfPresenceUpdateObserver)
        presenceStatuses.observable.detachObserver(mPresenceStatusesObserver)
    }

    private val mPresenceStatusesObserver: PresenceStatuses.IPresenceStatusesObserver =
        object : PresenceStatuses.IPresenceStatusesObserver {
            override fun onPresenceListUpdated() {
                firePresenterEvent(Events.PRESENCE_LIST_UPDATED)
            }
        }

    private val mSelfPresenceUpdateObserver: OwnPresenceManager.IObserver =
        OwnPresenceManager.IObserver { presence, previousPresence ->
            firePresenterEvent(
                Events.PRESENCE_UPDATED_IN_CONTROLLERS
            )
        }

    /**
     * Every refusal reason counts as false here, so callers can't tell a disabled feature from a
     * missing account.
     */
    fun canChangeStatus(): Boolean =
        editabilityDecider.canChangeStatus() == EditingIsPossible.Yes

    val isCustomNoteVisible: Boolean
        get() = editabilityDecider.canChangeCustomNote() == EditingIsPossible.Yes

    /**
     * Yes, or the reason editing is refused: No_FeatureMissing for a disabled switch or setting,
     * and No_AcccountMissing when the presence manager refuses.
     */
    enum class EditingIsPossible {
        Yes,
        No_FeatureMissing,
        No_AcccountMissing,
    }

    fun publishPresence(presence: OwnPresence) {
        // The warning is raised only if at least one active SIP or XMPP account exists; the
        // presence is published either way.
        if (presence.status == EPresenceStatus.DoNotDisturb) {
            val sip = accounts.getAccounts(
                OrFilter.get(
                    AccountsFilter.ACTIVE_SIP,
                    AccountsFilter.ACTIVE_XMPP
                )
            )
            if (!sip.isEmpty()) {
                val message: String = context.getString(R.string.pr_message_dnd_warning)
                firePresenterEvent(Events.TOAST, message)
            }
        }

        sendAnalytics(presence)
        // Analytics are sent before saving, so the event has already gone out even if this call
        // throws.
        ownPresenceManager.updateAndSavePresence(presence)
    }

    val dataProvider: ISimpleDataProvider<EPresenceStatus>
        get() = presenceDataProvider

    val activePresence: OwnPresence
        get() = ownPresenceManager.presence

    private fun sendAnalytics(presence: OwnPresence) {
        val bundle = Bundle()
        bundle.putString("presence_status", getStatusStringForAnalytics(presence.status))
        bundle.putString("presence_note", presence.realPresenceNote)
        Analytics.send("presence_status_changed", bundle)
    }

    /** The status as analytics records it: the constant's name. */
    private fun getStatusStringForAnalytics(status: EPresenceStatus): String = status.name

    class EditabilityDecider(
        private val mSettings: ISettingsReader<ESetting>,
        private val mPresenceStatusChangeEnabledProvider: PresenceStatusChangeEnabledProvider,
        private val mPresenceCtrl: OwnPresenceManager,
    ) {
        /**
         * Returns Yes if either part is editable. Otherwise an account reason from either part
         * wins: for example, status No_FeatureMissing with note No_AcccountMissing gives
         * No_AcccountMissing. When neither part reports it, the status result, No_FeatureMissing,
         * is returned.
         */
        fun canChangeAnything(): EditingIsPossible {
            val canChangeStatus: EditingIsPossible = canChangeStatus()
            val canChangeCustomNote: EditingIsPossible = canChangeCustomNote()

            return if (canChangeStatus == EditingIsPossible.Yes || canChangeCustomNote == EditingIsPossible.Yes) {
                EditingIsPossible.Yes
            } else {
                if (canChangeStatus == EditingIsPossible.No_AcccountMissing
                    || canChangeCustomNote == EditingIsPossible.No_AcccountMissing
                ) EditingIsPossible.No_AcccountMissing else canChangeStatus
            }
        }

        fun canChangeStatus(): EditingIsPossible {
            // The feature switch is checked first, so when it is off the result is
            // No_FeatureMissing even if the DnD check would also fail.
            if (!mPresenceStatusChangeEnabledProvider.isPresenceStatusChangeEnabled()) {
                return EditingIsPossible.No_FeatureMissing
            }
            // Status editing depends on canChangeToDnDStatus; a false result is reported as
            // No_AcccountMissing.
            if (!mPresenceCtrl.canChangeToDnDStatus()) {
                return EditingIsPossible.No_AcccountMissing
            }
            return EditingIsPossible.Yes
        }

        fun canChangeCustomNote(): EditingIsPossible {
            // When the FeatureDisableMyStatusNote setting is on, it overrides the presence
            // manager's answer.
            if (mSettings.getBool(ESetting.FeatureDisableMyStatusNote)) {
                return EditingIsPossible.No_FeatureMissing
            }
            if (!mPresenceCtrl.canChangeCustomNote()) {
                return EditingIsPossible.No_AcccountMissing
            }
            return EditingIsPossible.Yes
        }
    }
}
