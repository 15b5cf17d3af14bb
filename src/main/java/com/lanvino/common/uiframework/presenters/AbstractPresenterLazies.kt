package com.lanvino.common.uiframework.presenters

import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.core.content.ContextCompat

/**
 * Helpers of a presenter that are made on first use.
 */
class AbstractPresenterLazies(private val presenter: AbstractPresenter) {

    val permissionHelper: PermissionHelper by lazy { PermissionHelper(presenter) }

    /**
     * Runs an action once the permissions it needs are granted: at once when they already are,
     * else after the user answers the request (the denied action, if any, on a refusal).
     */
    class PermissionHelper(private val presenter: AbstractPresenter) {

        private class Pending(val onGranted: () -> Unit, val onDenied: (() -> Unit)?)

        private val pending = SparseArray<Pending>()

        private fun isGranted(permission: String) =
            ContextCompat.checkSelfPermission(presenter.context, permission) == PackageManager.PERMISSION_GRANTED

        fun executeDependingOnPermission(
            permission: String,
            onGranted: () -> Unit,
            onDenied: (() -> Unit)?,
            requestCode: Int,
            explanationMessage: String?
        ) {
            executeDependingOnMultiplePermissions(setOf(permission), onGranted, onDenied, requestCode, explanationMessage)
        }

        fun executeDependingOnMultiplePermissions(
            permissions: Set<String>,
            onGranted: () -> Unit,
            onDenied: (() -> Unit)?,
            requestCode: Int,
            explanationMessage: String?
        ) {
            if (permissions.all { isGranted(it) }) {
                onGranted()
                return
            }
            pending.put(requestCode, Pending(onGranted, onDenied))
            presenter.requestMultiplePermissions(permissions, requestCode, explanationMessage)
        }

        /**
         * Called with the user's answer; a request code this helper did not ask for is ignored.
         */
        fun handlePermissionResult(requestCode: Int, isGranted: Boolean) {
            val action = pending.get(requestCode) ?: return
            pending.remove(requestCode)
            if (isGranted) action.onGranted() else action.onDenied?.invoke()
        }
    }
}
