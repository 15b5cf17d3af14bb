/*
 * Decides whether a biometric login prompt may be offered, and shows it.
 * canShowBiometricAuthenticationDialog checks three settings before it asks the device through
 * isBiometricAuthenticationPossible. That check sends the device's capability to analytics each
 * time it runs. showBiometricAuthenticationDialog then shows the system prompt and reduces its
 * outcomes to Success or Fail for the caller. Settings, system services, the callback executor and
 * string lookup are all passed in through the constructor.
 */
package com.lanvino.common.authentication

import android.os.Build
import android.os.Bundle
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import java.util.concurrent.Executor

class BiometricAuthentication(
    private val settings: ISettingsReader<ESetting>,
    private val systemServices: SystemServices,
    private val executor: Executor,
    private val getString: (Int) -> String,
) {
    companion object {
        private const val TAG = "BiometricAuthentication"
    }

    /**
     * Returns true only when a provisioning password is stored (non-null and non-empty), both
     * feature settings are on, and the device check passes; because && short-circuits, the device
     * check and its analytics event run only after the three settings pass.
     */
    fun canShowBiometricAuthenticationDialog(): Boolean {
        val isPasswordExisting = !settings.getStr(ESetting.ProvisioningPassword).isNullOrEmpty()
        val provisioningFeatureEnabled = settings.getBool(ESetting.FeatureProvisioning)
        val biometricAuthFeatureEnabled = settings.getBool(ESetting.EnableBiometricAuthentication)
        return isPasswordExisting && provisioningFeatureEnabled && biometricAuthFeatureEnabled &&
                isBiometricAuthenticationPossible()
    }

    /**
     * Maps the device's biometric status to a boolean and sends one fingerprint_capability event
     * per call; only BIOMETRIC_SUCCESS yields true.
     */
    fun isBiometricAuthenticationPossible(): Boolean {
        // Below API 23 the device is not asked at all, and it is reported as not OS-capable.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val canAuthenticate = systemServices.biometricManager.canAuthenticate()
            when(canAuthenticate) {
                BiometricManager.BIOMETRIC_SUCCESS -> {
                    Analytics.send("fingerprint_capability", Bundle().apply {
                        putBoolean("os_capable", true)
                        putBoolean("has_hardware", true)
                        putBoolean("has_enrolled", true)
                    })
                    true
                }
                // biometric hardware is currently unavailable
                BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> {
                    // This event carries neither has_hardware nor has_enrolled, so analytics
                    // records only that the hardware is currently unavailable.
                    Analytics.send("fingerprint_capability", Bundle().apply {
                        putBoolean("os_capable", true)
                        putBoolean("hw_unavailable", true)
                    })
                    false
                }
                // devices with no biometrics enrolled
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                    Analytics.send("fingerprint_capability", Bundle().apply {
                        putBoolean("os_capable", true)
                        putBoolean("has_hardware", true)
                        putBoolean("has_enrolled", false)
                    })
                    Log.d(TAG, "has_enrolled: false")
                    false
                }
                // devices that simply does not have fingerprint sensor
                BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> {
                    Analytics.send("fingerprint_capability", Bundle().apply {
                        putBoolean("os_capable", true)
                        putBoolean("has_hardware", false)
                    })
                    Log.d(TAG, "hasHardware: false")
                    false
                }
                else -> {
                    // Any status not listed above is reported through CrashInDebug and treated as
                    // unavailable.
                    CrashInDebug.with(TAG,"Unknown code: $canAuthenticate")
                    false
                }
            }

        } else {
            Analytics.send("fingerprint_capability", Bundle().apply {
                putBoolean("os_capable", false)
            })
            Log.d(TAG,"osCapable: false")
            false
        }
    }

    /**
     * Shows the system prompt on the given activity; the result is passed to callback from inside
     * the prompt's callbacks, which run on the injected executor.
     */
    fun showBiometricAuthenticationDialog(activity: AbstractActivity, callback: (AuthenticationResult) -> Unit) {
        val authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {

            private fun sendOutcomeToAnalytics(outcome: String) {
                Analytics.send("fingerprint_authentication", "action_outcome", outcome)
            }

            // The caller is notified first, then the outcome goes to analytics.
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                Log.d(TAG,"Authentication succeeded.")
                callback(AuthenticationResult.Success)
                sendOutcomeToAnalytics("success")
            }

            // Called for each unrecognised attempt while the prompt stays open, so the caller may
            // get Fail several times before a final success or error.
            override fun onAuthenticationFailed() {
                Log.d(TAG,"Authentication failed.")
                callback(AuthenticationResult.Fail)
                sendOutcomeToAnalytics("transient_error")
            }

            // Terminal errors, including a tap on the use-password negative button or a cancel,
            // also map to Fail, so callers cannot tell them apart from a rejected biometric.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                Log.d(TAG,"Authentication error. Code: $errorCode, message: $errString")
                callback(AuthenticationResult.Fail)
                sendOutcomeToAnalytics("authentication_error")
            }
        }

        // Negative button text is required when device credentials are not allowed, or build()
        // throws; confirmation is off, so passive biometrics such as face succeed without an extra
        // tap.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.tBiometricAuthenticationLoginUsingYourBiometricAuthentication))
            .setNegativeButtonText(getString(R.string.tBiometricAuthenticationUsePassword))
            .setConfirmationRequired(false)
            .setDeviceCredentialAllowed(false)
            .build()

        // A new prompt is built and started on every call.
        BiometricPrompt(
            activity, executor,
            authenticationCallback
        ).authenticate(promptInfo)
    }

    /**
     * Collapses every prompt outcome into two values; error codes and messages are only logged.
     */
    enum class AuthenticationResult {
        Success, Fail
    }
}
