/*
 * Builds PermissionChecker from the application context and registers no teardown for graph
 * shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.permission.PermissionChecker

/**
 * Produces [PermissionChecker]
 */
internal object PermissionCheckerProvider : () -> PermissionChecker {
    override fun invoke(): PermissionChecker = with(BriaGraph) {
        PermissionChecker(application)
    }
}
