/*
 * Integer request codes for permission prompts and activity results, one per place in the app that
 * asks, so the result callback can tell which request it answers.
 */
package com.lanvino.common.permission;

/**
 * Every value here is distinct, and reusing one would make two requests indistinguishable in the
 * result callback. All values stay below 1000, within the 16-bit range that androidx activities
 * accept for request codes.
 */
public class PermissionRequestCode {

    //Special permission request for multiple permissions
    public static final int CP_PERMISSION_ASK_MULTIPLE = 100;

    /**
     * Single-permission codes run from 101 to 145 in steps of one, and many name both the
     * permission and the screen or action that asked, so a permission such as contacts access has
     * several codes.
     */
    public static final int CP_PERMISSION_READ_PHONE_STATE = 101;
    public static final int CP_PERMISSION_READ_CONTACTS = 102;
    public static final int CP_PERMISSION_INIT_CONTACTS = 103;
    public static final int CP_PERMISSION_CAMERA = 104;
    public static final int CP_PERMISSION_LOAD_CONTACTS = 105;
    public static final int CP_PERMISSION_CALL_PHONE = 106;
    public static final int CP_PERMISSION_CALL_NATIVE = 107;
    public static final int CP_PERMISSION_RECORD_AUDIO_FROM_OTHER = 108;
    public static final int CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND = 109;
    public static final int CP_PERMISSION_RECORD_WRITE_EXTERNAL_STORAGE = 110;
    public static final int CP_PERMISSION_WRITE_CONTACTS_FROM_CALLLOG_LIST = 111;
    public static final int CP_PERMISSION_CALL_CONTACT = 112;
    public static final int CP_PERMISSION_CALL_MICROPHONE = 113;
    public static final int CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_LIST = 114;
    public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_LIST = 115;
    public static final int CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_LIST = 116;
    public static final int CP_PERMISSION_ADD_SIP_BUDDY = 117;
    public static final int CP_PERMISSION_MICROPHONE_PRESS = 118;
    public static final int CP_PERMISSION_REQ_MIC = 119;
    public static final int CP_PERMISSION_OUT_MIC = 120;
    public static final int CP_PERMISSION_WRITE_CONTACTS_LDAP = 121;
    public static final int CP_PERMISSION_RECORD_AUDIO = 122;
    public static final int CP_PERMISSION_MIGRATE_CALL_RECORDING = 123;
    public static final int CP_PERMISSION_READ_EXTERNAL_RINGTONE = 124;
    public static final int CP_PERMISSION_WRITE_CONTACTS_BUDDIES = 125;
    public static final int CP_PERMISSION_READ_EXTERNAL_RINGTONE2 = 126;
    public static final int CP_PERMISSION_ACCESS_FINE_LOCATION = 127;
    public static final int CP_PERMISSION_WRITE_CONTACTS_EDIT_SCREEN = 128;
    public static final int CP_PERMISSION_READ_CONTACTS_EDIT_SCREEN = 129;
    public static final int CP_PERMISSION_READ_EXTERNAL_STORAGE = 130;
    public static final int CP_PERMISSION_WRITE_EXTERNAL_STORAGE = 131;
    public static final int CP_PERMISSION_WRITE_EXTERNAL_STORAGE_CONV_SCREEN_INCOMING_FILE = 132;
    public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATIONS_LIST = 133;
    public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATION_DISPLAY = 134;
    public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_DISPLAY = 135;
    public static final int CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATION_DISPLAY = 136;
    public static final int CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_DISPLAY = 137;
    public static final int CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_DISPLAY = 138;
    public static final int CP_PERMISSION_VIEW_CONTACT_FROM_CONVERSATIONS_LIST = 139;
    public static final int CP_PERMISSION_WRITE_CONTACTS_FROM_CONTACTS_TAB = 140;
    public static final int CP_PERMISSION_WRITE_CONTACTS_FROM_BW_CONTACT_DISPLAY = 141;
    public static final int CP_PERMISSION_DELETE_CONTACT_FROM_CONTACT_DISPLAY = 142;
    public static final int CP_PERMISSION_DELETE_DIALOG_FROM_CONTACT_TAB = 143;
    public static final int CP_PERMISSION_ADD_PERSON_FROM_CONTACT_TAB = 144;
    public static final int CP_PERMISSION_ADD_SIP_BUDDY_FROM_CONTACT_LIST_SCREEN = 145;
    /**
     * The favorites codes continue the permission block at 150 and 151.
     */
    public static final int CP_PERMISSION_READ_CONTACTS_FAVORITES_LIST = 150;
    public static final int CP_PERMISSION_READ_CONTACTS_FAVORITES_LIST_ADD_A_FAVORITE = 151;

    /**
     * Sits apart from every other value, so it cannot be mistaken for a real request.
     */
    public static final int CP_PERMISSION_UNKNOWN_CODE = 999;

    //open intent for get contact photo codes
    public static final int GET_CONTACT_PHOTO_GALLERY = 210;
    /**
     * Paired with the gallery code at 210, this starts a separate 200 block for intent results
     * rather than permission prompts.
     */
    public static final int GET_CONTACT_PHOTO_CAMERA = 211;

    /**
     * Push-to-talk audio codes form their own 300 block, kept apart from the 100 and 200 blocks.
     */
    public static final int CONTACT_LIST_PTT_RECORD_AUDIO = 301;
    public static final int PTT_ACTIVITY_RECORD_AUDIO = 302;

}
