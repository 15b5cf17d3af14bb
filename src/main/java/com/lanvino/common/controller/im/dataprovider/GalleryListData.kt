/*
 * Holds one gallery entry: its type, FOLDER or IMAGE, its Uri, and for folders a name and an item
 * count that defaults to 1.
 */
package com.lanvino.common.controller.im.dataprovider

import android.net.Uri
import androidx.annotation.IntDef
import kotlin.annotation.AnnotationRetention

data class GalleryListData(val type: Int, val uri: Uri, val name: String = "", var count: Int = 1) {
    companion object {
        const val FOLDER = 0
        const val IMAGE = 1

        @IntDef(FOLDER, IMAGE)
        @Retention(AnnotationRetention.SOURCE)
        annotation class Type
    }
}
