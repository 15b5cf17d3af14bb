/*
 * Holds the string constants for intent actions, extras and notification keys, so code that builds
 * an intent and code that reads it compare exactly the same text.
 */
package com.lanvino.common.modules

object MainActivityIntent {
    const val FAST_SHORTCUT_ACTION_MESSAGE = "FAST_SHORTCUT_ACTION_MESSAGE"
    const val ACTION_SEND_SMS = "ACTION_SEND_SMS"

    //Widget
    const val ACTION_WIDGET_SMP_SETTINGS_CHANGED = "ACTION_WIDGET_SMP_SETTINGS_CHANGED"
    /**
     * Each widget action value is simply its own constant name, all sharing the ACTION_WIDGET_SMP_
     * prefix.
     */
    const val ACTION_WIDGET_SMP_UPDATE_AT_START = "ACTION_WIDGET_SMP_UPDATE_AT_START"
    const val ACTION_WIDGET_SMP_PHONE = "ACTION_WIDGET_SMP_PHONE"
    const val ACTION_WIDGET_SMP_IM = "ACTION_WIDGET_SMP_IM"
    const val ACTION_WIDGET_SMP_CALL_LOG = "ACTION_WIDGET_SMP_CALL_LOG"
    const val ACTION_WIDGET_SMP_CONTACTS = "ACTION_WIDGET_SMP_CONTACTS"
    const val ACTION_WIDGET_SMP_SETTINGS = "ACTION_WIDGET_SMP_SETTINGS"

    //Extras
    const val EXTRA_SEND_SMS_FROM = "SEND_SMS_FROM"
    const val EXTRA_SEND_SMS_TO = "SEND_SMS_TO"


    const val INTENT_ACTION_START_CHAT = "com.lanvino.voip.action.START_CHAT"
    const val INTENT_ACTION_DECLINE_REMINDER = "com.lanvino.voip.action.DECLINE_REMINDER"
    const val INTENT_ACTION_SHOW_CALL_HISTORY = "com.lanvino.voip.action.SHOW_CALL_HISTORY"
    /**
     * Unlike the com.lanvino.voip actions beside it, this value is Android's own privileged call
     * action string, so it matches intents that use that standard action.
     */
    const val INTENT_ACTION_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED"
    const val INTENT_ACTION_CALL_BRANDED_NATIVE = "com.lanvino.voip.action.CALL_NATIVE_PROMPT"


    /*
     * INTENTS for NOTIFICATIONS
     */
    const val INTENT_NOTIFICATION_HELP_DESK_ASSISTANT = "NOTIFICATION_HDA"
    /**
     * These values differ from their constant names, so anything matching a received intent must
     * compare against the string, not the name.
     */
    const val INTENT_NOTIFICATION_MISSED_CALL = "NOTIFICATION_VOIP_MISSED_CALL"
    const val INTENT_NOTIFICATION_VOICE_MAIL = "NOTIFICATION_VOIP_VOICE_MAIL"
    const val INTENT_NOTIFICATION_NEW_BUDDY_REQUEST = "NOTIFICATION_NEW_BUDDY_REQUEST"
}
