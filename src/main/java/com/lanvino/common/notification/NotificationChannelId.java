/*
 * Holds string constants used as Android notification channel ids and group ids. Several channels
 * come in generations: a newer id appends "_updated" to the older one, and the older id keeps an
 * _OLD name. NotificationCallLog deletes CALL_HISTORY_CHANNEL_ID_OLD and creates
 * CALL_HISTORY_CHANNEL_ID, which shows how such pairs are used. The call-history, voicemail and
 * requests ids are package-private, so only the notification package can use them.
 */
package com.lanvino.common.notification;

public class NotificationChannelId {
    public static final String CALL_CHANNEL_ID = "calls_channel_id";
    /**
     * This id is the _OLD id with "_updated" appended, so the two are distinct channels and can
     * both exist on a device until the old one is deleted.
     */
    public static final String INCOMING_CALL_CHANNEL_ID = "incoming_calls_channel_id_updated";
    public static final String INCOMING_CALL_CHANNEL_ID_OLD = "incoming_calls_channel_id";

    public static final String INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID_OLD =
            "incoming_calls_without_headsup_channel_id";

    public static final String INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID =
            "incoming_calls_without_headsup_channel_id_updated";
    /**
     * The silent incoming-call channels have a single id here, with no _OLD counterpart.
     */
    public static final String INCOMING_CALL_SILENT_CHANNEL_ID = "incoming_calls_silent_channel_id";
    public static final String INCOMING_CALL_SILENT_WITHOUT_HEADSUP_CHANNEL_ID =
            "incoming_calls_silent_without_headsup_channel_id";
    public static final String SILENT_CHANNEL_ID = "silent_channel_id";
    public static final String SERVICE_MESSAGES_CHANNEL_ID = "service_messages_channel_id";

    public static final String IM_CHANNEL_ID_OLD = "im_channel_id";
    public static final String IM_CHANNEL_ID_OLD_2 = "im_channel_id_updated";
    /**
     * Three generations for instant messages, each appending "_updated" to the one before:
     * im_channel_id, then im_channel_id_updated, then im_channel_id_updated_updated.
     */
    public static final String IM_CHANNEL_ID = "im_channel_id_updated_updated";

    /**
     * The IM summary and chat-room summary ids exist only as _OLD values, with no current id among
     * these constants.
     */
    public static final String IM_SUMMARY_CHANNEL_ID_OLD= "im_summary_channel_id";
    public static final String CHAT_ROOM_CHANNEL_ID_OLD = "chat_room_channel_id";
    public static final String CHAT_ROOM_SUMMARY_CHANNEL_ID_OLD = "chat_room_summary_channel_id";
    public static final String CHAT_ROOM_CHANNEL_ID = "chat_room_channel_id_updated";

    public static final String FILE_TRANSFER_CHANNEL_ID_OLD = "file_transfer_channel_id";
    public static final String FILE_TRANSFER_CHANNEL_ID_OLD_2 = "file_transfer_channel_id_updated";
    /**
     * File transfer follows the same three-step naming as instant messages.
     */
    public static final String FILE_TRANSFER_CHANNEL_ID = "file_transfer_channel_id_updated_updated";

    public static final String CONNECTIVITY_CHANNEL_ID = "connectivity_channel_id";
    public static final String WEB_SOCKET_API_CHANNEL = "bria_web_socket_api_channel";
    public static final String REMINDERS_CHANNEL_ID = "reminders_channel_id";
    public static final String PTT_CHANNEL_ID = "ptt_channel_id";

    //notification group identifiers
    public static final String INCOMING_CALLS_GROUP_ID = "INCOMING_CALLS_GROUP_ID";
    /**
     * Unlike the channel ids, each group id string equals its constant's name.
     */
    public static final String MESSAGING_GROUP_ID = "MESSAGING_GROUP_ID";
    /**
     * Android 8.0 notifications specific ids (channels, groups)
     */

    static final String CALL_HISTORY_CHANNEL_ID_OLD = "call_history_channel_id";
    /**
     * A channel id must be unique within the app. A changed id creates a new channel, and the
     * previous one stays until it is explicitly deleted.
     */
    static final String CALL_HISTORY_CHANNEL_ID = "call_history_channel_id_updated";
    static final String VOICE_MAIL_CHANNEL_ID_OLD = "voice_mail_channel_id";
    static final String VOICE_MAIL_CHANNEL_ID = "voice_mail_channel_id_updated";
    static final String REQUESTS_CHANNEL_ID_OLD = "requests_channel_id";
    static final String REQUESTS_CHANNEL_ID = "requests_channel_id_updated";
}
