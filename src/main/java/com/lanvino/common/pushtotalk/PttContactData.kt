/*
 * Result of a push-to-talk contact lookup; any of the three fields may be null.
 */
package com.lanvino.common.pushtotalk

import android.graphics.Bitmap

class PttContactData(
    val sipUri: String?,
    val photoBitmap: Bitmap?,
    val photoUri: String?
)
