package com.lanvino.common.modules.glide

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide

/**
 * The app's entry to Glide (what Glide's annotation processor would generate for the app's
 * module): each call hands out the request manager for the given scope, as [Glide.with] does.
 */
object GlideApp {

    @JvmStatic
    fun with(context: Context): GlideRequests = GlideRequests(Glide.with(context))

    @JvmStatic
    fun with(activity: Activity): GlideRequests = GlideRequests(Glide.with(activity))

    @JvmStatic
    fun with(activity: FragmentActivity): GlideRequests = GlideRequests(Glide.with(activity))

    @JvmStatic
    fun with(fragment: Fragment): GlideRequests = GlideRequests(Glide.with(fragment))

    @JvmStatic
    fun with(view: View): GlideRequests = GlideRequests(Glide.with(view))
}
