/*
 * Gives the wizard activity its ordered screens by mapping WizardManager page ids to
 * EWizardScreenList values. The id list is read once in onCreate and reused on restore; otherwise
 * it is read again from WizardManager. While subscribed, the presenter listens for coordinated
 * events, and a subscription state change fires RESTART_ACTIVITY when licensing is enabled and the
 * user is unlicensed. It also exposes application shutdown, what's-new completion and the backdoor
 * setting.
 */
package com.lanvino.voip.ui.wizard.presenters

import android.os.Bundle
import androidx.annotation.MainThread
import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.wizard.WizardManager
import com.lanvino.common.util.Log
import com.lanvino.voip.ui.wizard.misc.EWizardScreenList
import java.util.LinkedList

class WizardCoordinatorPresenter : AbstractPresenter() {

    /** Page ids loaded in onCreate, reused when restoring */
    private var mInitListVisibilities: List<Int>? = null


    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    private val billingCtrl: BillingCtrl
        get() = BriaGraph.billingCtrl

    private val licenseController: LicenseController
        get() = BriaGraph.licenseController

    @MainThread
    override fun onCreate() {
        super.onCreate()
        mInitListVisibilities = WizardManager.get(context, settings as ISettingsReader<ESetting>)
    }

    @MainThread
    override  fun onSubscribe() {
        super.onSubscribe()
        // Registration is paired with removal in onUnsubscribe, so events reach the listener only
        // while the presenter is subscribed.
        BriaGraph.getCoordinatedEventAggregatorListenerSide().setCoordinatedEventListener(mCoordinatedEventListener)
    }

    @MainThread
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        BriaGraph.getCoordinatedEventAggregatorListenerSide().removeCoordinatedEventListener(mCoordinatedEventListener)
    }

    /**
     * Keeps the order of the ids. Example: ids for WIZARD_EULA then WHATS_NEW give an array of
     * EULA then WHATS_NEW. With restore false the ids are read again from current settings instead
     * of reusing the list from onCreate.
     */
    fun getWizardList(restore: Boolean): Array<EWizardScreenList> {
        val visibilityList: List<Int>? =
        if (restore) mInitListVisibilities
        else WizardManager.get(context, settings as ISettingsReader<ESetting>)

        val pagesList = LinkedList<EWizardScreenList>()

        for (i in visibilityList!!) {
            // findPageEnum returns null for an unmapped id, and the !! then throws
            // NullPointerException.
            pagesList.add(findPageEnum(i)!!)
        }

        return pagesList.toTypedArray()
    }

    // Maps a WizardManager page id to its screen enum, or null when the id is unknown
        private fun findPageEnum(id: Int): EWizardScreenList? {
                // The checks run in sequence and the first matching constant decides the screen.
                if (id == WizardManager.WIZARD_EULA) {
                    return EWizardScreenList.EULA
                }
                if (id == WizardManager.SUBSCRIPTION_PHONE_STATE) {
                    return EWizardScreenList.SUBSCRIPTION_PHONE_STATE
                }
                if (id == WizardManager.WIZARD_PHONE_STATE) {
                    return EWizardScreenList.PHONE_STATE
                }
                if (id == WizardManager.WIZARD_LOCATION_SERVICES) {
                    return EWizardScreenList.LOCATION_SERVICES
                }
                if (id == WizardManager.WIZARD_DOZE) {
                    return EWizardScreenList.DOZE_MODE
                }
                if (id == WizardManager.WIZARD_CALL_HEAD) {
                    return EWizardScreenList.CALL_HEAD
                }
                if (id == WizardManager.WIZARD_MICROPHONE_PERMISSION) {
                    return EWizardScreenList.MICROPHONE_PERMISSION
                }
                if (id == WizardManager.WHATS_NEW) {
                    return EWizardScreenList.WHATS_NEW
                }
                if (id == WizardManager.IMPORT) {
                    return EWizardScreenList.IMPORT
                }
                if (id == WizardManager.WIZARD_SUBSCRIPTION_INTRO) {
                    return EWizardScreenList.SUBSCRIPTION_INTRO
                }
                if (id == WizardManager.WIZARD_SUBSCRIPTION) {
                    return EWizardScreenList.SUBSCRIPTION
                }
                if (id == WizardManager.WIZARD_DATA_COLLECTION) {
                    return EWizardScreenList.DATA_COLLECTION
                }
            return null
    }

    fun killApplication() {
        // The call is deferred through post rather than made inline; the application context must
        // be a BriaApplication, or the cast throws.
        post { (context.applicationContext as BriaApplication).die() }
    }

    fun storeWhatsNewComplete() {
        // Writes the same completion flag as WhatsNewPresenter.storeWhatsNewSetting.
        WizardManager.setWhatsNewComplete(context, settings)
    }

    val isBackDoorActivate : Boolean
        get() = settings.getBool(ESetting.WizardBackdoor)

    enum class Events : IPresenterEventTypeEnum {
        CLOSE_ACTIVITY, RESTART_ACTIVITY
    }

    private val mCoordinatedEventListener: CoordinatedEventListener = object : CoordinatedEventListener {
        override fun onCoordinatedEvent(type: CoordinatedEventType?, data: Bundle?) {
            // Every event is logged, including one with a null type or null data.
            Log.d(TAG, "Received event " + type + ". Data: " + data)
            // Only subscription state changes are handled; null and all other types fall into the
            // empty else branch.
            when (type) {
                CoordinatedEventType.COORDINATED_SUBSCRIPTION_STATE_CHANGED -> {

                    // A restart happens only when licensing is enabled and the user is unlicensed;
                    // licensed users and builds with licensing disabled see no effect.
                    if (billingCtrl.isSubscriptionLicensingEnabled && !licenseController.isLicensed) {
                        firePresenterEvent(Events.RESTART_ACTIVITY)
                    }

                }
                else -> {}
            }
        }
    }

    companion object{
        private const val TAG = "WizardCoordinatorPresenter"
    }

}
