/*
 * Integer request codes passed when starting activities for a result, so each returned result can
 * be matched to the screen or action that asked for it.
 */
package com.lanvino.common.uiframework.activities

object StartActivityForResultRequestCode {
    const val DRAW_OVERLAYS_CALL_HEADS_SCREEN = 2
    const val DRAW_OVERLAYS_CALL_PREFERENCES_SCREEN = 3
    const val GET_CONTACT_PHOTO_GALLERY = 210
    const val GET_CONTACT_PHOTO_CAMERA = 211
    const val GET_CONTACT_PHOTO_CROP = 212
    const val INTENT_CODE_VOICE_INPUT_IM = 524
    const val REQ_CODE_DOZE_PERMISSION = 1
    const val DRAW_OVERLAYS_PTT_COORDINATOR_SCREEN = 4
    const val DRAW_OVERLAYS_CONTACT_LIST_PTT = 5
}
