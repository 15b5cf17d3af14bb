/*
 * Shows the mic icon in the halo and picks one image source for the button. A bitmap is used
 * first, then the mic icon when the URI is null or empty, and otherwise the URI loaded through
 * Glide.
 */
package com.lanvino.common.pushtotalk

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.lanvino.common.modules.glide.GlideRequests

class PttMicButtonImages(
        @DrawableRes
        val micIcon: Int,
        val photoBitmap: Bitmap?,
        val photoUri: String?
) {
    fun assignImagesToButtons(micHalo: ImageView, micButton: ImageView, glide: GlideRequests) {
        micHalo.setImageResource(micIcon)
        if (photoBitmap != null) {
            micButton.setImageBitmap(photoBitmap)
        } else if (photoUri.isNullOrEmpty()) {
            micButton.setImageResource(micIcon)
        } else {
            // The mic icon acts as placeholder while the URI loads.
            glide.load(photoUri)
                    .placeholder(micIcon)
                    .into(micButton)
        }
    }
}
