/*
 * Decides which screen follows login and turns provisioning and collaboration outcomes into
 * presenter events for the view. The view calls determineFlow to choose between import, the next
 * screen, the usage-mode prompt, onboarding and the credentials prompt. Later provisioning state
 * changes and errors arrive through the IProvisioningObserver callbacks and fire the same events.
 * The provisioning observer lives from onCreate to onDestroy, while the collaboration observer and
 * the coordinated-event listener live from onSubscribe to onUnsubscribe. tryToJoinConference
 * checks a conference link, asks for a display name first, and joins on a one-shot timer once the
 * name is confirmed.
 */
package com.lanvino.voip.ui.login.coordinator

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.annotation.MainThread
import androidx.annotation.StringRes

import com.lanvino.common.BriaApplication
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType
import com.lanvino.common.controller.migrate.MigrateCtrl
import com.lanvino.common.controller.onboarding.OnboardingModule
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.CallActivity

import java.util.Timer
import java.util.TimerTask

class LoginCoordinatorPresenter :
        AbstractPresenter(),
        IProvisioningObserver
{
    // These accessors read BriaGraph on every use and hold no state of their own.
    private val settings: ISettings<ESetting>
    get() = BriaGraph.settings

    private val migrateCtrl: MigrateCtrl
    get() = BriaGraph.migrateCtrl

    private val provisioning: IProvisioning
    get() = BriaGraph.provisioning

    private val collaborationController: CollaborationController
    get() = BriaGraph.collaborationController

    // SHOW_TOAST carries a String. DISPLAY_NAME_DIALOG and REQUEST_VCCS_PROMPT carry a Bundle with
    // the link under KEY_VCCS_INTENT_URI. TRIGGER_ONBOARDING may carry a Bundle.
    enum class LoginCoordinatorEvents : IPresenterEventTypeEnum {
        TRANSITION_TO_NEXT_SCREEN,
        PROMPT_FOR_CREDENTIALS,
        PERFORM_IMPORT,
        PROMPT_FOR_USAGE_MODE,
        TRIGGER_ONBOARDING,
        DISPLAY_PROGRESS,
        SHOW_TOAST,
        REQUEST_VCCS_PROMPT,
        PIN_REQUIRED_DIALOG,
        DISPLAY_NAME_DIALOG
    }

    val isOnboardingFeature: Boolean
    get() = settings.getBool(ESetting.FeatureOnboarding)

    // Each flag compares against one state only, so both are false while provisioning is
    // InProgress.
    internal val isLoggedOut: Boolean
    get() = provisioning.loginState == EProvisioningState.LoggedOut

    internal val isLoggedIn: Boolean
    get() = provisioning.loginState == EProvisioningState.LoggedIn

    @MainThread
    override fun onCreate() {
        super.onCreate()
        // Detached in onDestroy before super, so provisioning callbacks reach the presenter only
        // while it exists.
        provisioning.attachObserver(this)
    }

    @MainThread
    override fun onDestroy() {
        provisioning.detachObserver(this)
        super.onDestroy()
    }

    @MainThread
    override fun onSubscribe() {
        super.onSubscribe()

        // The collab observer is attached here and detached in onUnsubscribe.
        BriaGraph.collaborationController.observable.attachWeakObserver(mCollabObserver)
        BriaGraph.getCoordinatedEventAggregatorListenerSide().setCoordinatedEventListener(mCoordinatedEventListener);
    }

    @MainThread
    override fun onUnsubscribe() {
        super.onUnsubscribe()

        BriaGraph.collaborationController.observable.detachObserver(mCollabObserver)
        BriaGraph.getCoordinatedEventAggregatorListenerSide().removeCoordinatedEventListener(mCoordinatedEventListener)
    }

    // When logged in, it imports if migration is eligible or already running, and otherwise moves
    // to the next screen. Any other state, InProgress included, takes the not-logged-in branch.
    // There the usage-mode prompt comes before onboarding, and onboarding comes before the
    // credentials prompt.
    internal fun determineFlow() {
        if (this.isLoggedIn) {
            if (migrateCtrl.isImportEligible || migrateCtrl.isImportInProgress) {
                firePresenterEvent(LoginCoordinatorEvents.PERFORM_IMPORT)
            } else {
                firePresenterEvent(LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN)
            }
        } else {
            if (promptForProvisioningOptions()) {
                firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_USAGE_MODE)
            } else if (this.isOnboardingFeature) {
                firePresenterEvent(LoginCoordinatorEvents.TRIGGER_ONBOARDING)
            } else {
                firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS)
            }
        }
    }

    // Both flags must be on. handleProvisioningOptionsResponse clears the second one, so after one
    // answer determineFlow no longer picks PROMPT_FOR_USAGE_MODE.
    private fun promptForProvisioningOptions(): Boolean {
        return settings.getBool(ESetting.FeatureProvisioningLoginOptions)
                && settings.getBool(ESetting.ShowProvisioningLoginOptionsDialog)
    }

    internal fun skipProvisioning() {
        firePresenterEvent(LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN)
    }

    internal fun handleProvisioningOptionsResponse(yes: Boolean) {
        // The answer switches provisioning on or off, and the dialog is marked as shown.
        settings.set(ESetting.FeatureProvisioning, yes)
        settings.set(ESetting.ShowProvisioningLoginOptionsDialog, false)
    }

    // In this callback the LoggedIn branch imports only when isImportEligible. A state other than
    // LoggedIn, InProgress or LoggedOut fires no event.
    override fun onProvisioningStateChanged() {
        val loginState = provisioning.loginState
        // This is read on every state change, but it is only used in the LoggedOut onboarding
        // branch. There a missing stored request is treated as not finished successfully.
        val request: ProvisioningRequestInfo? = Settings.get(context).getObject(ESetting.ProvisioningLastSuccessRequest, ProvisioningRequestInfo::class.java)
        Log.i(TAG, "onProvisioningLoginStateChanged() called with: loginState = [$loginState]")
        if (loginState == EProvisioningState.LoggedIn) {
            if (migrateCtrl.isImportEligible) {
                firePresenterEvent(LoginCoordinatorEvents.PERFORM_IMPORT)
            } else {
                firePresenterEvent(LoginCoordinatorEvents.TRANSITION_TO_NEXT_SCREEN)
            }
        } else if (loginState == EProvisioningState.InProgress) {
            firePresenterEvent(LoginCoordinatorEvents.DISPLAY_PROGRESS)
        } else if (loginState == EProvisioningState.LoggedOut) {
            if (this.isOnboardingFeature) {
                val onboardingData = Bundle()
                // Example: if the last stored request finished with FinishedSuccess and the state
                // is now LoggedOut, onboarding receives DEVICE_ACTIVATION_LIMIT set to true. A
                // null request, or a request in any other state, sends an empty Bundle.
                if (request?.state == ProvisioningRequest.ERequestState.FinishedSuccess) {
                    onboardingData.putBoolean(OnboardingModule.DEVICE_ACTIVATION_LIMIT, true)
                }
                firePresenterEvent(LoginCoordinatorEvents.TRIGGER_ONBOARDING, onboardingData)
            } else {
                firePresenterEvent(LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS)
            }
        }
    }

    // Nothing is shown unless ShowProvisErrorMessageOnOnboarding is set. The error's own message
    // is overwritten with localized text for three known codes. Any other code gets an empty
    // string, and that empty string is still sent as a toast.
    override fun onProvisioningError(error: ProvisioningError) {
        if (settings.getBool(ESetting.ShowProvisErrorMessageOnOnboarding)) {
            when (error.error) {
                ProvisioningError.EError.ErrorContactingServer -> error.message = getString(R.string.tErrorContactingProvServer)
                ProvisioningError.EError.ErrorProcessingResponse -> error.message = getString(R.string.tUnableToRetreiveData)
                ProvisioningError.EError.ErrorFromServer -> error.message = getString(R.string.tProvVerifyUserOrPassword)
                else -> error.message = ""
            }
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, error.message)
        }
    }

    internal fun shutDown() {
        // Shutting down the application is deferred through post instead of running inside the
        // caller.
        post(Runnable { (context.applicationContext as BriaApplication).die() })
    }

    fun hasActiveCall(): Boolean = BriaGraph.phoneCtrl.hasActiveCall()

    // Returns true once the link is accepted, meaning a dialog was requested or a join was
    // scheduled, not that the join succeeded. It returns false for a null uri, an empty
    // collaboration_scheme string, a scheme mismatch, or a logged-out user without guest access.
    // The last case also shows a toast.
    fun tryToJoinConference(uri: Uri?, displayNameConfirmed: Boolean = false, forced: Boolean = false): Boolean {
        if (uri == null) return false
        val expectedScheme = getString(R.string.collaboration_scheme)
        if (expectedScheme == null || expectedScheme.isEmpty()) return false
        if (uri.scheme != expectedScheme) return false
        if (provisioning.loginState == EProvisioningState.LoggedOut
                && !settings.getBool(ESetting.FeatureCollabGuestAccess)) {
            Log.e(TAG, "collab guest access not available")
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, getString(R.string.tCollab_CannotParseLink))
            return false
        }
        // Example: with forced=true, the current conference is left first and the join waits 500
        // ms. Otherwise the join runs with a delay of 0.
        var delay: Long = 0
        if (forced) {
            delay = 500
            collaborationController.leaveConference()
        }
        // Nothing is joined on this path. Only the display-name dialog is requested, with the link
        // passed along.
        if (!displayNameConfirmed) {
            val data = Bundle(2)
            data.putParcelable("KEY_VCCS_INTENT_URI", uri)
            firePresenterEvent(LoginCoordinatorEvents.DISPLAY_NAME_DIALOG, data)
        } else {
            BriaGraph.getCoordinatedEventAggregatorListenerSide().setCoordinatedEventListener(mCoordinatedEventListener)
            // A new Timer is created per join, and the join runs on its background thread.
            // Cancelling in finally ends that thread even if tryToJoinCollabConference throws.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    try {
                        collaborationController.tryToJoinCollabConference(uri)
                    } finally {
                        timer.cancel()
                    }
                }
            }, delay)
        }
        return true
    }

    // Turns collaboration failures into toasts and sends a repeated join of the same conference to
    // the call screen.
    private val mCollabObserver = object : CollabObserverAdapter() {
        override fun onCollabError(@StringRes resourceId: Int) {
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, getString(resourceId))
        }

        override fun onCollabCallError(error: BriaError) {
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, error.description)
        }

        override fun OnCollabSubscribeFail(error: String) {
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, error)
        }

        override fun onPinSubscriptionFailed(reason: String) {
            firePresenterEvent(LoginCoordinatorEvents.SHOW_TOAST, reason)
            // Posted, so the PIN entry that sent the wrong PIN is dismissed before the next one shows.
            post(Runnable { firePresenterEvent(LoginCoordinatorEvents.PIN_REQUIRED_DIALOG) })
        }

        override fun OnRequestVccsPrompt(joinLink: Uri) {
            val data = Bundle(2)
            data.putParcelable("KEY_VCCS_INTENT_URI", joinLink)
            firePresenterEvent(LoginCoordinatorEvents.REQUEST_VCCS_PROMPT, data)
        }

        // CLEAR_TOP brings an existing CallActivity forward and removes the activities above it.
        // AVOID_WIZARD and the collaboration origin travel as extras.
        override fun OnSameVccsJoinRequested() {
            val extras = Bundle()
            extras.putString("CALL_ACTIVITY_ORIGIN", "COLLABORATION_CALL_ORIGIN")
            val intent = Intent(context, CallActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("AVOID_WIZARD", true)
            intent.putExtras(extras)
            context.startActivity(intent)
        }
    }

    // Only COLLAB_PIN_REQUIRED triggers an event. A null type or any other type is only logged.
    private val mCoordinatedEventListener = object : CoordinatedEventListener {
        override fun onCoordinatedEvent(type: CoordinatedEventType?, data: Bundle?) {
            Log.d(TAG, "Received event $type. Data: $data")
            when (type) {
                CoordinatedEventType.COLLAB_PIN_REQUIRED -> firePresenterEvent(LoginCoordinatorEvents.PIN_REQUIRED_DIALOG)
                else -> {}
            }
        }
    }

    companion object {
        private const val TAG = "LoginCoordinatorPresenter"
    }
}
