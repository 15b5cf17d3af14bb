package com.lanvino.common.controller.im.chatroom

/**
 * The room configuration fields (XEP-0045 muc#roomconfig) the app fills in when it creates a
 * room: the field's form name, its data form type and the value used when none is forced.
 */
enum class XmppDataFormConf(val muc_name: String, val type: XmppDataFormFieldType, val defaultValue: String) {
    ROOM_NAME("muc#roomconfig_roomname", XmppDataFormFieldType.TEXT_SINGLE, ""),
    ROOM_DESC("muc#roomconfig_roomdesc", XmppDataFormFieldType.TEXT_SINGLE, ""),
    MEMBERS_ONLY("muc#roomconfig_membersonly", XmppDataFormFieldType.BOOLEAN, "1"),
    PERSISTENT_ROOM("muc#roomconfig_persistentroom", XmppDataFormFieldType.BOOLEAN, "1"),
    PUBLIC_ROOM("muc#roomconfig_publicroom", XmppDataFormFieldType.BOOLEAN, "0"),
    MAX_USERS("muc#roomconfig_maxusers", XmppDataFormFieldType.LIST_SINGLE, "512"),
    MAX_HISTORY_FETCH("muc#maxhistoryfetch", XmppDataFormFieldType.TEXT_SINGLE, "300"),
    ROOM_WHOIS("muc#roomconfig_whois", XmppDataFormFieldType.LIST_SINGLE, "anyone"),
    ROOM_ANONIMITY("muc#roomconfig_anonymity", XmppDataFormFieldType.LIST_SINGLE, "nonanonymous"),
    ALLOW_INVITES("muc#roomconfig_allowinvites", XmppDataFormFieldType.BOOLEAN, "1"),
    CHANGE_SUBJECT("muc#roomconfig_changesubject", XmppDataFormFieldType.BOOLEAN, "1");
}

/**
 * XEP-0004 field types, numbered as the SDK's data form field type.
 */
enum class XmppDataFormFieldType(val value: Int) {
    BOOLEAN(0),
    FIXED(1),
    HIDDEN(2),
    JID_MULTI(3),
    JID_SINGLE(4),
    LIST_MULTI(5),
    LIST_SINGLE(6),
    TEXT_MULTI(7),
    TEXT_PRIVATE(8),
    TEXT_SINGLE(9)
}
