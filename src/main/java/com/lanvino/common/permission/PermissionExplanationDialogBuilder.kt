/*
 * Builds a non-cancelable dialog that explains why the app wants certain permissions. Its inputs
 * come from a Bundle under the four key constants. The title joins the app name with readable
 * names for the permissions to explain. OK records analytics and starts the system request for the
 * permissions to request. Cancel records analytics and passes a denial for each explained
 * permission into the activity's onRequestPermissionsResult, so both answers end in the same
 * result handler.
 */
package com.lanvino.common.permission

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.ui.CreateDialogThreadCheck
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log

object PermissionExplanationDialogBuilder {
    private const val TAG = "PermissionExplanationDialogBuilder"

    const val PERMISSIONS_TO_EXPLAIN = "PERMISSIONS_TO_EXPLAIN"

    const val PERMISSIONS_TO_REQUEST = "PERMISSIONS_TO_REQUEST"

    const val REQUEST_CODE = "REQUEST_CODE"

    const val MESSAGE = "MESSAGE"

    /**
     * Returns null, after reporting through CrashInDebug, when either array is missing or empty.
     * The two arrays may differ. For example, the dialog can explain CAMERA while requesting both
     * CAMERA and RECORD_AUDIO.
     */
    fun build(activity: AbstractActivity, bundle: Bundle): Dialog? {

        // Prepare message info
        val permissionsToExplain: Array<String> = bundle.getStringArray(PERMISSIONS_TO_EXPLAIN)
                ?: run {
                    CrashInDebug.with(TAG, "No permissions to explain.")
                    return null
                }
        if (permissionsToExplain.isEmpty()) {
            CrashInDebug.with(TAG, "No permissions to explain.")
            return null
        }

        // Prepare permission request info
        val permissionsToRequest: Array<String> = bundle.getStringArray(PERMISSIONS_TO_REQUEST)
                ?: run {
                    CrashInDebug.with(TAG, "No permissions to request.")
                    return null
                }
        if (permissionsToRequest.isEmpty()) {
            CrashInDebug.with(TAG, "No permissions to request.")
            return null
        }

        // Bundle.getInt returns 0 when REQUEST_CODE is absent.
        val requestCode = bundle.getInt(REQUEST_CODE)

        // Title & message
        val appName = activity.getString(R.string.app_name)
        val wantsToAccess = activity.getString(R.string.tWantsTo)
        // For example, [CAMERA, RECORD_AUDIO] becomes the camera text followed by ", " and the
        // microphone text.
        val requestedPermissions = permissionsToExplain.joinToString(separator = ", ") { getFromDictionary(activity, it) }
        val title = "$appName $wantsToAccess $requestedPermissions"
        // When MESSAGE is absent it defaults to an empty string, so the message then begins with a
        // space.
        val message = "${bundle.getString(MESSAGE, "")} ${activity.getString(R.string.tReconsiderPermission)} ${activity.getString(R.string.tShowNever)}"

        CreateDialogThreadCheck.check()
        return AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.tOk,
                                   DialogInterface.OnClickListener { _, _ ->
                                       Log.d(TAG, "Explanation accepted for: $requestedPermissions")
                                       sendAnalyticsForExplanationDialog(true, permissionsToExplain)
                                       // The system's answer arrives later through the activity's
                                       // usual onRequestPermissionsResult with the same request
                                       // code.
                                       ActivityCompat.requestPermissions(activity,
                                                                         permissionsToRequest,
                                                                         requestCode)
                                   })

                .setNegativeButton(R.string.tCancel,
                                   DialogInterface.OnClickListener { _, _ ->
                                       Log.d(TAG, "Explanation declined for: $requestedPermissions")
                                       // Only the explained permissions are reported as denied,
                                       // not the request list. The result array has one
                                       // PERMISSION_DENIED entry for each of them, so the arrays
                                       // line up by index.
                                       sendAnalyticsForExplanationDialog(false, permissionsToExplain)
                                       // Report the explained permissions as denied
                                       activity.onRequestPermissionsResult(requestCode,
                                                                           permissionsToExplain,
                                                                           IntArray(permissionsToExplain.size) { PackageManager.PERMISSION_DENIED })
                                   })
                .create()
    }

    internal fun sendAnalyticsForExplanationDialog(accepted: Boolean,
                                                   permissions: Array<String>) {
        // Any throwable is caught and ignored. A failure while sending analytics therefore never
        // stops the button handling that follows.
        try {
            val data = Bundle()
            data.putBoolean("accepted", accepted)
            // For example, "android.permission.CAMERA,android.permission.RECORD_AUDIO".
            data.putString("permissions", permissions.joinToString(","))
            Analytics.send("permission_explanation_outcome", data)
        } catch (e: Throwable) {
        }
    }

    /**
     * Known permissions map to localized strings. Other names have the "android.permission." text
     * removed wherever it occurs, so "android.permission.SEND_SMS" becomes "SEND_SMS", and strings
     * without it come back unchanged.
     */
    internal fun getFromDictionary(context: Context, androidPermission: String): String {
        return when (androidPermission) {
            Manifest.permission.CAMERA -> context.getString(R.string.tPermCamera)
            Manifest.permission.READ_CONTACTS -> context.getString(R.string.tPermReadContact)
            Manifest.permission.WRITE_CONTACTS -> context.getString(R.string.tPermWriteContact)
            Manifest.permission.READ_PHONE_STATE -> context.getString(R.string.tPermReadPhoneState)
            Manifest.permission.RECORD_AUDIO -> context.getString(R.string.tPermMicrophone)
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> context.getString(R.string.tPermUseExternal)
            Manifest.permission.READ_EXTERNAL_STORAGE -> context.getString(R.string.tPermReadExternalStorage)

            else -> if (androidPermission.contains("android.permission.")) androidPermission.replace("android.permission.", "")
            else androidPermission
        }
    }
}
