/*
 * Builds the ordered list of onboarding wizard screens to show, as integer codes, from granted
 * permissions, stored settings, billing availability and app graph state. get reads its inputs
 * first, then appends codes in a fixed order: phone-state permission, subscription or EULA
 * screens, then on API 23 and newer the doze, overlay, microphone and location screens, then data
 * collection, What's New and import. What's New is suppressed once the saved revision equals the
 * current version code, which setWhatsNewComplete records after the screen has been shown.
 */
package com.lanvino.common.uireusable.wizard

import android.Manifest
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.billing.BillingUtils
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.Utils

object WizardManager {
    private val TAG = WizardManager::class.java.simpleName
    /**
     * Screen codes returned by get; callers compare against these values, so each code must stay
     * distinct.
     */
    val WIZARD_EULA = 1
    val SUBSCRIPTION_PHONE_STATE = 2
    val WIZARD_DOZE = 3
    val WIZARD_CALL_HEAD = 4
    val WHATS_NEW = 5
    val IMPORT = 6
    val WIZARD_SUBSCRIPTION_INTRO = 7
    val WIZARD_SUBSCRIPTION = 8
    val WIZARD_LOCATION_SERVICES = 9
    val WIZARD_DATA_COLLECTION = 10
    val WIZARD_PHONE_STATE = 11
    val WIZARD_MICROPHONE_PERMISSION = 12

    /**
     * Each block only appends to an initially empty list, so position follows the order of checks
     * below. For example, with subscription licensing on, no phone permission, a licensed user and
     * an unaccepted EULA on API 23+, the list starts [SUBSCRIPTION_PHONE_STATE,
     * WIZARD_SUBSCRIPTION_INTRO].
     */
    fun get(context: Context, settingsCtrl: ISettingsReader<ESetting>): List<Int> {
        val wizList = ArrayList<Int>()
        val hasReadPhoneStatePermission = PermissionHandler.checkPermission(
            context,
            Manifest.permission.READ_PHONE_STATE
        )

        val eulaAccepted = settingsCtrl.getBool(ESetting.EulaAccepted)
        val eulaNotEmpty = !AndroidUtils.isRawResourceEmpty(context, R.raw.eula)
        val gpsEnabled = settingsCtrl.getBool(ESetting.FeatureAddGpsSipHeader)
        val hasGeoLocationPermission = PermissionHandler
            .checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)

        val neverShowDozeAgain = settingsCtrl.getBool(ESetting.DozeModeNeverShow)
        val neverShowMicrophoneAgain = settingsCtrl.getBool(ESetting.MicrophonePermissionNeverShow)
        val neverShowCallHead = settingsCtrl.getBool(ESetting.CallHeadNeverShow)
        val neverShowLocationServices = settingsCtrl.getBool(ESetting.LocationServiceNeverShow)
        // Subscription mode needs both billing to be available and the feature setting; when
        // either is false, the regular phone-state and EULA screens are used instead.
        val isFeatureSubscriptionLicensing = BillingUtils.isBillingAvailable() &&
            settingsCtrl.getBool(ESetting.FeatureSubscriptionLicensing)

        val wasLegacySubscribed = settingsCtrl.getBool(ESetting.BillingWasSubscribed)
        val wizardBackdoor = settingsCtrl.getBool(ESetting.WizardBackdoor)

