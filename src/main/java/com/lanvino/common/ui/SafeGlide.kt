/*
 * Gets Glide requests for a view, and falls back to application-scoped requests when Glide rejects
 * the view, for example one whose activity is already destroyed.
 */
package com.lanvino.common.ui

import android.view.View
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.modules.glide.GlideRequests
import com.lanvino.common.util.CrashInDebug

fun getGlideSafe(view: View): GlideRequests = try {
    GlideApp.with(view)
} catch (e: Exception) {
    CrashInDebug.with("SafeGlide", e)
    GlideApp.with(BriaGraph.application)
}
