package com.lanvino.common.modules.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import androidx.annotation.DrawableRes
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.RequestManager

/**
 * The loads the app starts through [GlideApp], each passed to Glide's request manager for the
 * scope it was made for.
 */
class GlideRequests internal constructor(private val requestManager: RequestManager) {

    fun asBitmap(): RequestBuilder<Bitmap> = requestManager.asBitmap()

    fun load(bitmap: Bitmap?): RequestBuilder<Drawable> = requestManager.load(bitmap)

    fun load(drawable: Drawable?): RequestBuilder<Drawable> = requestManager.load(drawable)

    fun load(string: String?): RequestBuilder<Drawable> = requestManager.load(string)

    fun load(uri: Uri?): RequestBuilder<Drawable> = requestManager.load(uri)

    fun load(@DrawableRes resourceId: Int?): RequestBuilder<Drawable> = requestManager.load(resourceId)

    fun load(model: Any?): RequestBuilder<Drawable> = requestManager.load(model)
}