        // subscription licensing uses its own phone state screen, everything else the regular one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (isFeatureSubscriptionLicensing) {
                if (!hasReadPhoneStatePermission) {
                    wizList.add(SUBSCRIPTION_PHONE_STATE)
                }
            } else {
                if (!hasReadPhoneStatePermission) {
                    wizList.add(WIZARD_PHONE_STATE)
                }
            }
        }

        // With the backdoor setting on, the list is returned right after the phone-state check, so
        // at most one phone-state screen can appear and every later screen is skipped.
        if (wizardBackdoor) {
            return wizList
        }

        if (isFeatureSubscriptionLicensing) {
            // Users who are neither licensed nor formerly subscribed get both the intro and the
            // purchase screen; the others see the intro only while the EULA is unaccepted, since
            // the standalone EULA screen is never added in subscription mode.
            if (!BriaGraph.licenseController.isLicensed && !wasLegacySubscribed) {
                wizList.add(WIZARD_SUBSCRIPTION_INTRO)
                wizList.add(WIZARD_SUBSCRIPTION)
            } else {
                if (!eulaAccepted) {
                    wizList.add(WIZARD_SUBSCRIPTION_INTRO)
                }
            }
        }

        // An empty raw eula resource suppresses the screen even when the EULA has not been
        // accepted.
        if (!eulaAccepted && !isFeatureSubscriptionLicensing && eulaNotEmpty) {
            wizList.add(WIZARD_EULA)
        }

        // These permission screens are only considered on API 23 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!AndroidUtils.checkDozeModeWhitelist(context) && !neverShowDozeAgain) {
                wizList.add(WIZARD_DOZE)
            }

            val canDrawOverlays = BriaGraph.permissionChecker.specialPermissions.canDrawOverlays()
            // Each never-show setting suppresses its screen even while the permission is still
            // missing, and Chromebooks never get the call-head screen; the log lines run only when
            // the screen is added.
            if (!canDrawOverlays &&
                !neverShowCallHead &&
                !Utils.System.isChromebook(context)
            ) {
                Log.i(TAG, "WIZARD_CALL_HEAD: eval_start")
                Log.i(
                    TAG,
                    "checkCallHeadsPermission(): " + canDrawOverlays
                )
                Log.i(TAG, "neverShowCallHead: " + neverShowCallHead)
                Log.i(
                    TAG,
                    "Utils.System.isChromebook(getContext()): " + Utils.System.isChromebook(context)
                )
                wizList.add(WIZARD_CALL_HEAD)
                Log.i(TAG, "WIZARD_CALL_HEAD: eval_stop")
            }

            if (!PermissionHandler.checkPermission(context, Manifest.permission.RECORD_AUDIO) &&
                !neverShowMicrophoneAgain
            ) {
                wizList.add(WIZARD_MICROPHONE_PERMISSION)
            }

            // The location screen applies only when the GPS SIP header feature is enabled.
            if (gpsEnabled && !hasGeoLocationPermission && !neverShowLocationServices) {
                wizList.add(WIZARD_LOCATION_SERVICES)
            }
        }

        // if BI is on & the user has not completed the complete Data Collection form
        // & provisioning is not on, show the BI Data Collection screen
        if (settingsCtrl.getBool(ESetting.FeatureBusinessIntel)
            && !settingsCtrl.getBool(ESetting.DataCollectionScreenComplete)
            && !settingsCtrl.getBool(ESetting.FeatureProvisioning)
        ) {
            wizList.add(WIZARD_DATA_COLLECTION)
        }

        if (settingsCtrl.getBool(ESetting.WhatsNewFeature)) {
            val whatsNewDescriptions = context.resources.getStringArray(R.array.whats_new_description_array)
            // True when every entry is empty, including when the array has no entries at all; in
            // that case What's New is never added.
            val isWhatsNewDescriptionsEmpty = !whatsNewDescriptions.any { !TextUtils.isEmpty(it) }
            // with exactly three non-empty descriptions, What's New is only shown from API 26 on
            val realWhatsNewDescription: MutableList<String> = mutableListOf()
            whatsNewDescriptions.toCollection(realWhatsNewDescription)
            realWhatsNewDescription.removeAll { TextUtils.isEmpty(it) }
            // Example: descriptions ["a", "", "b", "c"] leave three non-empty entries, so on API
            // 25 the screen is skipped; on API 26, or with two or four non-empty entries, it is
            // added if the current revision is not yet complete.
            if ((realWhatsNewDescription.size != 3 || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && !isWhatsNewComplete(context, settingsCtrl) && !isWhatsNewDescriptionsEmpty) {
                wizList.add(WHATS_NEW)
            }

            Log.i(TAG, "whatsNewFeature = true")
            // isWhatsNewComplete is evaluated a second time here only for logging.
            Log.i(TAG, "isWhatsNewComplete = " + isWhatsNewComplete(context, settingsCtrl))
        }

        // Import is offered while the migration is eligible or already in progress, so an import
        // in progress keeps its screen in the list; provisioning suppresses it entirely.
        if (!settingsCtrl.getBool(ESetting.FeatureProvisioning)) {
            if (BriaGraph.migrateCtrl.isImportEligible || BriaGraph.migrateCtrl.isImportInProgress) {
                wizList.add(IMPORT)
            }
        }


        return wizList
    }

    /**
     * Completion is tracked per app version: after an update changes the version code, the
     * comparison fails and What's New becomes due again.
     */
    private fun isWhatsNewComplete(context: Context, settingsCtrl: ISettingsReader<ESetting>): Boolean {
        val curRev = Utils.Build.getVersionCode(context)
        val savedRev = settingsCtrl.getStr(ESetting.WhatsNewRevision)
        return curRev == savedRev
    }

    /**
     * Stores the current version code so that isWhatsNewComplete returns true until the version
     * code changes.
     */
    fun setWhatsNewComplete(context: Context, settingsCtrl: ISettings<ESetting>) {
        settingsCtrl.set(ESetting.WhatsNewRevision, Utils.Build.getVersionCode(context))
    }
}
