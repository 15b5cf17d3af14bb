package com.lanvino.common.permission

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/** Asks Android whether the app holds a permission. */
class PermissionChecker(private val context: Context) {

    fun isPermissionGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    val specialPermissions: SpecialPermissions = SpecialPermissions()

    /** Permissions granted in the system's settings screens rather than by a request. */
    inner class SpecialPermissions {
        fun canDrawOverlays(): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }
}
